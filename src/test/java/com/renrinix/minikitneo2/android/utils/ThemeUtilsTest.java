/*
 * Checks how extractThemeNubmerFromPi picks the theme from the string's seventh and eighth
 * characters: 16 gives black, 31 red, 32 green and 33 blue, while 21 gives the default.
 */
package com.renrinix.minikitneo2.android.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ThemeUtilsTest {

    @Test
    public void piDigitsSevenAndEightChooseTheAutomaticTheme() {
        assertEquals(ThemeUtils.THEME_BLACK, ThemeUtils.extractThemeNubmerFromPi("PF5603160417"));
        assertEquals(ThemeUtils.THEME_RED, ThemeUtils.extractThemeNubmerFromPi("PF5603310417"));
        assertEquals(ThemeUtils.THEME_GREEN, ThemeUtils.extractThemeNubmerFromPi("PF5603320417"));
        assertEquals(ThemeUtils.THEME_BLUE, ThemeUtils.extractThemeNubmerFromPi("PF5603330417"));
        assertEquals(ThemeUtils.THEME_DEFAULT, ThemeUtils.extractThemeNubmerFromPi("PF5603210417"));
        // Seven characters leave no eighth, and the result is the default theme.
        assertEquals(ThemeUtils.THEME_DEFAULT, ThemeUtils.extractThemeNubmerFromPi("PF56033"));
    }
}
