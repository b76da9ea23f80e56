/*
 * Builds and shows short or long toasts from a string resource id or plain text, always using the
 * application context from CoreApp. The anchored variant shows a short toast just below a given
 * view. It turns the view's window location and the window's visible frame into a top-gravity
 * offset.
 */
package com.app.sesh.utils;

import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.app.sesh.Core.CoreApp;

public class Toaster {
    public static void shortToast(View anchorView, Window window, @StringRes int messageResId) {
        Toast toast = makeToast(CoreApp.getInstance().getString(messageResId), Toast.LENGTH_SHORT);

        Rect windowRect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(windowRect);
        int loc[] = new int[2];
        anchorView.getLocationInWindow(loc);
        int x = loc[0] + windowRect.left;
        // y is the anchor's top relative to the visible frame: with loc[1]=300 and
        // windowRect.top=60, y=240.
        int y = loc[1] + -windowRect.top;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int width = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);

        toast.getView().measure(width, height);
        // Top gravity with offset y plus the anchor height puts the toast's top at the anchor's
        // bottom; y=240 and height 48 give an offset of 288.
        toast.setGravity(Gravity.TOP, 0, y + anchorView.getHeight());
        toast.show();
    }

    public static void shortToast(@StringRes int messageResId) {
        shortToast(CoreApp.getInstance().getString(messageResId));
    }

    public static void shortToast(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void longToast(@StringRes int null_data) {
        longToast(CoreApp.getInstance().getString(null_data));
    }

    public static void longToast(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static Toast makeToast(String message, @ToastLength int length) {
        return Toast.makeText(CoreApp.getInstance(), message, length);
    }

    private static void show(String message, @ToastLength int length) {
        makeToast(message, length).show();
    }

    /**
     * Limits the length argument of makeToast and show to the two Toast duration constants.
     */
    @IntDef({Toast.LENGTH_SHORT, Toast.LENGTH_LONG})
    private @interface ToastLength {
    }
}
