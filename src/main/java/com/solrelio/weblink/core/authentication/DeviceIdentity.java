/*
 * Decodes the head unit's identity payload into a fixed array of 13 strings; fromBytes is the only
 * way to build one, and each getter returns one slot of that array by position.
 */
package com.solrelio.weblink.core.authentication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Who the connected head unit is, from its identity command (IDENTITY_COMMAND_ID, 128). Payload:
 * 13 strings (each a 2-byte length and modified UTF-8) in the order of the getters below.
 */
public class DeviceIdentity {

    private static final int FIELD_COUNT = 13;

    private final String[] m_fields;

    /**
     * Private, so the array always comes from fromBytes and always has 13 slots, which keeps every
     * getter's index in range.
     */
    private DeviceIdentity(String[] fields) {
        m_fields = fields;
    }

    /**
     * Null when the payload holds fewer than the 13 strings.
     */
    public static DeviceIdentity fromBytes(byte[] payload) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String[] fields = new String[FIELD_COUNT];
        try {
            for (int i = 0; i < FIELD_COUNT; i++) {
                // readUTF reads an unsigned 2-byte length and then that many bytes of modified
                // UTF-8; any bytes left after the 13th string are ignored.
                fields[i] = in.readUTF();
            }
        } catch (IOException e) {
            // A short payload (EOFException) and malformed UTF-8 (UTFDataFormatException) both
            // land here, so no partly filled identity is returned.
            return null;
        }
        return new DeviceIdentity(fields);
    }

    public String getSystemId() {
        return m_fields[0];
    }

    public String getDisplayNameEn() {
        return m_fields[1];
    }

    public String getDisplayNameMultiLanguage() {
        return m_fields[2];
    }

    public String getManufacturer() {
        return m_fields[3];
    }

    public String getModel() {
        return m_fields[4];
    }

    public String getCountryCodes() {
        return m_fields[5];
    }

    public String getSerialNumber() {
        return m_fields[6];
    }

    public String getOs() {
        return m_fields[7];
    }

    public String getOsVerison() {
        return m_fields[8];
    }

    public String getApplication() {
        return m_fields[9];
    }

    public String getApplicationVendor() {
        return m_fields[10];
    }

    public String getAppVersion() {
        return m_fields[11];
    }

    public String getWLSDKVersion() {
        return m_fields[12];
    }
}
