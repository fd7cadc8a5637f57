/*
 * Checks that the main, settings and information pages follow the activity's connection state.
 * After launchMain(true) each page shows its connected controls. Once the kit is switched off, the
 * wheel and the settings group are gone and firmware refresh is disabled, while btn_map stays
 * visible.
 */
package com.renrinix.minikitneo2.android;

import android.view.View;

import com.renrinix.minikitneo2.android.fragment.InformationFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatePagesTest extends AppTestCase {

    @Test
    public void pagesHearTheConnectionStateFromMainActivity() {
        launchMain(true);
        final MainScreenFragment mainScreen = find(MainScreenFragment.class);
        // The settings page is null-checked, with its view, and waited on before any page is read;
        // the main and information pages are then asserted without a wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                SettingsFragment settings = find(SettingsFragment.class);
                return settings != null && settings.getView() != null
                        && view(settings, R.id.setting_group_if_connected).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, view(mainScreen, R.id.threeLayersIndicatorWheel).getVisibility());
        assertTrue(view(find(InformationFragment.class), R.id.firmware_version_refresh).isEnabled());

        host.kit.switchOff(host.application);
        // Views are read only after the activity reports no connection and after host.run(200), as
        // the pages may update later than the flag.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.getConnectionState();
            }
        });
        host.run(200);
        assertEquals(View.GONE, view(mainScreen, R.id.threeLayersIndicatorWheel).getVisibility());
        assertEquals(View.VISIBLE, view(mainScreen, R.id.btn_map).getVisibility());
        assertEquals(View.GONE, view(find(SettingsFragment.class), R.id.setting_group_if_connected).getVisibility());
        assertFalse(view(find(InformationFragment.class), R.id.firmware_version_refresh).isEnabled());
    }
}
