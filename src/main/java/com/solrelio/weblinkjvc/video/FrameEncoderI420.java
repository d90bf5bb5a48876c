/*
 * Converts rendered GL frames to I420 and hands them to a handler under a byte-rate limit.
 * startEncoding must run first to read the bitrate setting, keep the handler, allocate the output
 * buffer and set up GL. Each unlockFrame then encodes the surface natively and forwards it only if
 * the rate manager allows.
 */
package com.solrelio.weblinkjvc.video;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.utils.WLSettingsUtils;

import java.nio.ByteBuffer;

public class FrameEncoderI420 extends FrameEncoderBase {

    private static final int BIT_RATE_DEFAULT = -1;

    public static final int TYPE = WLTypes.FRAME_ENCODING_I420;

    private IFrameEncodedHandler m_handler = null;
    private ByteBuffer m_outBuffer = null;

    private final BitRateManager m_bitRateManager = new BitRateManager();

	@Override
    public boolean startEncoding(int width, int height, String settings,
            IFrameEncodedHandler handler) {
        int bitRate = WLSettingsUtils.getSetting(
                WLSettingsUtils.parseSettings(settings), "bitrate",
                BIT_RATE_DEFAULT);

        // The setting is in bits and the manager takes bytes, so 8000000 gives 1000000, while the
        // default -1 gives 0 by integer division.
        m_bitRateManager.init(bitRate / 8);

        m_handler = handler;
        if (m_handler == null)
            return false;

        // Four bytes per pixel plus slack, so 640x480 reserves 1232896 bytes; direct so native
        // code can write into it.
        m_outBuffer = ByteBuffer.allocateDirect(width * height * 4 + 4096);
        if (m_outBuffer == null)
            return false;

        return initGL(null, width, height);
    }

    @Override
    public synchronized void stopEncoding() {
        m_handler = null;
        m_outBuffer = null;
        terminateGL();
    }

    @Override
    public synchronized void unlockFrame() {
        if (m_blitter == null)
            return;

        super.unlockFrame();

        int size = encodeFrame(m_surfaceBuffer, m_width, m_height, m_width,
                m_height, m_outBuffer);
        if (size <= 0)
            return;

        if (m_bitRateManager.canSend(size)) {
            // Frames exactly the encoded bytes for the handler.
            m_outBuffer.position(0);
            m_outBuffer.limit(size);
            m_handler.onFrameEncoded(m_width, m_height, TYPE, -1L, m_outBuffer);
        }
    }

    @Override
    public boolean canDiscardFrames() {
        return true;
    }

    private static native int encodeFrame(ByteBuffer surfaceBuffer, int width,
            int height, int strideWidth, int strideHeight, ByteBuffer outBuffer);

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
