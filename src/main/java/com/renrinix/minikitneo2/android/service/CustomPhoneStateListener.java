package com.renrinix.minikitneo2.android.service;

import android.telephony.PhoneStateListener;

/**
 * Call-state listener the service registers with TelephonyManager; the service overrides
 * onCallStateChanged.
 */
public class CustomPhoneStateListener extends PhoneStateListener {
}
