/*
 * Builds a vertical block of three links: help, support and license. Each link is a text view
 * whose label comes from an HTML string resource and whose target address is stored as the view's
 * tag. One shared click listener reads that tag and starts an activity in another installed
 * package with the address. openLink therefore depends on the tag that initViews sets.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


import app.widget.DescriptionLinearLayout;

public class SlnkAboutLinkView extends DescriptionLinearLayout {
    /**
     * Kept from the constructor because openLink starts the activity from this context, not from
     * the clicked view's.
     */
    private Context context;

    /**
     * One listener instance serves all three links, and the clicked view's tag tells them apart.
     */
    private final View.OnClickListener clickListener = v -> openLink(v);

    public SlnkAboutLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setVisibility(VISIBLE);
        setOrientation(VERTICAL);
        // The layout must be inflated into this view before the findViewById lookups below can
        // find the link views.
        LayoutInflater.from(context).inflate(R.layout.slnk_about_link_view, this);
        TextView helpLink = findViewById(R.id.help_link);
        helpLink.setText(Html.fromHtml(context.getString(R.string.help_link_text),
                Html.FROM_HTML_MODE_LEGACY));
        helpLink.setTag(context.getString(R.string.help_link_url));
        helpLink.setOnClickListener(clickListener);
        TextView supportLink = findViewById(R.id.support_link);
        supportLink.setText(Html.fromHtml(context.getString(R.string.support_link_text),
                Html.FROM_HTML_MODE_LEGACY));
        supportLink.setTag(context.getString(R.string.support_link_url));
        supportLink.setOnClickListener(clickListener);
        TextView licenseLink = findViewById(R.id.license_link);
        licenseLink.setText(Html.fromHtml(context.getString(R.string.license_link_text),
                Html.FROM_HTML_MODE_LEGACY));
        licenseLink.setTag(context.getString(R.string.license_link_url));
        licenseLink.setOnClickListener(clickListener);
    }

    private void openLink(View v) {
        String link = ((String)v.getTag());
        if (!link.startsWith("http") && !link.startsWith("https")) {
            link ="http://" + link;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.cisco.appurl",
                "com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("hideSoftKeys", true);
        // The address is carried in the "message" extra rather than as the intent's data.
        intent.putExtra("message", link);
        // Needed because the start goes through the stored context, which need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity matches the explicit component, the exception is swallowed and the click
        // has no effect.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // That package is not installed.
        }
    }
}
