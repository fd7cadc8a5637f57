// The start: what Android and the phone do for the app here, under Robolectric as the host. It
// grants the install-time permissions, switches the phone's Bluetooth on, puts the web server
// stand-in on this machine (pointing the app's server setting at it) beside the car kit stand-in,
// creates the real MinikitNeoService and hands its binder to MainActivity's bindService, starts
// MainActivity, and lets the main looper and the app's own threads run. The app's classes do
// everything else.
package com.renrinix.minikitneo2.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.utils.ApiHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public static final String KIT_ADDRESS = "00:1A:7D:DA:71:13";
    private static final long STEP_MILLIS = 20;

    public final Application application = RuntimeEnvironment.getApplication();
    public final Kit kit = new Kit(KIT_ADDRESS);
    public final ApiServer server = new ApiServer(ApiHelper.API_LOGIN, ApiHelper.API_PWD);
    private ServiceController<MinikitNeoService> service;
    private ActivityController<MainActivity> activity;

    /** The phone as the app finds it: permissions granted at install, the web server reachable. */
    public AppHost() throws IOException {
        shadowOf(application).grantPermissions("android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.VIBRATE",
                "android.permission.FOREGROUND_SERVICE");
        // The phone's Bluetooth is on, with its headset profile.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        server.start();
        System.setProperty(ApiHelper.SERVER_PROPERTY, server.baseUrl());
    }

    /**
     * Launches MainActivity. Its startService and bindService find the service created and
     * started, with its binder handed to bindService, as on a phone.
     */
    public MainActivity launch() {
        if (service == null) {
            service = Robolectric.buildService(MinikitNeoService.class).create().startCommand(0, 1);
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, MinikitNeoService.class),
                    service.get().onBind(new Intent(application, MinikitNeoService.class)));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    public ActivityController<MainActivity> activityController() {
        return activity;
    }

    /** Starts the MainActivity that the app asked for (startActivity), as Android does. */
    public MainActivity relaunch() {
        Intent intent = shadowOf(application).getNextStartedActivity();
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get();
    }

    public MinikitNeoService service() {
        return service.get();
    }

    /** Lets the main looper (on its simulated clock) and the app's threads run for a while. */
    public void run(long millis) {
        for (long ran = 0; ran < millis; ran += STEP_MILLIS) {
            step();
        }
    }

    /** Runs until the condition holds; false when it did not within the timeout. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
        for (long ran = 0; ran < timeoutMillis; ran += STEP_MILLIS) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            step();
        }
        return false;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the app as the phone would, and stops the stand-ins. */
    public void close() {
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        kit.switchOff(application);
        server.stop();
        System.clearProperty(ApiHelper.SERVER_PROPERTY);
    }
}
