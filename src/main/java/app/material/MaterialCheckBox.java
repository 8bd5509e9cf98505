/*
 * A checkbox that can tint its button with a four-state color list built from theme colors, and
 * can draw its button centered when it has no text. The constructor wraps the context in a theme
 * overlay, then reads a button tint and two flags from styled attributes. The tint list is built
 * once and shared by setUseMaterialThemeColors and onAttachedToWindow. onDraw reads
 * centerIfNoTextEnabled on every draw, so setCenterIfNoTextEnabled applies from the next draw.
 */
package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.internal.ViewUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Row order matters: ColorStateList picks the first row whose states match, and row i pairs
     * with colors[i] in getMaterialThemeColorsTintList. A negative id means the state must be
     * absent.
     */
    private static final int[][] ENABLED_CHECKED_STATES = {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;
    private boolean centerIfNoTextEnabled;

    /**
     * Built on first call and cached, so theme colors are read only once. Later calls return the
     * same list even if the theme has changed since.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeColorsTintList == null) {
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[states.length];
            int colorActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            // Index 0 is enabled and checked. Indices 2 and 3 are the disabled rows and share one
            // value whether checked or not.
            colors[0] = MaterialColors.layer(colorSurface, colorActivated, 1.0f);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            this.materialThemeColorsTintList = new ColorStateList(states, colors);
        }
        return this.materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the cached tint only when the flag is set and CompoundButtonCompat.getButtonTintList returns
        // null for this view. Otherwise the current state is left as it is.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centering applies only when enabled and the text is empty. TextUtils.isEmpty also counts
        // null as empty.
        if (!this.centerIfNoTextEnabled || !TextUtils.isEmpty(getText())) {
            super.onDraw(canvas);
            return;
        }
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
        if (buttonDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        // Without text the button is drawn centered horizontally, mirrored for right-to-left layouts
        int direction = 1;
        if (ViewUtils.isLayoutRtl(this)) {
            direction = -1;
        }
        // Example: width 100 and drawable width 24 give (100 - 24) / 2 = 38, or -38 when direction
        // is -1. Integer division truncates, so width 99 gives 37.
        int offset = direction * ((getWidth() - buttonDrawable.getIntrinsicWidth()) / 2);
        // save and restoreToCount limit the translation to the super.onDraw call, so later drawing
        // is not shifted.
        int save = canvas.save();
        canvas.translate((float) offset, 0.0f);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        // Moves the background hotspot by the same offset, so touch feedback lines up with the
        // shifted button rather than its untranslated bounds.
        if (getBackground() != null) {
            Rect bounds = buttonDrawable.getBounds();
            DrawableCompat.setHotspotBounds(getBackground(), bounds.left + offset, bounds.top, bounds.right + offset, bounds.bottom);
        }
    }

    /**
     * Passing false clears the button tint with null but keeps the cached list, so turning the
     * flag back on reuses it.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The overlay-wrapped context goes to super, so getContext() below returns it and
        // attributes resolve against the overlay.
        super(MaterialThemeOverlay.wrap(context, attributeSet, defStyleAttr, defStyleRes), attributeSet, defStyleAttr);
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attributeSet, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        int buttonTintIndex = R.styleable.MaterialCheckBox_buttonTint;
        // The tint is set only when the attribute has a value; otherwise the tint left by super
        // stays.
        if (attributes.hasValue(buttonTintIndex)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, buttonTintIndex));
        }
        this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // Defaults are false for useMaterialThemeColors and true for centering. The material tint
        // is not applied here; onAttachedToWindow applies it.
        this.centerIfNoTextEnabled = attributes.getBoolean(R.styleable.MaterialCheckBox_centerIfNoTextEnabled, true);
        // Every read happens before recycle; the array must not be touched after this.
        attributes.recycle();
    }

    /**
     * Does not invalidate the view, so the change shows on the next draw.
     */
    public void setCenterIfNoTextEnabled(boolean centerIfNoTextEnabled) {
        this.centerIfNoTextEnabled = centerIfNoTextEnabled;
    }
}
