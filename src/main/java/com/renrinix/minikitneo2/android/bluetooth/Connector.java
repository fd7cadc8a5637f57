/*
 * Keeps one Bluetooth RFCOMM link to a kit, sends it text requests and turns its XML answers and
 * notifications into entity updates and handler messages. `lookup`, `checkBluetoothState` and
 * `connect` start a `MiniKitsConnectTask`, which opens the socket off the main thread.
 * `onSocketConnected` then starts the `BTReader` thread and sets `ST_CONNECTED`, and `setState`
 * queues the busy check whose answer queues the start-up requests. Requests pass through
 * `makeRequest` into a concurrent queue that the `RequestManager` thread writes to the output
 * stream. Each chunk the reader receives is parsed on its own thread. `mCurrentServiceState` is
 * shared by all these threads, and the request manager drops queued requests whenever it is not
 * `ST_CONNECTED`.
 */
package com.renrinix.minikitneo2.android.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.entries.ParamsEntity;
import com.renrinix.minikitneo2.android.entries.SettingEntity;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.entries.TrackerEntity;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.service.NeoServiceState;
import com.renrinix.minikitneo2.android.utils.ApiHelper;
import com.renrinix.minikitneo2.android.utils.LocationManagerMynos;
import com.renrinix.minikitneo2.android.utils.Mutex;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Listens to the headset wrapper through `BluetoothHeadset.ServiceListener`, but both callbacks
 * are empty. Connecting is driven only by `lookup`, `checkBluetoothState` and `connect`, which
 * callers must invoke themselves.
 */
public class Connector implements BluetoothHeadset.ServiceListener {
    private final String TAG = "Connector";
    /**
     * The same service UUID serves two purposes. It is passed to the hidden `getServiceChannel`
     * lookup, and it is used for the service-record socket when no channel is found.
     */
    private final UUID MY_UUID = UUID.fromString("F52C7562-7EDA-47EB-969D-D267ABD9417D");
    /**
     * The state stays `ST_BT_NOT_SUPPORTED` until something moves it. `connect` only acts in
     * `ST_NOT_CONNECTED`, so nothing connects before `checkBluetoothState` or a failed
     * `searchDevice` sets that state.
     */
    private NeoServiceState mCurrentServiceState = NeoServiceState.ST_BT_NOT_SUPPORTED;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket is assigned on the connect task's background thread and read on other threads by
     * `getDeviceAddress` and the `disconnect` methods. `disconnect(boolean)` sets it back to null
     * after closing it.
     */
    private BluetoothSocket mSocket;
    private Context mContext;
    /**
     * Both streams come from the connected socket in `onSocketConnected`. The reader thread uses
     * the input stream and the request manager uses the output stream.
     */
    private InputStream mInStream;
    private OutputStream mOutStream;
    private Handler mHandler;
    /**
     * This mutex pairs the request queue with the `RequestManager` thread. It is released after
     * every enqueue in `makeRequest`, by `interruptManager` and by `closeConnection`, and the
     * manager takes it before each pass over the queue.
     */
    private Mutex mMutext;
    /**
     * The queue is concurrent because requests are added from the caller's thread and from parse
     * threads, while the `RequestManager` thread removes them.
     */
    private Queue<String> mRequestsQueue;
    private RequestManager mRequestManager;
    private ParamsEntity mParamsEntity;
    private StatisticEntity mStatisticEntity;
    private SettingEntity mSettingEntity;
    private TrackerEntity mTrackerEntity;
    private final String PREFERENCE_DEFAULT_VALUE = "";
    /**
     * This preference key holds the address of the last device whose socket connected.
     * `storeDeviceInfo` writes it and `getSavedDevice` reads it back.
     */
    private final String PREFERENCE_ADDRESS = "addr";

    private LocationManagerMynos mLocationManagerMynos;

    private BluetoothHeadset mBluetoothHeadset;

    /**
     * The factory and builder are created once in the constructor. `parse` shares the builder
     * across all its threads, so every use of it is synchronized on the builder itself.
     */
    private DocumentBuilderFactory mDocumentBuilderFactory;
    private DocumentBuilder mDocumentBuilder;

    /**
     * The request manager thread is started even when the device has no Bluetooth adapter. The
     * entities, headset wrapper, location manager and XML builder are created only when an adapter
     * exists, and the other methods use them without null checks.
     */
    public Connector(Handler handler, Context context) {
        mContext = context;
        mHandler = handler;
        mMutext = new Mutex();
        mRequestsQueue = new ConcurrentLinkedQueue<String>();
        mRequestManager = new RequestManager();
        mRequestManager.start();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            setState(NeoServiceState.ST_BT_NOT_SUPPORTED);
        } else {
            mParamsEntity = new ParamsEntity();
            mStatisticEntity = new StatisticEntity();
            mSettingEntity = new SettingEntity(mContext);
            mTrackerEntity = new TrackerEntity();
            // Picks the headset wrapper by platform level. Below Honeycomb the old wrapper is
            // used; from Honeycomb on, the newer wrapper also receives the adapter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mBluetoothHeadset = new BluetoothHeadsetOldApi(context, this);
            } else {
                mBluetoothHeadset = new BluetoothHeadsetNewestApi(context, this, mBluetoothAdapter);
            }
            mLocationManagerMynos = new LocationManagerMynos(mContext);
            mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it
            try {
                // If the parser does not support this feature, the exception is only printed. The
                // builder below is still created, just without the feature.
                mDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            try {
                mDocumentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * `new Handler()` binds to the Looper of the thread that builds the `Connector`, so
     * construction must happen on a Looper thread. `searchDevice` then runs on that same thread.
     */
    Handler connectHandler = new Handler();

    /**
     * Schedules a single `searchDevice` run one second (1000 ms) later. Calling this twice before
     * it fires posts the runnable twice, and `cancelLookup` removes every pending post of it.
     */
    public void lookup() {
        connectHandler.postDelayed(delayRunnable, 1000);
    }

    public void cancelLookup() {
        connectHandler.removeCallbacks(delayRunnable);
    }

    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            searchDevice();
        }
    };


