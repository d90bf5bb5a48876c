package com.solrelio.mcs.common;

/**
 * A byte channel to a connected device. Readers are told when data is available and then pull it
 * with readData; listeners are told once when the channel closes.
 */
public interface IMCSDataLayer {

    interface IDataNotification {
        void onDataAvailable(IMCSDataLayer dataLayer);
    }

    interface IConnectionClosedNotification {
        void onConnectionClosed(IMCSDataLayer dataLayer);
    }

    boolean isReady();

    int readData(byte[] outBuffer, int maxBytesToRead);

    void writeData(byte[] data, int count);

    void closeConnection();

    void registerDataNotification(IDataNotification notification);

    void registerCloseNotification(IConnectionClosedNotification notification);

    void unregisterCloseNotification(IConnectionClosedNotification notification);
}
