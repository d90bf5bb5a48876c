// Stand-in for the car head unit, a device that connects to the app's server socket. It speaks
// the framing of the app's weblink core (com.solrelio.weblink.core.commandhandling.RawCommandData:
// id as 2 bytes, payload length as 4 bytes, payload; big-endian), sends what the app reads from a
// head unit and prints every command the app sends, decoded. JDK only, run as a single file:
//
//   java stubs/headunit/HeadUnit.java HOST PORT [ACTION...]
//
// On connecting it sends its display size, its features and its identity, then runs the ACTIONs
// given, then one ACTION per line from standard input until it ends (or "quit"):
//   size=WIDTHxHEIGHT        display size (session handshake, 254), default 800x480
//   features=NAME=VALUE|...  features (75), default remotePointingDevice=multi|dpiX=160|dpiY=160
//   identity=MANUFACTURER    identity (128) with this manufacturer, default Stand-in
//   subscribe[=P,P...]       app catalog (129): subscribe to auto-updates of these properties (all)
//   full[=P,P...]            app catalog: the full catalog with these properties (all)
//   app=APPID[,P,P...]       app catalog: one app with these properties (only its ID if none)
//   stop                     app catalog: stop auto-updates
//   hid=STATUS               HID status (177)
//   channel=CH,RATE,COUNT,BITS  audio channel configuration (82): channel, sample rate, channel
//                            count, bits per sample
//   wait=SECONDS             pause, printing what arrives
// Properties (AppCatalogHandler): 1 app ID, 2 name, 3 language, 4 category, 5 icon width,
// 6 icon height, 7 icon, 8 status, 9, 10 icon signature.

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HeadUnit {

    static final int CLIENT_FEATURES = 75, IDENTITY = 128, APP_CATALOG = 129;
    static final int AUDIO_CHAN_CONFIG = 82, START_AUDIO_CHAN = 83, STOP_AUDIO_CHAN = 84;
    static final int HID_REQUEST = 0xB0, HID_STATUS = 0xB1, SESSION_HANDSHAKE = 254;
    static final String[] PROPERTY_NAMES = {"", "appID", "name", "language", "category", "iconWidth",
            "iconHeight", "icon", "status", "9", "iconSignature"};
    static final String[] STATUS_NAMES = {"UNKNOWN", "INSTALLED", "HIDDEN", "CAN_LAUNCH",
            "UNSUPPORTED_ACTION", "NOT_INSTALLED"};
    static final String[] ORIENTATIONS = {"portrait", "landscape", "reversePortrait", "reverseLandscape"};

    static DataOutputStream out;
    static volatile boolean closing = false;
    static short msgID = 0;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/headunit/HeadUnit.java HOST PORT [ACTION...]");
            System.exit(2);
        }
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        out = new DataOutputStream(socket.getOutputStream());
        System.out.println("connected to " + args[0] + ":" + args[1]);
        Thread reader = new Thread(() -> receive(socket));
        reader.setDaemon(true);
        reader.start();

        run("size=800x480");
        run("features=remotePointingDevice=multi|dpiX=160|dpiY=160");
        run("identity=Stand-in");
        for (int i = 2; i < args.length; i++) {
            run(args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) {
                run(line.trim());
            }
        }
        closing = true;
        socket.close();
    }

    static void run(String action) throws Exception {
        String name = action.contains("=") ? action.substring(0, action.indexOf('=')) : action;
        String value = action.contains("=") ? action.substring(action.indexOf('=') + 1) : "";
        System.out.println("> " + action);
        switch (name) {
            case "size": {
                String[] size = value.split("x");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream payload = new DataOutputStream(bytes);
                payload.writeInt(Integer.parseInt(size[0]));
                payload.writeInt(Integer.parseInt(size[1]));
                send(SESSION_HANDSHAKE, bytes.toByteArray());
                break;
            }
            case "features":
                send(CLIENT_FEATURES, value.getBytes(StandardCharsets.UTF_8));
                break;
            case "identity": {
                // The order of DeviceIdentity's getters.
                String[] fields = {"HU-0001", "Head unit stand-in", "", value, "HU-1", "US", "0001",
                        "Linux", "6.1", "HeadUnit.java", "stubs", "1.0", "1.0"};
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream payload = new DataOutputStream(bytes);
                for (String field : fields) {
                    payload.writeUTF(field);
                }
                send(IDENTITY, bytes.toByteArray());
                break;
            }
            case "subscribe":
                sendCatalogRequest(1, "", value);
                break;
            case "full":
                sendCatalogRequest(0, "", value);
                break;
            case "app": {
                int comma = value.indexOf(',');
                sendCatalogRequest(0, comma < 0 ? value : value.substring(0, comma), comma < 0 ? "" : value.substring(comma + 1));
                break;
            }
            case "stop":
                sendCatalogRequest(4, "", "");
                break;
            case "hid": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeInt(Integer.parseInt(value));
                send(HID_STATUS, bytes.toByteArray());
                break;
            }
            case "channel": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream payload = new DataOutputStream(bytes);
                for (String field : value.split(",")) {
                    payload.writeInt(Integer.parseInt(field.trim()));
                }
                send(AUDIO_CHAN_CONFIG, bytes.toByteArray());
                break;
            }
            case "wait":
                Thread.sleep((long) (Double.parseDouble(value) * 1000));
                break;
            default:
                System.out.println("unknown action " + action);
        }
    }

    /**
     * No app and no properties asks for everything; otherwise one app whose property 1 is the app
     * ID ("" for all apps) and whose other property ids are the ones asked for.
     */
    static void sendCatalogRequest(int flags, String appID, String properties) throws IOException {
        List<Short> ids = new ArrayList<>();
        for (String id : properties.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Short.parseShort(id.trim()));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(bytes);
        payload.writeShort(++msgID);
        payload.writeShort(flags);
        boolean hasApp = !appID.isEmpty() || !ids.isEmpty();
        payload.writeShort(hasApp ? 1 : 0);
        if (hasApp) {
            ids.remove(Short.valueOf((short) 1));
            payload.writeShort(ids.size() + 1);
            writeStringProperty(payload, 1, appID);
            for (short id : ids) {
                writeStringProperty(payload, id, "");
            }
        }
        send(APP_CATALOG, bytes.toByteArray());
    }

    static void writeStringProperty(DataOutputStream payload, int id, String value) throws IOException {
        payload.writeShort(id);
        payload.writeByte(4);
        payload.writeUTF(value);
    }

    static synchronized void send(int id, byte[] payload) throws IOException {
        out.writeShort(id);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    static void receive(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int id = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
                if (id == APP_CATALOG) {
                    printCatalog(data);
                } else if (id == HID_REQUEST) {
                    System.out.println("< HID request: target " + readRect(data) + ", capture " + readRect(data)
                            + ", screen " + data.readInt() + "x" + data.readInt());
                } else if (id == START_AUDIO_CHAN || id == STOP_AUDIO_CHAN) {
                    System.out.println("< " + (id == START_AUDIO_CHAN ? "start" : "stop") + " audio channel " + data.readInt());
                } else {
                    System.out.println("< command " + id + ": " + payload.length + " bytes");
                }
            }
        } catch (EOFException e) {
            System.out.println("connection closed by the app");
        } catch (IOException e) {
            System.out.println(closing ? "closed" : "connection ended: " + e);
        }
        System.exit(0);
    }

    static void printCatalog(DataInputStream data) throws IOException {
        short id = data.readShort();
        short flags = data.readShort();
        int appCount = data.readUnsignedShort();
        String kind = flags == 1 ? " (auto-updates on)" : flags == 4 ? " (auto-updates off)"
                : flags == 2 ? " (full catalog)" : "";
        System.out.println("< app catalog msgID=" + id + " flags=" + flags + kind + " apps=" + appCount);
        for (int i = 0; i < appCount; i++) {
            StringBuilder line = new StringBuilder("    app");
            int propertyCount = data.readUnsignedShort();
            for (int j = 0; j < propertyCount; j++) {
                int propertyID = data.readShort();
                String name = propertyID > 0 && propertyID < PROPERTY_NAMES.length ? PROPERTY_NAMES[propertyID] : "" + propertyID;
                line.append(' ').append(name).append('=');
                switch (data.readByte()) {
                    case 1: {
                        byte value = data.readByte();
                        line.append(propertyID == 8 && value >= 0 && value < STATUS_NAMES.length ? STATUS_NAMES[value] : "" + value);
                        break;
                    }
                    case 2:
                        line.append(data.readShort());
                        break;
                    case 3:
                        line.append(data.readInt());
                        break;
                    case 4:
                        line.append('"').append(data.readUTF()).append('"');
                        break;
                    case 5: {
                        byte[] value = new byte[data.readInt()];
                        data.readFully(value);
                        line.append('<').append(value.length).append(" bytes>");
                        break;
                    }
                    default:
                        throw new IOException("unknown property type");
                }
            }
            System.out.println(line);
        }
    }

    static String readRect(DataInputStream data) throws IOException {
        int left = data.readInt(), top = data.readInt(), right = data.readInt(), bottom = data.readInt();
        int orientation = data.readByte();
        return "(" + left + "," + top + "," + right + "," + bottom + " " + ORIENTATIONS[orientation] + ")";
    }
}
