package com.solrelio.weblinkjvc.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblinkjvc.service.mirroring.AppDetector;

/**
 * The app's accessibility service (it does not explore by touch): presses back and home, keeps the
 * keyboard hidden while the driver may not type, and tells the app detector which app is in
 * front and when an editable field takes the focus. It hands itself to the mirroring through
 * WLService while it is connected.
 */
public class WLAccessibilityNoTouchService extends AccessibilityService {

    static final String ID = "WLAccessibilityNoTouchService";

    private final IWLAccessibilityService.Stub m_binder = new IWLAccessibilityService.Stub() {
        @Override
        public String getAccessibilityServiceID() {
            return ID;
        }

        @Override
        public void blockKeyboard() {
            setKeyboardShowMode(AccessibilityService.SHOW_MODE_HIDDEN);
        }

        @Override
        public void allowKeyboard() {
            setKeyboardShowMode(AccessibilityService.SHOW_MODE_AUTO);
        }

        @Override
        public void performGlobalAction(int action) {
            WLAccessibilityNoTouchService.this.performGlobalAction(action);
        }
    };

    @Override
    protected void onServiceConnected() {
        WLService.onAccessibilityServiceConnected(m_binder);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        WLService.onAccessibilityServiceDisconnected(ID);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AppDetector detector = WLService.getAppDetector();
        if (detector == null || event.getPackageName() == null) {
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            detector.onWindowStateChanged(event.getPackageName().toString());
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            AccessibilityNodeInfo source = event.getSource();
            if (source != null && source.isEditable()) {
                detector.onKeyboardRequested();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    private void setKeyboardShowMode(int mode) {
        // The soft keyboard controller came with Android 7.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSoftKeyboardController().setShowMode(mode);
        }
    }
}
