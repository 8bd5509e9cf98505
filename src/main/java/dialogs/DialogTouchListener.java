/*
 * Routes touches on a dialog's window by hit-testing the content view. A touch inside the content
 * bounds, offset by the rectangle given at construction, is left to normal handling. A touch
 * outside is copied and handed to the dialog's own onTouchEvent, and its result becomes this
 * listener's result.
 */
package dialogs;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        left = rect.left;
        top = rect.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View viewFromFrameById = v.findViewById(android.R.id.content);

        // The content bounds are shifted by the rectangle's left and top. For left 40 and a
        // content view at x 10 with width 200, the hit box spans 50 to 250.
        int fromFrameLeft = left + viewFromFrameById.getLeft();
        int fromFrameRight = fromFrameLeft + viewFromFrameById.getWidth();
        int fromFrameTop = top + viewFromFrameById.getTop();
        int fromFrameBottom = fromFrameTop + viewFromFrameById.getHeight();

        if (new RectF(fromFrameLeft, fromFrameTop,
                fromFrameRight, fromFrameBottom).contains(event.getX(), event.getY())) {
            // Returning false lets the view hierarchy handle touches that land inside the content.
            return false;
        } else {
            // Copy the event for the dialog to consume.
            MotionEvent eventCopy = MotionEvent.obtain(event);

            // A release outside the content is passed on as an outside touch.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
            }

            v.performClick();

            boolean handled = dialog.onTouchEvent(eventCopy);
            // The copy is recycled only after the dialog has used it, while the original event
            // stays with the caller.
            eventCopy.recycle();
            return handled;
        }
    }
}
