/*
 * List view whose accessibility description is its stored base text followed by the word "list".
 * For example, "Contacts" becomes "Contacts list". Any new description passes through the
 * overridden setter, which keeps the raw text and applies the formatted one.
 */
package com.welviro.preferenceui.views;

import com.cisco.ptt.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;


public class SlnkListView extends ListView {

    private boolean formatDescription = true;
    private CharSequence baseDescription;

    public SlnkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        baseDescription = getContentDescription();
        setContentDescription(baseDescription); // called right away to
        // format the description read from the layout
    }

    /**
     * The styled attributes are obtained and recycled without any value being read.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.AccessibleView);
            a.recycle();
        }
    }

    private String getFormattedContentDescription(){
        String output = baseDescription.toString();
        if(formatDescription){
            output += " list";
        }
        return output;
    }
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null is ignored, so a list without a description from the layout keeps none.
        if(contentDescription != null){
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-applies the same formatted text, since nothing in the format depends on the enabled
        // state.
        setContentDescription(baseDescription);
    }
}
