/*
 * Carries whether the app's keyboard is shown; sendKeyboardShow and sendKeyboardHide each build
 * one, and WLCastSDK puts it in a Bundle under its ID. writeToParcel stores the flag under the key
 * "shown" together with the command id, and the Parcel constructor reads it back.
 */
package com.solrelio.wlcastsdk.commandhandling;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WLKeyboardCommand implements Parcelable {

    final public static String ID = "KEYBOARD";

    private final String status_key = "shown";

    private boolean keyboardShown = false;

    public WLKeyboardCommand() {
    }

    public WLKeyboardCommand(Parcel in) {
        Bundle reader = in.readBundle(getClass().getClassLoader());
        if (reader != null) {
            // getBoolean yields false when the key is absent, so a Bundle without it reads as
            // hidden; no Bundle at all leaves the default false.
            keyboardShown = reader.getBoolean(status_key);
        }
    }

    public void setKeyboardShown(boolean value) {
        keyboardShown = value;
    }

    public boolean getKeyboardShown() {
        return keyboardShown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle writer = new Bundle();
        writer.putString("id", ID);
        writer.putBoolean(status_key, keyboardShown);
        dest.writeBundle(writer);
    }

    public static final Creator<WLKeyboardCommand> CREATOR = new Creator<WLKeyboardCommand>() {
        @Override
        public WLKeyboardCommand createFromParcel(Parcel in) {
            return new WLKeyboardCommand(in);
        }

        @Override
        public WLKeyboardCommand[] newArray(int size) {
            return new WLKeyboardCommand[size];
        }
    };

}
