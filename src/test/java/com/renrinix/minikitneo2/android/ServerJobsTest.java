/*
 * Checks the app's exchanges with the server: the contact posted by the registration form, the
 * kit's PI number, weekly usage statistics and the firmware version check. The host's server keeps
 * what it receives in contacts, serials and usageRows, which the tests read after driving the UI.
 * setOnline switches the shadow ConnectivityManager between a connected Wi-Fi network and none.
 * Work done offline is kept in the preferences, seen through containsDelayedRegInfo and
 * containsDelayedPiInfo, and must be sent once the network returns.
 */
package com.renrinix.minikitneo2.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.renrinix.minikitneo2.android.fragment.InformationFragment;
import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.RegisterFragment;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerJobsTest extends AppTestCase {

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Only coming online is broadcast, as CONNECTIVITY_CHANGE, and that broadcast is what lets
        // queued work be sent. Going offline just leaves no active network for the next check.
        if (online) {
            host.application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /** The first launch: the splash, then the registration form. */
    private RegisterFragment launchFirstTime() {
        activity = host.launch();
        waitFor(shown(RegisterFragment.class));
        return find(RegisterFragment.class);
    }

    /**
     * Fills both address fields and presses Register; the result, an alert or the next screen, is
     * left to the caller to check.
     */
    private void submit(RegisterFragment form, String email, String confirmation) {
        ((EditText) view(form, R.id.email)).setText(email);
        ((EditText) view(form, R.id.email_confirm)).setText(confirmation);
        click(form, R.id.btnRegister);
    }

    @Test
    public void registrationFormRefusesEachErrorThenPostsTheContact() {
        RegisterFragment form = launchFirstTime();
        // Each row gives the two addresses and the alert expected: empty fields, a malformed
        // address, two addresses that differ, and finally a valid pair with the terms box still
        // unticked.
        String[][] errors = {
                {"", "", activity.getString(R.string.registration_empty_fields)},
                {"driver@example", "driver@example", activity.getString(R.string.registration_invalid_email_format)},
                {"driver@example.com", "driver@example.org", activity.getString(R.string.registration_different_emails)},
                {"driver@example.com", "driver@example.com", activity.getString(R.string.registration_dont_agree_with_terms)}};
        for (String[] error : errors) {
            submit(form, error[0], error[1]);
            assertEquals(error[2], alertMessage());
            answerAlert(true);
        }
        // No refused form may reach the server.
        assertTrue(host.server.contacts().isEmpty());

        // With terms and newsletter ticked, the contact is posted with optin true, the address is
        // stored, and the launch counter is set to -1.
        click(form, R.id.terms_of_use);
        click(form, R.id.newsletter);
        submit(form, "driver@example.com", "driver@example.com");
        waitFor(shown(MainFragment.class));
        assertEquals(1, host.server.contacts().size());
        assertEquals("driver@example.com", host.server.contacts().get(0).get("email"));
        assertEquals(true, host.server.contacts().get(0).get("optin"));
        assertEquals("driver@example.com", PrefUtils.getRegisterEmail(activity));
        assertEquals(-1, PrefUtils.getAppLaunchCounter(activity));
    }

    @Test
    public void modifiedRegistrationIsPostedAndTheFormReturnsToTheInformationPage() {
        launchMain(false);
        pager().setCurrentItem(2, false);
        host.run(100);
        // The phone's Back, Register with a new e-mail, then Back while it is sent: each returns to the pager.
        for (int way = 0; way < 3; way++) {
            click(find(InformationFragment.class), R.id.modify_registration);
            waitFor(shown(RegisterFragment.class));
            if (way == 0) {
                activity.onBackPressed();
            } else {
                RegisterFragment form = find(RegisterFragment.class);
                click(form, R.id.terms_of_use);
                ((EditText) view(form, R.id.email)).setText("owner@example.com");
                ((EditText) view(form, R.id.email_confirm)).setText("owner@example.com");
                view(form, R.id.btnRegister).performClick();
                if (way == 2) {
                    activity.onBackPressed();
                }
                host.run(500);
            }
            waitFor(shown(MainFragment.class));
            // Each way must land on pager page 2, where Information was opened.
            assertEquals(2, pager().getCurrentItem());
        }
        assertEquals("owner@example.com", host.server.contacts().get(0).get("email"));
        assertEquals("owner@example.com", PrefUtils.getRegisterEmail(activity));
    }

    @Test
    public void registrationMadeOfflineIsSentWhenTheNetworkReturns() {
        setOnline(false);
        RegisterFragment form = launchFirstTime();
        click(form, R.id.terms_of_use);
        submit(form, "driver@example.com", "driver@example.com");
        waitFor(shown(MainFragment.class));
        // Offline, the form still moves on to the pager, but it keeps the registration in the
        // preferences and posts nothing.
        assertTrue(PrefUtils.containsDelayedRegInfo(activity));
        assertTrue(host.server.contacts().isEmpty());
        PrefUtils.setAppLaunchCounter(activity, 10);

        setOnline(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PrefUtils.containsDelayedRegInfo(activity);
            }
        });
        assertEquals("driver@example.com", host.server.contacts().get(0).get("email"));
        assertEquals("driver@example.com", PrefUtils.getRegisterEmail(activity));
        // Registered: the tenth launch shows the pager, not the form.
        activity = host.relaunch();
        waitFor(shown(MainFragment.class));
        assertNull(find(RegisterFragment.class));
    }

    @Test
    public void kitPiIsUploadedOnceAndKeptUntilTheNetworkReturns() {
        setOnline(false);
        launchMain(true);
        // Offline, the PI read from the kit is kept as delayed info and nothing reaches the
        // server. Once online, it is stored as sent, which containsPi shows, and the delayed copy
        // is cleared.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtils.containsDelayedPiInfo(activity);
            }
        });
        assertTrue(host.server.serials().isEmpty());

        setOnline(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtils.containsPi(activity);
            }
        });
        // The kit is asked for its PI again: it is not sent twice.
        activity.refreshDataFromKit();
        host.run(1000);
        // After the kit is asked again and the loop runs 1 s, the server must hold the kit's PI
        // exactly once.
        assertEquals(Collections.singletonList(host.kit.pi), host.server.serials());
        assertFalse(PrefUtils.containsDelayedPiInfo(activity));
    }

    @Test
    public void usageStatisticsAreSentAtMostOnceAWeek() {
        long now = Calendar.getInstance().getTimeInMillis();
        // A week is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the 1000L makes the last product long.
        // A last send 6 days ago, 518,400,000 ms back, is inside the week, so the first connection
        // sends nothing.
        final long weekAgo = now - 7 * 24 * 3600 * 1000L;
        PrefUtils.setStatisticSendTime(host.application, now - 6 * 24 * 3600 * 1000L);
        launchMain(true);
        waitForKitValues();
        assertTrue(host.server.usageRows().isEmpty());

        // With the last send a week back, reconnecting the kit sends a row and moves the send time
        // past weekAgo, which the wait watches.
        PrefUtils.setStatisticSendTime(host.application, weekAgo);
        host.kit.switchOff(host.application);
        host.kit.switchOn(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtils.getStatisticSendTime(host.application) > weekAgo;
            }
        });
        assertEquals(host.kit.pi, host.server.usageRows().get(0).get("product_id"));
        // The row carries the kit's PI and 27 as max_noise_reduction, boxed as a Long.
        assertEquals(27L, host.server.usageRows().get(0).get("max_noise_reduction"));
    }

    @Test
    public void firmwareCheckComparesMajorAndMinorWithTheServer() {
        launchMain(true);
        final InformationFragment information = find(InformationFragment.class);
        waitForKitValues();
        // The launch tests' version event shows the kit at 2.1.3. A server version of 2.1.0 has
        // the same major and minor and must give soft_ok; 2.4.0 differs in minor and must give
        // soft_not_ok.
        String[][] cases = {{"2.1.0", activity.getString(R.string.soft_ok)},
                {"2.4.0", activity.getString(R.string.soft_not_ok)}};
        for (String[] check : cases) {
            // Each case adds an English version to the server before the refresh button asks for
            // the check.
            host.server.addFirmware("en", check[0]);
            click(information, R.id.firmware_version_refresh);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return alert() != null;
                }
            });
            assertEquals(check[1], alertMessage());
            answerAlert(true);
        }
        // No version for the kit's language: the check cannot tell.
        host.kit.language = "POL";
        // A new read from the kit picks up the language, and the loop gets a second to finish it
        // before the check.
        activity.refreshDataFromKit();
        host.run(1000);
        click(information, R.id.firmware_version_refresh);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alert() != null;
            }
        });
        assertEquals(activity.getString(R.string.sorry_message), alertMessage());
    }
}
