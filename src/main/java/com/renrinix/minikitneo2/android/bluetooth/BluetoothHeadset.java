/*
 * Sets out a common headset contract. Subclasses bind to a platform headset service, report
 * connected devices and connection state, and signal binding through a ServiceListener. The base
 * constructor stores the context and listener and fetches the default Bluetooth adapter, which is
 * null on devices without Bluetooth.
 */
package com.renrinix.minikitneo2.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public abstract class BluetoothHeadset
{

    public static final int CONNECTION_STATUS_DISCONNECTED = 0;
    public static final int CONNECTION_STATUS_CONNECTED    = 2;

    protected BluetoothAdapter mAdapter;
    protected final Context mContext;
    protected final ServiceListener mServiceListener;
    
    protected BluetoothHeadset(Context context, ServiceListener l) {

        mContext = context;
        mServiceListener = l;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public abstract void close();
    public abstract boolean connect(BluetoothDevice device);
    public abstract boolean disconnect(BluetoothDevice device);
    public abstract List<BluetoothDevice> getConnectedDevices();

    public abstract boolean isConnected(BluetoothDevice mDevice);

    /**
     * Callbacks a subclass fires when its binding to the headset service is made or lost. Queries
     * made before onServiceConnected see an unbound headset and return empty or false results.
     */
    public interface ServiceListener
    {
        public void onServiceConnected();

        public void onServiceDisconnected();
    }
}
