/*
 * Receives the byte count of each read and write on a data layer.
 */
package com.solrelio.mcs.common;

public interface IMCSDataStats {

    void onDataReceived(int bytes);

    void onDataSent(int bytes);
}
