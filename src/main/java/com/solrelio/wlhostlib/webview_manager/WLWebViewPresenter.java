package com.solrelio.wlhostlib.webview_manager;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.util.List;

/**
 * Owns the car screen's root view and the web views in it: a new web view goes in at the back,
 * the one brought to the front is shown over the others, and the back and home keys of the shown
 * view go to the notification. It also presents the chooser of apps, over the web views.
 */
public class WLWebViewPresenter {

    public interface IWebViewControllerNotification {
        void onBackButtonPressed();

        void onHomeButtonPressed();
    }

    private FrameLayout m_rootView;
    private IWebViewControllerNotification m_notification;

    public void init(Context context, IWebViewControllerNotification notification) {
        m_rootView = new FrameLayout(context);
        m_notification = notification;
    }

    public ViewGroup getRootView() {
        return m_rootView;
    }

    public WLWebView popWebView() {
        WLWebView webView = new WLWebView(m_rootView.getContext());
        webView.setVisibility(View.INVISIBLE);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    m_notification.onBackButtonPressed();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    m_notification.onHomeButtonPressed();
                    return true;
                }
                return false;
            }
        });
        m_rootView.addView(webView, 0);
        return webView;
    }

    public void bringWebViewToFront(WLWebView webView) {
        if (webView.getParent() == null) {
            m_rootView.addView(webView);
        }
        webView.setVisibility(View.VISIBLE);
        webView.bringToFront();
    }

    public void sendWebViewToBack(WLWebView webView) {
        webView.setVisibility(View.INVISIBLE);
    }

    public void releaseWebView(WLWebView webView) {
        m_rootView.removeView(webView);
        webView.destroy();
    }

    /**
     * A button for each app, and Cancel; the receiver hears the index of the app chosen, or the
     * cancel.
     */
    public void presentChooser(List<WLApplication> applicationList, final WLHost.IChoiceReceiver receiver) {
        final LinearLayout chooser = new LinearLayout(m_rootView.getContext());
        chooser.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i <= applicationList.size(); i++) {
            final int index = i;
            Button button = new Button(m_rootView.getContext());
            button.setText(i < applicationList.size() ? applicationList.get(i).getManifest().getName() : "Cancel");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_rootView.removeView(chooser);
                    if (index < applicationList.size()) {
                        receiver.onUserSelection(index);
                    } else {
                        receiver.onUserCancel();
                    }
                }
            });
            chooser.addView(button);
        }
        m_rootView.addView(chooser);
    }
}
