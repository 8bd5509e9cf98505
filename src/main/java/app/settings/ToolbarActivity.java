package app.settings;

import com.cisco.ptt.R;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


/**
 * Base activity that sets up a toolbar and custom title every time the content view is set.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    private TextView titleView;
    private Toolbar toolbar;

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    protected abstract boolean isHomeUpEnabled();

    public void setHomeUpEnabled(boolean z) {
        // Shows the support action bar's up arrow when one exists; the toolbar's navigation click
        // then acts as back.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(z);
        }
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onNavigationClicked(view);
                }
            });
        }
    }

    public void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            this.titleView = (TextView) toolbar2.findViewById(R.id.toolbarTitle);
            // The built-in title is cleared because titles go to the custom title view through
            // setTitle.
            this.toolbar.setTitle("");
            setSupportActionBar(this.toolbar);
            // The up arrow is turned on here and never turned off.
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
    public void setContentView(int i) {
        super.setContentView(i);
        initToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        TextView textView = this.titleView;
        // Titles set before the toolbar is set up reach only the activity.
        if (textView != null) {
            textView.setText(charSequence);
        }
    }
}
