package com.app.sesh.utils;

import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

/**
 * Shows errors to the user.
 */
public class ErrorUtils {

    private static final String TAG = "ErrorUtils";

    /**
     * Shows the message on a snackbar anchored at view, with one action (such as "Retry") that runs
     * clickListener. The snackbar stays until the action is used or it is swiped away. The
     * exception, when given, is logged.
     */
    public static Snackbar showSnackbar(View view, @StringRes int errorMessage, Exception e,
                                        @StringRes int actionLabel, View.OnClickListener clickListener) {
        if (e != null) {
            Log.e(TAG, view.getContext().getString(errorMessage), e);
        }
        Snackbar snackbar = Snackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, clickListener);
        snackbar.show();
        return snackbar;
    }
}
