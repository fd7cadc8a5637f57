package com.renrinix.minikitneo2.android;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.dialog.SimpleAlertDialog;
import com.renrinix.minikitneo2.android.service.NeoServiceState;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the start does: the host, the kit and the web server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected AppHost host;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** A registered user's launch: the splash, then the main pager. */
    protected MainActivity launchMain(boolean kitOn) {
        PrefUtils.setAppLaunchCounter(host.application, -1);
        if (kitOn) {
            host.kit.switchOn(host.application);
        }
        activity = host.launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(MainScreenFragment.class) != null && find(MainScreenFragment.class).getView() != null;
            }
        });
        if (kitOn) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.getConnectionState();
                }
            });
        }
        return activity;
    }

    /** Waits for the end of the start-up exchange with the kit: the statistics come last. */
    protected void waitForKitValues() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.service().getStatisticEntity().getNoiseReductionMax() != 0;
            }
        });
        host.run(300);
    }

    protected void waitFor(Callable<Boolean> condition) {
        assertTrue("timed out", host.runUntil(condition, 10000));
    }

    protected boolean connected() {
        return host.service().getServiceState() == NeoServiceState.ST_CONNECTED;
    }

    /** The first fragment of this class, among all fragments of the activity. */
    protected <T extends Fragment> T find(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The screen is in the activity and visible. */
    protected Callable<Boolean> shown(final Class<? extends Fragment> screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return find(screen) != null && find(screen).isVisible();
            }
        };
    }

    protected View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected ViewPager pager() {
        return (ViewPager) view(find(MainFragment.class), R.id.pager);
    }

    protected String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /** A tap, then time for the app's 100 ms guard against double taps to pass. */
    protected void click(View view) {
        view.performClick();
        host.run(150);
    }

    protected void click(Fragment fragment, int id) {
        click(view(fragment, id));
    }

    /** The alert the app shows, or null. */
    protected SimpleAlertDialog alert() {
        return (SimpleAlertDialog) activity.getSupportFragmentManager().findFragmentByTag(SimpleAlertDialog.TAG);
    }

    protected String alertMessage() {
        return ((TextView) alert().getDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Taps the alert's OK (or Close) button, or its Cancel button. */
    protected void answerAlert(boolean ok) {
        click(alert().getDialog().findViewById(ok ? R.id.btn_validate : R.id.btn_cancel));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
