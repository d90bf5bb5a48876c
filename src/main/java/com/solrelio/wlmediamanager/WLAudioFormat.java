/*
 * Copies an AudioFormat's sample rate, channel count and bits per sample into three ints so the
 * format can cross a Parcel. The public constructor takes an AudioFormat; the private one serves
 * CREATOR.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.weblink.core.audioconfig.AudioFormat;

/**
 * An AudioFormat across the binder.
 */
public class WLAudioFormat implements Parcelable {

    private final int m_sampleRate;
    private final int m_channelCount;
    private final int m_bitsPerSample;

    public WLAudioFormat(AudioFormat audioFormat) {
        this(audioFormat.getSampleRate(), audioFormat.getChannelCount(), audioFormat.getBitsPerSample());
    }

    private WLAudioFormat(int sampleRate, int channelCount, int bitsPerSample) {
        m_sampleRate = sampleRate;
        m_channelCount = channelCount;
        m_bitsPerSample = bitsPerSample;
    }

    public static final Creator<WLAudioFormat> CREATOR = new Creator<WLAudioFormat>() {
        @Override
        public WLAudioFormat createFromParcel(Parcel in) {
            // Left-to-right argument evaluation makes the three reads match the write order of
            // sample rate, channel count and bits per sample.
            return new WLAudioFormat(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public WLAudioFormat[] newArray(int size) {
            return new WLAudioFormat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in createFromParcel.
        dest.writeInt(m_sampleRate);
        dest.writeInt(m_channelCount);
        dest.writeInt(m_bitsPerSample);
    }
}
