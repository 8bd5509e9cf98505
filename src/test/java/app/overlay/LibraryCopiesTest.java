/*
 * Checks, under Robolectric, one behaviour of each bundled UI helper: a Material checkbox's
 * per-state button tint, an elevation-based surface tint blender, a standalone action mode's
 * forwarding to its callback, a drawable overlay on a view, a circular reveal animator and a
 * dialog's outside-touch listener. Each test builds its own views on the shared application
 * context, most of them through a Material or AppCompat themed wrapper.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import actionmode.StandaloneActionMode;
import app.color.tint.AdaptiveTintBlender;
import app.material.MaterialCheckBox;
import dialogs.DialogTouchListener;
import ui.reveal.CircularRevealAnimations;

/** One short test for each library copy the app carries: what it computes or does for a caller. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Material Components light theme supplies the attributes the Material widgets below are
     * built with, and the expected tint colours follow from this theme's values.
     */
    private final Context material =
            new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void checkBoxTintsItsButtonPerState() {
        MaterialCheckBox box = new MaterialCheckBox(material, null);
        box.setUseMaterialThemeColors(true);

        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int enabled = android.R.attr.state_enabled;
        int checked = android.R.attr.state_checked;
        // colorControlActivated (the theme's secondary colour) when checked; on-surface black at
        // 54 % over white when not; at 38 % when disabled.
        assertEquals(0xFF03DAC6, tint.getColorForState(new int[] {enabled, checked}, 0));
        // Enabled but unchecked: black at 54 % over white leaves 255 × 0.46 ≈ 117 = 0x75 in each
        // channel.
        assertEquals(0xFF757575, tint.getColorForState(new int[] {enabled}, 0));
        // Checked without state_enabled counts as disabled: black at 38 % leaves 255 × 0.62 ≈ 158
        // = 0x9E in each channel.
        assertEquals(0xFF9E9E9E, tint.getColorForState(new int[] {checked}, 0));
    }

    @Test
    public void blenderOverlaysSurfaceColourByElevation() {
        // Traced for the 4 px case: white at 9.2 % over 0x12 = 18 gives 18 + 237 × 0.092 ≈ 40 in
        // each channel, then red at 5/255 (about 2 %) lifts red to 40 + 215 × 0.02 ≈ 44 = 0x2C and
        // lowers green and blue to 40 × 0.98 ≈ 39 = 0x27.
        AdaptiveTintBlender blender = new AdaptiveTintBlender(true, Color.WHITE, Color.RED, 0xFF121212, 1f);

        // 4 px at density 1: white at (2 + 4.5 ln 5) % = 9.2 %, then red at alpha 5.
        assertEquals(0xFF2C2727, blender.tintIfEligible(0xFF121212, 4f));
        // The input alpha is carried over: the surface colour at alpha 0x80 gets the same RGB as
        // above with 0x80 kept.
        assertEquals(0x802C2727, blender.tintIfEligible(0x80121212, 4f));
        // A colour other than the surface colour is returned unchanged.
        assertEquals(Color.BLUE, blender.tintIfEligible(Color.BLUE, 4f));
    }

    @Test
    public void actionModeForwardsMenuEventsToItsCallback() {
        Context appCompat = new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat);
        List<String> calls = new ArrayList<>();
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                calls.add("prepare " + menu.size());
                return true;
            }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                calls.add("clicked " + item.getTitle());
                return true;
            }
            @Override public void onDestroyActionMode(ActionMode mode) { calls.add("destroy"); }
        };
        StandaloneActionMode mode = new StandaloneActionMode(appCompat, new ActionBarContextView(appCompat), callback, false);

        mode.getMenu().add("Mute");
        // invalidate runs onPrepareActionMode with the one-item menu, recorded as "prepare 1".
        mode.invalidate();
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(0), 0);
        mode.setTitle("Channel 3");
        mode.finish();
        // The second finish adds no second "destroy", so the callback is destroyed only once.
        mode.finish();

        assertEquals(List.of("prepare 1", "clicked Mute", "destroy"), calls);
        assertEquals("Channel 3", mode.getTitle().toString());
    }

    @Test
    public void overlayDrawsAddedDrawableUntilRemoved() {
        // A 10 × 10 view with no parent; the drawable's bounds cover it, so the pixel at (5, 5)
        // shows whatever the overlay paints.
        View view = new View(app);
        view.layout(0, 0, 10, 10);
        ColorDrawable dot = new ColorDrawable(Color.RED);
        dot.setBounds(0, 0, 10, 10);
        ViewOverlayHost overlay = new ViewOverlayHost(view);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        overlay.add(dot);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(5, 5));

        overlay.remove(dot);
        // Without erasing, the red from the first draw would stay in the bitmap and hide whether
        // the second draw still paints the dot.
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
    }

    @Test
    public void revealAnimatorMovesRevealCircleToItsEnd() {
        CircularRevealFrameLayout view = new CircularRevealFrameLayout(material);
        // The platform reveal needs a view in a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.layout(0, 0, 200, 200);
        // Without reveal info set on the view, building the animator fails with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CircularRevealAnimations.createRevealAnimator(view, 20, 30, 50));
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(10, 10, 0));

        AnimatorSet reveal = (AnimatorSet) CircularRevealAnimations.createRevealAnimator(view, 20, 30, 50);
        List<Animator> parts = reveal.getChildAnimations();
        assertEquals(2, parts.size());
        ((ValueAnimator) parts.get(0)).setCurrentFraction(0.5f);

        CircularRevealWidget.RevealInfo half = view.getRevealInfo();
        assertEquals(15f, half.centerX, 0.01f);
        assertEquals(20f, half.centerY, 0.01f);
        assertEquals(25f, half.radius, 0.01f);
    }

    @Test
    public void dialogTakesTouchesOutsideItsContent() {
        Dialog dialog = new Dialog(app);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        FrameLayout frame = new FrameLayout(app);
        View content = new View(app);
        content.setId(android.R.id.content);
        frame.addView(content);
        frame.layout(0, 0, 300, 300);
        content.layout(10, 10, 210, 110);
        // The window sits 40 px from the left: the content spans x 50..250, y 10..110.
        DialogTouchListener listener = new DialogTouchListener(dialog, new Rect(40, 0, 0, 0));

        // x 100, y 50 lies inside x 50..250 and y 10..110, so the touch is on the content: the
        // listener returns false and the dialog stays open.
        assertFalse(listener.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0)));
        assertTrue(dialog.isShowing());

        // x 20 is left of 50, outside the content: the listener consumes the event and the dialog,
        // cancelable on outside touch, is dismissed.
        assertTrue(listener.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 50, 0)));
        assertFalse(dialog.isShowing());
    }
}
