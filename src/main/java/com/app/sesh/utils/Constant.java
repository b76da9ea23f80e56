/*
 * Holds app-wide constants: endpoint names, intent extra and preference keys, Firebase path
 * prefixes, call action strings and status codes. It also has a few mutable static fields used as
 * process-wide state. Most values serve as keys or are compared against stored data and server
 * payloads, so changing one changes what it matches. The status code strings are reused across
 * unrelated groups, so a value alone cannot tell which constant produced it.
 */
package com.app.sesh.utils;

import java.util.regex.Pattern;

public class Constant {
//    SESH APIs
    public static int CODE_TEST= 0;
    public static final String BASE_URL = System.getProperty("sesh.base_url", "https://api-server.example/api/");
    public static final String IMAGE_URL ="";
    /**
     * Relative endpoint names, written without a leading slash.
     */
    public static final String GETOTP = "getotp";
    public static final String SIGNUPURL = "createuser1";
    public static final String VERIFYOTPURL = "verifyuser";
    public static final String POKEURL = "pokeUser";
    public static final String CREATEGROUPURL = "create_group";
    public static final String GroupDetailURL = "groupList";
    public static final String INSERTQBIDURL = "insertQbid";
    public static final String LIVESTATUSURL = "liveStatus";
    public static final String GROUPSTATUSURL = "groupMember_LiveStatus";
    public static final String SYNCCONTACTS = "getcontacts";


    public static final String SIGN_UP = "signup";



    /**
     * Throws NullPointerException on a null email, since Pattern.matcher needs input; the whole
     * string must match, not just part of it.
     */
    public static boolean checkEmail(String email)
    {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static final String MESSAGE = "message";

    public static final String CODE = "code";
    public static final String EMAIL = "email";
    public static final String RESPONSE = "response";
    public static final String ONLINE = "online";
    public static final String OFFLINE = "offline";
    public static final String NAME = "name";
    public static final String EXTRA_QB_USER = "qb_user";
    public static final String ON_VERIFIED_CODE = "verified_code";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String HANG_UP = "Hang up";
    public static final String NUMBER = "number";
    public static final String EXTRA_USER_LOGIN = "user_login";
    public static final String EXTRA_USER_PASSWORD = "user_password";
    public static final String EXTRA_GROUP_TYPE = "group_type";
    public static final String EXTRA_DIALOG_OCCUPANTS = "dialog_occupants";
    public static final String EXTRA_AS_LISTENER = "as_listener";
    public static final String EXTRA_CONFERENCE_TYPE = "conference_type";
    public static final String EXTRA_IS_INCOMING_CALL = "conversation_reason";
    public static final String EXTRA_CONTEXT = "context";
    public static final String EXTRA_PENDING_INTENT = "pending_Intent";
    public static final String EXTRA_OPPONENTS_LIST = "opponents_list";
    public static final String USER_ID = "user_id";
    public static final String EXTRA_DIALOG_ID = "dialog_id";
    /**
     * Firebase path prefixes end in a slash, so an id can follow directly.
     */
    public static final String GROUP_PATH = "appgroups/";
    public static final String SAFETY_GROUP_LOCATION_PATH ="safetylocation/";
    /**
     * Call action values; sendGroupNotificationThroughCloud fetches the caller's image only for
     * started and poke.
     */
    public static final String Call_STARTED = "started";
    public static final String Call_JOINED = "joined";
    public static final String Call_REJECTED = "rejected";
    public static final String Call_ACCEPTED = "accepted";
    public static final String Call_MISSED = "missed";
    public static final String Call_POKE = "poke";
    public static final String AgoraChatLoginFailedEvent = "AgoraChatLoginFailed";
    /**
     * Mutable process-wide state, like SeshCallGroupID and the safety fields below; it is not
     * persisted and resets when the process restarts.
     */
    public static String CurrentLiveGroup ="";
    public static final int CALL_ACTIVITY_CLOSE_WIFI_DISABLED = 1001;
    public static final String WIFI_DISABLED = "wifi_disabled";
    public static final String VIDEO_ACTION_PAUSE_RESUME = "pause_resume";
    public static int SeshCallGroupID = 0;
    public static final String FCM_BASE_URL = System.getProperty("sesh.fcm_base_url", " https://fcm.googleapis.com/fcm/");
    public static final String GROUP_SESSION = "groupsession/";
    public static final String POKE_SESSION = "pokesession/";
    public static final String AuthSuccess = "authSuccess";
    public static final String SeshCloud_URL = System.getProperty("sesh.cloud_url", "https://cloud-functions.example/");
    /**
     * These status strings overlap: for example, ADDED_YOU_AS_SAFETY_SESH_CONTACT and CLOSED_SESH
     * are both 4, so compare a value only within the group it was sent for.
     */
    public static final String NO_LONGER_EMERGENCY_CONTACT = "1";
    public static final String ADDED_YOU_AS_SAFETY_SESH_CONTACT = "4";
    public static final String CLOSED_SESH = "4";
    public static final String MEMBER_REMOVED_FROM_GROUP = "3";
    public static final String GROUP_DELETED = "2";
    public static final String NOT_STARTED = "1";
    public static final String START_SESH = "1";
    public static final String JOINED_SESH = "5";
    public static final String UNPAUSED = "3";
    public static final String MUTED = "2";
    public static final String WATCHER = "2";
    public static final String LEAVE_SESH = "3";
    public static final String NOT_AVAILABLE = "3";
    public static final String PUBLISHER = "1";
    public static final String PAUSED = "2";
    public static final String UNMUTED = "3";
    public static final String JOIN = "2";
    public static final String HANGUP_NOTIFICATION_CHANNEL_ID = "hang_id";
    public static final int HANGUP_NOTIFICATION__ID = 101;
    public static final String EXTRA_FIREBASE_GROUP = "firebase_group";
    /**
     * Same string as USER_ID, so both constants address the same extra key.
     */
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Not final; getSharedPref reads it only when it first creates its cached instance, so a later
     * change has no effect there.
     */
    public static String PREFS_NAME = "SeshPref";
    public static String GROUP_NAME="group_name";
    public static final String QB_ID = "uid";

    public static final String PhoneNumberLogin = "phoneNumberLogin";
    public static final String EXTRA_QB_DIALOG = "qb_dialog";
    public static int safetySeshGroupID = 0;
    public static boolean showSafetyHeadsUP = true;
    public static int safetyHeadsUPNotifID = 0;


    public static final String CONTACTS_COUNT = "contact_count";
    public static final String SERVERERROR = "Internet not working, Please check your connection";
    public static final String INTERNETERROR = "Internet not working, Please check your connection";
    public static String PREF_CURREN_ROOM_NAME ="current_room_name";
    public static final String GROUP_ID ="group_id";
    /**
     * Same value as QB_ID, and TOCKEN matches CommonUtil.deviceToken, so both names in each pair
     * read the same key.
     */
    public static final String UID ="uid";
    public static final String TOCKEN = "token";
    public static final String ISFIRST ="is_first";


    public static final String APP_VERSION ="appversion";
    /**
     * Set to false by CommonUtil.logout before the preferences are cleared.
     */
    public static final String IS_OTP_VERIFIED ="is_verified";
    public static final String UserData ="userData";




}
