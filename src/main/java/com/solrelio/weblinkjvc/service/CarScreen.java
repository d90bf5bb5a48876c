package com.solrelio.weblinkjvc.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The car screen: the overlays' views, laid out at the head unit's display size. It is no window
 * on the phone; the frame sent to the head unit is drawn from it.
 */
public class CarScreen extends FrameLayout implements IOverlayManager {

    private int m_width;
    private int m_height;

    public CarScreen(Context context) {
        super(context);
    }

    /**
     * The head unit's display size, in its pixels.
     */
    public synchronized void setScreenSize(int width, int height) {
        m_width = width;
        m_height = height;
        updateLayout();
    }

    @Override
    public synchronized void addOverlay(View view) {
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateLayout();
    }

    @Override
    public synchronized void removeOverlay(View view) {
        removeView(view);
    }

    @Override
    public synchronized void updateLayout() {
        measure(MeasureSpec.makeMeasureSpec(m_width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(m_height, MeasureSpec.EXACTLY));
        layout(0, 0, m_width, m_height);
    }
}
