/*
 * Holds a channel number and an AudioFormat. It writes them to a Parcel as four ints in a fixed
 * order: channel, sample rate, channel count and bits per sample. createFromParcel reads them back
 * in that same order, so the two methods must change together.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.weblink.core.audioconfig.AudioFormat;

/**
 * The head unit's configuration of one of its audio channels (AUDIO_CHAN_CONFIG, command 82): the
 * logical channel (navi, phone, ...) and the audio format it plays. All zero when none was received.
 */
public class WLAudioChannelConfig implements Parcelable {

    private final int m_channel;
    private final AudioFormat m_audioFormat;

    public WLAudioChannelConfig() {
        this(0, new AudioFormat(0, 0, 0));
    }

    public WLAudioChannelConfig(int channel, AudioFormat audioFormat) {
        m_channel = channel;
        m_audioFormat = audioFormat;
    }

    public int getChannel() {
        return m_channel;
    }

    public AudioFormat getAudioFormat() {
        return m_audioFormat;
    }

    public static final Creator<WLAudioChannelConfig> CREATOR = new Creator<WLAudioChannelConfig>() {
        @Override
        public WLAudioChannelConfig createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the ints are read in the order
            // writeToParcel wrote them and reach AudioFormat's constructor in that order.
            return new WLAudioChannelConfig(in.readInt(), new AudioFormat(in.readInt(), in.readInt(), in.readInt()));
        }

        @Override
        public WLAudioChannelConfig[] newArray(int size) {
            return new WLAudioChannelConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_channel);
        dest.writeInt(m_audioFormat.getSampleRate());
        dest.writeInt(m_audioFormat.getChannelCount());
        dest.writeInt(m_audioFormat.getBitsPerSample());
    }
}
