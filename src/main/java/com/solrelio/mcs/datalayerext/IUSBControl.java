package com.solrelio.mcs.datalayerext;

/**
 * Control transfers on the default endpoint of a connected USB device, for extensions that talk
 * to the device beside the data channel.
 */
public interface IUSBControl {

    /** Sends (or, for an IN request type, receives) length bytes of buffer; index is 0. */
    boolean sendControlTransfer(int requestType, int request, int value, byte[] buffer, int length, int timeout);

    /** A request without data. value and index are passed on in Android's controlTransfer order. */
    boolean sendControlTransfer(int requestType, int request, int value, int index, int timeout);
}
