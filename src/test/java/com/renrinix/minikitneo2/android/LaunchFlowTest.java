/*
 * Drives the app through its launch paths and main screens, and checks what each step shows,
 * stores or reports. Every test starts the activity through the shared host, with launch or with
 * launchMain. It then steps the UI with click and the pager, and lets the host's loop run with
 * host.run or waits with waitFor until a fragment is shown or a condition holds; only then does it
 * assert. Screen names and kit values are read back from a tracker built from the analytics
 * config, and app events from AppEventsLogger's logged list, so the checks see what the app handed
 * to each library as well as the screens.
 */
package com.renrinix.minikitneo2.android;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renrinix.minikitneo2.android.fragment.HelpFragment;
import com.renrinix.minikitneo2.android.fragment.InformationFragment;
import com.renrinix.minikitneo2.android.fragment.LegalNoticeFragment;
import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.RegisterFragment;
import com.renrinix.minikitneo2.android.fragment.SMSAutoReplyFragment;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;
import com.renrinix.minikitneo2.android.fragment.SplashFragment;
import com.renrinix.minikitneo2.android.fragment.TourFragment;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchFlowTest extends AppTestCase {


    /**
     * Builds a tracker from R.xml.analytics on each call; the tests read the "&cd" screen-name
     * field and the kit's custom fields from it with get.
     */
    private Tracker tracker() {
        return GoogleAnalytics.getInstance(activity).newTracker(R.xml.analytics);
    }

    /**
     * With the launch counter untouched, the first launch raises it to 1, and the registration
     * form follows the splash; "remind later" must still lead on to the pager.
     */
    @Test
    public void firstLaunchShowsTheSplashThenTheRegistrationEveryTenthLaunch() {
        activity = host.launch();
        assertTrue(find(SplashFragment.class).isVisible());
        waitFor(shown(RegisterFragment.class));
        assertEquals(1, PrefUtils.getAppLaunchCounter(activity));
        click(find(RegisterFragment.class), R.id.btnRemindLater);
        waitFor(shown(MainFragment.class));
    }

    /**
     * Starting from a counter of 3, the launch makes it 4, which skips the form. Pages are visited
     * in the order 1, 2, 0, so each step is a page change. After each change, 100 ms of the loop
     * let the page report its name, and the indicator's private mCurrentPage, read by reflection,
     * must follow the pager. Ending on page 0 leaves the main screen as the page the user sees.
     */
    @Test
    public void otherLaunchesShowTheThreePagesWhoseNamesReachTheTracker() {
        PrefUtils.setAppLaunchCounter(host.application, 3);
        activity = host.launch();
        waitFor(shown(MainFragment.class));
        assertNull(find(RegisterFragment.class));
        assertEquals(4, PrefUtils.getAppLaunchCounter(activity));
        assertEquals(3, pager().getAdapter().getCount());

        String[] names = {"Help", "Minikit Information", "Main Screen"};
        int[] pages = {1, 2, 0};
        for (int i = 0; i < pages.length; i++) {
            pager().setCurrentItem(pages[i], false);
            host.run(100);
            assertEquals(names[i], tracker().get("&cd"));
            assertEquals(pages[i], (int) ReflectionHelpers.getField(view(find(MainFragment.class), R.id.indicator), "mCurrentPage"));
        }
        assertTrue(find(MainScreenFragment.class).getUserVisibleHint());
    }

    /**
     * Opening the SMS auto-reply screen from the settings and coming back builds the pager again.
     * Moving to page 0 and then to 1 forces a fresh page change, so page 1 reports its name anew,
     * and that name must still be "Settings".
     */
    @Test
    public void pagesKeepTheirNamesWhenThePagerIsBuiltAgain() {
        launchMain(true);
        click(find(SettingsFragment.class), R.id.setting_edit_message);
        click(find(SMSAutoReplyFragment.class), R.id.btn_back);
        pager().setCurrentItem(0, false);
        pager().setCurrentItem(1, false);
        host.run(100);
        assertEquals("Settings", tracker().get("&cd"));
    }

    /**
     * Uses the smooth setCurrentItem and lets 100 ms run before clicking, so the header button
     * belongs to the settled page. After Help's back button, the pager must stand on the same
     * index: 0, 1 and 2 in turn.
     */
    @Test
    public void helpOpensFromEachPageAndBackReturnsToIt() {
        launchMain(false);
        Class<?>[] pages = {MainScreenFragment.class, SettingsFragment.class, InformationFragment.class};
        for (int page = 0; page < pages.length; page++) {
            pager().setCurrentItem(page);
            host.run(100);
            click(find((Class<? extends Fragment>) pages[page]), R.id.btn_header_right);
            waitFor(shown(HelpFragment.class));
            click(find(HelpFragment.class), R.id.btn_back);
            waitFor(shown(MainFragment.class));
            assertEquals(page, pager().getCurrentItem());
        }
    }

    /**
     * Statistics start on, so the box is selected, and one click clears both the box and the
     * stored preference. Reaching the notice again through the registration form's terms link
     * shows the box still cleared, so the choice outlives the first notice.
     */
    @Test
    public void legalNoticeShowsAndFlipsTheAnonymousStatisticsChoice() {
        launchMain(false);
        click(find(InformationFragment.class), R.id.legal);
        waitFor(shown(LegalNoticeFragment.class));
        View choice = view(find(LegalNoticeFragment.class), R.id.cb_statistic);
        assertTrue(choice.isSelected());
        click(choice);
        assertFalse(choice.isSelected());
        assertFalse(PrefUtils.isAnalyticsActivated(activity));
        click(find(LegalNoticeFragment.class), R.id.btn_back);
        waitFor(shown(MainFragment.class));

        click(find(InformationFragment.class), R.id.modify_registration);
        waitFor(shown(RegisterFragment.class));
        click(find(RegisterFragment.class), R.id.terms_of_use_text);
        waitFor(shown(LegalNoticeFragment.class));
        assertFalse(view(find(LegalNoticeFragment.class), R.id.cb_statistic).isSelected());
    }

    @Test
    public void kitTrackersReachAnalyticsAndAppEventsReachTheLogger() {
        // Counts the events logged so far, so the later slice holds only this test's events.
        int before = AppEventsLogger.loggedEvents().size();
        launchMain(true);
        // Kit values reach the tracker some time after launch, so the test waits for pi_number
        // before comparing it and the call volume.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tracker().get("pi_number") != null;
            }
        });
        assertEquals(host.kit.pi, tracker().get("pi_number"));
        assertEquals("6", tracker().get("callsvolume"));
        // Pausing the activity must log deactivateApp, and it must be the last event of the slice.
        host.activityController().pause();
        List<String> events = new ArrayList<String>(AppEventsLogger.loggedEvents().subList(before, AppEventsLogger.loggedEvents().size()));
        assertTrue(events.contains("activateApp"));
        assertTrue(events.contains("event:kit_connected"));
        assertTrue(events.contains("event:version firmware_version=2.1.3"));
        assertEquals("deactivateApp", events.get(events.size() - 1));
    }

    @Test
    public void analyticsOffGivesNothingToTheTracker() {
        PrefUtils.setAnalyticsActivated(host.application, false);
        launchMain(true);
        // The service's trackers map exists once it has set up its trackers. The 300 ms that
        // follow give any kit value time to arrive, and with statistics off pi_number must stay
        // unset.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.service().getTrackers().getTrackersMap() != null;
            }
        });
        host.run(300);
        assertNull(tracker().get("pi_number"));
    }

    @Test
    public void tourPlaysTheBundledClipThenOffersReplayAndBuy() {
        launchMain(false);
        View promo = view(find(MainScreenFragment.class), R.id.btn_advert);
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN on the promo view is enough to open the tour.
        promo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(shown(TourFragment.class));
        assertTrue(find(MainFragment.class).isHidden());
        TourFragment tour = find(TourFragment.class);
        VideoView video = (VideoView) view(tour, R.id.videoView1);
        // The clip is the bundled raw resource, addressed by an android.resource URI built from
        // the package name.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.tour, shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, view(tour, R.id.llButtonReplay).getVisibility());

        // Calling the completion listener directly, with no player, plays out the end of the clip.
        // Replay and buy then appear, and replay hides buy again and restarts playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, view(tour, R.id.llButtonReplay).getVisibility());
        assertEquals(View.VISIBLE, view(tour, R.id.llButtonBuy).getVisibility());
        click(tour, R.id.bReplay);
        assertEquals(View.GONE, view(tour, R.id.llButtonBuy).getVisibility());
        assertTrue(video.isPlaying());

        click(tour, R.id.bBuy);
        // Buy starts an activity for result whose data is the products_site URL.
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.products_site), buy.getDataString());
        click(tour, R.id.btn_back);
        waitFor(shown(MainFragment.class));
        assertNull(find(TourFragment.class));
    }

    @Test
    public void serviceNotificationClosesTheAppAndSoDoesQuit() throws Exception {
        launchMain(false);
        // The service runs in the foreground with an ongoing notification whose first action is
        // titled Close. Firing that action's PendingIntent must stop the service by itself and
        // finish the activity.
        Notification running = shadowOf(host.service()).getLastForegroundNotification();
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getString(R.string.close), running.actions[0].title.toString());
        running.actions[0].actionIntent.send();
        host.run(100);
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitInTheMenuClosesTheActivityAndTheService() {
        launchMain(false);
        // Menu item 0 must end both the activity and the service.
        shadowOf(activity).clickMenuItem(0);
        host.run(100);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }
}
