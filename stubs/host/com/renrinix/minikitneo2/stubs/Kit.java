// Stand-in for the car kit (a device, so a plain stand-in, not a rebuilt kit): a Bluetooth
// hands-free device, bonded and connected on the phone's headset profile, whose RFCOMM channel
// (the app's UUID) reads the app's requests ("GET /api/...[?arg=v]" ended by a NUL byte) and
// answers each with one XML document per write, from a state that the set requests change.
package com.renrinix.minikitneo2.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class Kit {

    public static final UUID SERVICE_UUID = UUID.fromString("F52C7562-7EDA-47EB-969D-D267ABD9417D");

    private static final Map<String, Kit> IN_RANGE = new ConcurrentHashMap<String, Kit>();
    private static final String STOP = "";
    private static final String CLOSE = "\0";
    private static final long ANSWER_MILLIS = 30;

    // The kit's state: the answers come from it and the set requests change it.
    public volatile boolean busy;
    public volatile String softwareVersion = "2.1.3";
    public volatile String language = "ENG";
    public volatile String pi = "PF5603210417";
    public volatile int batteryLevel = 7;
    public volatile String voiceRecognition = "Minikit";
    public volatile boolean magicWordsIncoming = true;
    public volatile boolean magicWordsOutgoing = false;
    public volatile boolean dualPhone = true;
    public volatile boolean appPhoneIsMain = false;
    public volatile String mainPhoneName = "Phone One";
    public volatile String secondaryPhoneName = "Phone Two";
    public volatile boolean customTurnOn;
    public volatile boolean customTurnOff;
    public volatile int phonesPaired = 2;
    public volatile int callsVolume = 6;
    public volatile int connectionsAfterSleep = 4;
    public volatile int failedConnectionsAfterSleep = 1;
    /** Statistics counters, by the names the kit answers under. */
    public final Map<String, Long> statistics = new ConcurrentHashMap<String, Long>();

    private final String address;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();
    private BluetoothDevice device;
    private BluetoothHeadset headset;

    public Kit(String address) {
        this.address = address;
        statistics.put("nbcalls_duration", 5400000L);
        statistics.put("nbcalls_percent", 40L);
        statistics.put("wbcalls_duration", 8100000L);
        statistics.put("wbcalls_percent", 60L);
        statistics.put("fakewbcalls_duration", 600000L);
        statistics.put("fakewbcalls_percent", 5L);
        statistics.put("noise_level", 62L);
        statistics.put("noise_reduction", 18L);
        statistics.put("noise_level_max", 81L);
        statistics.put("noise_reduction_max", 27L);
    }

    public String getAddress() {
        return address;
    }

    /** Every request the app sent, without its NUL, in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /**
     * Switches the kit on next to the phone: it is bonded and connects on the phone's headset
     * profile, and its RFCOMM channel answers.
     */
    public void switchOn(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                headset = (BluetoothHeadset) proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(headset).addConnectedDevice(device);
        IN_RANGE.put(address, this);
        context.sendBroadcast(headsetState(BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Switches the kit off: the headset link drops, the phone broadcasts it, and the RFCOMM link
     * breaks.
     */
    public void switchOff(Context context) {
        IN_RANGE.remove(address);
        if (headset != null) {
            shadowOf(headset).removeDevice(device);
            context.sendBroadcast(headsetState(BluetoothProfile.STATE_DISCONNECTED));
        }
        outgoing.add(STOP);
    }

    /** The kit closes its RFCOMM link (the app reads its end), while its headset link stays up. */
    public void closeLink() {
        outgoing.add(CLOSE);
    }

    private Intent headsetState(int state) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        return intent;
    }

    /** The kit in range with this address, or null. */
    static Kit inRange(String address) {
        return IN_RANGE.get(address);
    }

    /** Joins the app's socket for the kit's channel to this kit. */
    void attach(BluetoothSocket socket) throws IOException {
        outgoing.clear();
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream fromApp = shadow.getOutputStreamSink();
        final OutputStream toApp = shadow.getInputStreamFeeder();
        final InputStream appReads = socket.getInputStream();
        Thread reader = new Thread("kit-reader") {
            @Override
            public void run() {
                readRequests(fromApp);
            }
        };
        Thread writer = new Thread("kit-writer") {
            @Override
            public void run() {
                writeAnswers(toApp, appReads);
            }
        };
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    // ---- what the kit sends on its own ----

    public void changeBatteryLevel(int level) {
        batteryLevel = level;
        send(notify("/api/battery_level/notification/set"));
    }

    /** The driver rejected an incoming call on the kit. */
    public void rejectCall() {
        send(notify("/api/rejectcall/notification/set"));
    }

    public void connectSecondaryPhone(String name) {
        secondaryPhoneName = name;
        send(notify("/api/double_hfp/secondary_phone/notification/set"));
    }

    /** The other phone takes over as main phone. */
    public void changeMainPhone() {
        appPhoneIsMain = false;
        send(notify("/api/double_hfp/main_phone/change/set"));
    }

    // ---- the protocol ----

    private void readRequests(InputStream fromApp) {
        StringBuilder request = new StringBuilder();
        byte[] buffer = new byte[1024];
        try {
            int length;
            while ((length = fromApp.read(buffer)) > 0) {
                for (int i = 0; i < length; i++) {
                    if (buffer[i] == 0) {
                        answer(request.toString());
                        request.setLength(0);
                    } else {
                        request.append((char) (buffer[i] & 0xff));
                    }
                }
            }
        } catch (IOException e) {
            // the app closed its end
        }
    }

    /**
     * Writes one document at a time, each once the app has read the one before, so that each
     * read of the app gets exactly one document. Ends when the kit is switched off, which breaks
     * the app's end of the link, or when it closes the link.
     */
    private void writeAnswers(OutputStream toApp, InputStream appReads) {
        try {
            while (true) {
                String document = outgoing.take();
                if (document == STOP) {
                    return;
                }
                if (document == CLOSE) {
                    toApp.close();
                    return;
                }
                // The kit takes a moment to answer, and writes once the app has read what came before.
                Thread.sleep(ANSWER_MILLIS);
                while (appReads.available() > 0) {
                    Thread.sleep(5);
                }
                toApp.write(document.getBytes(StandardCharsets.UTF_8));
                toApp.flush();
            }
        } catch (IOException e) {
            // the app closed its end
        } catch (InterruptedException e) {
            // switched off
        }
    }

    private void send(String document) {
        outgoing.add(document);
    }

    private void answer(String request) {
        requests.add(request);
        String path = request.startsWith("GET ") ? request.substring(4) : request;
        String arg = null;
        int query = path.indexOf("?arg=");
        if (query >= 0) {
            arg = path.substring(query + 5);
            path = path.substring(0, query);
        }
        String body = get(path);
        if (body != null) {
            send(answer(path, body));
        } else if (path.endsWith("/set") && arg != null && set(path, arg)) {
            send(answer(path, ""));
            send(notify(path));
            if (path.endsWith("/record/enabled/set")) {
                send(notify("/api/prompt_custom/recordinprogress/notification/set"));
                send(notify("/api/prompt_custom/recordsuccessful/notification/set"));
            }
        } else {
            send("<answer path=\"" + path + "\" error=\"unknown request\"/>");
        }
    }

    /** The body of the answer to a get, or null when the path is no get the kit knows. */
    private String get(String path) {
        String statistic = between(path, "/api/statistics/", "/get");
        if (statistic != null && statistics.containsKey(statistic)) {
            return "<statistics>" + value(statistic, statistics.get(statistic)) + "</statistics>";
        }
        if (path.equals("/api/connection_busy/get")) {
            return value("connection_busy", busy);
        } else if (path.equals("/api/software_version/get")) {
            return value("software_version", softwareVersion);
        } else if (path.equals("/api/software_language/get")) {
            return value("software_language", language);
        } else if (path.equals("/api/pi_number/get")) {
            return value("pi_number", pi);
        } else if (path.equals("/api/voice_recognition_choice/get")) {
            return value("voice_recognition_choice", voiceRecognition);
        } else if (path.equals("/api/magicwords/inccall/get")) {
            return "<magicwords>" + value("inccall", magicWordsIncoming) + "</magicwords>";
        } else if (path.equals("/api/magicwords/outcall/get")) {
            return "<magicwords>" + value("outcall", magicWordsOutgoing) + "</magicwords>";
        } else if (path.equals("/api/double_hfp/get")) {
            return "<double_hfp>" + value("enabled", dualPhone) + value("is_main_phone", appPhoneIsMain)
                    + "<main_phone name=\"" + mainPhoneName + "\"/><secondary_phone name=\"" + secondaryPhoneName
                    + "\"/></double_hfp>";
        } else if (path.equals("/api/double_hfp/enabled/get")) {
            return "<double_hfp>" + value("enabled", dualPhone) + "</double_hfp>";
        } else if (path.equals("/api/double_hfp/is_main_phone/get")) {
            return "<double_hfp>" + value("is_main_phone", appPhoneIsMain) + "</double_hfp>";
        } else if (path.equals("/api/battery_level/get")) {
            return "<battery_level>" + value("notification", batteryLevel) + "</battery_level>";
        } else if (path.equals("/api/trackers/get")) {
            return "<trackers>" + trackers() + "</trackers>";
        }
        return null;
    }

    /** Applies a set request; false when the kit knows no such setting or the value is wrong. */
    private boolean set(String path, String arg) {
        boolean on = arg.equals("true");
        if (!on && !arg.equals("false") && !path.startsWith("/api/voice_recognition_choice/")
                && !path.startsWith("/api/trackers/")) {
            return false;
        }
        if (path.equals("/api/voice_recognition_choice/set")) {
            if (!arg.equals("Minikit") && !arg.equals("Phone")) {
                return false;
            }
            voiceRecognition = arg;
        } else if (path.equals("/api/magicwords/inccall/set")) {
            magicWordsIncoming = on;
        } else if (path.equals("/api/magicwords/outcall/set")) {
            magicWordsOutgoing = on;
        } else if (path.equals("/api/double_hfp/enabled/set")) {
            dualPhone = on;
        } else if (path.equals("/api/double_hfp/main_phone/set")) {
            appPhoneIsMain = on;
        } else if (path.equals("/api/double_hfp/main_phone/change/set")) {
            appPhoneIsMain = !on;
            String name = mainPhoneName;
            mainPhoneName = secondaryPhoneName;
            secondaryPhoneName = name;
        } else if (path.equals("/api/prompt_custom/turnon/record/enabled/set")) {
            customTurnOn = on;
        } else if (path.equals("/api/prompt_custom/turnoff/record/enabled/set")) {
            customTurnOff = on;
        } else if (path.equals("/api/prompt_custom/turnon/reset/enabled/set")) {
            customTurnOn = !on;
        } else if (path.equals("/api/prompt_custom/turnoff/reset/enabled/set")) {
            customTurnOff = !on;
        } else if (path.equals("/api/trackers/reset/set")) {
            if (!arg.equals("1")) {
                return false;
            }
            for (String counter : statistics.keySet()) {
                statistics.put(counter, 0L);
            }
            connectionsAfterSleep = 0;
            failedConnectionsAfterSleep = 0;
        } else {
            return path.startsWith("/api/prompt_custom/") && path.endsWith("/play/enabled/set");
        }
        return true;
    }

    private String trackers() {
        Map<String, Object> trackers = new LinkedHashMap<String, Object>();
        trackers.put("bluetooth_address", address);
        trackers.put("battery_level", batteryLevel);
        trackers.put("nb_phone_paired", phonesPaired);
        trackers.put("software_version", softwareVersion);
        trackers.put("software_language", language);
        trackers.put("voice_recognition_choice", voiceRecognition);
        trackers.put("double_hfp", dualPhone);
        trackers.put("prompt_custom_turnon", customTurnOn);
        trackers.put("prompt_custom_turnoff", customTurnOff);
        trackers.put("magicwords_inccall", magicWordsIncoming);
        trackers.put("magicwords_outcall", magicWordsOutgoing);
        for (String counter : new String[] {"nbcalls_duration", "nbcalls_percent", "wbcalls_duration",
                "wbcalls_percent", "fakewbcalls_percent", "fakewbcalls_duration"}) {
            trackers.put(counter, statistics.get(counter));
        }
        trackers.put("callsvolume", callsVolume);
        trackers.put("conn_success_after_deepsleep", connectionsAfterSleep);
        trackers.put("conn_fail_after_deepsleep", failedConnectionsAfterSleep);
        trackers.put("pi_number", pi);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> tracker : trackers.entrySet()) {
            body.append(value(tracker.getKey(), tracker.getValue()));
        }
        return body.toString();
    }

    private static String value(String tag, Object value) {
        return "<" + tag + " value=\"" + value + "\"/>";
    }

    private static String answer(String path, String body) {
        return body.isEmpty() ? "<answer path=\"" + path + "\"/>"
                : "<answer path=\"" + path + "\">" + body + "</answer>";
    }

    private static String notify(String path) {
        return "<notify path=\"" + path + "\"/>";
    }

    private static String between(String text, String prefix, String suffix) {
        return text.startsWith(prefix) && text.endsWith(suffix) && text.length() > prefix.length() + suffix.length()
                ? text.substring(prefix.length(), text.length() - suffix.length()) : null;
    }
}
