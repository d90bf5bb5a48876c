package com.solrelio.weblinkjvc.service;

import android.content.Context;
import android.view.View;

/**
 * Composes the overlays on the car screen: each overlay's view is laid over the ones added before
 * it, at the car screen's size.
 */
public interface IOverlayManager {

    Context getContext();

    void addOverlay(View view);

    void removeOverlay(View view);

    /**
     * Lays the car screen out again, after an overlay changed its views.
     */
    void updateLayout();
}
