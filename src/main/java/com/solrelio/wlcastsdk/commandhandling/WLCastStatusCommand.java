/*
 * Carries the cast started flag. WLCastSDK's IncomingHandler unpacks it from a
 * MSG_ID_SEND_TO_CLIENT message and passes isCastStarted to notifyCastStateChanged, which fires
 * onCastStart or onCastStop. The flag and the command id travel in one Bundle, written by
 * writeToParcel and read by the Parcel constructor.
 */
package com.solrelio.wlcastsdk.commandhandling;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WLCastStatusCommand implements Parcelable {

    final public static String ID = "CAST_STATUS";
    private final String started_key = "started";

    private boolean castStarted = false;

    public WLCastStatusCommand() {

    }

    public WLCastStatusCommand(Parcel in) {
        Bundle b = in.readBundle(getClass().getClassLoader());
        if (b != null) {
            // A missing key and a missing Bundle both yield false, read as cast stopped.
            castStarted = b.getBoolean(started_key);
        }
    }

    public void setCastStartedStatus(boolean value) {
        castStarted = value;
    }

    public boolean isCastStarted() {
        return castStarted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        // Reading ignores this entry; the receiver picks the command by CLIENT_COMMAND_ID_KEY in
        // the message data.
        b.putString("id", ID);
        b.putBoolean(started_key, castStarted);
        dest.writeBundle(b);
    }

    public static final Creator<WLCastStatusCommand> CREATOR = new Creator<WLCastStatusCommand>() {
        @Override
        public WLCastStatusCommand createFromParcel(Parcel in) {
            return new WLCastStatusCommand(in);
        }

        @Override
        public WLCastStatusCommand[] newArray(int size) {
            return new WLCastStatusCommand[size];
        }
    };
}
