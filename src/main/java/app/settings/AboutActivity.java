/*
 * Base screen showing the app version, device manufacturer, model and OS release, an HTML info
 * block, a subclass-supplied logo, and two clickable links. onCreate inflates the layout, then
 * fills the text views and wires the web link and the PDF link. The web link is passed as an extra
 * to a separate activity named by explicit component. The PDF link is opened by any viewer that
 * handles ACTION_VIEW for application/pdf.
 */
package app.settings;

import com.cisco.ptt.R;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public abstract class AboutActivity extends ToolbarActivity {
    private void onPdfLinkClicked(View view) {
        openPdf();
    }

    private void onWebLinkClicked(View view) {
        openUrlInApp(getResources().getString(R.string.webUrl));
    }

    private void openUrlInApp(String url) {
        if (!url.startsWith("http") && !url.startsWith("https")) {
            url = "http://" + url;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("hideSoftKeys", true);
        intent.putExtra("message", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started from the application context, which is why NEW_TASK is set above.
        getApplication().startActivity(intent);
    }

    private void openPdf() {
        String url = getString(R.string.pdfUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        // With no PDF viewer installed the exception is swallowed, so the click does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
        }
    }

    /**
     * Supplies the drawable placed in the logo image view.
     */
    protected abstract int getLogoResId();

    @Override
    protected boolean isHomeUpEnabled() {
        return true;
    }

    private void setInfoText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    private void setupAboutContent() {
        String versionName;
        try {
            // Flag 0 requests basic package info; if the lookup fails, the version shows as an
            // empty string.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        // Each label is joined with " : %s " and then formatted. For example, a label "Version"
        // and version "1.2" give "Version : 1.2 ", with a trailing space.
        setInfoText(R.id.versionText, String.format(getString(R.string.versionLabel) + " : %s ", versionName));
        setInfoText(R.id.manufacturerText, String.format(getString(R.string.manufacturerLabel) + " : %s ", Build.MANUFACTURER));
        setInfoText(R.id.modelText, String.format(getString(R.string.modelLabel) + " : %s ", Build.MODEL));
        setInfoText(R.id.osVersionText, String.format(getString(R.string.osVersionLabel) + " : %s ", Build.VERSION.RELEASE));
        TextView textView = findViewById(R.id.htmlInfoText);
        // LinkMovementMethod below makes the anchors in this HTML text respond to taps.
        textView.setText(Html.fromHtml(getResources().getString(R.string.htmlInfo), Html.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ((ImageView) findViewById(R.id.logoImage)).setImageResource(getLogoResId());
        TextView textView2 = findViewById(R.id.webLinkText);
        textView2.setText(Html.fromHtml(getResources().getString(R.string.webLinkLabel), Html.FROM_HTML_MODE_LEGACY));
        textView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onWebLinkClicked(view);
            }
        });
    }

    private void setupPolicyLink() {
        TextView textView = findViewById(R.id.pdfLinkText);
        // The link is shown even if the layout hides it.
        textView.setVisibility(View.VISIBLE);
        textView.setText(Html.fromHtml(getString(R.string.pdfLinkLabel), Html.FROM_HTML_MODE_LEGACY));
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPdfLinkClicked(view);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setContentView also sets up the toolbar in ToolbarActivity, and the views looked up
        // below exist only after this call.
        setContentView(R.layout.activity_about);
        setupAboutContent();
        setupPolicyLink();
    }
}
