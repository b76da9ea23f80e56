/*
 * Shows a two-button confirmation dialog on an activity and reports a positive choice through an
 * OnDialogConfirm callback; the cancel button just closes the dialog without calling it.
 */
package com.app.sesh.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.app.sesh.Interface.OnDialogConfirm;

public class AlertDialogUtils {

    /**
     * All texts go straight to the builder; the callback may be null, and it is only ever told
     * true, because the cancel button never calls it.
     */
    public static void alertConfirm(Activity activity, String title, String msg, String positiveTitle, String cancelTitle, final OnDialogConfirm onDialogConfirm) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        final Dialog dialog = alertDialogBuilder.create();
        alertDialogBuilder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                // A null listener makes the positive button act as a plain close.
                if (onDialogConfirm != null)
                    onDialogConfirm.onConfirmed(true);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {

                //if this button is clicked, just close
                // the dialog box and do nothing
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();


    }

}
