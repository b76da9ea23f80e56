package com.app.sesh.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size helper for the call grids, which divide the height among the video tiles.
 */
public class DisplayScreen {

    /**
     * Height of the activity's display in pixels.
     */
    public static int getHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
}
