/*
 * Popups on the car screen share static state: the overlay manager that adds and removes their
 * views, a count of those showing, and the receivers. show and dismiss flip each popup's visible
 * flag under its own lock, nested inside the class lock, so a repeated show or dismiss returns at
 * once. The count and the overlay change under the class lock, and the receivers are told only
 * after that lock is released, from a copy of their list.
 */
package com.solrelio.weblinkjvc.service.popups;

import android.content.DialogInterface;
import android.view.View;

import com.solrelio.weblinkjvc.service.IOverlayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup on the car screen, over the other overlays while it shows. All popups share the car
 * screen (setOverlayManager), the count of those showing and the receivers told of each one that
 * shows or is dismissed.
 */
public abstract class PopupOverlay implements DialogInterface {

    private static IOverlayManager ms_overlayManager;
    /**
     * Changed only by show and dismiss, by at most 1 per popup while it is visible. Two popups
     * showing give 2, and dismissing one of them drops the count to 1.
     */
    private static int ms_showingCount;
    private static final List<IPopupOverlayNotificationReceiver> ms_receivers = new ArrayList<>();

    private final View m_view;
    private boolean m_isVisible;
    private DialogInterface.OnDismissListener m_onDismissListener;

    protected PopupOverlay(View view) {
        m_view = view;
    }

    public static synchronized void setOverlayManager(IOverlayManager overlayManager) {
        ms_overlayManager = overlayManager;
    }

    protected static synchronized IOverlayManager getOverlayManager() {
        return ms_overlayManager;
    }

    public static synchronized void registerPopupOverlayNotificationReceiver(IPopupOverlayNotificationReceiver receiver) {
        ms_receivers.add(receiver);
    }

    public static synchronized int getShowingPopupOverlaysCount() {
        return ms_showingCount;
    }

    public abstract void setMessage(String message);

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        m_onDismissListener = listener;
    }

    public synchronized boolean isVisible() {
        return m_isVisible;
    }

    public void show() {
        List<IPopupOverlayNotificationReceiver> receivers;
        synchronized (PopupOverlay.class) {
            synchronized (this) {
                if (m_isVisible) {
                    return;
                }
                m_isVisible = true;
            }
            ++ms_showingCount;
            ms_overlayManager.addOverlay(m_view);
            // The copy lets the receivers run outside the class lock. A receiver that registers
            // another receiver from its callback then does not change the list being walked.
            receivers = new ArrayList<>(ms_receivers);
        }
        for (IPopupOverlayNotificationReceiver receiver : receivers) {
            receiver.onPopupOverlayShown(this);
        }
    }

    /**
     * The count drops before the dismiss listener and the receivers hear of it.
     */
    @Override
    public void dismiss() {
        List<IPopupOverlayNotificationReceiver> receivers;
        synchronized (PopupOverlay.class) {
            synchronized (this) {
                if (!m_isVisible) {
                    return;
                }
                m_isVisible = false;
            }
            --ms_showingCount;
            ms_overlayManager.removeOverlay(m_view);
            receivers = new ArrayList<>(ms_receivers);
        }
        if (m_onDismissListener != null) {
            m_onDismissListener.onDismiss(this);
        }
        for (IPopupOverlayNotificationReceiver receiver : receivers) {
            receiver.onPopupOverlayDismissed(this);
        }
    }

    @Override
    public void cancel() {
        // Cancelling is the same as dismissing, so the count, the dismiss listener and the
        // receivers see a cancel just as they see a dismiss.
        dismiss();
    }
}
