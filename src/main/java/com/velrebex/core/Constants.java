/*
 * Gathers the shared lookup keys, action names, host names, numeric codes and runtime switches
 * that other code refers to by name. All fields are static, so the abstract class holds no
 * instance state and serves only as a namespace. Most fields are final constants, but the last
 * four can be reassigned while the program runs, so their value at any moment depends on whichever
 * code last wrote them.
 */
package com.velrebex.core;

/**
 * Silences the IDE inspection that would suggest narrowing these public members' visibility.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Constants {
    public static final String EMPTY = "";
    /**
     * These four host names are plain strings. Choosing among them, and pairing one with PORT or
     * SSL_PORT, happens outside this class.
     */
    public static final String DEV_SERVER = "dev.server.example";
    public static final String TEST_SERVER = "test.server.example";
    public static final String BETA_SERVER = "beta.server.example";
    public static final String PROD_SERVER = "prod.server.example";

    /**
     * The action string carries a package-style prefix, while its extra key is a bare name; a
     * sender and a receiver must use identical strings to match.
     */
    public static final String ACTION_TOAST = "com.velrebex.core.action.show.Toast";
    public static final String EXTRA_TOAST = "EXTRA_TOAST";

    /**
     * These values are lookup keys. If a string changes, data saved under the old string is no
     * longer found through this constant.
     */
    public static final String PREF_REMEMBER = "pref_remember";

    public static final String PREF_USERNAME = "pref_username";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_AUDIO_ROUTE = "pref_audio_route";    //audio about
    public static final String PREF_CAMERA_SELECTED = "pref_camera_selected";//camera about
    public static final String PREF_SERVER = "pref_server";
    public static final String PREF_UUID = "pref_uuid";
    public static final String PREF_CUSTOMER_NAME = "pref_customer_name";
    public static final String PREF_CUSTOMER_PHONE = "pref_customer_phone";
    public static final String PREF_CUSTOMER_EMAIL = "pref_customer_email";
    public static final String PREF_USER_AGENT = "pref_user_agent";
    public static final String PREF_PENDING_LOCATION_TRANSITION = "pref_pending_location_transition";
    /**
     * The stored key is the exact value "pref_should_autologin", which is spelled differently from
     * the constant's name.
     */
    public static final String PREF_SHOULD_AUTO_LOGIN = "pref_should_autologin";
    public static final String PREF_USER_FORCED = "pref_user_forced";

    /**
     * In this group each value is the constant's own name in upper case, unlike the lower-case
     * keys above.
     */
    public static final String PREF_PROSPECT_NAME = "PREF_PROSPECT_NAME";
    public static final String PREF_PROSPECT_PHONE = "PREF_PROSPECT_PHONE";
    public static final String PREF_PROSPECT_EMAIL = "PREF_PROSPECT_EMAIL";
    public static final String PREF_AUTHORIZED_TENANTS = "PREF_AUTHORIZED_TENANTS";
    public static final String PREF_SET_BUG_FIX = "PREF_SET_BUG_FIX";
    public static final String PREF_UPLOAD_FAILED = "PREF_UPLOAD_FAILED";
    public static final String PREF_UPLOAD_FROM_USER = "PREF_UPLOAD_FROM_USER";

    public static final String TYPE_MSG = "msg";
    public static final String EXTRA_EVENT = "event";
    /**
     * Several keys share a value, such as "type" here and in EXTRA_FROM_TYPE, or "id" in
     * EXTRA_FROM_ID and EXTRA_CALL_ID. They stay distinct only when they are used in different
     * maps or objects.
     */
    public static final String EXTRA_EVENT_TYPE = "type";
    public static final String EXTRA_EVENT_DATA = "data";
    public static final String EXTRA_EVENT_DATA_TEXT = "text";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_FROM_TYPE = "type";
    public static final String EXTRA_FROM_ID = "id";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_VISITOR = "visitor";
    public static final String EXTRA_MSG = "EXTRA_MSG";
    public static final String EXTRA_RE_SEND = "EXTRA_RE_SEND";
    public static final String EXTRA_CALL_MID = "EXTRA_CALL_MID";
    public static final String EXTRA_CALL_SDP = "EXTRA_CALL_SDP";
    public static final String EXTRA_FROM_USER = "EXTRA_FROM_USER";
    public static final String EXTRA_OPEN_CHAT_WITH = "EXTRA_OPEN_CHAT_WITH";
    public static final String EXTRA_NOTIFY_MISSED_CALL = "EXTRA_NOTIFY_MISSED_CALL";


    public static final String EXTRA_INCOMING_CALL = "extra_incoming_call";
    public static final String EXTRA_ENDPOINT_ARGUMENT = "endpoint-id-argument";
    public static final String EXTRA_CALL_REF = "call-ref";
    public static final String EXTRA_CALL_ID_ARGUMENT = "call-id-argument";
    public static final String EXTRA_VISITOR_NAME = "name";
    public static final String EXTRA_VISITOR_PHONE = "phone";
    public static final String EXTRA_VISITOR_EMAIL = "email";
    public static final String EXTRA_VISITOR_INFO = "visitor-info";
    public static final String EXTRA_SS_FLAG_ARGUMENT = "ss-flag-argument";
    public static final String ACTION_CALL_WRAP_UP = "ACTION_CALL_WRAP_UP";
    public static final String ACTION_CALL_BACK = "ACTION_CALL_BACK";
    public static final String ACTION_CALL_BACK_CHAT = "ACTION_CALL_BACK_CHAT";
    public static final String ACTION_CHAT_ACCEPT = "ACTION_CHAT_ACCEPT";
    public static final String ACTION_CHAT_REJECT = "ACTION_CHAT_REJECT";


    public static final String EXTRA_INCOMING_CALL_ARGUMENT = "extra_incoming_call_arguments";
    public static final String EXTRA_OPEN_CHAT_FOR_USER_ID = "open_chat_for_user_id";


    /**
     * These values are camel case, so any comparison must match this exact casing.
     */
    public static final String EXTRA_CALL_ID = "id";
    public static final String EXTRA_CALL_ANSWERED_BY = "answerByUser";
    public static final String EXTRA_CALL_END_REASON = "endReason";

    public static final String EXTRA_CALL_STATE = "state";
    public static final String EXTRA_CALL_ID_MSG = "callId";
    public static final String EXTRA_CALL_TYPE = "callType";
    public static final String CALL_ENDED_REASON = "CallEndedReason";
    public static final String REMOTE_DISCONNECT = "remote_disconnect";
    public static final String CALL_ANOTHER_PICKED = "CallPickedByAnother";

    /**
     * The six codes are distinct integers from 1 to 6, so a switch can tell them apart. Codes 1
     * and 2 are mute states, and 3 to 6 name audio outputs.
     */
    public static final int AUDIO_MUTED = 1;
    public static final int AUDIO_UNMUTED = 2;
    public static final int AUDIO_DEVICE_SPEAKER = 3;
    public static final int AUDIO_DEVICE_HEADSET = 4;
    public static final int AUDIO_BLUETOOTH_DEVICE = 5;
    public static final int AUDIO_DEVICE_EARPIECE = 6;

    /**
     * 80 and 443 are the standard HTTP and HTTPS ports.
     */
    public static final int PORT = 80;
    public static final int SSL_PORT = 443;

    public static final String FABRIC_IS_AGENT = "is_agent";
    public static final String FABRIC_IS_SIGNED = "is_signed";
    public static final String FABRIC_SESSION_ID = "session_id";

    public static final String VIDEO_QUALITY_GAUGE_BROADCAST = "video_quality_gauge_broadcast";

    public static final double LAT_MAX = 90.0;

    public static final int REQUEST_CODE_SHARE_LINK = 126;

    /**
     * These fields are not final, so any code can reassign them. They are also not volatile, so
     * the declaration gives no guarantee that one thread sees another thread's write.
     */
    public static boolean HOST_REACHABILITY_ENABLED = false;
    public static long HOST_REACHABILITY_TIMEOUT = 20000;
    public static boolean BACKGROUND_TASKS_EANABLED = true;

    /**
     * This field is separate from the final BuildConfig.SIGN_UP_ENABLED. Both start as true, but
     * changing this one leaves the other unchanged.
     */
    public static boolean SIGN_UP_ENABLE = true;

}
