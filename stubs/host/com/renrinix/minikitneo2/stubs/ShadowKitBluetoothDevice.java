// Stand-in for the phone's Bluetooth stack towards the car kit: a Robolectric shadow of
// BluetoothDevice whose RFCOMM socket for the kit's service UUID is joined to the kit stand-in
// (Robolectric's own shadow gives the app a socket that nothing answers).
package com.renrinix.minikitneo2.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(BluetoothDevice.class)
public class ShadowKitBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Kit kit = Kit.inRange(realDevice.getAddress());
        if (kit == null || !Kit.SERVICE_UUID.equals(uuid)) {
            throw new IOException("Service discovery failed for " + uuid);
        }
        BluetoothSocket socket = ReflectionHelpers.callConstructor(BluetoothSocket.class,
                from(int.class, BluetoothSocket.TYPE_RFCOMM), from(boolean.class, false),
                from(boolean.class, false), from(BluetoothDevice.class, realDevice), from(int.class, -1),
                from(ParcelUuid.class, new ParcelUuid(uuid)));
        kit.attach(socket);
        return socket;
    }
}
