package com.solrelio.weblink.core.commandhandling.hid;

import java.nio.ByteBuffer;

/**
 * What the phone asks of the head unit's touch input (payload of HID_REQUEST, 0xB0): the target
 * rect (where the phone's picture is on the head unit's screen), the capture rect (the part of the
 * phone's screen that touches map onto) and the phone's screen size. Payload: the target rect and
 * the capture rect, each as left, top, right, bottom (ints) and an orientation byte (its ordinal),
 * then width and height (ints).
 */
public class HIDRequestProperties {

    private static final int PAYLOAD_SIZE = 2 * (4 * 4 + 1) + 2 * 4;

    public static class Rect {

        public enum ERectOrientation {
            ePortrait,
            eLandscape,
            eReversePortrait,
            eReverseLandscape
        }

        public int left;
        public int top;
        public int right;
        public int bottom;
        private ERectOrientation m_orientation = ERectOrientation.ePortrait;

        public Rect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void setOrientation(ERectOrientation orientation) {
            m_orientation = orientation;
        }

        @Override
        public String toString() {
            return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ", " + m_orientation + ")";
        }

        private void write(ByteBuffer buffer) {
            buffer.putInt(left).putInt(top).putInt(right).putInt(bottom).put((byte) m_orientation.ordinal());
        }
    }

    private final Rect m_targetRect;
    private final Rect m_captureRect;
    private final int m_width;
    private final int m_height;

    public HIDRequestProperties(Rect targetRect, Rect captureRect, int width, int height) {
        m_targetRect = targetRect;
        m_captureRect = captureRect;
        m_width = width;
        m_height = height;
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(PAYLOAD_SIZE);
        m_targetRect.write(buffer);
        m_captureRect.write(buffer);
        return buffer.putInt(m_width).putInt(m_height).array();
    }
}
