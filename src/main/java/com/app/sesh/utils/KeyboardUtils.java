package com.app.sesh.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.app.sesh.Core.CoreApp;

/**
 * Keyboard helpers that use the application instance, so no activity context is needed.
 */
public class KeyboardUtils {

    /**
     * shows the soft keyboard for the given input field
     */

    public static void showKeyboard(EditText inputText){
        InputMethodManager imm = (InputMethodManager) CoreApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request only; the IME may decline if the field has no focus.
        imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * hides the soft keyboard shown for the given input field
     */
    public static void hideKeyboard(EditText inputText) {
        InputMethodManager imm = (InputMethodManager) CoreApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }


}
