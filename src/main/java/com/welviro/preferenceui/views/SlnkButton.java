/*
 * Button whose accessibility description is rebuilt from a stored base text plus optional parts: a
 * list index, a suffix taken from layout attributes, and an enabled or disabled word. Every change
 * to one of those inputs routes back through setContentDescription. That method keeps the raw text
 * in baseDescription and gives the view only the formatted result.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;


public class SlnkButton extends AppCompatButton {
    /**
     * -1 means no position, and no index part is added until setItemPosition stores another value.
     */
    private int itemPosition = -1;
    private boolean formatDescription = true;
    private CharSequence baseDescription;
    private boolean showEnabledState;
    private DescriptionSuffix descriptor;

    public SlnkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Takes the description already applied from the layout and re-applies it so the
        // attribute-based parts are added.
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
     * Parts are appended in a fixed order. For base "Call", position 2, suffix "button" and a
     * disabled button, the result is "Call index 2 button disabled".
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
                output = output.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return output;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null is ignored, so a button without a description keeps none. Later setEnabled or
        // setItemPosition calls then change nothing until a non-null text arrives.
        if (contentDescription != null) {
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-formats with the stored base so the enabled or disabled word follows the new state.
        setContentDescription(baseDescription);
    }

    public void setItemPosition(int itemPos){
        itemPosition = itemPos;
        setContentDescription(baseDescription);
    }
}
