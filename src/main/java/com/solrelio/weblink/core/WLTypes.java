/*
 * Holds the constants that both ends of WebLink use: integer command IDs, image format and frame
 * encoding codes, string keys for video settings, vehicle data and broadcast extras, URL schemes
 * and app IDs, and small code tables for keys, notification priority and data availability. The
 * class has no state or behaviour. Every field is a compile-time constant, so other code reads
 * these values only by name. Command IDs share one int space and are not declared in numeric
 * order, so a new ID has to be checked against the whole class for clashes.
 */
package com.solrelio.weblink.core;

/**
 * Final and made only of static members. Java copies compile-time constant values into the classes
 * that use them, so a changed value here takes effect there only after those classes are
 * recompiled.
 */
public final class WLTypes {

    /**
     * Command IDs 1 and 16 to 21 form the first group, and 16 to 21 run without gaps once the wait
     * indicator ID below is counted.
     */
    public static final int FILL_RECTANGLE_COMMAND_ID = 1;
    public static final int MOUSE_COMMAND_ID = 16;
    public static final int KEYBOARD_COMMAND_ID = 17;
    public static final int BROWSER_COMMAND_ID = 18;
    public static final int SHOW_KEYBOARD_COMMAND_ID = 19;
    public static final int HIDE_KEYBOARD_COMMAND_ID = 20;

    /**
     * Command ID for showing a wait indicator on the client side
     */
    public static final int WAIT_INDICATOR_COMMAND_ID = 21;


    // Video
    public static final String BITRATE = "bitrate";
    public static final String MAX_KEYFRAME_INTERVAL = "maxKeyFrameInterval";
    /**
     * These video command IDs are ints, unlike the two String keys just above, which name settings
     * rather than commands.
     */
    public static final int VIDEO_CONFIG_COMMAND_ID = 32;
    public static final int VIDEO_CONTROL_COMMAND_ID = 33;
    public static final int RECONNECT_COMMAND_ID = 48;
    /**
     * Command ID for configuring image scrolling
     */
    public static final int SETUP_SCROLL_COMMAND_ID = 64;
    /**
     * Command ID for updating the image transform by setting scroll offset and scale
     */
    public static final int SCROLL_UPDATE_COMMAND_ID = 65;
    /**
     * IDs 64 through 76 run without gaps, counting the scroll, touch and sync constants declared
     * between these lines.
     */
    public static final int SET_CURRENT_APP_COMMAND_ID = 66;
    public static final int START_AUDIO_COMMAND_ID = 67;
    public static final int STOP_AUDIO_COMMAND_ID = 68;
    public static final int AUDIO_DATA_COMMAND_ID = 69;
    public static final int PAUSE_AUDIO_COMMAND_ID = 70;
    public static final int SET_FPS_COMMAND_ID = 71;
    /**
     * Command ID for touch commands
     */
    public static final int TOUCH_COMMAND_ID = 72;
    /**
     * Command ID for synchronizing the session time between server and client
     */
    public static final int SYNC_SESSION_TIME = 73;
    public static final int FRAME_DIAGNOSTIC_COMMAND = 74;
    public static final int CLIENT_FEATURES_COMMAND = 75;
    public static final int PING_COMMAND_ID = 76;

    /**
     * Image format codes are shorts rather than ints and start at 4; they form a code space
     * separate from the command IDs.
     */
    public static final short IMAGE_FORMAT_RGB32 = 4;
    public static final short IMAGE_FORMAT_ARGB32 = 5;
    public static final short IMAGE_FORMAT_ARGB32_PREMUL = 6;
    public static final short IMAGE_FORMAT_RGB16 = 7;

    // Virtual Connection
    public static final int VIRTUAL_CONNECTION_DATA_COMMAND = 81;
    /**
     * Declared after 81 although its value is lower; together the virtual connection and private
     * audio IDs cover 80 to 85 with no gap.
     */
    public static final int CLOSE_VIRTUAL_CONNECTION_COMMAND = 80;

    // Private Audio channel
    public static final int AUDIO_CHAN_CONFIG_COMMAND_ID = 82;
    public static final int START_AUDIO_CHAN_COMMAND_ID = 83;
    public static final int STOP_AUDIO_CHAN_COMMAND_ID = 84;
    public static final int AUDIO_CHAN_DATA_COMMAND_ID = 85;

    // Default frame codings
    public static final int FRAME_ENCODING_NONE = 0x00000000;
    /**
     * Each nonzero encoding is a distinct single bit (1, 2, 4, 8, 16) and NONE is 0, so encodings
     * can be OR-ed into one int and tested with a mask; for example, I420 | H264 is 3. A new
     * encoding needs an unused bit.
     */
    public static final int FRAME_ENCODING_I420 = 0x00000001;
    public static final int FRAME_ENCODING_XOR = 0x00000004;
    public static final int FRAME_ENCODING_RGB = 0x00000008;
    public static final int FRAME_ENCODING_YUV = 0x00000010;
    public static final int FRAME_ENCODING_H264 = 0x00000002;
    /**
     * Resolves to I420, value 1.
     */
    public static final int FRAME_ENCODING_DEFAULT = FRAME_ENCODING_I420;

