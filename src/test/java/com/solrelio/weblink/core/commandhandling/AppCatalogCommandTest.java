/*
 * Checks that an AppCatalogCommand built from an AppCatalog serializes and parses back to the same
 * catalog, and that a payload one byte short, one byte long or sent under another command ID is
 * refused. catalogCommand is the only source of bytes: the first test parses a copy of its raw
 * data, and the second reuses its payload with a changed length or ID.
 */
package com.solrelio.weblink.core.commandhandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.AppInfo;
import com.solrelio.weblink.core.AppProperty;
import com.solrelio.weblink.core.WLTypes;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class AppCatalogCommandTest {

    /** A full catalog as AppCatalogHandler builds it, one app with each kind of property. */
    private static AppCatalogCommand catalogCommand() {
        AppCatalog catalog = new AppCatalog();
        catalog.setMsgID((short) 7);
        catalog.setFlags((short) 2);
        AppInfo app = new AppInfo();
        app.addProperty(new AppProperty((short) 1, "com.a"));
        // The int 64 must come back as 64 from getValue.
        app.addProperty(new AppProperty((short) 5, Math.max(0, 64)));
        // A null byte array, which parses back as an empty array rather than null.
        app.addProperty(new AppProperty((short) 7, null, false));
        // The status keeps its byte type: the value is read back as the byte 2.
        app.addProperty(new AppProperty((short) 8, AppInfo.EAppInfoStatus.HIDDEN.getValue()));
        app.addProperty(new AppProperty((short) 9, (short) 0));
        app.addProperty(new AppProperty((short) 10, new byte[] {1, 2}, false));
        catalog.addApplication(app);
        return new AppCatalogCommand(catalog);
    }

    @Test
    public void aCatalogParsesBackToWhatWasSet() {
        // Parsing a copy of the raw data, not the writing object, makes every checked field come
        // from the bytes alone.
        AppCatalogCommand parsed = new AppCatalogCommand(catalogCommand().getRawCommandData().copy());

        assertTrue(parsed.isValid());
        AppCatalog catalog = parsed.getAppCatalog();
        assertEquals(7, catalog.getMsgID());
        assertEquals(2, catalog.getFlags());
        assertEquals(1, catalog.getApplicationCount());
        assertEquals("com.a", catalog.getApp(0).getAppID());
        Map<Short, AppProperty> properties = catalog.getApp(0).getPropertyMap();
        // Keys come back in the order the properties were added, so the property map keeps
        // insertion order.
        assertEquals(Arrays.asList((short) 1, (short) 5, (short) 7, (short) 8, (short) 9, (short) 10),
                Arrays.asList(properties.keySet().toArray()));
        assertEquals(64, properties.get((short) 5).getValue());
        assertArrayEquals(new byte[0], (byte[]) properties.get((short) 7).getValue());
        assertEquals((byte) 2, properties.get((short) 8).getValue());
        assertEquals((short) 0, properties.get((short) 9).getValue());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) properties.get((short) 10).getValue());
    }

    @Test
    public void aTruncatedLongerOrForeignCommandIsNotValid() {
        byte[] payload = catalogCommand().getRawCommandData().getPayload();
        int id = WLTypes.APP_CATALOG_COMMAND_ID;

        AppCatalogCommand truncated = new AppCatalogCommand(new RawCommandData(id, Arrays.copyOf(payload, payload.length - 1)));
        assertFalse(truncated.isValid());
        // An invalid command yields no catalog at all, not a partial one.
        assertNull(truncated.getAppCatalog());
        // One extra byte at the end also makes it invalid, so parsing must use up the payload
        // exactly.
        assertFalse(new AppCatalogCommand(new RawCommandData(id, Arrays.copyOf(payload, payload.length + 1))).isValid());
        // The right bytes under a different command ID are refused as well.
        assertFalse(new AppCatalogCommand(new RawCommandData(WLTypes.HID_STATUS_COMMAND_ID, payload)).isValid());
    }
}
