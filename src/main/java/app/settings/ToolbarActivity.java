/*
 * Base activity that sets a toolbar from the content layout as the support action bar each time
 * content is set. The title goes to a custom title view inside the toolbar rather than the
 * toolbar's own title. When a subclass enables home-up, the navigation icon calls onBackPressed.
 */
package app.settings;

import com.cisco.ptt.R;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


public abstract class ToolbarActivity extends AppCompatActivity {
    private TextView titleView;
    private Toolbar toolbar;

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    protected abstract boolean isHomeUpEnabled();

    public void setHomeUpEnabled(boolean enabled) {
        // The action bar is null when no toolbar was found and the theme provides none.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
        if (this.toolbar != null) {
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onNavigationClicked(view);
                }
            });
        }
    }

    public void initToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.titleView = this.toolbar.findViewById(R.id.toolbarTitle);
            // The toolbar's own title is blanked so only the custom title view shows text.
            this.toolbar.setTitle("");
            setSupportActionBar(this.toolbar);
            if (isHomeUpEnabled()) {
                setHomeUpEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar lookup needs the inflated layout, so it follows the super call.
        initToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Until a content view containing a title view is set, only the base title changes.
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
}
