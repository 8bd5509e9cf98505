/*
 * Horizontal layout inflated from a fixed resource that holds a background layout and an image.
 * SlnkToolbar calls applyBackgroundColor after inflation to paint the layout with a resource color
 * and hide the image.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;


public class ToolbarBackgroundView extends LinearLayout {

    public ToolbarBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_background_view, this);
    }

    /**
     * The argument is a color resource id, which is resolved here. The lookups only succeed after
     * initView has inflated the layout.
     */
    protected void applyBackgroundColor(int backgroundColor) {
        LinearLayout toolbarLayout = findViewById(R.id.toolbar_background_layout);
        ImageView backgroundImageView = findViewById(R.id.toolbar_background_image);
        toolbarLayout.setBackgroundColor(getContext().getResources().getColor(backgroundColor, null));
        // Hiding the image lets the plain color show in its place.
        backgroundImageView.setVisibility(View.GONE);
    }
}
