/*
 * Tests the link between the app and host.kit, which records every request it is sent. After a
 * connected launch, it checks the exact order of the start-up requests and the values the service
 * parses from the answers, including a Parcel round trip of the parameters. It also checks that a
 * link closed by the kit leaves the service disconnected. Finally, a kit that answers busy must
 * stop the start-up exchange and leave an alert whose only button closes the app.
 */
package com.renrinix.minikitneo2.android;

import android.os.Parcel;
import android.support.v4.app.DialogFragment;

import com.renrinix.minikitneo2.android.entries.ParamsEntity;
import com.renrinix.minikitneo2.android.entries.SettingEntity;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.fragment.dialog.SimpleAlertDialog;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KitConnectionTest extends AppTestCase {

    @Test
    public void startUpExchangeFillsTheServiceWithTheKitsValues() {
        launchMain(true);
        waitForKitValues();
        MinikitNeoService service = host.service();

        List<String> requests = host.kit.requests();
        // The busy check is the first thing asked of the kit.
        assertEquals("GET /api/connection_busy/get", requests.get(0));
        // Other requests may precede this one, so the ten-request block is checked from wherever
        // it starts.
        int start = requests.indexOf("GET /api/double_hfp/main_phone/set?arg=true");
        assertEquals(Arrays.asList("GET /api/double_hfp/main_phone/set?arg=true",
                "GET /api/voice_recognition_choice/get", "GET /api/software_language/get",
                "GET /api/pi_number/get", "GET /api/software_version/get", "GET /api/double_hfp/get",
                "GET /api/magicwords/inccall/get", "GET /api/magicwords/outcall/get", "GET /api/trackers/get",
                "GET /api/statistics/nbcalls_duration/get"), requests.subList(start, start + 10));

        ParamsEntity params = service.getParamsEntity();
        assertEquals("2.1.3", params.getFirmwareVersion());
        assertEquals("ENG", params.getFirmwareLanguage());
        assertEquals("PF5603210417", params.getPi());
        assertEquals(host.kit.getAddress(), params.getBluetoothAddress());
        // Round-trips the parameters through a Parcel; the position is rewound to 0 before
        // reading, since reading continues from the write position.
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("PF5603210417", ParamsEntity.CREATOR.createFromParcel(parcel).getPi());
        SettingEntity settings = service.getSettingEntity();
        assertTrue(settings.isVoiceRecognitionFromMinikit());
        assertTrue(settings.isMagicWordsIncomingCall());
        assertFalse(settings.isMagicWordsOutgoingCall());
        assertTrue(settings.isHFP_Active());
        assertEquals("Phone One", settings.getPrimaryPhonenName());
        assertEquals("Phone Two", settings.getSecondaryPhonenName());
        StatisticEntity statistics = service.getStatisticEntity();
        assertEquals(5400000L, statistics.getNbCallsDuration());
        assertEquals(27, statistics.getNoiseReductionMax());
        // Tracker values are kept as strings.
        assertEquals("6", service.getTrackers().getTrackersMap().get("callsvolume"));
    }

    @Test
    public void linkClosedByTheKitIsLost() {
        launchMain(true);
        waitForKitValues();
        // The kit drops the link itself, and the service must notice and leave the connected
        // state.
        host.kit.closeLink();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !connected();
            }
        });
    }

    @Test
    public void busyKitMakesTheAppShowAnotherPhoneIsConnected() {
        // Set before launch, so the very first request already gets the busy answer.
        host.kit.busy = true;
        launchMain(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(SimpleAlertDialog.class) != null;
            }
        });
        DialogFragment dialog = find(SimpleAlertDialog.class);
        assertEquals(activity.getString(R.string.another_phone_connected),
                ((ParrotTextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString());
        // The start-up exchange stops at the busy answer, so later requests such as the software
        // version are never sent.
        assertFalse(host.kit.requests().contains("GET /api/software_version/get"));

        // Its only button quits: the service stops and the activity closes.
        click(dialog.getDialog().findViewById(R.id.btn_validate));
        assertTrue(activity.isFinishing());
    }
}
