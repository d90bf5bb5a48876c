package com.solrelio.weblinkjvc.service;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Plain stand-in for the GL renderer's texture side: the renderer owns the GL context in which
 * the mirror's SurfaceTexture is drawn onto the car screen; here the Surface is made straight from
 * the texture, so that the virtual display has somewhere to draw.
 */
public class TextureCreator {

    public Surface createSurface(SurfaceTexture texture) {
        return new Surface(texture);
    }
}
