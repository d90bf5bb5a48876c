/*
 * Carries the app state to the service in a Parcel as a single Bundle holding the command id and
 * the enum constant's name. The Parcel constructor, reached through CREATOR, reads that Bundle
 * back and restores the state by name.
 */
package com.solrelio.wlcastsdk.commandhandling;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WLAppStateCommand implements Parcelable {

    final public static String ID = "APP_STATE";

    public enum WLAppStates {
        BACKGROUND,
        FOREGROUND,
        INACTIVE
    }

    private final String status_key = "status";

    /**
     * Stays INACTIVE when the Parcel holds no Bundle.
     */
    private WLAppStates appState = WLAppStates.INACTIVE;

    public WLAppStateCommand(){}

    public WLAppStateCommand(Parcel in) {
        Bundle bundle = in.readBundle(WLAudioCommand.class.getClassLoader());
        if(bundle!=null) {
            // valueOf throws if the stored string is null or names no constant, so both sides must
            // share this enum.
            appState = WLAppStates.valueOf(bundle.getString(status_key));
        }
    }

    public void setAppState(WLAppStates value){
        appState = value;
    }

    public WLAppStates getAppState(){
        return appState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("id",ID);
        bundle.putString(status_key, appState.name());
        dest.writeBundle(bundle);
    }

    public static final Creator<WLAppStateCommand> CREATOR = new Creator<WLAppStateCommand>() {
        @Override
        public WLAppStateCommand createFromParcel(Parcel in) {
            return new WLAppStateCommand(in);
        }

        @Override
        public WLAppStateCommand[] newArray(int size) {
            return new WLAppStateCommand[size];
        }
    };
}
