package com.solrelio.weblinkjvc.video;

import java.nio.ByteBuffer;

/**
 * Receives the frames an encoder has encoded. The frame holds the encoded bytes from its position
 * to its limit, in the encoder's buffer, which is reused for the next frame.
 */
public interface IFrameEncodedHandler {

    void onFrameEncoded(int width, int height, int type, long timestamp, ByteBuffer frame);
}
