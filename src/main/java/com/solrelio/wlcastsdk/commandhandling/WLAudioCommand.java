/*
 * Carries audio start or stop and the audio type to the service. writeToParcel packs the command
 * id, the started flag and the type's enum name into one Bundle, and the Parcel constructor,
 * reached through CREATOR, reads them back.
 */
package com.solrelio.wlcastsdk.commandhandling;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WLAudioCommand implements Parcelable {

    final public static String ID = "AUDIO";

    public enum WLAudioTypes {
        DEFAULT,
        MEDIA,
        VIDEO,
        INFO,
        PHONECALL,
        ALERT,
        GUIDANCE
    }

    private final String started_key = "started";
    private final String type_key = "type";

    /**
     * Stays DEFAULT when no type is set; sendAudioStop never sets one, so a stop command carries
     * DEFAULT.
     */
    private WLAudioTypes audioType = WLAudioTypes.DEFAULT;
    private boolean audioStarted = false;

    public WLAudioCommand(){ }

    public WLAudioCommand(Parcel in) {
        Bundle bundle = in.readBundle(WLAudioCommand.class.getClassLoader());
        if(bundle!=null) {
            audioStarted = bundle.getBoolean(started_key);
            // The type travels by constant name, so renaming or removing a constant breaks reading
            // a Parcel written with the old name; valueOf throws on an unknown or null name.
            audioType = WLAudioTypes.valueOf( bundle.getString(type_key) );
        }
    }

    public void setStartedStatus(boolean value){
        audioStarted = value;
    }

    public boolean getStartedStatus(){
        return audioStarted;
    }

    public void setAudioType(WLAudioTypes type){
        audioType = type;
    }

    public WLAudioTypes getAudioType(){
        return audioType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // The "id" key matches CLIENT_COMMAND_ID_KEY, and the reading constructor ignores it.
        bundle.putString("id",ID);
        bundle.putBoolean(started_key, audioStarted);
        bundle.putString(type_key, audioType.name());
        dest.writeBundle(bundle);
    }

    public static final Creator<WLAudioCommand> CREATOR = new Creator<WLAudioCommand>() {
        @Override
        public WLAudioCommand createFromParcel(Parcel in) {
            return new WLAudioCommand(in);
        }

        @Override
        public WLAudioCommand[] newArray(int size) {
            return new WLAudioCommand[size];
        }
    };
}
