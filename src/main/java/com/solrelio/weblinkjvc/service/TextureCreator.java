package com.solrelio.weblinkjvc.service;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Makes the Surface that the virtual display draws into straight from the mirror's
 * SurfaceTexture; no GL renderer draws that texture onto the car screen.
 */
public class TextureCreator {

    public Surface createSurface(SurfaceTexture texture) {
        return new Surface(texture);
    }
}
