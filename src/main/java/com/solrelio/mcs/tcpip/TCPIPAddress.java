package com.solrelio.mcs.tcpip;

import com.solrelio.mcs.common.IMCSConnectionAddress;

import java.net.InetAddress;

/**
 * The address of a device reached over TCP/IP: host and port.
 */
public class TCPIPAddress implements IMCSConnectionAddress {

    private final InetAddress m_address;
    private final int m_port;

    public TCPIPAddress(InetAddress address, int port) {
        m_address = address;
        m_port = port;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public int getPort() {
        return m_port;
    }
}
