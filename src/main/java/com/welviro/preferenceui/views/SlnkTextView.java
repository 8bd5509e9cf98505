/*
 * Text view whose accessibility description is its stored base text plus an optional index, an
 * optional layout-defined suffix, and an enabled or disabled word. Every change goes through the
 * overridden setContentDescription, which keeps the raw base and applies the formatted text.
 * setEnabled and setItemPosition re-format from that base.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;


@SuppressLint("AppCompatCustomView")
public class SlnkTextView extends TextView {
    private int itemPosition = -1;
    private boolean formatDescription = true;
    private CharSequence baseDescription;
    private boolean showEnabledState;
    private DescriptionSuffix descriptor;

    public SlnkTextView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Takes the description applied from the layout and formats it with the attributes just
        // read.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.AccessibleView);
            descriptor = new DescriptionSuffix(a.getInt(R.styleable.AccessibleView_descriptionSuffix, 0));
            showEnabledState = a.getBoolean(R.styleable.AccessibleView_disableableItemEnabled, false);
            a.recycle();
        }
    }

    /**
     * Unlike the other views here, the state word is added only inside the suffix branch. With
     * showEnabledState set and no suffix, base "Status" at position 1 gives just "Status index 1".
     */
    private String getFormattedContentDescription(){
        String output = baseDescription.toString();
        if(formatDescription) {   // create the output string in the order specified
            if (itemPosition != -1) {
                output = output + " index " + itemPosition;
            }
            if (descriptor != null && !TextUtils.isEmpty((descriptor.getSuffix()))) {
                output = output + " " + descriptor.getSuffix();
                if(showEnabledState){
                    // Base "Status", suffix "label" and a disabled view give "Status label
                    // disabled".
                    output = output.trim() + " " + (isEnabled() ? "enabled" :
                            "disabled");
                }
            }
        }
        return output;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null leaves the base and the current description unchanged.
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

    public void setItemPosition(int itemPos){
        // Only -1 omits the index, so any other value, including 0, is announced.
        itemPosition = itemPos;
        setContentDescription(baseDescription);
    }
}
