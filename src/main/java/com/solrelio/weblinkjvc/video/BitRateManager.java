package com.solrelio.weblinkjvc.video;

import android.os.SystemClock;

/**
 * Keeps the frames sent within a budget of bytes per second. A budget of 0 or less is no limit.
 */
public class BitRateManager {

    private int m_bytesPerSecond = 0;
    private long m_secondStart = 0;
    private int m_sentBytes = 0;

    public synchronized void init(int bytesPerSecond) {
        m_bytesPerSecond = bytesPerSecond;
        m_secondStart = SystemClock.elapsedRealtime();
        m_sentBytes = 0;
    }

    /**
     * True when the bytes may be sent now, and then they count against this second's budget; false
     * once the bytes sent this second have reached the budget.
     */
    public synchronized boolean canSend(int bytes) {
        if (m_bytesPerSecond <= 0)
            return true;

        long now = SystemClock.elapsedRealtime();
        if (now - m_secondStart >= 1000) {
            m_secondStart = now;
            m_sentBytes = 0;
        }
        if (m_sentBytes >= m_bytesPerSecond)
            return false;

        m_sentBytes += bytes;
        return true;
    }
}
