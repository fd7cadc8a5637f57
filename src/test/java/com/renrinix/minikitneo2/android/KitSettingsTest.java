/*
 * Tests the settings and pages that talk to a connected kit. launchConnected waits until the
 * settings page shows its connected-only group and the start-up values have arrived, and the
 * helpers poll the kit's request log or a row's selected state. Each test changes a setting
 * through the UI and waits for the kit's request or for the row to change, since a row only flips
 * once the kit has answered. Covered are the battery gauge, the information page's values and
 * support links, the voice recognition and magic words rows, dual phone, the scroll position,
 * custom prompts, and theme changes that restart the app.
 */
package com.renrinix.minikitneo2.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

import com.renrinix.minikitneo2.android.fragment.InformationFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;
import com.renrinix.minikitneo2.android.fragment.dialog.ProgressDialogFragment;
import com.renrinix.minikitneo2.android.fragment.dialog.SettingsBatteryAlertDialog;
import com.renrinix.minikitneo2.android.ui.BatteryLevelIndicator;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KitSettingsTest extends AppTestCase {

    /**
     * Assigned inside the waitFor callables, so it holds the fragment that the last poll found.
     */
    private SettingsFragment settings;

    /** Connected, with the settings page built for a connected kit and filled from it. */
    private void launchConnected() {
        launchMain(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Looked up again on every poll, because the page may not exist yet when polling
                // starts.
                settings = find(SettingsFragment.class);
                return settings != null && settings.getView() != null
                        && view(settings, R.id.setting_group_if_connected).getVisibility() == View.VISIBLE;
            }
        });
        // The page is only shown once the kit's start-up values have also arrived.
        waitForKitValues();
    }

    private Callable<Boolean> kitReceived(final String request) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return host.kit.requests().contains(request);
            }
        };
    }

    private Callable<Boolean> selected(final int row, final boolean selected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view(settings, row).isSelected() == selected;
            }
        };
    }

    private String batteryShown() {
        BatteryLevelIndicator wheel = (BatteryLevelIndicator) view(find(MainScreenFragment.class), R.id.threeLayersIndicatorWheel);
        // Reads the private text that the wheel draws, because the indicator exposes no getter for
        // it.
        return ReflectionHelpers.getField(wheel, "batLevelString");
    }

    @Test
    public void mainScreenShowsTheKitsBatteryAndItsChanges() {
        launchConnected();
        assertEquals("80%", batteryShown());
        // The test expects level 2 from the kit to show as "30%"; the change reaches the screen
        // asynchronously, so the check polls.
        host.kit.changeBatteryLevel(2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return batteryShown().equals("30%");
            }
        });
    }

    @Test
    public void informationPageShowsTheKitAndOpensSupport() {
        launchConnected();
        InformationFragment information = find(InformationFragment.class);
        // The kit's language code "ENG" is shown by its name.
        assertEquals("English", text(information, R.id.language));
        assertEquals("2.1.3", text(information, R.id.firmware_version));
        assertEquals("PF5603210417", text(information, R.id.pi));
        assertEquals(host.kit.getAddress(), text(information, R.id.bt_address));
        assertEquals("1.0", text(information, R.id.software_version));

        click(information, R.id.informationHelpdesk);
        assertEquals(View.VISIBLE, view(information, R.id.phone_support).getVisibility());
        click(information, R.id.phone_support);
        Intent dial = shadowOf(host.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is encoded, so the encoded space and plus are turned back before comparing.
        assertEquals("tel:+44 20 7946 0000", dial.getData().toString().replace("%20", " ").replace("%2B", "+"));
        click(information, R.id.site_support);
        assertEquals(activity.getString(R.string.forum_site), shadowOf(host.application).getNextStartedActivity().getDataString());
        click(information, R.id.products);
        assertEquals(activity.getString(R.string.products_site), shadowOf(host.application).getNextStartedActivity().getDataString());
        TelephonyManager telephony = (TelephonyManager) host.application.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the support call shows a toast instead of starting the dialler.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        click(information, R.id.phone_support);
        assertEquals(activity.getString(R.string.sim_card_not_detected), ShadowToast.getTextOfLatestToast());

        // A language the app does not know.
        host.kit.language = "XYZ";
        // Fetches the kit's values again; a language code the app does not know is shown as the
        // "unknown" string.
        activity.refreshDataFromKit();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(find(InformationFragment.class), R.id.language).equals(activity.getString(R.string.unknown));
            }
        });
    }

    @Test
    public void voiceRecognitionChoiceGoesToTheKitAndComesBack() {
        launchConnected();
        assertTrue(view(settings, R.id.setting_minikit).isSelected());
        // The row changes only after the kit has taken the new choice, so the test waits for it
        // before checking the request and the other row.
        click(settings, R.id.setting_phone);
        waitFor(selected(R.id.setting_phone, true));
        assertEquals("Phone", host.kit.voiceRecognition);
        assertTrue(host.kit.requests().contains("GET /api/voice_recognition_choice/set?arg=Phone"));
        assertFalse(view(settings, R.id.setting_minikit).isSelected());
    }

    @Test
    public void magicWordsOutgoingAsksFirstIncomingDoesNot() {
        launchConnected();
        // Turning off the incoming-call magic words needs no confirmation.
        click(settings, R.id.setting_incoming_call);
        waitFor(selected(R.id.setting_incoming_call, false));
        assertFalse(host.kit.magicWordsIncoming);

        // Turning on the outgoing one first shows SettingsBatteryAlertDialog. Cancel sends
        // nothing, even after 500 ms, and validate sends the change.
        click(settings, R.id.setting_outgoing_call);
        SettingsBatteryAlertDialog alert = (SettingsBatteryAlertDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsBatteryAlertDialog.TAG);
        click(alert.getDialog().findViewById(R.id.btn_cancel));
        host.run(500);
        assertFalse(host.kit.requests().contains("GET /api/magicwords/outcall/set?arg=true"));

        click(settings, R.id.setting_outgoing_call);
        alert = (SettingsBatteryAlertDialog) activity.getSupportFragmentManager().findFragmentByTag(SettingsBatteryAlertDialog.TAG);
        click(alert.getDialog().findViewById(R.id.btn_validate));
        waitFor(selected(R.id.setting_outgoing_call, true));
        assertTrue(host.kit.magicWordsOutgoing);
    }

    @Test
    public void dualPhoneWaitsForTheKitAndChangingTheMainPhoneClosesTheApp() {
        launchConnected();
        assertEquals("Phone One", text(settings, R.id.setting_phone_primary));
        assertEquals("Phone Two", text(settings, R.id.setting_phone_secondary));
        // Turning dual phone off shows a progress dialog until the kit answers, so the test waits
        // first for it to appear and then for it to go.
        click(settings, R.id.setting_active);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) != null;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null;
            }
        });
        assertFalse(host.kit.dualPhone);
        assertFalse(view(settings, R.id.setting_active).isSelected());
        click(settings, R.id.setting_active);
        waitFor(selected(R.id.setting_active, true));

        // Choosing the other main phone asks before going on. OK closes the app, the change still
        // reaches the kit, and a notification with id 4 carries the exit message.
        click(settings, R.id.setting_phone_secondary);
        assertEquals(activity.getString(R.string.exit_massage), alertMessage());
        answerAlert(true);
        assertTrue(activity.isFinishing());
        waitFor(kitReceived("GET /api/double_hfp/main_phone/change/set?arg=true"));
        final NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(4) != null;
            }
        });
        assertEquals(activity.getString(R.string.exit_massage_notif), shadowOf(shadowOf(notifications).getNotification(4)).getContentText());
    }

    @Test
    public void closingAGroupLeavesTheSettingsScrolledWhereTheyWere() {
        launchConnected();
        ScrollView scroll = (ScrollView) view(settings, R.id.scrollView1);
        // Opens the parking group and then waits 400 ms before scrolling.
        click(settings, R.id.setting_group_parking_parent);
        host.run(400);
        scroll.scrollTo(0, 30);
        // Closing the group must keep the offset of 30 that was set while it was open.
        click(settings, R.id.setting_group_parking_parent);
        host.run(400);
        assertEquals(30, scroll.getScrollY());
    }

    @Test
    public void recordingAPromptSpinsAndHoldsThePromptButtons() {
        launchConnected();
        // Play and reset send their enabled requests for the welcome and shut-off prompts.
        click(settings, R.id.welcome_play);
        click(settings, R.id.shut_off_reset);
        waitFor(kitReceived("GET /api/prompt_custom/turnoff/reset/enabled/set?arg=true"));
        assertTrue(host.kit.requests().contains("GET /api/prompt_custom/turnon/play/enabled/set?arg=true"));

        // While a prompt is being recorded, the prompt buttons of both prompts are disabled, and
        // they are enabled again after the spin.
        click(settings, R.id.welcome_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !view(settings, R.id.shut_off_play).isEnabled();
            }
        });
        // The spin takes its three seconds.
        host.run(1000);
        assertFalse(view(settings, R.id.welcome_reset).isEnabled());
        assertFalse(view(settings, R.id.welcome_record).isEnabled());
        assertTrue(host.kit.customTurnOn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(settings, R.id.shut_off_play).isEnabled() && view(settings, R.id.welcome_record).isEnabled();
            }
        });
    }

    private int headerColour() {
        // Returns the resource id that the theme attribute points to, not a colour value, so it
        // can be compared with R.color ids.
        TypedValue value = ThemeUtils.getThemeAttribute(activity, R.attr.dialog_header_bg);
        return value.resourceId;
    }

    @Test
    public void themeRowsRestartTheAppInTheChosenOrTheKitsTheme() {
        // Set before launch, so the kit's theme comes from this identifier; with the automatic row
        // it is expected to give blue.
        host.kit.pi = "PF5603330417";
        launchConnected();
        // The red row saves THEME_RED and finishes the activity; the relaunched activity shows the
        // red header.
        click(settings, R.id.setting_red);
        assertEquals(ThemeUtils.THEME_RED, PrefUtils.getTheme(activity));
        assertTrue(activity.isFinishing());
        activity = host.relaunch();
        assertEquals(R.color.accent_red, headerColour());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                settings = find(SettingsFragment.class);
                return settings != null && settings.getView() != null;
            }
        });
        // The automatic row restarts the app in the kit's theme, and no alert is left showing
        // after the relaunch.
        click(settings, R.id.setting_automatic);
        activity = host.relaunch();
        assertEquals(R.color.accent_blue, headerColour());
        assertNull(alert());
    }
}
