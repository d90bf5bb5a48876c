package com.solrelio.weblinkjvc.service.hid;

import com.solrelio.weblink.core.IWebLinkConnection;

/**
 * For a head unit whose HID device reports one touch point (the request is the same).
 */
public class HIDRemoteSingleTouchHandler extends HIDRemoteTouchHandler {
    public HIDRemoteSingleTouchHandler(IWebLinkConnection connection) {
        super(connection);
    }
}
