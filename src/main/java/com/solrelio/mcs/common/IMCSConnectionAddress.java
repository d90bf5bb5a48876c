package com.solrelio.mcs.common;

/**
 * The address of a device on one connection method (TCP/IP, USB).
 */
public interface IMCSConnectionAddress {
}
