/*
 * Inflates a message popup into the web view presenter's root view and tracks it in one field, so
 * at most one popup is shown at a time. Presenting a new popup first takes away the current one
 * without telling its listener. Clicking OK removes the popup and then reports a user dismissal.
 */
package com.solrelio.wlhostlib.popups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.webview_manager.WLWebViewPresenter;

/**
 * Shows popups over the web apps on the car's home screen, in the presenter's root view. The OK
 * button is the user's dismissal; removePopup takes the popup away without one.
 */
public class WLHomeScreenPopupPresenter implements IPopupPresenter {
    private final WLWebViewPresenter m_webViewPresenter;
    private View m_popupView;

    public WLHomeScreenPopupPresenter(WLWebViewPresenter webViewPresenter) {
        m_webViewPresenter = webViewPresenter;
    }

    @Override
    public boolean isPresentingPopup() {
        return m_popupView != null;
    }

    @Override
    public void presentPopup(final WLMessage msg, int layoutResID, final IPopupDismissedListener listener) {
        // A popup replaced this way is removed silently, and its listener never hears of it.
        removePopup();
        final ViewGroup root = m_webViewPresenter.getRootView();
        final View popup = LayoutInflater.from(root.getContext()).inflate(
                layoutResID != -1 ? layoutResID : R.layout.popup_message_layout, root, false);
        TextView title = popup.findViewById(R.id.popup_title);
        title.setText(msg.m_title);
        title.setVisibility(msg.m_title != null ? View.VISIBLE : View.GONE);
        ((TextView) popup.findViewById(R.id.popup_text)).setText(msg.m_text);
        popup.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a click from a popup that has already been replaced or removed, so a
                // stale click neither removes the newer popup nor reports twice.
                if (m_popupView == popup) {
                    // The popup is removed before the listener runs, so the listener sees
                    // isPresentingPopup as false and may present the next popup.
                    removePopup();
                    listener.onPopupDismissed(WLHomeScreenPopupPresenter.this, msg, true);
                }
            }
        });
        root.addView(popup);
        m_popupView = popup;
    }

    @Override
    public void removePopup() {
        if (m_popupView != null) {
            m_webViewPresenter.getRootView().removeView(m_popupView);
            m_popupView = null;
        }
    }
}
