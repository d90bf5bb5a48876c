/*
 * Converts app catalogs to and from the command payload: the catalog constructor encodes through
 * writeValue for sending, and the raw-data constructor decodes through readProperty. Decoding runs
 * only while the base class leaves m_isValid set, and clears it when the id is not the catalog id
 * or the payload does not decode exactly, so getAppCatalog is null on an invalid command.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.AppInfo;
import com.solrelio.weblink.core.AppProperty;
import com.solrelio.weblink.core.WLTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The app catalog command (id 129). Payload: msgID (short), flags (short), the app count (unsigned
 * short), then per app its property count (unsigned short) and per property its id (short), a type
 * byte and the value: a byte, a short, an int, a string (2-byte length + modified UTF-8) or a byte
 * array (int length + bytes).
 */
public class AppCatalogCommand extends Command {

    /**
     * Each value is preceded by one of these type bytes; readProperty maps them back and rejects
     * any other byte.
     */
    private static final byte TYPE_BYTE = 1;
    private static final byte TYPE_SHORT = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_STRING = 4;
    private static final byte TYPE_BYTES = 5;

    private AppCatalog m_appCatalog;

    public AppCatalogCommand(AppCatalog appCatalog) {
        super(WLTypes.APP_CATALOG_COMMAND_ID, encode(appCatalog));
        m_appCatalog = appCatalog;
    }

    public AppCatalogCommand(RawCommandData rawData) {
        super(rawData);
        if (m_isValid) {
            m_appCatalog = rawData.getCommandID() == WLTypes.APP_CATALOG_COMMAND_ID ? decode(rawData.getPayload()) : null;
            m_isValid = m_appCatalog != null;
        }
    }

    /**
     * Null when the command is not a valid app catalog.
     */
    public AppCatalog getAppCatalog() {
        return m_appCatalog;
    }

    private static byte[] encode(AppCatalog appCatalog) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // For example msgID 3, flags 1 and no apps encode as the six bytes 00 03 00 01 00 00.
            out.writeShort(appCatalog.getMsgID());
            out.writeShort(appCatalog.getFlags());
            // writeShort keeps the low 16 bits, and counts up to 65535 come back whole through
            // readUnsignedShort.
            out.writeShort(appCatalog.getApplicationCount());
            for (int i = 0; i < appCatalog.getApplicationCount(); i++) {
                AppInfo appInfo = appCatalog.getApp(i);
                out.writeShort(appInfo.getPropertyMap().size());
                // Properties go out in the map's insertion order; an id that was replaced keeps
                // its first position.
                for (AppProperty property : appInfo.getPropertyMap().values()) {
                    out.writeShort(property.getID());
                    writeValue(out, property.getValue());
                }
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        // Boxed number types are matched first; anything else, null included, is sent as a string.
        if (value instanceof Byte) {
            out.writeByte(TYPE_BYTE);
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeByte(TYPE_SHORT);
            out.writeShort((Short) value);
        } else if (value instanceof Integer) {
            out.writeByte(TYPE_INT);
            out.writeInt((Integer) value);
        } else if (value instanceof byte[]) {
            byte[] data = (byte[]) value;
            out.writeByte(TYPE_BYTES);
            // A 4-byte length then the raw bytes: the array {7, 8} becomes 05 00 00 00 02 07 08.
            out.writeInt(data.length);
            out.write(data);
        } else {
            // A null string is sent as an empty one.
            out.writeByte(TYPE_STRING);
            // A string longer than 65535 bytes in modified UTF-8 makes writeUTF throw, which
            // encode turns into IllegalStateException.
            out.writeUTF(value != null ? (String) value : "");
        }
    }

    private static AppCatalog decode(byte[] payload) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            AppCatalog appCatalog = new AppCatalog();
            appCatalog.setMsgID(in.readShort());
            appCatalog.setFlags(in.readShort());
            int appCount = in.readUnsignedShort();
            for (int i = 0; i < appCount; i++) {
                AppInfo appInfo = new AppInfo();
                int propertyCount = in.readUnsignedShort();
                for (int j = 0; j < propertyCount; j++) {
                    // addProperty replaces a repeated id, so an app may end up with fewer
                    // properties than the count claims.
                    appInfo.addProperty(readProperty(in));
                }
                appCatalog.addApplication(appInfo);
            }
            // Bytes left over mean the payload is not what it claims to be.
            return in.available() == 0 ? appCatalog : null;
        } catch (IOException e) {
            // Truncated data, an unknown type byte and a bad byte-array length all end here.
            return null;
        }
    }

    private static AppProperty readProperty(DataInputStream in) throws IOException {
        short id = in.readShort();
        byte type = in.readByte();
        switch (type) {
            case TYPE_BYTE:
                return new AppProperty(id, in.readByte());
            case TYPE_SHORT:
                return new AppProperty(id, in.readShort());
            case TYPE_INT:
                return new AppProperty(id, in.readInt());
            case TYPE_STRING:
                return new AppProperty(id, in.readUTF());
            case TYPE_BYTES:
                int length = in.readInt();
                // The length is checked against the bytes left before allocating, so a huge or
                // negative claim fails without creating a large array.
                if (length < 0 || length > in.available()) {
                    throw new IOException("bad length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // No copy is needed, since the array was just allocated here.
                return new AppProperty(id, data, false);
            default:
                throw new IOException("unknown property type " + type);
        }
    }
}
