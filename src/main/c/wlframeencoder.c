/*
 * FrameEncoderI420.encodeFrame: RGBA to I420 (BT.601, video range).
 *
 * surfaceBuffer holds strideHeight rows of strideWidth pixels, 4 bytes each (R, G, B, A); the frame
 * is its top-left width x height. outBuffer gets the Y plane (width x height), then U and V
 * (width/2 x height/2 each, from the mean of each 2x2 block), tightly packed: width*height*3/2
 * bytes for even sizes. Returns that size, or -1 when the buffers do not hold it.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jint JNICALL
Java_com_solrelio_weblinkjvc_video_FrameEncoderI420_encodeFrame(JNIEnv *env, jclass cls,
        jobject surfaceBuffer, jint width, jint height, jint strideWidth, jint strideHeight,
        jobject outBuffer)
{
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, surfaceBuffer);
    uint8_t *y = (*env)->GetDirectBufferAddress(env, outBuffer);
    int cw = width / 2, ch = height / 2;
    jlong size = (jlong) width * height + 2 * (jlong) cw * ch;

    if (src == NULL || y == NULL || width <= 0 || height <= 0
            || width > strideWidth || height > strideHeight
            || (*env)->GetDirectBufferCapacity(env, surfaceBuffer) < (jlong) strideWidth * strideHeight * 4
            || (*env)->GetDirectBufferCapacity(env, outBuffer) < size)
        return -1;

    uint8_t *u = y + (size_t) width * height;
    uint8_t *v = u + (size_t) cw * ch;
    size_t stride = (size_t) strideWidth * 4;

    for (int row = 0; row < height; row++) {
        const uint8_t *p = src + row * stride;
        for (int col = 0; col < width; col++, p += 4)
            y[(size_t) row * width + col] = (uint8_t) (((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16);
    }

    for (int row = 0; row < ch; row++) {
        for (int col = 0; col < cw; col++) {
            const uint8_t *p = src + 2 * row * stride + 8 * col;
            const uint8_t *q = p + stride;
            int r = (p[0] + p[4] + q[0] + q[4] + 2) >> 2;
            int g = (p[1] + p[5] + q[1] + q[5] + 2) >> 2;
            int b = (p[2] + p[6] + q[2] + q[6] + 2) >> 2;
            u[(size_t) row * cw + col] = (uint8_t) ((-38 * r - 74 * g + 112 * b + 32896) >> 8);
            v[(size_t) row * cw + col] = (uint8_t) ((112 * r - 94 * g - 18 * b + 32896) >> 8);
        }
    }
    return (jint) size;
}
