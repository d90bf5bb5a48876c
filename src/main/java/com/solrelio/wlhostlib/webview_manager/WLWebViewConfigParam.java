package com.solrelio.wlhostlib.webview_manager;

/**
 * A setting of the web view manager, with its default; a value of another type is refused.
 */
public class WLWebViewConfigParam<T> {
    private final int m_id;
    private final Class<?> m_type;
    private T m_value;

    public WLWebViewConfigParam(int id, T defaultValue) {
        m_id = id;
        m_type = defaultValue.getClass();
        m_value = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public synchronized void setValue(Object value) throws IllegalArgumentException {
        if (!m_type.isInstance(value)) {
            throw new IllegalArgumentException("Parameter " + m_id + " takes a " + m_type.getSimpleName());
        }
        m_value = (T) value;
    }

    public synchronized T getValue() {
        return m_value;
    }
}
