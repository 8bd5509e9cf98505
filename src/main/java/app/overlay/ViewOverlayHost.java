package app.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOverlay;

/**
 * Exposes a view's overlay through DrawableOverlay; the overlay is fetched once and reused for
 * every add and remove.
 */
class ViewOverlayHost implements DrawableOverlay {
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
