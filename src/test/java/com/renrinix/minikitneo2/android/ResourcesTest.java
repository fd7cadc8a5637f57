/*
 * Inflates every layout declared in R.layout under every theme from THEME_DEFAULT through
 * THEME_RED, and fails with the layout's name if one adds no view. The loop treats the themes as
 * consecutive ints. Each layout is inflated into a fresh FrameLayout on a context wrapped with
 * that theme's style.
 */
package com.renrinix.minikitneo2.android;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesInEveryTheme() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (int theme = ThemeUtils.THEME_DEFAULT; theme <= ThemeUtils.THEME_RED; theme++) {
            // The views read the chosen theme from the preferences, the attributes from the style.
            PrefUtils.setTheme(application, theme);
            ContextThemeWrapper context = new ContextThemeWrapper(application, ThemeUtils.getThemeResId(null, theme));
            // Layout ids are read by reflection from R.layout's static fields, so a new layout is
            // covered with no change here.
            for (Field layout : R.layout.class.getFields()) {
                FrameLayout parent = new FrameLayout(context);
                LayoutInflater.from(context).inflate(layout.getInt(null), parent, true);
                assertTrue(layout.getName(), parent.getChildCount() > 0);
            }
        }
    }
}
