/*
 * Image view that keeps its own base accessibility text and exposes a formatted version. The
 * formatted version adds an index, a layout-defined suffix, and an enabled or disabled word when
 * the matching inputs are set. Constructor, enable changes and position changes all rebuild the
 * text through the overridden setContentDescription.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;


@SuppressLint("AppCompatCustomView")
public class SlnkImageView extends ImageView {
    /**
     * -1 marks no position and is the only value that omits the index part.
     */
    private int itemPosition = -1;
    private boolean formatDescription = true;
    private CharSequence baseDescription;
    private boolean showEnabledState;
    private DescriptionSuffix descriptor;

    public SlnkImageView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Takes the description already applied from the layout and re-applies it through the
        // override so the loaded attributes take part.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if(attrs != null) {
            // Attributes are only read when the view comes from a layout with an attribute set.
            // Otherwise showEnabledState stays false and descriptor stays null.
            a = context.obtainStyledAttributes(attrs, R.styleable.AccessibleView);
            showEnabledState = a.getBoolean(R.styleable.AccessibleView_disableableItemEnabled, false);
            descriptor = new DescriptionSuffix(a.getInt(R.styleable.AccessibleView_descriptionSuffix, 0));
            a.recycle();
        }
    }

    /**
     * Order is index, suffix, then state. Base "Photo" with position 3 and no suffix gives "Photo
     * index 3".
     */
    private String getFormattedContentDescription(){
        String output = baseDescription.toString();
        if (formatDescription ) {   // create the output string in the order specified
            if (itemPosition != -1) {
                output = output + " index " + itemPosition;
            }
            if (descriptor != null && !TextUtils.isEmpty(descriptor.getSuffix())) {
                output = output + " " + descriptor.getSuffix();
            }
            if (showEnabledState){
                // isEnabled is read at format time, so this word is only current because
                // setEnabled re-formats.
                output = output.trim() + " " + (isEnabled() ?  "enabled" :
                        "disabled");
            }
        }
        return output;
    }
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null leaves both the base and the view's description untouched.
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
       itemPosition = itemPos;
        setContentDescription(baseDescription);
    }
}
