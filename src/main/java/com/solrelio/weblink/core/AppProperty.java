package com.solrelio.weblink.core;

/**
 * One property of an app in the app catalog: its id and a typed value (String, int, short, byte
 * or byte[]). The value's type travels with it on the wire.
 */
public class AppProperty {

    private final short m_id;
    private final Object m_value;

    public AppProperty(short id, String value) {
        m_id = id;
        m_value = value;
    }

    public AppProperty(short id, int value) {
        m_id = id;
        m_value = value;
    }

    public AppProperty(short id, short value) {
        m_id = id;
        m_value = value;
    }

    public AppProperty(short id, byte value) {
        m_id = id;
        m_value = value;
    }

    /**
     * A null array is kept as an empty one. With copy, later changes to the caller's array do not
     * reach the property.
     */
    public AppProperty(short id, byte[] value, boolean copy) {
        m_id = id;
        if (value == null) {
            m_value = new byte[0];
        } else {
            m_value = copy ? value.clone() : value;
        }
    }

    public short getID() {
        return m_id;
    }

    /**
     * A String, Integer, Short, Byte or byte[]; a String property may hold null.
     */
    public Object getValue() {
        return m_value;
    }
}
