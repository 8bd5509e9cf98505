package app.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOverlay;

import com.google.android.material.internal.ViewOverlayImpl;

/**
 * Exposes a view's overlay through ViewOverlayImpl; the overlay is fetched once and reused for
 * every add and remove.
 */
class ViewOverlayHost implements ViewOverlayImpl {
   private final ViewOverlay overlay;

   ViewOverlayHost(View view) {
      this.overlay = view.getOverlay();
   }

   @Override
   public void add(Drawable drawable) {
      this.overlay.add(drawable);
   }

   @Override
   public void remove(Drawable drawable) {
      this.overlay.remove(drawable);
   }
}
