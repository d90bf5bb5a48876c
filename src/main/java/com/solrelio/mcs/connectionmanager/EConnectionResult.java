package com.solrelio.mcs.connectionmanager;

/**
 * Why a connect attempt ended without a connection.
 */
public enum EConnectionResult {
    eFailed
}
