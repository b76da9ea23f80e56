/*
 * Abstract base for screens that adds a lazily created, non-cancelable progress dialog, action bar
 * subtitle helpers, an error snackbar tied to each subclass's anchor view, and a camera and
 * microphone permission flow. Permissions() asks only for what is missing, under request code 404.
 * onRequestPermissionsResult then either asks again or opens the app's settings page. Two static
 * helpers turn non-ASCII text into backslash escapes and back, and decoding reverses the encoding.
 */
package com.app.sesh.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.app.sesh.Agora.AgoraCoreBaseActivity;
import com.app.sesh.R;
import com.app.sesh.utils.ErrorUtils;

import dmax.dialog.SpotsDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseActivity extends AgoraCoreBaseActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Octal escapes are exactly three digits, the form encodeToNonLossyAscii writes for chars 128
     * to 255, such as backslash 351.
     */
    private static final Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");
    /**
     * Hex escapes take exactly four digits, matching the zero-padded output written for chars 256
     * and above.
     */
    private static final Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
    /**
     * Permissions checked and requested by Permissions(); onRequestPermissionsResult asks for them
     * again after a denial.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * One dialog instance is shared by every show, update, cancel and hide method; it is created
     * on the first show and reused afterwards.
     */
    private SpotsDialog progressDialog;

    public BaseActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setActionbarSubTitle(String sub_title) {
        if (this.actionBar != null) {
            this.actionBar.setSubtitle(sub_title);
        }

    }

    public void removeActionbarSubTitle() {
        if (this.actionBar != null) {
            this.actionBar.setSubtitle((CharSequence) null);
        }

    }

    /**
     * Changes the text of a dialog that is showing in place. Otherwise it shows the dialog and
     * then sets the message, because a dialog that already exists keeps its old text when shown
     * again.
     */
    public void updateProgressMessage(String message) {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(message);
            } else {
                this.showProgressDialog(message).setMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public SpotsDialog showProgressDialog() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new SpotsDialog(this, R.style.CustomProgress);
                this.progressDialog.setCancelable(false);
            }

            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.progressDialog;
    }

    /**
     * The message is used only when the dialog is first created; later calls show the existing
     * dialog with whatever text it has. Exceptions from show are printed and the dialog is still
     * returned, so a returned dialog may not be visible.
     */
    public SpotsDialog showProgressDialog(String message) {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new SpotsDialog(this, message, R.style.CustomProgress);
                this.progressDialog.setCancelable(false);
            }

            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.progressDialog;
    }

    /**
     * Dismisses only when the dialog is visible, so this does nothing before the first show or
     * after an earlier dismiss.
     */
    public void cancelProgressDialog() {
        if (this.progressDialog == null) {
            return;
        }
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }


    /**
     * Unlike cancelProgressDialog, dismisses whenever the dialog exists, without checking whether
     * it is showing.
     */
    void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows nothing when the subclass returns no anchor view; otherwise the snackbar carries a
     * retry action that runs clickListener.
     */
    protected void showErrorSnackbar(@StringRes int resId, Exception e, View.OnClickListener clickListener) {
        if (getSnackbarAnchorView() != null) {
            ErrorUtils.showSnackbar(
                    getSnackbarAnchorView(),
                    resId,
                    e,
                    R.string.dlg_retry,
                    clickListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when both listed permissions are already granted. Otherwise it requests
     * just the missing ones under code 404 and returns false, and the outcome arrives later in
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected boolean Permissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 404);
            return false;
        }
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        switch (requestCode) {
            case 404: {
                List<String> list = new ArrayList<>();
                // An empty result array, which the platform sends when the request was
                // interrupted, is ignored.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // "never ask again" was checked, so only the app settings can grant it
                            if (shouldShowRequestPermissionRationale(permissions[i]) == false) {
                                Intent i1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                                i1.setData(uri);
                                startActivityForResult(i1, 404);
                                // Opening the settings page ends handling at once, so later
                                // permissions in the same result are not examined.
                                return;
                            }
                            // Only the number of denied entries is used later, not these stored
                            // values.
                            list.add("" + grantResults[i]);
                        }
                    }

                    // An empty list means every permission was granted; any denial that still
                    // allows prompting leads to a fresh request, which repeats for as long as the
                    // user keeps denying.
                    if (list.size() == 0) {
                        Log.d(TAG, "sms & location services permission granted");

                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        // permission is denied while "never ask again" is not checked, so ask again
                        Permissions();
                    }
                }
            }

        }

    }

    /**
     * Reverses encodeToNonLossyAscii by decoding four-digit hex escapes first and then three-digit
     * octal escapes. For example, hex 20ac becomes the euro sign and octal 351 (233) becomes é.
     * Text without escapes comes back unchanged.
     */
    public static String decodeFromNonLossyAscii(String original) {
        // Decode unicode hex notation
        Matcher matcher = UNICODE_HEX_PATTERN.matcher(original);
        StringBuffer decodedStr = new StringBuffer(original.length());
        while (matcher.find()) {
            // Four hex digits give one UTF-16 char, so a char outside the basic plane comes from
            // two consecutive escapes.
            int ch = Integer.parseInt(matcher.group(1), 16);
            // The decoded character replaces the whole match. It is quoted so a decoded backslash
            // or dollar sign is taken literally.
            matcher.appendReplacement(decodedStr, Matcher.quoteReplacement(Character.toString((char) ch)));
        }
        matcher.appendTail(decodedStr);

        // Decode octal notation
        matcher = UNICODE_OCT_PATTERN.matcher(decodedStr.toString());
        // The octal pass reads the output of the hex pass, not the original text.
        decodedStr = new StringBuffer(decodedStr.length());
        while (matcher.find()) {
            int ch = Integer.parseInt(matcher.group(1), 8);
            matcher.appendReplacement(decodedStr, Matcher.quoteReplacement(Character.toString((char) ch)));
        }
        matcher.appendTail(decodedStr);

        return decodedStr.toString();
    }


    /**
     * Pure ASCII input is returned as it is. Chars from 128 to 255 become a backslash and their
     * octal value, always three digits since 128 is 200 and 255 is 377 in octal; é (233) gives
     * backslash 351. Chars from 256 up become a backslash-u escape with four zero-padded hex
     * digits, and chars below 128 are copied unchanged.
     */
    public static String encodeToNonLossyAscii(String original) {
        // Encode non-ASCII characters using unicode escape sequence
        // \\u + Hex Unicode number
        // Max Unicode is FFFF, which is exactly 4 digits

        boolean isPureAscii = Charset.forName("US-ASCII").newEncoder().canEncode(original);
        if (isPureAscii)
            return original;

        StringBuffer asciiStr = new StringBuffer();
        char[] chars = original.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // True for any char at or above 128, whitespace or not; these are the ones escaped.
            boolean isNonWhiteSpaceAscii = (int) ch >= 128;
            boolean isHighASCIIChar = (int) ch >= 256;
            if (isNonWhiteSpaceAscii) {
                if (isHighASCIIChar) {
                    String hexVal = Integer.toHexString((int) ch);
                    // Make it 4 digits by zero padding
                    int len = hexVal.length();

                    asciiStr.append("\\u");
                    // A char at or above 256 has three or four hex digits, so at most one zero is
                    // added, as in 100 becoming 0100.
                    for (int pad = len; pad < 4; pad++) {
                        asciiStr.append('0');
                    }
                    asciiStr.append(hexVal);
                } else {
                    String octalVal = Integer.toOctalString((int) ch);
                    asciiStr.append("\\");
                    asciiStr.append(octalVal);
                }
            } else
                asciiStr.append(ch);
        }

        return asciiStr.toString();
    }

    /**
     * Subclasses return the view snackbars attach to, or null so that showErrorSnackbar shows
     * nothing.
     */
    protected abstract View getSnackbarAnchorView();
}
