/*
 * Holds process-wide flags and a counter as public static fields that any code may read or write.
 * Only asListenerRole is volatile, so only its writes are guaranteed visible across threads.
 */
package com.app.sesh.utils;

public class StaticValues {
    public static boolean SELF_MUTED = false;
    public static boolean SELF_PAUSED = false;
    public static boolean  Cancelthiscall = false;
    public static boolean iStartedSesh = true;
    public static boolean iStartedSafetySesh = true;
    public static boolean isLastJoin = false;
    public static boolean ONGOING_CALL=false;
    public static boolean INSIDE_CALL=false;
    public static int onCreateCount = 0;
    public static volatile boolean asListenerRole = false;
    public static boolean isNeedRejoin=false;
}
