/*
 * Replacement for com.hbb20.CountryCodePicker (only AndroidX versions are served): a small view
 * that shows the selected country as "+<phone code> <name code>", e.g. "+91 IN". Name codes map
 * to phone codes through libphonenumber.
 */
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Starts on the country of the default locale (US when libphonenumber does not know it). A tap
 * opens a list of the countries libphonenumber knows; picking one, or setCountryForNameCode,
 * selects it and, when the country changed, calls the OnCountryChangeListener.
 */
public class CountryCodePicker extends TextView {
    private static final String FALLBACK_NAME_CODE = "US";

    private String selectedNameCode;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        String nameCode = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        selectedNameCode = phoneCodeFor(nameCode) != 0 ? nameCode : FALLBACK_NAME_CODE;
        showSelection();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });
    }

    /**
     * Selects the country with this ISO 3166 name code (any case, e.g. "in"). A code that
     * libphonenumber does not know leaves the selection as it is.
     */
    public void setCountryForNameCode(String nameCode) {
        if (nameCode == null) {
            return;
        }
        String code = nameCode.toUpperCase(Locale.US);
        if (phoneCodeFor(code) == 0) {
            return;
        }
        select(code);
    }

    /**
     * The selected country's phone code, digits only, e.g. "91".
     */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneCodeFor(selectedNameCode));
    }

    public void setOnCountryChangeListener(OnCountryChangeListener onCountryChangeListener) {
        this.onCountryChangeListener = onCountryChangeListener;
    }

    private void select(String nameCode) {
        boolean changed = !nameCode.equals(selectedNameCode);
        selectedNameCode = nameCode;
        showSelection();
        if (changed && onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected();
        }
    }

    private void showSelection() {
        setText("+" + getSelectedCountryCode() + " " + selectedNameCode);
    }

    private void showCountryList() {
        final List<String> nameCodes = new ArrayList<>(new TreeSet<>(PhoneNumberUtil.getInstance().getSupportedRegions()));
        String[] items = new String[nameCodes.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = "+" + phoneCodeFor(nameCodes.get(i)) + " " + nameCodes.get(i);
        }
        new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(nameCodes.get(which));
                    }
                })
                .show();
    }

    private static int phoneCodeFor(String nameCode) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode);
    }

    /**
     * Told when the selected country changes.
     */
    public interface OnCountryChangeListener {
        void onCountrySelected();
    }
}
