package com.solrelio.weblinkjvc.service.mirroring;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrelio.weblinkjvc.service.IOverlayManager;
import com.solrelio.weblinkjvc.service.Overlay;
import com.solrelio.weblinkjvc.service.TextureCreator;

/**
 * Covers the car screen with a progress indicator while the mirrored app starts.
 */
public class MirrorLoadingOverlay extends Overlay {

    public MirrorLoadingOverlay(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        super(overlayManager, context);
        m_view.setBackgroundColor(Color.BLACK);
        m_view.addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
