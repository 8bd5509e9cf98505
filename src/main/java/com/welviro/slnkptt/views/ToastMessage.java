/*
 * Wraps a Toast whose custom view is inflated once per instance; show fills that view's text field
 * and displays the Toast.
 */
package com.welviro.slnkptt.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.ptt.R;

/*
Short toast with a custom layout, centered vertically on the screen.
 */
public class ToastMessage {
    private final Toast toast;
    private final View toastView;
    public ToastMessage(Context context){
         toast = new Toast(context);
         toastView = View.inflate(context, R.layout.toast_layout, null);
        toast.setView(toastView);
    }

    /**
     * Each call rewrites the text in the one inflated view and shows the same Toast object again.
     */
    public void show(String s) {
        TextView textToShow = toastView.findViewById(R.id.textToShow);
        textToShow.setText(s);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
