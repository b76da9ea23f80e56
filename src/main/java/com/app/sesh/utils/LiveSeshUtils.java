/*
 * Declares only a static log tag; it has no methods.
 */
package com.app.sesh.utils;

public class LiveSeshUtils {

    static String TAG = "LiveSeshUtils";

}
