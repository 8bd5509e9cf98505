/*
 * Layout that builds its accessibility content description from a base text, an optional item
 * index and, when the showEnabledState attribute is set, an enabled or disabled word. The base
 * text is kept separately, and the full description is rebuilt whenever the text, the enabled
 * state or the position changes.
 */
package app.widget;

import com.cisco.ptt.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;


public class DescriptionLinearLayout extends LinearLayout {
    private CharSequence baseDescription;
    private boolean includeIndex = true;
    /**
     * -1 means no position, so no index is appended.
     */
    private int itemIndex = -1;
    private boolean showEnabledState;

    public DescriptionLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
        // Reads the description from XML and passes it back through the override, so the formatted
        // version applies from the start.
        this.baseDescription = getContentDescription();
        setContentDescription(this.baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.DescriptionLinearLayout);
            this.showEnabledState = attributes.getBoolean(R.styleable.DescriptionLinearLayout_showEnabledState, false);
            attributes.recycle();
        }
    }

    private String getFormattedContentDescription() {
        String description = this.baseDescription.toString();
        if (this.includeIndex) {
            if (this.itemIndex != -1) {
                // For example, base "Row" with position 2 and showEnabledState on gives "Row index
                // 2 enabled"; trim removes trailing spaces before the state word is added.
                description = description + " index " + this.itemIndex;
            }
            if (this.showEnabledState) {
                description = description.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return description;
    }

    @Override
    public void setContentDescription(CharSequence charSequence) {
        // A null text is ignored, leaving the previous base text and description in place.
        if (charSequence != null) {
            this.baseDescription = charSequence;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentDescription(this.baseDescription);
    }

    public void setItemPosition(int position) {
        this.itemIndex = position;
        setContentDescription(this.baseDescription);
    }
}
