/*
 * Tints a color by blending a second color into it, with a strength that grows logarithmically
 * with a pixel size, and can add a faint fixed overlay on top, while keeping the input's own
 * alpha. The context constructor reads the Material elevation-overlay attributes, colorSurface and
 * the display density, then passes them to the explicit constructor. tintIfEligible calls
 * applyTint only when the blender is enabled and the color matches the surface color, and
 * applyTint gets its blend fraction from scaleFactor.
 */
package app.color.tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class AdaptiveTintBlender {
	private final boolean enabled;
	private final float density;
	private final int blendColor;
	private final int overlayColor;
	private final int surfaceColor;
	/**
	 * Math.round(5.1) is 5, so the overlay is drawn at alpha 5 of 255, roughly 2% opacity.
	 */
	private static final int overlayAlpha = (int) Math.round(5.1);

	public AdaptiveTintBlender(Context context) {
		this(MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false), MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT), MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor,
				Color.TRANSPARENT), MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT), context.getResources().getDisplayMetrics().density);
	}

	public AdaptiveTintBlender(boolean enabled, int blendColor, int overlayColor, int surfaceColor, float density) {
		this.enabled = enabled;
		this.blendColor = blendColor;
		this.overlayColor = overlayColor;
		this.surfaceColor = surfaceColor;
		this.density = density;
	}

	/**
	 * Converts pixels to dp and maps them to a fraction from 0 to 1. For 8px at density 2, dp is
	 * 4, and 2 + 4.5*ln(5) is about 9.24, which gives about 0.092. A density or size of zero or
	 * less yields 0.
	 */
	public float scaleFactor(float pixels) {
		if ((density <= 0f) || (pixels <= 0f)) {
			return 0f;
		}
		float dp = pixels / density;
		float value = 2f + (4.5f * (float) Math.log1p(dp));
		return Math.min(value / 100f, 1f);
	}

	public int applyTint(int baseColor, float geometrySize) {
		float factor = scaleFactor(geometrySize);
		int alpha = Color.alpha(baseColor);
		// Blending works on the opaque color, and the original alpha is put back at the end.
		int argb = ColorUtils.setAlphaComponent(baseColor, 255);
		argb = MaterialColors.layer(argb, blendColor, factor);
		if ((factor > 0f) && (overlayColor != Color.TRANSPARENT)) {
			argb = MaterialColors.layer(argb, ColorUtils.setAlphaComponent(overlayColor, overlayAlpha));
		}
		return ColorUtils.setAlphaComponent(argb, alpha);
	}

	public int tintIfEligible(int baseColor, float geometrySize) {
		return (enabled && isEligible(baseColor)) ? applyTint(baseColor, geometrySize) : baseColor;
	}

	private boolean isEligible(int baseColor) {
		// Only colors whose opaque form equals surfaceColor are tinted, whatever their alpha.
		return (ColorUtils.setAlphaComponent(baseColor, 255) == surfaceColor);
	}

	public boolean isEnabled() {
		return enabled;
	}
}
