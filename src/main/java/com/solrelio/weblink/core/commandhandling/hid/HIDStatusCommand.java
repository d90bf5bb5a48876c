/*
 * Turns a received command into the head unit's touch input status. The base constructor is valid
 * only for non-null data; this one then stays valid only for the HID_STATUS id with a 4-byte
 * payload, read as one big-endian int.
 */
package com.solrelio.weblink.core.commandhandling.hid;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.RawCommandData;

import java.nio.ByteBuffer;

/**
 * The head unit's touch input status (HID_STATUS, 0xB1). Payload: the status (int).
 */
public class HIDStatusCommand extends Command {

    private int m_status;

    public HIDStatusCommand(RawCommandData rawData) {
        super(rawData);
        if (m_isValid) {
            byte[] payload = rawData.getPayload();
            m_isValid = rawData.getCommandID() == WLTypes.HID_STATUS_COMMAND_ID && payload.length == 4;
            if (m_isValid) {
                m_status = ByteBuffer.wrap(payload).getInt();
            }
        }
    }

    /**
     * 0 when the command is not valid, since the field is then never set.
     */
    public int getStatus() {
        return m_status;
    }
}
