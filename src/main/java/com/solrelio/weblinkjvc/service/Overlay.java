package com.solrelio.weblinkjvc.service;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.solrelio.weblinkjvc.service.mirroring.AppMirroringManager;

/**
 * One layer of the car screen, over the whole screen; hidden until shown. A hidden layer keeps its
 * layout, so its geometry can be read before it shows.
 */
public abstract class Overlay {

    protected final IOverlayManager m_overlayManager;
    protected final Context m_context;
    protected final FrameLayout m_view;
    protected AppMirroringManager m_mirrorManager;

    protected Overlay(IOverlayManager overlayManager, Context context) {
        m_overlayManager = overlayManager;
        m_context = context;
        m_view = new FrameLayout(context);
        m_view.setVisibility(View.INVISIBLE);
    }

    public void setMirrorManager(AppMirroringManager mirrorManager) {
        m_mirrorManager = mirrorManager;
    }

    public void add() {
        m_overlayManager.addOverlay(m_view);
    }

    public void show() {
        m_view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        m_view.setVisibility(View.INVISIBLE);
    }
}
