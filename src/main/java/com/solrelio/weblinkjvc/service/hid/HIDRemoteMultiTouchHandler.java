package com.solrelio.weblinkjvc.service.hid;

import com.solrelio.weblink.core.IWebLinkConnection;

/**
 * For a head unit whose HID device reports several touch points (the request is the same).
 */
public class HIDRemoteMultiTouchHandler extends HIDRemoteTouchHandler {
    public HIDRemoteMultiTouchHandler(IWebLinkConnection connection) {
        super(connection);
    }
}
