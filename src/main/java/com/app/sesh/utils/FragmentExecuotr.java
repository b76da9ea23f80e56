package com.app.sesh.utils;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment transactions used by the call screens.
 */
public class FragmentExecuotr {

    /**
     * Adds fragment into the container under tag, on top of what the container already shows.
     */
    public static void addFragment(FragmentManager fragmentManager, @IdRes int containerId, Fragment fragment, String tag) {
        fragmentManager.beginTransaction()
                .add(containerId, fragment, tag)
                .commit();
    }
}
