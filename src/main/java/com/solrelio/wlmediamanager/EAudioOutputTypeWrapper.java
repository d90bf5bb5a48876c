/*
 * Carries an EAudioOutputType through a Parcel as its ordinal, and reading maps the int back
 * through values(). The writing and reading sides therefore need the same enum order.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.weblink.core.audioconfig.EAudioOutputType;

/**
 * An EAudioOutputType across the binder.
 */
public class EAudioOutputTypeWrapper implements Parcelable {

    private final EAudioOutputType m_audioOutputType;

    public EAudioOutputTypeWrapper(EAudioOutputType audioOutputType) {
        m_audioOutputType = audioOutputType;
    }

    public EAudioOutputType getAudioOutputType() {
        return m_audioOutputType;
    }

    public static final Creator<EAudioOutputTypeWrapper> CREATOR = new Creator<EAudioOutputTypeWrapper>() {
        @Override
        public EAudioOutputTypeWrapper createFromParcel(Parcel in) {
            // An int that is not a valid ordinal throws ArrayIndexOutOfBoundsException.
            return new EAudioOutputTypeWrapper(EAudioOutputType.values()[in.readInt()]);
        }

        @Override
        public EAudioOutputTypeWrapper[] newArray(int size) {
            return new EAudioOutputTypeWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // m_audioOutputType must be non-null here, since its ordinal is read.
        dest.writeInt(m_audioOutputType.ordinal());
    }
}
