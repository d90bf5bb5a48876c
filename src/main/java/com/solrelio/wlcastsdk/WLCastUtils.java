/*
 * Holds the constants WLCastSDK and the service share: bundle keys, Message.what ids and the bind
 * action. It also stores the launch token in the default SharedPreferences, so init can reuse it
 * when called with a null token, as restartBinding does.
 */
package com.solrelio.wlcastsdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class WLCastUtils {
    /////////////////////////////////////////
    // Bundle Keys
    /////////////////////////////////////////
    public static final String APPLICATION_PACKAGE_ID_KEY = "packageID";
    /**
     * Used twice: as the bind intent extra that carries the token, and as the preference key the
     * token is stored under.
     */
    public static final String LAUNCH_TOKEN_KEY = "launchTokenKey";
    public static final String PACKAGE_NAME_KEY = "packageNameKey";
    public static final String CLIENT_COMMAND_ID_KEY = "id";
    public static final String VERSION_KEY = "version";

    /////////////////////////////////////////
    // Messages Ids
    /////////////////////////////////////////
    public static final int MSG_ID_REGISTER_CLIENT = 1;
    /**
     * WLCastSDK sends 1 with replyTo on connect and 2 for each command; it handles 3 (cast status)
     * and answers 4 with its version.
     */
    public static final int MSG_ID_RECEIVE_COMMAND = 2;
    public static final int MSG_ID_SEND_TO_CLIENT = 3;
    public static final int MSG_ID_GET_VERSION = 4;

    /**
     * Custom action indicator which is used within the bindService method when connecting the WLCast Service.
     */
    public static final String WLCAST_SDK_MESSENGER_ACTION = "WLCastSDK_Messenger_Action";

    /**
     * Save WLCast security token
     * @param value WLCast security token
     * @param context application context
     */
    public static void saveToken(String value, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();

        e.putString(WLCastUtils.LAUNCH_TOKEN_KEY, value);
        e.apply();
    }

    public static String getToken(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(WLCastUtils.LAUNCH_TOKEN_KEY,"");
    }
}
