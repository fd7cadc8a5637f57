/*
 * Wraps the platform headset profile proxy, for API levels that provide it. The constructor
 * requests the proxy asynchronously. Until the listener receives it, mBluetoothHeadset stays null,
 * so getConnectedDevices returns an empty list and isConnected returns false. Arrival and loss of
 * the proxy are forwarded to the caller's ServiceListener. connect and disconnect do nothing and
 * return false.
 */
package com.renrinix.minikitneo2.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class BluetoothHeadsetNewestApi extends BluetoothHeadset
{

    /**
     * The adapter passed in by the caller. All proxy calls use it rather than the base class's
     * default adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private android.bluetooth.BluetoothHeadset mBluetoothHeadset;

    /**
     * Callbacks for other profiles are ignored. Only HEADSET events update the proxy field and
     * reach mServiceListener.
     */
    private final BluetoothProfile.ServiceListener mHeadsetServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == android.bluetooth.BluetoothHeadset.HEADSET) {
                mBluetoothHeadset = (android.bluetooth.BluetoothHeadset) proxy;
                mServiceListener.onServiceConnected();
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == android.bluetooth.BluetoothHeadset.HEADSET) {
                mBluetoothHeadset = null;
                mServiceListener.onServiceDisconnected();
            }
        }
    };

    protected BluetoothHeadsetNewestApi(Context context, ServiceListener l, BluetoothAdapter adapter) {
        
        super(context, l);
        
        mBluetoothAdapter = adapter;
        // The proxy is delivered later through mHeadsetServiceListener, not by this call, so
        // queries right after construction see no proxy.
        mBluetoothAdapter.getProfileProxy(context, mHeadsetServiceListener, android.bluetooth.BluetoothHeadset.HEADSET);
    }

    @Override
    public void close() {
        // Only a proxy that has arrived is released. Calling close before binding finishes
        // releases nothing.
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(android.bluetooth.BluetoothHeadset.HEADSET, mBluetoothHeadset);
        }
    }

    @Deprecated
    @Override
    public boolean connect(BluetoothDevice device) {
        return false;
    }

    @Deprecated
    @Override
    public boolean disconnect(BluetoothDevice device) {
        return false;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        // Empty while the proxy is not bound.
        return mBluetoothHeadset != null ? mBluetoothHeadset.getConnectedDevices() : new ArrayList<BluetoothDevice>();
    }

    @Override
    public boolean isConnected(BluetoothDevice device) {
        // Only STATE_CONNECTED counts as connected. Connecting or disconnecting states give false,
        // as does a missing proxy.
        return mBluetoothHeadset != null && mBluetoothHeadset.getConnectionState(device) == android.bluetooth.BluetoothHeadset.STATE_CONNECTED;
    }
}
