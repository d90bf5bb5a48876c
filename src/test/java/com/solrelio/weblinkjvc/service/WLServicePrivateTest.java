/*
 * Robolectric tests that drive WLService through its private binder interface. Each test points
 * the service at a free loopback port, creates the service, binds with the interface's class name
 * as the intent action and calls through the returned binder. One test plays the head unit over a
 * real socket and checks the display resolution the binder reports. The other checks the keyboard
 * list and that a chosen keyboard outlives the service instance.
 */
package com.solrelio.weblinkjvc.service;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.awaitTrue;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;


import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.sdk.WEBLINK;

import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLServicePrivateTest {

    /**
     * Keyboard ID in package/class form; the test expects it first in the registered list.
     */
    private static final String ENGLISH = "com.solrelio.wlhostappjvc/com.solrelio.keyboard.english.EnglishInputMethod";

    private int m_listenPort;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own free port, and it is written to the default preferences before
        // any service is built.
        m_listenPort = freePort();
        LoopbackSettings.use(m_listenPort);
    }

    @Test
    public void theBinderIsRevision8AndReportsTheHeadUnitsDisplay() throws Exception {
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        // An intent action other than the interface name gets no binder.
        assertNull(service.get().onBind(new Intent("other")));
        IWLServicePrivate binder = bind(service);
        assertEquals(8, binder.getInterfaceRevision());
        try (Socket headUnit = connect(m_listenPort)) {
            DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
            // Handshake as the test's head unit sends it: a short message ID, then 8, then width
            // 800 and height 480.
            out.writeShort(WLTypes.SESSION_HANDSHAKE_ID);
            out.writeInt(8);
            out.writeInt(800);
            out.writeInt(480);
            out.flush();
            // The handshake is handled on another thread, so wait until the width shows up before
            // reading the resolution string.
            awaitTrue(() -> WEBLINK.getInstanceInternal().getClientWidth() == 800);
            assertEquals("width=800|height=480", binder.getClientDisplayResolution());
        }
        service.destroy();
    }

    @Test
    public void theKeyboardManagerListsTheAppsKeyboardsAndKeepsTheChoice() throws Exception {
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        IWLKeyboardManager keyboards = bind(service).getKeyboardManager();
        String[] ids = keyboards.getRegisteredKeyboardIDs();
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = keyboards.getKeyboardName(ids[i]);
        }
        assertArrayEquals(new String[] {"English keyboard", "German keyboard", "Hebrew keyboard",
                "Indonesian keyboard", "Portuguese keyboard"}, names);
        assertEquals(ENGLISH, ids[0]);
        // Nothing has been chosen yet, so no current keyboard.
        assertNull(keyboards.getCurrentKeyboard());
        assertTrue(keyboards.setCurrentKeyboard(ENGLISH));
        // An ID that is not registered is refused.
        assertFalse(keyboards.setCurrentKeyboard("com.solrelio.wlhostappjvc/NoSuchInputMethod"));
        service.destroy();

        // A second instance, created after the first is destroyed, still reports the English
        // choice.
        ServiceController<WLService> again = Robolectric.buildService(WLService.class).create();
        assertEquals(ENGLISH, bind(again).getKeyboardManager().getCurrentKeyboard());
        again.destroy();
    }

    /**
     * Wraps the binder from onBind with Stub.asInterface, so calls stay in-process without real
     * IPC.
     */
    private static IWLServicePrivate bind(ServiceController<WLService> service) {
        return IWLServicePrivate.Stub.asInterface(
                service.get().onBind(new Intent(IWLServicePrivate.class.getName())));
    }


}
