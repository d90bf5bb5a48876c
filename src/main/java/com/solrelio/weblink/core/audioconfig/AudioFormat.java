package com.solrelio.weblink.core.audioconfig;

/**
 * The PCM format of an audio stream an app plays to the head unit.
 */
public class AudioFormat {

    private final int m_sampleRate;
    private final int m_channelCount;
    private final int m_bitsPerSample;

    public AudioFormat(int sampleRate, int channelCount, int bitsPerSample) {
        m_sampleRate = sampleRate;
        m_channelCount = channelCount;
        m_bitsPerSample = bitsPerSample;
    }

    public int getSampleRate() {
        return m_sampleRate;
    }

    public int getChannelCount() {
        return m_channelCount;
    }

    public int getBitsPerSample() {
        return m_bitsPerSample;
    }
}
