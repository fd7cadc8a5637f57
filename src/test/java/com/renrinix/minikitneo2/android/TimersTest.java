/*
 * Drives the parking timer and the driving reminder through the UI, then checks the service's
 * timer state, its notifications and the page texts. Durations go in through TimePickerFragment
 * with pick() and are read back with parking() and driving(). Idling Robolectric's main Looper
 * moves the on-screen countdowns. For parking to run out, letWallClockPass() is also needed,
 * because its thread goes by the wall clock. The last tests cover the two timers excluding each
 * other, and how connecting the kit stops parking or starts driving according to the settings.
 */
package com.renrinix.minikitneo2.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;
import com.renrinix.minikitneo2.android.fragment.TimePickerFragment;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimersTest extends AppTestCase {

    private static final long MINUTE = 60 * 1000L;

    private MainScreenFragment mainScreen() {
        return find(MainScreenFragment.class);
    }

    /**
     * Clicks the given row and waits until the picker fragment exists and has a view, because
     * callers call view() on it at once; returns that fragment.
     */
    private TimePickerFragment openPicker(android.support.v4.app.Fragment page, int row) {
        click(page, row);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(TimePickerFragment.class) != null && find(TimePickerFragment.class).getView() != null;
            }
        });
        return find(TimePickerFragment.class);
    }

    /** Turns the pickers as a user does: each list runs from 23 (or 59) down to 00. */
    private void pick(TimePickerFragment picker, int hours, int minutes, int reminderPosition) {
        ((NumberPicker) view(picker, R.id.npHours)).setValue(23 - hours);
        ((NumberPicker) view(picker, R.id.npMinutes)).setValue(59 - minutes);
        ((Spinner) view(picker, R.id.sDialogReminderTime)).setSelection(reminderPosition);
        // OK applies the lists: hours 2 and minutes 30 set them to 21 and 29, which the service
        // reads as 150 minutes.
        click(picker, R.id.bDialogOk);
    }

    private ChronometerEntity parking() {
        return host.service().getChronometerState();
    }

    private DrivingTimeReminderEntity driving() {
        return host.service().getDrivingTimeReminderState();
    }

    /**
     * Reads a posted notification by id through Robolectric's shadow of NotificationManager; null
     * while none with that id has been posted.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void pickerSetsEachTimersDurationAndReminder() {
        launchMain(false);
        TimePickerFragment picker = openPicker(mainScreen(), R.id.btn_parking_timer_active);
        // A new picker opens at one hour: 22 is 23 minus 1 and 59 is 59 minus 0, matching the 60
        // minutes still in the init time after Cancel.
        assertEquals(22, ((NumberPicker) view(picker, R.id.npHours)).getValue());
        assertEquals(59, ((NumberPicker) view(picker, R.id.npMinutes)).getValue());
        assertEquals(2, ((Spinner) view(picker, R.id.sDialogReminderTime)).getSelectedItemPosition());
        // The header flip shows the animator's second child; the hours later set to 20 are dropped
        // by Cancel, which also removes the fragment.
        click(picker, R.id.tvTimePickerHeaderFlip);
        assertEquals(1, ((ViewAnimator) view(picker, R.id.vaViewAnimator)).getDisplayedChild());
        click(picker, R.id.tvTimePickerHelpHeader);
        ((NumberPicker) view(picker, R.id.npHours)).setValue(20);
        click(picker, R.id.bDialogCancel);
        assertNull(find(TimePickerFragment.class));
        assertEquals(60 * MINUTE, parking().getInitTime());

        // 00:00 is taken as one minute.
        pick(openPicker(mainScreen(), R.id.btn_parking_timer_active), 0, 0, 1);
        // getLeftTime() holds the reminder lead, 5 minutes for position 1, which settings shows as
        // 0h 05m; that lead turns the alert on.
        assertEquals(MINUTE, parking().getInitTime());
        assertEquals(5 * MINUTE, parking().getLeftTime());
        assertTrue(parking().isAlertNeeded());
        assertEquals("0h 01m", text(mainScreen(), R.id.parking_timer_top));

        SettingsFragment settings = find(SettingsFragment.class);
        // Driving is set from the settings page: 2h 30m is 150 minutes, shown on both pages, and
        // reminder position 0 shows the Inactive text.
        pick(openPicker(settings, R.id.setting_driving_duration), 2, 30, 0);
        assertEquals(150 * MINUTE, driving().getInitTime(host.application));
        assertEquals("2h 30m", text(mainScreen(), R.id.driving_timer_top));
        assertEquals("2h 30m", text(settings, R.id.setting_driving_duration_text_right));
        assertEquals(activity.getString(R.string.parkingTimer_inactive), text(settings, R.id.setting_driving_set_before_value));
        assertEquals("0h 01m", text(settings, R.id.setting_parking_duration_text_right));
        assertEquals("0h 05m", text(settings, R.id.setting_parking_set_before_value));

        // "Inactive" turns a reminder that was set off.
        assertFalse(driving().isAlertNeeded());
        // Position 0 given to parking, which had an alert, turns that alert off too.
        pick(openPicker(mainScreen(), R.id.btn_parking_timer_active), 0, 10, 0);
        assertFalse(parking().isAlertNeeded());
    }

    /** The service's timer threads go by the wall clock: time passes for them, then they look. */
    private void letWallClockPass(long millis, String threadClass) {
        // Subtracting millis from the chronometer's last time makes that much wall-clock time look
        // spent.
        parking().setLastTime(parking().getLastTime() - millis);
        // Threads are matched by class names ending in $ plus the given name, as inner classes are
        // named; interrupting them makes them look at once, not on their own schedule.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$" + threadClass)) {
                thread.interrupt();
            }
        }
    }

    @Test
    public void parkingTimerCountsDownRemindsAndStops() {
        launchMain(false);
        pick(openPicker(mainScreen(), R.id.btn_parking_timer_active), 0, 10, 2);
        final ToggleButton startStop = (ToggleButton) view(mainScreen(), R.id.btn_parking_timer);

        click(startStop);
        assertTrue(parking().isActive());
        assertTrue(startStop.isChecked());
        // Parking's reminder is posted under id 2 and driving's under 3; parking's has the raw
        // big_ben resource as its sound.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notification(2) != null;
            }
        });
        Notification reminder = notification(2);
        assertEquals(activity.getString(R.string.chronometer_of_parking), shadowOf(reminder).getContentText());
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/big_ben", reminder.sound.toString());
        // Idling the Looper moves the countdown: 30 s take 10m to 9.5m, shown as 0h 09m; 3 more
        // minutes give 6.5m, shown as 0h 06m, so part minutes are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("0h 09m", text(mainScreen(), R.id.parking_timer_bottom));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("0h 06m", text(mainScreen(), R.id.parking_timer_bottom));
        // 65, within 1, matches the 6.5 of 10 minutes still left.
        assertEquals(65, ((ProgressBar) view(mainScreen(), R.id.parking_seek_bar)).getProgress(), 1);

        // Stopped by the user.
        click(startStop);
        assertFalse(parking().isActive());
        assertFalse(startStop.isChecked());
        assertEquals("0h 00m", text(mainScreen(), R.id.parking_timer_bottom));

        // Run out.
        click(startStop);
        // Idling alone does not end parking in the service, whose ChronometerThread goes by the
        // wall clock; letWallClockPass moves that clock 10 minutes on, and the wait ends once the
        // thread has stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        letWallClockPass(10 * MINUTE, "ChronometerThread");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !parking().isActive();
            }
        });
        // host.run(200) comes before the toggle and text are read, as the page may follow the
        // service's stop later.
        host.run(200);
        assertFalse(startStop.isChecked());
        assertEquals("0h 00m", text(mainScreen(), R.id.parking_timer_bottom));
    }

    @Test
    public void drivingReminderCountsDownRemindsAndStops() {
        launchMain(false);
        pick(openPicker(mainScreen(), R.id.btn_driving_timer_active), 0, 10, 3);
        click(mainScreen(), R.id.ibTabDriving);
        ToggleButton startStop = (ToggleButton) view(mainScreen(), R.id.btn_driving_timer);

        click(startStop);
        assertTrue(driving().isActive());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notification(3) != null;
            }
        });
        assertEquals(activity.getString(R.string.driving_time_reminder), shadowOf(notification(3)).getContentText());
        // 150 s take 10m to 7.5m left, shown as 0h 07m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals("0h 07m", text(mainScreen(), R.id.driving_timer_bottom));

        click(startStop);
        assertFalse(driving().isActive());
        assertFalse(startStop.isChecked());

        click(startStop);
        // Unlike parking, driving needs no letWallClockPass: ten minutes of Looper idling plus
        // host.run(200) end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        host.run(200);
        assertFalse(driving().isActive());
        assertFalse(startStop.isChecked());
        assertEquals("0h 00m", text(mainScreen(), R.id.driving_timer_bottom));
    }

    @Test
    public void startingOneTimerWhileTheOtherRunsAsksThenSwapsThem() {
        launchMain(false);
        // While driving runs, starting parking shows the driving-active alert and keeps parking
        // off until yes is answered, which then stops driving; the reverse swap uses the
        // parking-active alert.
        click(mainScreen(), R.id.btn_driving_timer);
        click(mainScreen(), R.id.btn_parking_timer);
        assertEquals(activity.getString(R.string.parkingTimer_driving_active_alert), alertMessage());
        assertFalse(parking().isActive());
        answerAlert(true);
        assertTrue(parking().isActive());
        assertFalse(driving().isActive());
        assertTrue(((ToggleButton) view(mainScreen(), R.id.btn_parking_timer)).isChecked());

        click(mainScreen(), R.id.btn_driving_timer);
        assertEquals(activity.getString(R.string.parkingTimer_parking_active_alert), alertMessage());
        answerAlert(true);
        assertTrue(driving().isActive());
        assertFalse(parking().isActive());
    }

    @Test
    public void kitConnectionStopsParkingAndStartsDrivingAsSet() {
        launchMain(false);
        SettingsFragment settings = find(SettingsFragment.class);
        // The parent rows are clicked before the options under them. With parking's auto stop and
        // driving's auto start both selected, connecting the kit ends parking and starts driving
        // with no alert.
        click(settings, R.id.setting_group_parking_parent);
        click(settings, R.id.setting_parking_stop_auto);
        click(settings, R.id.setting_group_driving_parent);
        click(settings, R.id.setting_driving_start_auto);
        assertTrue(view(settings, R.id.setting_driving_start_auto).isSelected());
        click(mainScreen(), R.id.btn_parking_timer);
        assertTrue(parking().isActive());

        host.kit.switchOn(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getConnectionState() && driving().isActive();
            }
        });
        assertFalse(parking().isActive());
        assertNull(alert());

        // The kit is lost after the phone connected to it: the reminder stops.
        host.kit.switchOff(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !driving().isActive();
            }
        });
    }

    @Test
    public void kitConnectionWithParkingRunningAsksToStartDriving() {
        launchMain(false);
        SettingsFragment settings = find(SettingsFragment.class);
        // Only driving's auto start is clicked, not parking's auto stop, so connecting while
        // parking runs brings the parking-active alert; yes then swaps the timers.
        click(settings, R.id.setting_driving_start_auto);
        click(mainScreen(), R.id.btn_parking_timer);

        host.kit.switchOn(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alert() != null;
            }
        });
        assertEquals(activity.getString(R.string.parkingTimer_parking_active_alert), alertMessage());
        answerAlert(true);
        assertTrue(driving().isActive());
        assertFalse(parking().isActive());
    }
}
