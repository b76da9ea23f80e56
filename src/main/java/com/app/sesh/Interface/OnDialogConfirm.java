package com.app.sesh.Interface;

/**
 * listeners for the dialogs close
 */
public interface OnDialogConfirm {
    /**
     * isOkBtn tells whether the OK button closed the dialog.
     */
    void onConfirmed(boolean isOkBtn);
}
