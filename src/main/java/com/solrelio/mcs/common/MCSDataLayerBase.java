/*
 * A subclass supplies reading, closing and writeDataInternal, calls notifyForData when bytes
 * arrive and notifyForConnectionClosed when it closes, and reports transferred bytes through
 * getDataStats. Listeners run on whichever thread the subclass notifies from.
 */
package com.solrelio.mcs.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listener bookkeeping and byte counts shared by the data layers; writeData hands on to the
 * layer's writeDataInternal.
 */
public abstract class MCSDataLayerBase implements IMCSDataLayer {

    /**
     * Copy-on-write lists let the notify methods iterate while other threads register or
     * unregister; a listener added during a notification is not called in that round.
     */
    private final List<IDataNotification> m_dataNotifications = new CopyOnWriteArrayList<>();
    private final List<IConnectionClosedNotification> m_closeNotifications = new CopyOnWriteArrayList<>();

    private final AtomicLong m_bytesReceived = new AtomicLong();
    private final AtomicLong m_bytesSent = new AtomicLong();

    /**
     * The counters are changed only through this object, which a subclass gets from getDataStats
     * and calls with each transfer's byte count.
     */
    private final IMCSDataStats m_stats = new IMCSDataStats() {
        @Override
        public void onDataReceived(int bytes) {
            m_bytesReceived.addAndGet(bytes);
        }

        @Override
        public void onDataSent(int bytes) {
            m_bytesSent.addAndGet(bytes);
        }
    };

    @Override
    public void writeData(byte[] data, int count) {
        writeDataInternal(data, count);
    }

    protected abstract void writeDataInternal(byte[] data, int count);

    @Override
    public void registerDataNotification(IDataNotification notification) {
        // A data listener registered twice is called twice per notification, while a close
        // listener is kept only once.
        m_dataNotifications.add(notification);
    }

    @Override
    public void registerCloseNotification(IConnectionClosedNotification notification) {
        if (!m_closeNotifications.contains(notification)) {
            m_closeNotifications.add(notification);
        }
    }

    @Override
    public void unregisterCloseNotification(IConnectionClosedNotification notification) {
        // Removing a listener that is not registered does nothing.
        m_closeNotifications.remove(notification);
    }

    protected IMCSDataStats getDataStats() {
        return m_stats;
    }

    protected void notifyForData() {
        for (IDataNotification notification : m_dataNotifications) {
            notification.onDataAvailable(this);
        }
    }

    protected void notifyForConnectionClosed() {
        for (IConnectionClosedNotification notification : m_closeNotifications) {
            notification.onConnectionClosed(this);
        }
    }
}
