// Stand-in for the Facebook SDK's AppEventsLogger (the SDK cannot run here): logs what it is given
// with android.util.Log and keeps a record of it that tests can read.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static final List<String> RECORD = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        record("activateApp");
    }

    public static void deactivateApp(Context context) {
        record("deactivateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record("event:" + eventName);
    }

    /** Recorded as "event:<name> key=value ...", keys in sorted order. */
    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder entry = new StringBuilder("event:").append(eventName);
        if (parameters != null) {
            List<String> keys = new ArrayList<>(parameters.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                entry.append(' ').append(key).append('=').append(parameters.getString(key));
            }
        }
        record(entry.toString());
    }

    /** Everything that reached the logger so far, oldest first. */
    public static synchronized List<String> loggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(RECORD));
    }

    private static synchronized void record(String entry) {
        Log.i(TAG, entry);
        RECORD.add(entry);
    }
}
