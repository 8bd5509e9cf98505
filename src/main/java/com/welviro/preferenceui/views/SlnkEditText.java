/*
 * Edit text whose accessibility description is formed from a stored base text plus an optional
 * index, an optional suffix read from layout attributes, and an optional enabled or disabled word.
 * setContentDescription is the single place that formats, and setEnabled and setItemPosition both
 * call it with the stored base.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;


public class SlnkEditText extends AppCompatEditText {
    private int itemPosition = -1;
    private boolean formatDescription = true;
    private CharSequence baseDescription;
    private boolean showEnabledState;
    private DescriptionSuffix descriptor;

    public SlnkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Takes the description applied from the layout and formats it now that the attribute
        // fields are loaded.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);

    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.AccessibleView);
            showEnabledState = a.getBoolean(R.styleable.AccessibleView_disableableItemEnabled, false);
            descriptor = new DescriptionSuffix(a.getInt(R.styleable.AccessibleView_descriptionSuffix, 0));
            a.recycle();
        }
    }

    /**
     * Suffix "field", position 0 and enabled state shown on an enabled view turn base "Name" into
     * "Name index 0 field enabled". Position 0 counts because only -1 is skipped.
     */
    private String getFormattedContentDescription(){
        String output = baseDescription.toString();
        if (formatDescription) {   // create the output string in the order specified
            if (itemPosition != -1) {
                output = output + " index " + itemPosition;
            }
            if (descriptor != null && !TextUtils.isEmpty(descriptor.getSuffix())) {
                output = output + " " + descriptor.getSuffix();
            }
            if (showEnabledState) {
                // trim drops trailing spaces from the earlier parts before the state word. For
                // example, "Name " becomes "Name enabled".
                output = output.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return output;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // A null description is ignored and the previous base is kept.
        if (contentDescription != null) {
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentDescription(baseDescription);
    }

    public void setItemPosition(int itemPos){
        // Stores the position and re-formats. With no base description yet, nothing is applied.
        itemPosition = itemPos;
        setContentDescription(baseDescription);
    }
}
