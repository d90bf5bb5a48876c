/*
 * Holds one context name and carries it across Android Parcels, writing it as a single string and
 * rebuilding it from that string.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

/** A named dialogue context that a SpeechIntent needs (context in) or sets (context out). */
public class SpeechContext implements Parcelable {
    private final String m_name;

    public SpeechContext(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_name);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild this class from a Parcel.
     */
    public static final Parcelable.Creator<SpeechContext> CREATOR = new Parcelable.Creator<SpeechContext>() {
        @Override
        public SpeechContext createFromParcel(Parcel source) {
            // Reads back the one string writeToParcel wrote; a null name round-trips as null.
            return new SpeechContext(source.readString());
        }

        @Override
        public SpeechContext[] newArray(int size) {
            return new SpeechContext[size];
        }
    };
}
