/*
 * Drives FrameEncoderI420 directly, with no service around it: each unlockFrame call hands at most
 * one frame to the handler. The handler records a header string and a copy of the frame's bytes.
 * The tests check the I420 plane layout of a drawn view, that frames stop after stopEncoding, and
 * that a bitrate option throttles frames while its absence does not.
 */
package com.solrelio.weblinkjvc.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import com.solrelio.weblink.core.WLTypes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameEncoderI420Test {

    private final List<byte[]> m_frames = new ArrayList<>();
    private final List<String> m_headers = new ArrayList<>();
    /**
     * Reads only from the buffer's position to its limit, so the stored array is exactly the frame
     * handed over, whatever array backs the buffer.
     */
    private final IFrameEncodedHandler m_handler = (width, height, type, timestamp, frame) -> {
        m_headers.add(width + "x" + height + " type " + type + " at " + timestamp);
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        m_frames.add(bytes);
    };

    @Test
    public void aKnownScreenEncodesToItsYThenUThenVPlanes() {
        // 4x4 in 2x2 blocks: red, green / blue, white.
        int r = Color.RED, g = Color.GREEN, b = Color.BLUE, w = Color.WHITE;
        Bitmap pattern = Bitmap.createBitmap(new int[] {r, r, g, g, r, r, g, g, b, b, w, w, b, b, w, w},
                4, 4, Bitmap.Config.ARGB_8888);
        View screen = new View(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawBitmap(pattern, 0, 0, null);
            }
        };
        // Without a layout the view has zero size and draws nothing; 4x4 matches the size passed
        // to startEncoding.
        screen.layout(0, 0, 4, 4);
        FrameEncoderI420 encoder = new FrameEncoderI420();
        encoder.setScreen(screen);
        assertTrue(encoder.startEncoding(4, 4, "", m_handler));
        // The frame is read right after this call, so one unlockFrame must deliver its frame
        // synchronously.
        encoder.unlockFrame();
        // 16 Y bytes, one per pixel row by row, then 4 U bytes and 4 V bytes, one per 2x2 block: 4
        // * 4 * 3 / 2 = 24 bytes.
        assertArrayEquals(new byte[] {
                82, 82, (byte) 144, (byte) 144, 82, 82, (byte) 144, (byte) 144,
                41, 41, (byte) 235, (byte) 235, 41, 41, (byte) 235, (byte) 235,
                90, 54, (byte) 240, (byte) 128,
                (byte) 240, 34, 110, (byte) 128}, m_frames.get(0));
    }

    @Test
    public void eachFrameOfTheCarScreenReachesTheHandlerUntilStopped() {
        FrameEncoderI420 encoder = new FrameEncoderI420();
        // No view is set here, yet a frame still comes out; 40000000 bits a second is 5000000
        // bytes, far above one 576000-byte frame.
        assertTrue(encoder.startEncoding(800, 480, "bitrate=40000000", m_handler));
        encoder.unlockFrame();
        encoder.stopEncoding();
        // After stopEncoding this call yields nothing, so exactly one header is recorded.
        encoder.unlockFrame();
        assertEquals(List.of("800x480 type " + WLTypes.FRAME_ENCODING_I420 + " at -1"), m_headers);
        // 800 * 480 = 384000 Y bytes plus a quarter of that each for U and V gives 576000.
        assertEquals(800 * 480 * 3 / 2, m_frames.get(0).length);
    }

    @Test
    public void withoutABitrateNoFrameIsDroppedAndABudgetDropsFramesPastIt() {
        FrameEncoderI420 encoder = new FrameEncoderI420();
        encoder.startEncoding(32, 32, "", m_handler);
        // With an empty options string there is no budget, so all three frames pass.
        for (int i = 0; i < 3; i++) {
            encoder.unlockFrame();
        }
        assertEquals(3, m_frames.size());
        // 8000 bits a second is 1000 bytes: one 1536-byte frame a second.
        encoder.startEncoding(32, 32, "bitrate=8000", m_handler);
        // startEncoding was called again without stopEncoding; within the same second only the
        // first of these two frames fits the budget, so the count goes from 3 to 4.
        encoder.unlockFrame();
        encoder.unlockFrame();
        assertEquals(4, m_frames.size());
        // A full second renews the budget, so the next frame passes again.
        SystemClock.sleep(1000);
        encoder.unlockFrame();
        assertEquals(5, m_frames.size());
    }
}