    /**
     * App services
     */
    public static final int APPSERVICES_FIND_SERVICE_COMMAND = 96;
    /**
     * App service IDs use 96 to 105 and 112 to 115; 113 is declared before 112.
     */
    public static final int APPSERVICES_DESCRIPTOR_COMMAND = 97;
    public static final int APPSERVICES_REQUEST_COMMAND = 98;
    public static final int APPSERVICES_RESPONSE_COMMAND = 99;
    public static final int APPSERVICES_CANCEL_REQUEST_COMMAND = 100;
    public static final int APPSERVICES_REGISTER_NOTIFICATION = 101;
    public static final int APPSERVICES_UNREGISTER_NOTIFICATION = 102;
    public static final int APPSERVICES_SERVICE_NOTIFICATION = 103;
    public static final int APPSERVICES_REGISTER_SERVICE = 104;
    public static final int APPSERVICES_UNREGISTER_SERVICE = 105;
    public static final int APPSERVICES_UNREGISTER_STATUS_NOTIFICATION = 113;
    public static final int APPSERVICES_REGISTER_STATUS_NOTIFICATION = 112;
    public static final int APPSERVICES_SERVICE_STATUS_NOTIFICATION = 114;
    public static final int APPSERVICES_FIND_SERVICE_BY_PROTOCOL_COMMAND = 115;

    public static final int IDENTITY_COMMAND_ID = 128;
    public static final int APP_CATALOG_COMMAND_ID = 129;
    public static final int USER_NOTIFICATION_ID = 130;
    public static final int ACCESS_POINT_INFO_COMMAND_ID = 160;
    public static final int HOST_INFO_COMMAND_ID = 161;
    /**
     * Declared amid the 128 to 161 block, but by value it starts the 144 to 147 range that
     * continues below.
     */
    public static final int REQUEST_VS_DATA_COMMAND_ID = 144;

    /**
     * Attribute names are Strings, so they cannot collide with the numeric command IDs.
     */
    public static final String VEHICLEDATA_ATTRIBUTE_SPEED = "speed";
    public static final String VEHICLEDATA_ATTRIBUTE_LATITUDE = "latitude";
    public static final String VEHICLEDATA_ATTRIBUTE_LONGITUDE = "longitude";
    public static final String VEHICLEDATA_ATTRIBUTE_ALTITUDE = "altitude";
    public static final String VEHICLEDATA_ATTRIBUTE_DATE = "date";
    public static final String VEHICLEDATA_ATTRIBUTE_TIME = "time";
    public static final String VEHICLEDATA_ATTRIBUTE_HEADING = "heading";
    public static final String VEHICLEDATA_ATTRIBUTE_DATA = "data";
    public static final String VEHICLEDATA_ATTRIBUTE_LOCATION = "location";

    public static final int VS_DATA_CONFIG_COMMAND_ID = 145;
    public static final int VEHICLE_DATA_COMMAND_ID = 146;
    public static final int SET_VEHICLE_DATA_COMMAND_ID = 147;

    /**
     * Session control
     */
    public static final int SESSION_HANDSHAKE_ID = 254;

    /**
     * Keyboard constants
     */
    public static final int VK_MEDIA_NEXT_TRACK = 0xB0;
    /**
     * 0xB0 to 0xB3 are consecutive media key codes. Key codes live in a different value space from
     * command IDs: 0xB0 and 0xB1 are also the values of HID_REQUEST_COMMAND_ID and
     * HID_STATUS_COMMAND_ID.
     */
    public static final int VK_MEDIA_PREV_TRACK = 0xB1;
    public static final int VK_MEDIA_STOP = 0xB2;
    public static final int VK_MEDIA_PLAY_PAUSE = 0xB3;
    public static final int VK_PAUSE = 0x13;
    public static final int VK_PLAY = 0xFA;



    /**
     * Declaration order fixes ordinal() as Positive 0, Negative 1, Neutral 2, so reordering
     * changes any lookup based on ordinal() or values().
     */
    public static enum EPopupButton {
        Positive,
        Negative,
        Neutral,
    }

    /**
     * In decimal these are 176 and 177, and the client action pair below is 192 and 193.
     */
    public static final int HID_REQUEST_COMMAND_ID = 0xB0;
    public static final int HID_STATUS_COMMAND_ID = 0xB1;

