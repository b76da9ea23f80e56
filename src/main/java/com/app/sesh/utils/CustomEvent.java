/*
 * Holds the analytics event names that code passes to FBEventLog.logevent, grouped by screen or
 * feature in marked sections, plus one helper that maps a permission string to a permission event
 * name. Most values carry a letter and a two-digit prefix for their section, such as A01 to A07
 * for the authentication steps and B01 to B09 for basic groups. The fields are public static but
 * not final, so any code can reassign one at run time, and every later log call would then send
 * the new value.
 */
package com.app.sesh.utils;

public class CustomEvent {

    /**
     * These two names have no section prefix and sit outside the marked sections.
     */
    public static String sign_up_Successfull = "signup_successful";
    public static String sign_in_opened = "signin_screen_opened";

    /* FOR AUTHENTICATION SCREENS START*/
    public static String NumberInput = "A01_number_input";
    /**
     * The PIN step gets a separate success name and failure name, so the result is carried in the
     * event name itself and needs no Bundle parameter.
     */
    public static String PinSuccess = "A02_pin_success";
    public static String PinFailure = "A03_pin_failure";
    public static String NewUser = "A04_new_user";
    public static String oldUser = "A05_old_user";
    public static String mainScreenOpen = "A06_main_screen_open";
    public static String signupFailure = "A07_signup_failure";
    /* FOR AUTHENTICATION SCREENS END*/

    /* FOR PERMISSION SCREENS START*/
    public static String cameraPermission = "camera_permission";
    /**
     * These unprefixed names are the values getPermissionEvent can return; contactReadPermission
     * is not among them and is reachable only by direct reference.
     */
    public static String microphonePermission = "microphone_permission";
    public static String locationPermission = "location_permission";
    public static String askingPermission = "asking_permission";
    public static String contactReadPermission = "contact_read_permission";
    /* FOR PERMISSION SCREENS END*/


    /* FOR BASIC GROUP START*/
    public static String createGroupBannerClick = "B01_cg_banner_click";
    /**
     * Two entry points, banner and floating button, are logged under different names before the
     * shared done, success and failure names that follow.
     */
    public static String createGroupFABClick = "B02_cg_fab_click";
    public static String createGroupDonePress = "B03_cg_done_click";
    public static String createGroupSuccess = "B04_cg_success";
    public static String createGroupFailure = "B05_cg_failure";
    public static String deleteGroup = "B06_delete_group";
    public static String leaveGroup = "B07_leave_group";
    public static String removeFromGroup = "B08_remove_from_group";
    public static String addParticipantInGroup = "B09_add_member_in_group";
    /* FOR BASIC GROUP END*/


    /* FOR SAFETY SESH START*/
    public static String createSafetyGroupClick = "C01_csg_banner_click";
    /**
     * The safety-group names follow the order of B02 to B09, but there is only a single
     * entry-click name where basic groups have two.
     */
    public static String createSafetyGroupDonePress = "C02_csg_done_click";
    public static String createSafetyGroupSuccess = "C03_csg_success";
    public static String createSafetyGroupFailure = "C04_csg_failure";
    public static String deleteSafetyGroup = "C05_delete_safety_group";
    public static String leaveSafetyGroup = "C06_leave_safety_group";
    public static String removeFromSafetyGroup = "C07_remove_from_safety_group";
    public static String addParticipantInSafetySesh = "C08_add_member_in_safety";
    /* FOR SAFETY SESH END*/


    /* FOR VIDEO CALL START*/
    public static String openInactiveGroup = "D01_open_inactive_group";
    /**
     * The sent and receive ringer names pair up: D03 with D04, D10 with D12, and D11 with D13.
     */
    public static String startedSesh = "D02_sesh_started";
    public static String sentCallStartedRinger = "D03_call_started_ringer_sent";
    public static String receiveCallStartedRinger = "D04_call_started_ringer_receive";
    public static String watchSeshFromMainScreen = "D05_watch_sesh_from_main";
    public static String joinCallFromNotification = "D06_join_call_from_noti";
    public static String declineCallFromNotification = "D07_decline_call_from_noti";
    public static String switchToParticipant = "D08_switch_to_participant";
    public static String switchToWatcher = "D09_switch_to_watcher";
    public static String sentCallJoinedRinger = "D10_call_joined_ringer_sent";
    public static String sentCallMissedRinger = "D11_call_missed_ringer_sent";
    public static String receiveCallJoinedRinger = "D12_call_joined_ringer_receive";
    public static String receiveCallMissedRinger = "D13_call_missed_ringer_receive";
    public static String endSesh = "D14_end_sesh";
    public static String leaveSeshCall = "D15_leave_sesh_call";
    public static String watchCallFromDetailScreen = "D16_watching_sesh_from_detail";
    /* FOR VIDEO CALL END*/


    /* FOR SAFETY SESH START*/
    public static String openInactiveSafety = "E01_open_inactive_safety";
    /**
     * The ringer names for safety sessions are grouped by direction: sent names at E04 to E06,
     * receive names at E07 to E09.
     */
    public static String startSafetyFromMainScreen = "E02_start_safety_by_main";
    public static String startSafetyFromDetailScreen = "E03_start_safety_by_detail";
    public static String sentSafetyStartedRinger = "E04_safety_started_ringer_sent";
    public static String sentSafetyJoinedRinger = "E05_safety_joined_ringer_sent";
    public static String sentSafetyMissedRinger = "E06_safety_missed_ringer_sent";
    public static String receiveSafetyStartedRinger = "E07_safety_started_ringer_receive";
    public static String receiveSafetyJoinedRinger = "E08_safety_joined_ringer_receive";
    public static String receiveSafetyMissedRinger = "E09_safety_missed_ringer_receive";
    public static String leaveSafetyCall = "E10_leave_safety_call";
    public static String endSafety = "E11_end_safety";
    public static String declineSafetyFromRinger = "E12_decline_safety_from_ringer";
    public static String watchSafetyFromMain = "E13_watching_safety_from_main";
    public static String watchSafetyFromRinger = "E14_watching_safety_from_ringer";
    public static String watchSafetyFromNotification = "E15_watching_safety_from_notification";
    public static String declineSafetyFromNotification = "decline_safety_from_noti";
    /* FOR SAFETY SESH END*/


    /* FOR MESSAGE SCREEN START*/
    public static String swipeToParticipants = "F01_swipe_on_participants";
    public static String swipeToMessages = "F02_swipe_on_messages";
    /* FOR MESSAGE SCREEN END*/


    /* FOR MESSAGES START*/
    public static String messageSendPress = "G01_message_send_click";
    /**
     * The press on send is logged on its own, separate from its success or failure outcome.
     */
    public static String messageSendSuccess = "G02_message_send_success";
    public static String messageSendFailure = "G03_message_send_failure";
    /* FOR MESSAGES END*/


    /* FOR NOTIFICATIONS START*/
    public static String notificationIconClick = "H01_notification_open_click";
    /* FOR NOTIFICATIONS END*/

    public static String messageIconClick = "message_icon_click";


    /**
     * Runs case-sensitive substring tests in a fixed order, and the first match wins: for example
     * "camera_location" gives cameraPermission. A string that contains none of camera, location or
     * micro gives askingPermission, and a null argument throws NullPointerException from contains.
     */
    public static String getPermissionEvent(String permission) {
        if (permission.contains("camera")) return cameraPermission;
        else if (permission.contains("location")) return locationPermission;
        else if (permission.contains("micro")) return microphonePermission;
        else return askingPermission;
    }

}
