package com.renrinix.minikitneo2.android.service;

/**
 * Lists the service states, from undefined and Bluetooth problems through connecting to connected.
 */
public enum NeoServiceState {
    ST_UNDEFINED,
    ST_BT_NOT_SUPPORTED,
    ST_BT_OFF,
    ST_NOT_CONNECTED,
    ST_CONNECTING,
    ST_CONNECTED
}