    /**
     * Logger IDs 0xF0 to 0xF3 are 240 to 243, still below SESSION_HANDSHAKE_ID and
     * FIRST_USER_COMMAND_ID.
     */
    public static final int LOGGER_CONTROL_COMMAND_ID = 0xF0;
    public static final int LOGGER_RESPONSE_COMMAND_ID = 0xF1;
    public static final int LOGGER_MESSAGE_COMMAND_ID = 0xF2;
    public static final int LOGGER_POLL_COMMAND_ID = 0xF3;

    public static final int CLIENT_ACTION_REQUEST_COMMAND_ID = 0xC0;
    public static final int CLIENT_ACTION_RESPONSE_COMMAND_ID = 0xC1;

    public static final String KB_CLIENT_SIDE_ID = "defaultID";

    /**
     * Only three distinct levels exist: MIN and LOW are both 0, and HIGH and MAX are both 2, so a
     * comparison cannot tell MIN from LOW or HIGH from MAX.
     */
    public static final int NOTIFICATION_PRIORITY_MIN     = 0;
    public static final int NOTIFICATION_PRIORITY_LOW     = 0;
    public static final int NOTIFICATION_PRIORITY_NORMAL  = 1;
    public static final int NOTIFICATION_PRIORITY_HIGH    = 2;
    public static final int NOTIFICATION_PRIORITY_MAX     = 2;

    /**
     * Availability codes 101 to 107 reuse the numbers of APPSERVICES IDs 101 to 105, so they form
     * a separate value space and are not to be matched against command IDs.
     */
    public static final int DATA_AVAILABILITY_AVAILABE = 101;
    public static final int DATA_AVAILABILITY_UNAVAILABE = 102;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED = 103;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_YET = 104;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_SECURITY_POLICY = 105;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_BUSINESS_POLICY = 106;
    public static final int DATA_AVAILABILITY_NOT_SUPPORTED_OTHER = 107;

    // Server service related constants
    //--------------------------------
    // The default port used by the servers for broadcasting
    public final static int SERVER_DEFAULT_BROADCAST_PORT = 51729;
    // The URL schema
    public static final String WEBLINK_SCHEME = "weblink";
    // custom mirroring protocol
    public static final String WL_CAST_ACTION = "wl_action";
    /**
     * These are values for the WL_CAST_ACTION key.
     */
    public static final String WL_CAST_ACTION_START = "start";
    public static final String WL_CAST_ACTION_TERMINATE = "terminate";

    /**
     * Scheme constants come in two forms. WEBLINK_SCHEME, WEB_WIDGET_SCHEME, WL_GEO_SCHEME and
     * WL_PHONE_SCHEME are bare names, while this one and the other prefix constants already end in
     * ://, so code that builds a URL from them must not add the separator twice.
     */
    public static final String APP_MIRRORING_SCHEMA = "wlmirror://";

    // A custom start protocol for web apps. The schema informing the client that an app should be run
    public static final String WEB_WIDGET_SCHEME = "wlstart";
    public static final String WL_GENERIC_CAST_SCHEMA = "wlcast://";
    public static final String EXTRA_MIRRORING_LAUNCH_APP_ID = "mirroring_launch_app_id";
    public static final String EXTRA_MIRRORING_LAUNCH_APP_PARAMS = "mirroring_launch_app_params";
    public static final String APP_MIRRORING_ID = "com.solrelio.wlcast";

    // The schema for WebLink SDL applications
    public static final String WLSDL_SCHEMA = "wlsdl://";

    /**
     * A URL schema used for launching an app on the client.
     */
    public static final String CLIENT_ACTION_LAUNCH_APP_SCHEME = "wlclient://";

    /**
     * A URL scheme for geo locations
     */
    public static final String WL_GEO_SCHEME = "wlgeo";

    /**
     * A URL scheme for phone calls
     */
    public static final String WL_PHONE_SCHEME = "wlcall";

    /**
     * A URL scheme that will cause the client to exit Weblink
     */
    public static final String CLIENT_ACTION_EXIT_SCHEME = "wlexit://";
    /**
     * Home and system web app IDs are a scheme prefix with nothing after ://, the same form as
     * CLIENT_ACTION_EXIT_SCHEME.
     */
    public static final String HOME_APP_ID = "wlhome://";

    public static final String SYSTEM_WEB_APP_ID = "wlsystemwebapp://";

    /**
     * Broadcasted when a client wants to launch a mirrored app (or just the homescreen)
     */
    public static final String LAUNCH_MIRRORED_APP_BROADCAST = "launch_mirror_app_id";
    /**
     * Extra key names that go with LAUNCH_MIRRORED_APP_BROADCAST.
     */
    public static final String LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_URL = "appURL";
    public static final String LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_ID = "appID";

    /**
     * Higher than every command ID in this class, the highest being SESSION_HANDSHAKE_ID at 254,
     * so IDs from 256 up cannot clash with the ones defined here.
     */
    public static final int FIRST_USER_COMMAND_ID = 256;

}
