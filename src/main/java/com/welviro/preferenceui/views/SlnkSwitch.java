/*
 * Switch whose accessibility description is the stored base text plus either a suffix from layout
 * attributes or, when there is none, the word "switch". The overridden setter keeps the raw text
 * and applies the formatted one, and setEnabled re-runs it with the stored base.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Switch;


public class SlnkSwitch extends Switch {
    private boolean formatDescription = true;
    private CharSequence baseDescription;
    private DescriptionSuffix descriptor;

    public SlnkSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Takes the description applied from the layout and formats it now that the suffix
        // attribute is loaded.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.AccessibleView);
            descriptor = new DescriptionSuffix(a.getInt(R.styleable.AccessibleView_descriptionSuffix, 0));
            a.recycle();
        }
    }

    /**
     * Exactly one ending is added. Base "Mute" becomes "Mute switch" when the suffix is null or
     * empty, or "Mute toggle" when the suffix is "toggle".
     */
    private String getFormattedContentDescription(){
        String output = baseDescription.toString();
        if(formatDescription){
            if (descriptor != null && !TextUtils.isEmpty(descriptor.getSuffix())) {
                output = output + " " + descriptor.getSuffix();
            }else{
                output = output + " switch";
            }
        }
        return output;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null is ignored and the previous base is kept.
        if(contentDescription != null){
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentDescription(baseDescription);
    }
}
