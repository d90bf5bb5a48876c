/*
 * Checks that RollingAverage averages only the last values of its window, that reset empties it,
 * and that a window of zero is refused.
 */
package com.solrelio.mcs.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RollingAverageTest {

    @Test
    public void averagesTheLastValues() {
        RollingAverage average = new RollingAverage(4);
        average.putValue(10);
        average.putValue(20);
        // Only two values so far, so they are averaged alone: (10 + 20) / 2 = 15.
        assertEquals(15, average.getAverage());
        for (int i = 1; i <= 5; i++) {
            average.putValue(i);
        }
        // With a window of 4, pushing 1 to 5 leaves 2, 3, 4 and 5; their sum 14 over 4 comes out
        // as the whole number 3.
        assertEquals(3, average.getAverage());
        average.reset();
        assertEquals(0, average.getAverage());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEmptyWindow() {
        new RollingAverage(0);
    }
}
