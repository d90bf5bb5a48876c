package com.solrelio.weblinkjvc.service.mirroring;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.solrelio.weblinkjvc.service.IOverlayManager;
import com.solrelio.weblinkjvc.service.Overlay;
import com.solrelio.weblinkjvc.service.R;
import com.solrelio.weblinkjvc.service.TextureCreator;

import java.util.EnumMap;
import java.util.Map;

/**
 * The control bar at the side of the car screen (home, back, full screen or fit, orientation
 * lock) and the app area beside it, where the mirrored picture goes. The layout can be changed;
 * the widgets keep their click listeners, images and visibility across a change.
 */
public class ControlBarOverlay extends Overlay {

    public enum EControlWidget {
        CW_FULL_SCREEN_MODE_BUTTON(R.id.full_screen_mode_button),
        CW_HOME_BUTTON(R.id.home_button),
        CW_BACK_BUTTON(R.id.back_button),
        CW_SCREEN_ORIENTATION_BUTTON(R.id.screen_orientation_button);

        private final int m_viewID;

        EControlWidget(int viewID) {
            m_viewID = viewID;
        }
    }

    private final Map<EControlWidget, View.OnClickListener> m_listeners = new EnumMap<>(EControlWidget.class);
    private final Map<EControlWidget, Integer> m_images = new EnumMap<>(EControlWidget.class);
    private final Map<EControlWidget, Integer> m_visibilities = new EnumMap<>(EControlWidget.class);
    private View m_sideBar;
    private View m_appDisplayArea;

    public ControlBarOverlay(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        super(overlayManager, context);
        setLayout(R.layout.mirroring_screen);
    }

    public synchronized void setLayout(int layoutID) {
        m_view.removeAllViews();
        LayoutInflater.from(m_context).inflate(layoutID, m_view, true);
        m_sideBar = m_view.findViewById(R.id.side_bar);
        m_appDisplayArea = m_view.findViewById(R.id.app_display_area);
        for (EControlWidget widget : EControlWidget.values()) {
            applyWidgetState(widget);
        }
        m_overlayManager.updateLayout();
    }

    /**
     * Where the app area is on the car screen.
     */
    public synchronized Rect getAppDisplayRect() {
        Rect rect = new Rect(0, 0, m_appDisplayArea.getWidth(), m_appDisplayArea.getHeight());
        m_view.offsetDescendantRectToMyCoords(m_appDisplayArea, rect);
        return rect;
    }

    public synchronized void setWidgetOnClickListener(EControlWidget widget, View.OnClickListener listener) {
        m_listeners.put(widget, listener);
        applyWidgetState(widget);
    }

    public synchronized void setWidgetVisibility(EControlWidget widget, int visibility) {
        m_visibilities.put(widget, visibility);
        applyWidgetState(widget);
        m_overlayManager.updateLayout();
    }

    public synchronized void setWidgetImageResource(EControlWidget widget, int resourceID) {
        m_images.put(widget, resourceID);
        applyWidgetState(widget);
    }

    public synchronized boolean isSideBarVisible() {
        return m_sideBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Touch on the car screen reaches the phone only inside the mirrored picture, so a hidden bar
     * could not be brought back: the bar never hides by itself.
     */
    public boolean isAutoHideEnable() {
        return false;
    }

    /**
     * The app area takes the bar's place while it is hidden.
     */
    public synchronized void hideShowSideBar(boolean show) {
        m_sideBar.setVisibility(show ? View.VISIBLE : View.GONE);
        m_overlayManager.updateLayout();
    }

    private void applyWidgetState(final EControlWidget widget) {
        ImageView view = m_view.findViewById(widget.m_viewID);
        if (m_images.containsKey(widget)) {
            view.setImageResource(m_images.get(widget));
        }
        if (m_visibilities.containsKey(widget)) {
            view.setVisibility(m_visibilities.get(widget));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener listener;
                synchronized (ControlBarOverlay.this) {
                    listener = m_listeners.get(widget);
                }
                // A use of the bar restarts its hide countdown, if one runs.
                m_mirrorManager.resetTimer();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
