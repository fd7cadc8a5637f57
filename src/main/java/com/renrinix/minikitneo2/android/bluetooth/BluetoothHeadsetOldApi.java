/*
 * Reaches the headset through a service bound by intent action, for platforms without the profile
 * proxy. The constructor starts binding. The ServiceConnection stores the service handle in
 * mService and relays connect and disconnect events to the ServiceListener. Each query checks
 * mService first. Before binding or after the service is lost, connect and disconnect return
 * false, getConnectedDevices returns an empty list and isConnected returns false.
 */
package com.renrinix.minikitneo2.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

final class BluetoothHeadsetOldApi
       extends BluetoothHeadset
{
    public BluetoothHeadsetOldApi(Context context, ServiceListener l) {

        super(context, l);

        // With flags 0 the bind does not create the service. mConnection is called only once a
        // running service is bound.
        if (!context.bindService(new Intent(
                "android.bluetooth.IBluetoothHeadset"),
                mConnection, 0))
        {
        }
    }

    /*
     * Closes the connection to the service.
     */
    @Override
    public synchronized void close() {
        // Clearing mConnection makes a second close do nothing instead of unbinding twice. The
        // method is synchronized so that two callers cannot both pass this check.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }

    @Override
    public boolean connect(BluetoothDevice device) {

        // The service's disconnect takes no device, so this ends whatever headset is current
        // before connecting the new one. The result of that call is not used.
        disconnect(device);
        if (mService != null) {
            try {
                // A RemoteException thrown by this call falls through to return false.
                return mService.connectHeadset(device);
            }
            catch (RemoteException e) {
            }
        }

        return false;
    }

    @Override
    public boolean disconnect(BluetoothDevice device) {

        if (mService != null) {
            try {
                // This ends the current headset link whichever device is passed in. Any exception,
                // not only a remote one, gives false.
                mService.disconnectHeadset();
                return true;
            }
            catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns null when the service is unbound, when the service reports no headset, or when the
     * call throws.
     */
    private BluetoothDevice getCurrentHeadset() {

        if (mService != null) {
            try {
                return mService.getCurrentHeadset();
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {

        List<BluetoothDevice> mList = new ArrayList<BluetoothDevice>();

        if (mService != null) {
            try {
                // At most one device is listed, because the service reports a single current
                // headset.
                BluetoothDevice mBluetoothDevice = getCurrentHeadset();
                if (mBluetoothDevice != null) {
                    mList.add(mBluetoothDevice);
                }
            }
            catch (Exception e) {
            }
        }

        return mList;
    }

    @Override
    public boolean isConnected(BluetoothDevice mDevice) {

        BluetoothDevice currentHeadset = getCurrentHeadset();

        // Devices are compared by address string, so two BluetoothDevice objects for the same
        // headset match. With no current headset the result is false. mDevice must be non-null
        // whenever a headset is current.
        return currentHeadset != null ? currentHeadset.getAddress().equals(mDevice.getAddress()) : false;
    }

    private IBluetoothHeadsetOldApi                            mService;
    /**
     * Service callbacks arrive on the main thread. The handle is replaced on each connect and
     * cleared on each disconnect, and every method above checks it.
     */
    private ServiceConnection                              mConnection = new ServiceConnection() {
                                                                       
                                                                           public void onServiceConnected(
                                                                                   ComponentName className,
                                                                                   IBinder service)
                                                                           {
                                                                               // asInterface wraps the raw binder into the typed
                                                                               // handle that the methods call.
                                                                               mService = IBluetoothHeadsetOldApi.Stub
                                                                                       .asInterface(service);
                                                                               // The null check allows this object to be built
                                                                               // without a listener.
                                                                               if (mServiceListener != null) {
                                                                                   mServiceListener
                                                                                           .onServiceConnected();
                                                                               }
                                                                           }
                                                                       
                                                                           public void onServiceDisconnected(
                                                                                   ComponentName className)
                                                                           {
                                                                               mService = null;
                                                                               if (mServiceListener != null) {
                                                                                   mServiceListener
                                                                                           .onServiceDisconnected();
                                                                               }
                                                                           }
                                                                       };
}