    /**
     * Asks the headset wrapper which devices are connected. A thrown exception or a null list
     * moves the state to `ST_NOT_CONNECTED`. An empty list changes nothing. Each listed device is
     * passed to `connect`, which starts a task only while the state is `ST_NOT_CONNECTED`, and
     * only on platform levels from Ice Cream Sandwich MR1 up.
     */
    private void searchDevice() {
        List<BluetoothDevice> connectedDevices = null;
        try {
            connectedDevices = mBluetoothHeadset.getConnectedDevices();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (connectedDevices == null) {
            onConnectionFail();
            return;
        } else for (BluetoothDevice mDevice : connectedDevices) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                connect(mDevice);
        }
    }

    private void onConnectionFail() {
        setState(NeoServiceState.ST_NOT_CONNECTED);
    }

    /**
     * Sends the app-closed broadcast using the context given to the constructor.
     */
    public void quit() {
        quit(mContext);
    }

    /**
     * The address exists only while connected. It is sent to the handler as MSG_PARAMETERS_CHANGED
     * and stored in the params entity.
     */
    private void initKitParams() {
        String address = getDeviceAddress();
        if (address != null) {
            // `getDeviceAddress` is called again for the message and for the entity. Each call
            // reads the address from the socket's remote device, which the state check keeps
            // non-null while connected.
            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, getDeviceAddress()));
            mParamsEntity.setBluetoothAddress(getDeviceAddress());
        }
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * The order matters. `interruptManager` sets the stop flag and releases the mutex so the
     * manager loop can see the flag and end. Then the headset wrapper is closed, and
     * `disconnect(false)` updates the state and closes the socket. Closing the socket makes the
     * reader's blocked read fail, so `BTReader` ends through `connectionLost`.
     */
    public void closeConnection() {
        mRequestManager.interruptManager();
        mMutext.unlock();
        if (mBluetoothHeadset != null) {
            mBluetoothHeadset.close();
            disconnect(false);
        }
    }

    /**
     * Needs a non-null adapter. With Bluetooth off, `disconnect(false)` closes the socket but
     * leaves the state as it was. With Bluetooth on, the state is first set to `ST_NOT_CONNECTED`,
     * because both `connect` and the no-argument task rely on starting from it. Then the saved
     * device is tried, or every bonded device when the saved address gives no device.
     */
    public void checkBluetoothState() {
        if (!mBluetoothAdapter.isEnabled())
            disconnect(false);
        else {
            setState(NeoServiceState.ST_NOT_CONNECTED);
            BluetoothDevice mDevice = getSavedDevice();
            if (mDevice != null)
                connect(mDevice);
            else
                new MiniKitsConnectTask().execute();
        }
    }

    /**
     * Set the current state of the mynos service server connection
     * 
     * @param newState
     *            new state
     */
    public synchronized void setState(NeoServiceState newState) {
        // Leaving `ST_CONNECTED` stores the location once. Setting `ST_CONNECTED` while already
        // connected stores it twice: once here and once below.
        if (mCurrentServiceState == NeoServiceState.ST_CONNECTED)
            mLocationManagerMynos.storeLocation();

        mCurrentServiceState = newState;

        // `Toast` needs a Looper thread. In this class, `ST_CONNECTED` is set only from
        // `onSocketConnected`, which runs in `onPostExecute` on the main thread.
        if (mCurrentServiceState == NeoServiceState.ST_CONNECTED) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.mynos5_connected), Toast.LENGTH_SHORT).show();
            mLocationManagerMynos.storeLocation();
            // The state field is already `ST_CONNECTED` at this point, so the request manager
            // keeps this busy-check request instead of clearing it. The answer to this request is
            // what `parse` uses to start the whole start-up sequence.
            checkIsBusy();
        }

        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_BT_STATE_CHANGED));
    }

    /**
     * Set the current state of the mynos service server connection
     * 
     * @param newState
     *            new state
     * @param toldSystemAboutChange
     *            whether the handler is notified about the change
     */
    public synchronized void setState(NeoServiceState newState, boolean toldSystemAboutChange) {
        // Works the same as the one-argument form, but the handler message is optional.
        // `connectionLost` passes false because the `disconnect(true)` call that follows sends its
        // own state message, so only one message goes out.
        if (mCurrentServiceState == NeoServiceState.ST_CONNECTED) {
            mLocationManagerMynos.storeLocation();
        }

        mCurrentServiceState = newState;

        if (mCurrentServiceState == NeoServiceState.ST_CONNECTED) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.mynos5_connected), Toast.LENGTH_SHORT).show();
            mLocationManagerMynos.storeLocation();
            checkIsBusy();
        }

        if (toldSystemAboutChange) {
            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_BT_STATE_CHANGED));
        }
    }

    /**
     * Get the current state of the mynos service server connection
     * 
     * @return NeoServiceState current state
     */
    public NeoServiceState getState() {
        return mCurrentServiceState;
    }

    /**
     * Returns null in every state except `ST_CONNECTED`. When connected, it reads the address from
     * the socket's remote device.
     */
    private String getDeviceAddress() {
        if (mCurrentServiceState != NeoServiceState.ST_CONNECTED)
            return null;
        return mSocket.getRemoteDevice().getAddress();
    }

    /**
     * Start to connect to device
     * 
     * @param device
     */
    public synchronized void connect(BluetoothDevice device) {
        // Calls in `ST_CONNECTING`, `ST_CONNECTED`, `ST_BT_OFF` or `ST_BT_NOT_SUPPORTED` are
        // ignored without any notice. This method and both `setState` forms synchronize on this
        // object.
        if (mCurrentServiceState == NeoServiceState.ST_NOT_CONNECTED)
            new MiniKitsConnectTask(device).execute();
    }

    /**
     * Disconnect from current device
     * 
     * @param device
     */
    public synchronized void disconnect(BluetoothDevice device) {
        // Only disconnects when connected and the given device's address equals the socket's
        // remote address. Any other device is ignored.
        if (mCurrentServiceState == NeoServiceState.ST_CONNECTED && mSocket.getRemoteDevice().getAddress().equals(device.getAddress()))
            disconnect(false);
    }

    /**
     * Disconnect from current device
     */
    public void disconnect(boolean isFullDisconnect) {
        // Worked cases: with the adapter on, the state becomes `ST_NOT_CONNECTED` whatever the
        // flag is. With the adapter off and the flag true, it becomes `ST_BT_OFF`. With the
        // adapter off and the flag false, the state is left unchanged. In all three cases the
        // socket is closed and set to null, and close errors are ignored.
        if (mBluetoothAdapter.isEnabled()) {
            setState(NeoServiceState.ST_NOT_CONNECTED);
        } else if (isFullDisconnect) {
            setState(NeoServiceState.ST_BT_OFF);
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {}
            mSocket = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs `disconnect(false)` when the object is collected. Any exception from it is ignored,
        // and `super.finalize()` always runs in the `finally` block.
        try {
            disconnect(false);
        } catch (Exception e) {

        } finally {
            super.finalize();
        }
    }

    private void onSocketConnected() {
        try {
            // The streams and the reader thread are set up before the state becomes
            // `ST_CONNECTED`. That way the reader is already listening when `setState` queues the
            // busy check and the kit answers it. A stream error goes to `connectionLost` instead.
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
            new Thread(new BTReader()).start();
            setState(NeoServiceState.ST_CONNECTED);
        } catch (IOException e) {
            e.printStackTrace();
            connectionLost();
        }
    }

    /**
     * The no-argument constructor takes a snapshot of the bonded devices on the caller's thread.
     * The other constructor tries only the single device it is given. The loop in `doInBackground`
     * stops at the first socket that connects.
     */
    private class MiniKitsConnectTask extends AsyncTask<Void, Void, Void> {
        private Set<BluetoothDevice> mDevices;

        public MiniKitsConnectTask() {
            mDevices = mBluetoothAdapter.getBondedDevices();
        }

        public MiniKitsConnectTask(BluetoothDevice bluetoothDevice) {
            mDevices = new HashSet<BluetoothDevice>();
            mDevices.add(bluetoothDevice);
        }

        /**
         * Written in `doInBackground` and read in `onPostExecute`. `AsyncTask` makes writes from
         * the background step visible to the result step.
         */
        private boolean connected;

        @Override
        protected Void doInBackground(Void... params) {
            // The no-argument form tries the bonded devices until one connects. Devices the headset
            // profile does not report as connected are skipped.
            for (BluetoothDevice device : mDevices) {
                // If every device is skipped here, the task makes no state change at all, and
                // `onPostExecute` does nothing.
                if (!mBluetoothHeadset.isConnected(device))
                    continue;
                // Discovery is cancelled before connecting, since an ongoing discovery slows down
                // socket connections.
                mBluetoothAdapter.cancelDiscovery();
                // This state is set again for each device the loop tries, from the background
                // thread. `setState` shows a toast only for `ST_CONNECTED`, so this call needs no
                // Looper.
                setState(NeoServiceState.ST_CONNECTING);
                try {
                    // -1 means no channel was found. Any failure of the hidden `getServiceChannel`
                    // reflection call is logged and leaves the value at -1.
                    int rfccom_channel = -1;
                    try {
                        Method getServiceChannelMethod = device.getClass().getMethod("getServiceChannel", ParcelUuid.class);
                        rfccom_channel = (Integer) getServiceChannelMethod.invoke(device, new ParcelUuid(MY_UUID));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    if (rfccom_channel < 0) {
                        // Without a channel, the socket is built from the service record. Before
                        // Gingerbread MR1 only the secure form exists, because the insecure
                        // service-record call was added at that level.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
                            mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                        else
                            mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    } else {
                        // With a channel number, the hidden `createInsecureRfcommSocket(int)` is
                        // called through reflection to open that channel directly.
                        Method createInsecureRfcommSocket = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                        mSocket = (BluetoothSocket) createInsecureRfcommSocket.invoke(device, rfccom_channel);
                    }
                    // `connect()` blocks until the link is up or fails. On success the address is
                    // saved, so `checkBluetoothState` can reconnect to this device later, and
                    // `break` skips the remaining devices.
                    mSocket.connect();
                    storeDeviceInfo(device.getAddress());
                    connected = true;
                    break;
                } catch (Exception e) {
                    // Any failure in creating or connecting the socket, including reflection
                    // errors, closes it and returns the state to ST_NOT_CONNECTED.
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException closeException) {}
                    }
                    // Each failed device sets the state back to `ST_NOT_CONNECTED`, and the loop
                    // moves on to the next device.
                    setState(NeoServiceState.ST_NOT_CONNECTED);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, and only after a successful connection. On failure the
            // state has already been reset in the catch block above.
            if (connected)
                onSocketConnected();
        }
    }

    private void connectionLost() {
        // Worked case: the state goes silently to `ST_NOT_CONNECTED`. Then `disconnect(true)`
        // sends a single message: `ST_NOT_CONNECTED` if the adapter is on, or `ST_BT_OFF` if it is
        // off. It also closes the socket.
        setState(NeoServiceState.ST_NOT_CONNECTED, false);
        disconnect(true);
    }

    private void makeRequest(String request) {
        // Each request goes on the wire with a trailing NUL character. The mutex is released after
        // each enqueue so the request manager starts draining. Requests queued while not connected
        // are thrown away by the manager.
        mRequestsQueue.add(request + "\0");
        mMutext.unlock();
    }

    /*********************************
     * Requests
     ********************************************/

    public ParamsEntity getParamsEntity() {
        return mParamsEntity;
    }

    public void getSoftwareVersion() {
        makeRequest(ConnectionSettings.getRequestGetSoftwareVersion());
    }

    public void getPi() {
        makeRequest(ConnectionSettings.getRequestPi());
    }

    public void getSoftwareLanguage() {
        makeRequest(ConnectionSettings.getRequestGetSoftwareLanguage());
    }

    public void getHFPOptions() {
        makeRequest(ConnectionSettings.getRequestGetHFPOptions());
    }

    public void getHFPState() {
        makeRequest(ConnectionSettings.getRequestGetHFPMode());
    }

    public void setHFPState(boolean newState) {
        makeRequest(ConnectionSettings.getRequestSetHFPMode(newState));
    }

    public void setMainPhone(boolean newState) {
        // True asks the kit to make this phone the main phone. False sends the change-main-phone
        // request, and the kit's notify for that path makes this app show an exit notification and
        // quit.
        if (newState)
            makeRequest(ConnectionSettings.getRequestSetMainPhone());
        else
            makeRequest(ConnectionSettings.getRequestsChangeMainPhone());
    }

    public void getMainPhoneState() {
        makeRequest(ConnectionSettings.getRequestMainPhoneState());
    }

    public void playTurnOn() {
        makeRequest(ConnectionSettings.getRequestsPlayTurnOn());
    }

    public void playTurnOff() {
        makeRequest(ConnectionSettings.getRequestsPlayTurnOff());
    }

    public void resetTurnOn() {
        makeRequest(ConnectionSettings.getRequestsResetTurnOn());
    }

    public void resetTurnOff() {
        makeRequest(ConnectionSettings.getRequestsResetTurnOff());
    }

    public void recordTurnOn() {
        makeRequest(ConnectionSettings.getRequestsRecordTurnOn());
    }

    public void recordTurnOff() {
        makeRequest(ConnectionSettings.getRequestsRecordTurnOff());
    }

    public void updateVoiceRecognitionMode() {
        makeRequest(ConnectionSettings.getRequestVoiceRecognitionMode());
    }

    public boolean getVoiceRecognitionMode() {
        return mSettingEntity.isVoiceRecognitionFromMinikit();
    }

    public void changeVoiceRecognitionMode(boolean state) {
        makeRequest(ConnectionSettings.getRequestSetVoiceRecognitionMode(state));
    }

    /**
     * The kit's answer to this request decides the next step in `parse`. A busy kit only triggers
     * `MSG_IOS_CONNECTED`; otherwise the full start-up set of requests is queued.
     */
    public void checkIsBusy() {
        makeRequest(ConnectionSettings.getConnectionState());
    }

    public StatisticEntity getStatisticEntity() {
        return mStatisticEntity;
    }

    /**
     * Queues ten statistics requests in a fixed order. At the manager's 50 ms pause after each
     * write, this takes at least 500 ms. Noise reduction max has to stay last, because `parse`
     * treats its answer as the end of the statistics.
     */
    public void getStatistic() {
        makeRequest(ConnectionSettings.getNBCallDuration());
        makeRequest(ConnectionSettings.getNBCallPercent());
        makeRequest(ConnectionSettings.getWBCallDuration());
        makeRequest(ConnectionSettings.getWBCallPercent());
        makeRequest(ConnectionSettings.getFWBCallDuration());
        makeRequest(ConnectionSettings.getFWBCallPercent());
        makeRequest(ConnectionSettings.getNoiseLevel());
        makeRequest(ConnectionSettings.getNoiseReduction());
        makeRequest(ConnectionSettings.getNoiseLevelMax());
        makeRequest(ConnectionSettings.getNoiseReductionMax());
    }

    public void getMagicwordsInccall() {
        makeRequest(ConnectionSettings.getMagicwordsInccall());
    }

    public void getMagicwordsOutcall() {
        makeRequest(ConnectionSettings.getMagicwordsOutcall());
    }

    public void setIncallMagicwords(boolean state) {
        makeRequest(ConnectionSettings.getRequestSetMagicwordsInccall(state));
    }

    public void setOutcallMagicwords(boolean state) {
        makeRequest(ConnectionSettings.getRequestSetMagicwordsOutcall(state));
    }

    /**
     * A lighter re-read than the start-up set. It adds the battery level, but does not claim the
     * main phone or ask for HFP options or statistics.
     */
    public void refreshDataFromKit() {
        updateVoiceRecognitionMode();
        getSoftwareLanguage();
        getSoftwareVersion();
        getPi();
        getMagicwordsInccall();
        getMagicwordsOutcall();
        getTrackersFromKit();
        getBatteryLevel();
    }

    public TrackerEntity getTrackers() {
        return mTrackerEntity;
    }

    public void getTrackersFromKit() {
        makeRequest(ConnectionSettings.getTrackers());
    }

    public void resetTrackers() {
        makeRequest(ConnectionSettings.getResetTrackers());
    }

    public void getBatteryLevel() {
        makeRequest(ConnectionSettings.getBatteryLevel());
    }


    /*********************************
     * End of requests
     ********************************************/

    public SettingEntity getSettingEntity() {
        return mSettingEntity;
    }

    public String getSavedDeviceInfo() {
        // Returns the stored address, or `PREFERENCE_DEFAULT_VALUE` if no connection has ever been
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_ADDRESS, PREFERENCE_DEFAULT_VALUE);
    }

    public BluetoothDevice getSavedDevice() {
        String addr = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_ADDRESS, PREFERENCE_DEFAULT_VALUE);
        BluetoothDevice mDevice = null;
        try {
            // `getRemoteDevice` throws for an address it cannot accept. The exception is
            // swallowed, so the method returns null and `checkBluetoothState` falls back to the
            // bonded devices.
            mDevice = mBluetoothAdapter.getRemoteDevice(addr);
        } catch (Exception e) {}
        return mDevice;
    }

    /**
     * Called from the connect task's background thread. `commit()` writes the preference
     * synchronously before returning.
     */
    public void storeDeviceInfo(String addr) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString(PREFERENCE_ADDRESS, addr);
        mSharedPreferencesEditor.commit();
    }

    public LocationEntity getCurrentLocation() {
        return mLocationManagerMynos.getCurrentLocation();
    }

    public LocationEntity getLastKnownLocation() {
        return mLocationManagerMynos.getLastKnownLocation();
    }

    /**
     * The only writer to the socket's output stream. It is started in the constructor and runs
     * until `interruptManager` sets its flag.
     */
    private class RequestManager extends Thread {
        /**
         * Pause in milliseconds after each write, including the last request in the queue.
         */
        private long SLEEP_TIME = 50;
        private boolean isInterrupted = false;

        /**
         * The flag is set before the mutex is released, so when the loop wakes it sees the flag
         * and ends instead of waiting again.
         */
        public void interruptManager() {
            isInterrupted = true;
            mMutext.unlock();
        }

        public void run() {

            while (!isInterrupted) {
                // Takes the mutex before reading the queue. `makeRequest` releases it after every
                // enqueue.
                mMutext.lock();
                while (!mRequestsQueue.isEmpty()) {
                    // Outside `ST_CONNECTED`, every queued request is discarded. For example,
                    // `refreshDataFromKit` called during `ST_CONNECTING` sends nothing.
                    if (mCurrentServiceState != NeoServiceState.ST_CONNECTED) {
                        mRequestsQueue.clear();
                        break;
                    }
                    // A write failure drops only that request, and the loop carries on. A broken
                    // link is handled by the reader thread through `connectionLost`.
                    try {
                        String req = mRequestsQueue.remove();
                        mOutStream.write(req.getBytes());
                    } catch (Exception e) {
                    }
                    try {
                        sleep(SLEEP_TIME);
                    } catch (Exception e) {}
                }
                mMutext.safeLock();
            }
        }
    }

    /**
     * Reads up to 1024 bytes at a time and hands each chunk to its own `parse` thread. `parse`
     * expects a chunk to hold exactly one whole XML document. A document split across reads, or
     * two documents in one read, fails to parse and is dropped.
     */
    private class BTReader implements Runnable {
        private int readLength;
        private byte[] readArray = new byte[1024];

        @Override
        public void run() {
            while (true) {
                try {
                    readLength = mInStream.read(readArray, 0, readArray.length);
                    // -1: the kit closed the link.
                    if (readLength < 0)
                        throw new IOException("link closed");
                    // Decodes the bytes with the platform's default charset.
                    final String readMessage = new String(readArray, 0, readLength);
                    // Because each chunk gets its own thread, answers may be parsed concurrently
                    // and finish out of order. Only the builder is synchronized; the entity
                    // updates and queued follow-up requests are not.
                    new Thread() {
                        public void run() {
                            parse(readMessage);
                        }
                    }.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Ends this reader thread after moving the state through `connectionLost`.
                    connectionLost();
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the root element. An "answer" is handled by its path attribute only when it
     * has no error. A "notify" is handled by its path. Any other root is ignored. A missing
     * element or attribute, or a bad number, throws inside a branch and lands in the final catch,
     * which prints it and skips the rest of that branch.
     */
    private void parse(String xml) {
        Log.v(TAG, xml);

        if(xml.contains("busy")) {
        }

        Document document;

        try {
            // One builder serves every parse thread, and a DocumentBuilder parses one document
            // at a time.
            synchronized (mDocumentBuilder) {
                document = mDocumentBuilder.parse(new InputSource(new StringReader(xml)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            Element answer = document.getDocumentElement();

            if (answer.getNodeName().equals("answer")) {
                String anwer_error = answer.getAttribute("error");

                // DOM `getAttribute` returns an empty string when the attribute is absent. So
                // answers without an error attribute pass this check, and any answer with a
                // non-empty error is dropped without a message.
                if (anwer_error.length() == 0) {
                    String path = answer.getAttribute("path");

                    if (path.equals(ConnectionSettings.getPathGetSoftwareVersion())) {
                        NodeList nList = answer.getElementsByTagName("software_version");
                        Node node = nList.item(0);
                        NamedNodeMap nodeMap = node.getAttributes();
                        Node nNode = nodeMap.getNamedItem("value");
                        String result = nNode.getNodeValue();
                        // MSG_FIRMWARE_VERSION_CHANGED is sent only when a version was already
                        // known and the new one differs. The first version received never triggers
                        // it.
                        if (mParamsEntity != null && mParamsEntity.getFirmwareVersion() != null && !result.equals(mParamsEntity.getFirmwareVersion())) {
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_FIRMWARE_VERSION_CHANGED));
                        }
                        // The version is stored only after the comparison above, which needs the
                        // previous value.
                        mParamsEntity.setFrimwareVersion(result);
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED));

                    } else if (xml.contains(ConnectionSettings.getPathPi())) {
                        NodeList nList = answer.getElementsByTagName(ConnectionSettings.pi_number);
                        Node node = nList.item(0);
                        NamedNodeMap nodeMap = node.getAttributes();
                        Node nNode = nodeMap.getNamedItem("value");
                        String pi = nNode.getNodeValue();
                        mParamsEntity.setPi(pi);
                        mStatisticEntity.setPi(pi);
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED));
                        // Hands the Pi value to `sendPi`, which reports it to the backend at most
                        // once.
                        sendPi(pi);
                    } else if (path.equals(ConnectionSettings.getPathGetSoftwareLanguage())) {
                        NodeList nList = answer.getElementsByTagName("software_language");
                        Node node = nList.item(0);
                        NamedNodeMap nodeMap = node.getAttributes();
                        Node nNode = nodeMap.getNamedItem("value");
                        String result = nNode.getNodeValue();

                        mParamsEntity.setFirmwareLanguage(result);
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED));

                    } else if (path.equals(ConnectionSettings.getPathGetHFPOptions())) {
                        // Walks every child of the first `double_hfp` element and acts on four
                        // known names. Whitespace text nodes and unknown children are skipped, and
                        // each match sends its own handler message.
                        NodeList nListDouble_hfp = answer.getElementsByTagName("double_hfp");
                        Node nodeDouble_hfp = nListDouble_hfp.item(0);
                        nListDouble_hfp = nodeDouble_hfp.getChildNodes();
                        for (int i = 0; i < nListDouble_hfp.getLength(); i++) {
                            if (nListDouble_hfp.item(i).getNodeName().equals("enabled")) {
                                NamedNodeMap nodeMap = nListDouble_hfp.item(i).getAttributes();
                                Node nNode = nodeMap.getNamedItem("value");
                                Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                                mSettingEntity.setHFP_Active(result);
                                mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_HFP_STATE, result));
                            } else if (nListDouble_hfp.item(i).getNodeName().equals("is_main_phone")) {
                                NamedNodeMap nodeMap = nListDouble_hfp.item(i).getAttributes();
                                Node nNode = nodeMap.getNamedItem("value");
                                Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                                mSettingEntity.setPrimaryPhone(result);
                                mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                            } else if (nListDouble_hfp.item(i).getNodeName().equals("main_phone")) {
                                NamedNodeMap nodeMap = nListDouble_hfp.item(i).getAttributes();
                                Node nNode = nodeMap.getNamedItem("name");
                                String result = nNode.getNodeValue();
                                mSettingEntity.setPrimaryPhonenName(result);
                                mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                            } else if (nListDouble_hfp.item(i).getNodeName().equals("secondary_phone")) {
                                NamedNodeMap nodeMap = nListDouble_hfp.item(i).getAttributes();
                                Node nNode = nodeMap.getNamedItem("name");
                                String result = nNode.getNodeValue();
                                mSettingEntity.setSecondaryPhonenName(result);
                                mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                            }
                        }

                    } else if (path.equals(ConnectionSettings.getPathGetHFPMode())) {
                        NodeList nListDouble_hfp = answer.getElementsByTagName("double_hfp");
                        Node nodeDouble_hfp = nListDouble_hfp.item(0);
                        nListDouble_hfp = nodeDouble_hfp.getChildNodes();
                        // Only the first child is checked. If whitespace comes before `enabled`,
                        // the first child is a text node and nothing is updated.
                        if (nListDouble_hfp.item(0).getNodeName().equals("enabled")) {
                            NamedNodeMap nodeMap = nListDouble_hfp.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                            mSettingEntity.setHFP_Active(result);
                            // This branch sends both `MSG_SETTINGS_UPDATED` and `MSG_HFP_STATE`,
                            // while the options branch sends only `MSG_HFP_STATE` for the same
                            // value.
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_HFP_STATE, result));
                        }

                    } else if (path.equals(ConnectionSettings.getPathMainPhoneState())) {
                        NodeList nListDouble_hfp = answer.getElementsByTagName("double_hfp");
                        Node nodeDouble_hfp = nListDouble_hfp.item(0);
                        nListDouble_hfp = nodeDouble_hfp.getChildNodes();
                        if (nListDouble_hfp.item(0).getNodeName().equals("is_main_phone")) {
                            NamedNodeMap nodeMap = nListDouble_hfp.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                            mSettingEntity.setPrimaryPhone(result);
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                        }

                    } else if (path.equals(ConnectionSettings.getPathConnectionState())) {
                        // A busy kit only produces MSG_IOS_CONNECTED. Otherwise the whole start-up
                        // set is queued: the main phone is claimed first, then the settings,
                        // version, pi, magic words, trackers and statistics requests.
                        NodeList nList = answer.getElementsByTagName("connection_busy");
                        Node nNode = nList.item(0);
                        NamedNodeMap nodeMap = nNode.getAttributes();
                        nNode = nodeMap.getNamedItem("value");
                        Boolean parse_result = Boolean.parseBoolean(nNode.getNodeValue());
                        // flag that dialog is not appearing now
                        PrefUtils.setIsDialogAnotherPhoneConnectedAppearing(mContext, false);
                        if (parse_result) {
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_IOS_CONNECTED, true));
                        } else {
                            // The state is `ST_CONNECTED` when this answer arrives, so
                            // `initKitParams` finds an address and reports it.
                            initKitParams();
                            setMainPhone(true);
                            updateVoiceRecognitionMode();
                            getSoftwareLanguage();
                            getPi();
                            getSoftwareVersion();
                            getHFPOptions();
                            getMagicwordsInccall();
                            getMagicwordsOutcall();
                            getTrackersFromKit();
                            getStatistic();
                        }

                    } else if (path.equals(ConnectionSettings.getPathSetHFPMode())) {
                    } else if (path.equals(ConnectionSettings.getPathSetMainPhone())) {
                    } else if (path.equals(ConnectionSettings.getPathChangeMainPhone())) {
                    } else if (path.equals(ConnectionSettings.getPathPlayTurnOn())) {
                    } else if (path.equals(ConnectionSettings.getPathPlayTurnOff())) {
                    } else if (path.equals(ConnectionSettings.getPathResetTurnOn())) {
                    } else if (path.equals(ConnectionSettings.getPathResetTurnOff())) {
                    } else if (path.equals(ConnectionSettings.getPathVoiceRecognitionMode())) {
                        NodeList nList = answer.getElementsByTagName("voice_recognition_choice");
                        Node node = nList.item(0);
                        NamedNodeMap nodeMap = node.getAttributes();
                        Node nNode = nodeMap.getNamedItem("value");
                        // Worked case: "Phone" gives false. Any other value gives true, meaning
                        // recognition is done by the kit.
                        Boolean result = (nNode.getNodeValue().equals("Phone")) ? false : true;
                        mSettingEntity.setVoiceRecognitionFromMinikit(result);
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));

                    } else if (path.equals(ConnectionSettings.getPathSetVoiceRecognitionMode())) {

                    } else if (path.equals(ConnectionSettings.getPathNBCallDuration())) {
                        // Each statistics branch follows the same pattern. The first child of the
                        // first `statistics` element must have the expected name. Its value is
                        // parsed as a long for durations and as an int for percentages and noise
                        // values. The number travels as the message object and is also stored in
                        // the statistic entity.
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("nbcalls_duration")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            // A value that is not a number throws here, before the message or
                            // entity update, so that answer changes nothing.
                            Long result = Long.parseLong(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setNbCallsDuration(result);
                        }

                    } else if (path.equals(ConnectionSettings.getPathNBCallPercent())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("nbcalls_percent")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setNbCallsPercent(result);
                        }

                    } else if (path.equals(ConnectionSettings.getPathWBCallDuration())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("wbcalls_duration")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            Long result = Long.parseLong(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setWbCallsDuration(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathFWBCallPercent())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("fakewbcalls_percent")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setFWBCallsPercent(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathFWBCallDuration())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("fakewbcalls_duration")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            long result = Long.parseLong(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setFWBCallsDuration(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathWBCallPercent())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("wbcalls_percent")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setWbCallsPercent(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathNoiseLevel())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("noise_level")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setNoiseLevel(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathNoiseReduction())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("noise_reduction")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setNoiseReduction(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathNoiseLevelMax())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("noise_level_max")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            mStatisticEntity.setNoiseLevelMax(result);
                        }
                    } else if (path.equals(ConnectionSettings.getPathNoiseReductionMax())) {
                        NodeList nListStatistics = answer.getElementsByTagName("statistics");
                        Node nodeStatistics = nListStatistics.item(0);
                        nListStatistics = nodeStatistics.getChildNodes();
                        if (nListStatistics.item(0).getNodeName().equals("noise_reduction_max")) {
                            NamedNodeMap nodeMap = nListStatistics.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            // Here the entity is updated before either message is sent. A handler
                            // that reads the statistic entity on `MSG_STATISTIC_COLLECTED` will
                            // see this value.
                            mStatisticEntity.setNoiseReductionMax(result);
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_PARAMETERS_CHANGED, result));
                            // Noise reduction max is the last of the ten statistics requests, and
                            // only its answer also sends MSG_STATISTIC_COLLECTED.
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_STATISTIC_COLLECTED));
                        }
                    } else if (path.equals(ConnectionSettings.getPathMagicwordsInccall())) {
                        // Same first-child pattern: the first child of `magicwords` must be
                        // `inccall`, and its boolean value goes into the settings entity.
                        NodeList nListMagicwords = answer.getElementsByTagName("magicwords");
                        Node nodeMagicwords = nListMagicwords.item(0);
                        nListMagicwords = nodeMagicwords.getChildNodes();
                        if (nListMagicwords.item(0).getNodeName().equals("inccall")) {
                            NamedNodeMap nodeMap = nListMagicwords.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                            mSettingEntity.setMagicWordsIncomingCall(result);
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                        }
                    } else if (path.equals(ConnectionSettings.getPathMagicwordsOutcall())) {
                        NodeList nListMagicwords = answer.getElementsByTagName("magicwords");
                        Node nodeMagicwords = nListMagicwords.item(0);
                        nListMagicwords = nodeMagicwords.getChildNodes();
                        if (nListMagicwords.item(0).getNodeName().equals("outcall")) {
                            NamedNodeMap nodeMap = nListMagicwords.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            Boolean result = Boolean.parseBoolean(nNode.getNodeValue());
                            mSettingEntity.setMagicWordsOutgoingCall(result);
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, result));
                        }
                    } else if (path.equals(ConnectionSettings.getPathTrackers())) {
                        // getStringValue throws if any of these tags is missing. In that case no
                        // map is stored and MSG_GET_TRACKERS is not sent.
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("bluetooth_address", getStringValue(answer, "bluetooth_address"));
                        map.put("battery_level", getStringValue(answer, "battery_level"));
                        map.put("nb_phone_paired", getStringValue(answer, "nb_phone_paired"));
                        map.put("software_version", getStringValue(answer, "software_version"));
                        map.put("software_language", getStringValue(answer, "software_language"));
                        map.put("voice_recognition_choice", getStringValue(answer, "voice_recognition_choice"));
                        map.put("double_hfp", getStringValue(answer, "double_hfp"));
                        map.put("prompt_custom_turnon", getStringValue(answer, "prompt_custom_turnon"));
                        map.put("prompt_custom_turnoff", getStringValue(answer, "prompt_custom_turnoff"));
                        map.put("magicwords_inccall", getStringValue(answer, "magicwords_inccall"));
                        map.put("magicwords_outcall", getStringValue(answer, "magicwords_outcall"));
                        map.put("nbcalls_duration", getStringValue(answer, "nbcalls_duration"));
                        map.put("nbcalls_percent", getStringValue(answer, "nbcalls_percent"));
                        map.put("wbcalls_duration", getStringValue(answer, "wbcalls_duration"));
                        map.put("wbcalls_percent", getStringValue(answer, "wbcalls_percent"));
                        map.put("callsvolume", getStringValue(answer, "callsvolume"));
                        map.put("conn_success_after_deepsleep", getStringValue(answer, "conn_success_after_deepsleep"));
                        map.put("conn_fail_after_deepsleep", getStringValue(answer, "conn_fail_after_deepsleep"));
                        map.put("fakewbcalls_percent", getStringValue(answer, "fakewbcalls_percent"));
                        map.put("fakewbcalls_duration", getStringValue(answer, "fakewbcalls_duration"));
                        map.put("pi_number", getStringValue(answer, "pi_number"));
                        // The whole tracker map is replaced at once. The message carries no
                        // object, so the handler has to read the trackers through `getTrackers`.
                        mTrackerEntity.setTrackersMap(map);
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_GET_TRACKERS, null));
                    } else if (path.equals(ConnectionSettings.getPathBatteryLevel())) {
                        // The level comes from the `notification` child of `battery_level`. It is
                        // sent with the message and is not stored in any entity.
                        NodeList nListBatteryLevel = answer.getElementsByTagName("battery_level");
                        Node nodeBatteryLevel = nListBatteryLevel.item(0);
                        nListBatteryLevel = nodeBatteryLevel.getChildNodes();
                        if (nListBatteryLevel.item(0).getNodeName().equals("notification")) {
                            NamedNodeMap nodeMap = nListBatteryLevel.item(0).getAttributes();
                            Node nNode = nodeMap.getNamedItem("value");
                            int result = Integer.parseInt(nNode.getNodeValue());
                            mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_GET_BATTERY_LEVEL, result));
                        }
                    } else {
                        // Answer paths with no branch are printed to standard output. Notify paths
                        // with no branch below are ignored silently.
                        System.out.println("There is no parser for - " + path);
                    }
                }
            } else if (answer.getNodeName().equals("notify")) {
                String path = answer.getAttribute("path");
                // The kit reports the mode change. MSG_HFP_NOTIF_RECEIVED is sent only when the
                // preference says a notify is awaited, and the mode is then read back.
                if (path.equals(ConnectionSettings.getPathSetHFPMode())) {
                    // The mode is read again whether or not a notify was awaited, so the settings
                    // entity follows the kit's own change.
                    if (PrefUtils.getIsHFPWaitingForNotify(mContext))
                        mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_HFP_NOTIF_RECEIVED));
                    getHFPState();
                } else if (path.equals(ConnectionSettings.getPathSetMainPhone())) {
                    // The main phone is marked locally from the notify alone, without re-reading
                    // the HFP options.
                    mSettingEntity.setPrimaryPhone(true);
                    mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SETTINGS_UPDATED, true));
                } else if (path.equals(ConnectionSettings.getPathChangeMainPhone())) {
                    // Order of steps: show the exit notification, record the paired flag, then
                    // broadcast app-closed through `quit`.
                    showExitNotification(R.string.exit_massage_notif);
                    PrefUtils.setIsParied(mContext, true);
                    quit(mContext);
                } else if (path.equals(ConnectionSettings.getPathGetSecondaryPhone())) {
                    // A change to the secondary phone is handled by re-reading all HFP options,
                    // which refreshes both phone names.
                    getHFPOptions();
                } else if (path.equals(ConnectionSettings.getPathRecordStarted())) {
                    mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SOUND_CUSTOMIZATION_RECORD_STARTED));
                } else if (path.equals(ConnectionSettings.getPathRecordFinished())) {
                    mHandler.sendMessage(mHandler.obtainMessage(MinikitNeoService.MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED));
                } else if (path.equals(ConnectionSettings.getPathCallRejected())) {
                    // Broadcasts an Intent with exactly this action string. Only receivers
                    // registered for that identical string get it.
                    Intent intent = new Intent();
                    intent.setAction(" com.renrinix.minikitneo2.android.CALL_REJECTED");
                    mContext.sendBroadcast(intent);

                } else if (path.equals(ConnectionSettings.getPathSetVoiceRecognitionMode())) {
                    // Each "set" notify re-reads the changed value from the kit, instead of
                    // trusting what the app last requested.
                    updateVoiceRecognitionMode();
                } else if (path.equals(ConnectionSettings.getPathSetMagicwordsInccall())) {
                    getMagicwordsInccall();
                } else if (path.equals(ConnectionSettings.getPathSetMagicwordsOutcall())) {
                    getMagicwordsOutcall();
                } else if (path.equals(ConnectionSettings.getPathBatteryLevelNotifications())) {
                    getBatteryLevel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first element with this tag anywhere under the answer and returns its `value`
     * attribute. A missing tag or attribute throws a `NullPointerException`, which aborts the
     * caller's branch.
     */
    private String getStringValue(Element answer, String tag) {
        return answer.getElementsByTagName(tag).item(0).getAttributes().getNamedItem("value").getNodeValue();
    }

    /*
     * send parsed PI to backend
     */
    private void sendPi(final String pi) {
        // The application context is what the asynchronous callback below keeps, because the
        // callback can run after this method returns.
        final Context context = mContext.getApplicationContext();

        // send pi to back end if don't have this and didn't have delayed pi info
        if (pi != null && !PrefUtils.containsPi(context) && !PrefUtils.containsDelayedPiInfo(context)) {
            // check internet connection
            boolean isConnected = ApiHelper.checkNetworkStatus(context);
            // With no network, the Pi is saved as delayed info. A network error in the callback
            // saves it the same way.
            if (isConnected) {
                ApiHelper.sendPiNumber(context, pi, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Log.e(TAG, "Pi info send failed: " + e.toString());
                            PrefUtils.setDelayedPiInfo(context, pi);
                        } else {
                            // Worked cases: a response with a "detail" field clears the delayed
                            // info but stores no Pi, so the next Pi answer sends again. A response
                            // without it clears the delayed info and stores the Pi, so later Pi
                            // answers skip sending.
                            JsonElement detail = result.get("detail");
                            if (detail != null) {
                                // Api data error happen
                                Log.e(TAG, "Pi info send failed, api error: " + detail.toString());
                                PrefUtils.removeDelayedPiInfo(context);
                            } else {
                                // send is good
                                Log.i(TAG, "Pi info send: all ok");
                                PrefUtils.removeDelayedPiInfo(context);
                                PrefUtils.setPi(context, pi);
                            }

                        }
                    }
                });
            } else { // no internet, wait
                PrefUtils.setDelayedPiInfo(context, pi);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. The broadcast uses whichever context is
     * passed in.
     */
    private void quit(Context mContext) {
        Intent intent = new Intent();
        intent.setAction("com.elinext.android.parrot.mynos.app_closed");
        mContext.sendBroadcast(intent);
    }

    private void showExitNotification(int stringID) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        Notification notif = mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getResources().getString(stringID)).setSmallIcon(R.drawable.ic_launcher_small)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0)).build();
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        // Vibration and lights are added to the defaults, and auto-cancel removes the notification
        // when the user taps it.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses a fixed id of 4, so a later exit notification replaces an earlier one instead of
        // stacking.
        notificationManager.notify(4, notif);
    }

    public LocationManagerMynos getLocationManagerMynos() {
        return mLocationManagerMynos;
    }

}
