package res;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Reads single values of a view's XML attributes; a missing attribute set or value gives the
 * default.
 */
public class AttributeHelper {
    private final Context context;
    private final AttributeSet attrs;

    public AttributeHelper(Context context, AttributeSet attrs) {
        this.context = context;
        this.attrs = attrs;
    }

    public String getString(int[] styleable, int index, String defaultValue) {
        if (attrs == null) {
            return defaultValue;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        String value = a.getString(index);
        a.recycle();
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the resource id the attribute refers to (such as a colour resource).
     */
    public int getResourceId(int[] styleable, int index, int defaultValue) {
        if (attrs == null) {
            return defaultValue;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        int value = a.getResourceId(index, defaultValue);
        a.recycle();
        return value;
    }
}
