package com.solrelio.mcs.utils;

import java.util.Arrays;

/**
 * Average of the last size values, kept in a circular buffer.
 */
public class RollingAverage {
    
    private final static String TAG = "RollingAverage";

    protected final long[] m_arr;
    protected int m_pos;
    protected long m_sum;
    protected long m_count;
    
    public RollingAverage(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("RollingAverage: bad size=" + size);
        }
        m_arr = new long[size];
        Arrays.fill(m_arr, 0);
        m_pos = 0;
        m_sum = 0;
        m_count = 0;
    }
    
    /**
     * The running sum drops the value being overwritten. Slots not yet written hold 0, so the
     * first pass subtracts nothing.
     */
    synchronized public void putValue(long value) {
        // remove the value from the old entry at this position
        m_sum -= m_arr[m_pos];
        // set the new value
        m_arr[m_pos] = value;
        // add the new value to the sum
        m_sum += value;
        
        // increment the position
        m_pos = (m_pos + 1) % m_arr.length;
        
        ++m_count;
    }
    
    synchronized public long getAverage() {
        long avg = 0;
        if (m_count > 0) {
            // Divides by min(count, size) so unfilled slots don't lower the result. With size 4
            // and values 10 and 20, the result is 30 / 2 = 15. Division truncates.
            avg = m_sum / (m_arr.length > m_count ? m_count : m_arr.length);
        }
        return avg;
    }
    
    synchronized public void reset() {
        Arrays.fill(m_arr, 0);
        m_pos = 0;
        m_sum = 0;
        m_count = 0;
    }
}
