/*
 * Wraps one PopupWindow that is created with the owner's context. setContentView keeps the content
 * view in a field, and show() installs it again while it fixes the size, background and touch
 * handling. dismiss() and the dismiss listener both act on that same window.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of a popup window built around one content view. A subclass sets the view with
 * setContentView, calls show() to prepare the window and then places it with
 * popupWindow.showAtLocation. A touch outside the popup closes it.
 */
public class PopupHelper {
    protected Context context;
    protected PopupWindow popupWindow;
    protected View contentView;
    protected WindowManager windowManager;

    public PopupHelper(Context context) {
        this.context = context;
        // The window is created up front, so a dismiss listener can be attached before show()
        // runs.
        popupWindow = new PopupWindow(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    /**
     * Sizes the window to its content; a transparent background lets the rows and arrows show
     * their own, and focus with outside touches makes Back and a tap elsewhere close it.
     */
    protected void show() {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Installs the stored view again, so the window shows whatever setContentView set last.
        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        // Closing the window this way also fires any listener given to setOnDismissListener.
        popupWindow.dismiss();
    }
}
