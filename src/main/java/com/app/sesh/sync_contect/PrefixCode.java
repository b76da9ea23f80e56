package com.app.sesh.sync_contect;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Turns a country name code (ISO 3166 region, upper case, e.g. "IN") into its dialling prefix
 * (e.g. "+91") through libphonenumber.
 */
public class PrefixCode {

    private static final String TAG = "PrefixCode";

    private static PrefixCode instance;

    private PrefixCode() {
    }

    public static synchronized PrefixCode getInstance() {
        if (instance == null) {
            instance = new PrefixCode();
        }
        return instance;
    }

    /**
     * Returns "+" and the country calling code of the region. A region libphonenumber does not
     * know gives "+0".
     */
    public String prefixFor(String isoRegionUpper) {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoRegionUpper);
    }
}
