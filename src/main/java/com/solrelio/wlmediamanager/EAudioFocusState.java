package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio focus of a stream. A stream asks for one of the gains; when another stream takes the
 * focus it gets the matching loss (AF_Gain → AF_Loss, AF_Gain_Transient → AF_Loss_Transient,
 * AF_Gain_MayDuck → AF_Loss_MayDuck, AF_Gain_TransientMayDuck → AF_Loss_TransientCanDuck).
 * AF_Blocked_Permission: a stream of a higher priority holds the focus.
 */
public enum EAudioFocusState implements Parcelable {
    AF_Gain,
    AF_Gain_Transient,
    AF_Gain_MayDuck,
    AF_Gain_TransientMayDuck,
    AF_Loss,
    AF_Loss_Transient,
    AF_Loss_MayDuck,
    AF_Loss_TransientCanDuck,
    AF_Blocked_Permission;

    public static final Creator<EAudioFocusState> CREATOR = new Creator<EAudioFocusState>() {
        @Override
        public EAudioFocusState createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public EAudioFocusState[] newArray(int size) {
            return new EAudioFocusState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
