/*
 * Horizontal toolbar inflated from a layout with a title, an optional summary and a background
 * view. The constructor inflates the layout before reading the title, summary and background
 * attributes, because the setters write into the views found by initView. Subclasses reach the
 * left, right and static child layouts and the text colors through the protected accessors.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.AttributeHelper;

public class SlnkToolbar extends LinearLayout {
    private TextView titleView;
    private TextView summaryView;

    public SlnkToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run first, since setTitle, setSummary and applyBackgroundColor use the views it
        // finds.
        initView();
        AttributeHelper attributeHelper = new AttributeHelper(getContext(), attrs);

        setTitle(attributeHelper.getString(R.styleable.SlnkToolbar, R.styleable.SlnkToolbar_title,""));
        setSummary(attributeHelper.getString(R.styleable.SlnkToolbar, R.styleable.SlnkToolbar_summary,""));

        // Falls back to the default toolbar color resource when the layout gives no background.
        // The value is a resource id, not a color.
        int backgroundColor = attributeHelper.getResourceId(R.styleable.SlnkToolbar, R.styleable.SlnkToolbar_background,
                R.color.toolbar_background);
        applyBackgroundColor(backgroundColor);
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.slnk_toolbar, this);
        titleView = findViewById(R.id.toolbar_title);
        summaryView = findViewById(R.id.toolbar_summary);
    }

    public void setSummary(String summary) {
        // An empty or null summary hides the summary view entirely, so it takes no space.
        if (TextUtils.isEmpty(summary)) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(summary);
        }
    }

    public void setTitle(String title) {
        // Sets end truncation before the text, so a long title shows its start followed by an
        // ellipsis.
        ellipsizeTitle();
        titleView.setText(title);
    }

    private void ellipsizeTitle() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    protected void applyBackgroundColor(int backgroundColor) {
        ToolbarBackgroundView backgroundView = findViewById(R.id.toolbar_background_view);
        backgroundView.applyBackgroundColor(backgroundColor);
    }

    public String getTitle() {
        // Returns the text as displayed, which may differ from the string passed to setTitle if
        // the view applied any transformation.
        return titleView.getText().toString();
    }

    protected ViewGroup getToolbarLeftButtonLayout() {
        return findViewById(R.id.toolbar_left_button_layout);
    }

    protected ViewGroup getToolbarLeftLayout() {
        return findViewById(R.id.toolbar_left_layout);
    }

    protected ViewGroup getToolbarRightButtonsLayout() {
        return findViewById(R.id.toolbar_right_buttons_layout);
    }

    protected ViewGroup getToolbarStaticLayout() {
        return findViewById(R.id.toolbar_static_layout);
    }

    protected void setSummaryTextViewColor(int id) {
        // The argument is a color resource id, resolved against the current theme-less resources.
        summaryView.setTextColor(getContext().getResources().getColor(id, null));
    }

    protected void setTitleTextViewColor(int id) {
        // Like the summary setter, this takes a color resource id rather than a color value.
        titleView.setTextColor(getContext().getResources().getColor(id, null));
    }

}
