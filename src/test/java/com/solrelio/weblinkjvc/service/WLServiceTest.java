/*
 * Starts the service on a free loopback port, plays a head unit over a plain socket and checks the
 * shared WEBLINK instance through one session. The handshake's display size shows up in the
 * instance, and commands are accepted while the socket is open. Once the socket closes, the size
 * resets and commands are refused.
 */
package com.solrelio.weblinkjvc.service;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.sdk.WEBLINK;

import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLServiceTest {

    @Test
    public void aHeadUnitOnTheListenPortGetsASessionUntilItLeaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int listenPort = freePort();
        // Set before the service is created, so the port the socket connects to below is the one
        // the service was given.
        LoopbackSettings.use(listenPort);
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        WEBLINK weblink = WEBLINK.getInstanceInternal();
        try (Socket headUnit = connect(listenPort)) {
            DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
            // A frame is a short message ID, an int payload length, then the payload; the length
            // is 8 because the payload is two 4-byte ints, width 800 then height 480.
            out.writeShort(WLTypes.SESSION_HANDSHAKE_ID);
            out.writeInt(8);
            out.writeInt(800);
            out.writeInt(480);
            out.flush();
            // The handshake arrives asynchronously, so the width is polled; the height comes in
            // the same frame, so it can be read directly once the width is set.
            awaitTrue(() -> weblink.getClientWidth() == 800);
            assertEquals(480, weblink.getClientHeight());
            assertTrue(weblink.sendCommand(new Command(WLTypes.PING_COMMAND_ID, new byte[0])));
        }
        // Leaving the try closes the socket and ends the session; the width dropping back to 0
        // marks that, after which sendCommand has no session and returns false.
        awaitTrue(() -> weblink.getClientWidth() == 0);
        assertFalse(weblink.sendCommand(new Command(WLTypes.PING_COMMAND_ID, new byte[0])));
        service.destroy();
    }



}
