package com.solrelio.weblinkjvc.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.EGLContext;
import android.view.View;

import com.solrelio.mcs.logger.MCSLogger;

import java.nio.ByteBuffer;

/**
 * The base of the frame encoders. Each unlockFrame reads the car screen into m_surfaceBuffer,
 * m_width x m_height pixels, 4 bytes each in the order R, G, B, A, rows tightly packed; the
 * encoder then encodes that buffer.
 *
 * This base draws the car screen's view into a bitmap (m_blitter, null until initGL) and copies
 * its pixels.
 */
public abstract class FrameEncoderBase {

    private static final String TAG = "FrameEncoderBase";

    static {
        // The encoders' native methods (src/main/c, built into target/ by the pom).
        System.loadLibrary("wlframeencoder");
    }

    protected Bitmap m_blitter = null;
    protected ByteBuffer m_surfaceBuffer = null;
    protected int m_width = 0;
    protected int m_height = 0;

    private View m_screen = null;

    public abstract boolean startEncoding(int width, int height, String settings,
            IFrameEncodedHandler handler);

    public abstract void stopEncoding();

    public abstract boolean canDiscardFrames();

    public abstract int getType();

    public abstract int getPriority();

    /**
     * The car screen, laid out at the frame size: the view whose pixels the frames show.
     */
    public synchronized void setScreen(View screen) {
        m_screen = screen;
    }

    /**
     * sharedContext (the GL context to share, or null) is not used.
     */
    protected boolean initGL(EGLContext sharedContext, int width, int height) {
        m_width = width;
        m_height = height;
        m_surfaceBuffer = ByteBuffer.allocateDirect(width * height * 4);
        m_blitter = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MCSLogger.log(MCSLogger.eInfo, TAG, "frames of %dx%d", width, height);
        return true;
    }

    protected void terminateGL() {
        m_blitter = null;
        m_surfaceBuffer = null;
    }

    public synchronized void unlockFrame() {
        m_blitter.eraseColor(Color.BLACK);
        if (m_screen != null)
            m_screen.draw(new Canvas(m_blitter));

        // Bitmap pixels are ARGB ints; m_surfaceBuffer (big-endian) takes them as RGBA.
        int[] pixels = new int[m_width * m_height];
        m_blitter.getPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] << 8) | (pixels[i] >>> 24);
        m_surfaceBuffer.clear();
        m_surfaceBuffer.asIntBuffer().put(pixels);
    }
}
