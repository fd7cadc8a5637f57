// Stand-in for Google Play services' analytics Tracker (Play services cannot run here): keeps the
// values set on it instead of sending them.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private final Map<String, String> values = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    /** Kept under "&cd", the screen name's parameter. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }
}
