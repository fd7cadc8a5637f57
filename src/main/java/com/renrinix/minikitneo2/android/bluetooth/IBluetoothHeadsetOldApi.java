/*
 * Client for a remote headset service reached through a Binder. asInterface hands back the service
 * object itself when it lives in this process, and otherwise wraps the binder in a Proxy. The
 * Proxy turns each call into a synchronous transaction: it writes the interface token and any
 * arguments into a request Parcel, sends it under a fixed transaction code, rethrows any exception
 * the service reported, and then reads the result. The codes and the Parcel layouts must match the
 * service's side exactly, or calls reach the wrong method or read garbage.
 */
package com.renrinix.minikitneo2.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the headset service that releases below API 11 expose under the action
 * "android.bluetooth.IBluetoothHeadset". Only the calls BluetoothHeadsetOldApi makes are here.
 */
interface IBluetoothHeadsetOldApi extends IInterface {

    BluetoothDevice getCurrentHeadset() throws RemoteException;

    boolean connectHeadset(BluetoothDevice device) throws RemoteException;

    void disconnectHeadset() throws RemoteException;

    abstract class Stub extends Binder implements IBluetoothHeadsetOldApi {

        /**
         * Written as the interface token at the head of every request, and used as the key for the
         * same-process lookup in asInterface.
         */
        private static final String DESCRIPTOR = "android.bluetooth.IBluetoothHeadset";
        // Transaction codes follow the order of the service's interface: getState,
        // getCurrentHeadset, connectHeadset, disconnectHeadset.
        static final int TRANSACTION_getCurrentHeadset = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_connectHeadset = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnectHeadset = IBinder.FIRST_CALL_TRANSACTION + 3;

        public static IBluetoothHeadsetOldApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the implementation lives in this process, so calls go to it
            // directly without any Parcel marshalling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBluetoothHeadsetOldApi) {
                return (IBluetoothHeadsetOldApi) local;
            }
            // The binder belongs to another process, so every call is marshalled through the
            // Proxy.
            return new Proxy(binder);
        }

        private static class Proxy implements IBluetoothHeadsetOldApi {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public BluetoothDevice getCurrentHeadset() throws RemoteException {
                // Both Parcels come from the shared pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call, so the reply is filled in before
                    // transact returns.
                    mRemote.transact(TRANSACTION_getCurrentHeadset, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; it must come before
                    // the result is read, because it consumes the reply's header.
                    reply.readException();
                    // A leading int tells whether a device follows: nonzero means one is parcelled
                    // next, 0 means there is no current headset and null is returned.
                    return reply.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean connectHeadset(BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same presence-flag layout as the reply: 1 followed by the device,
                    // or 0 alone for null.
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_connectHeadset, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnectHeadset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disconnectHeadset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
