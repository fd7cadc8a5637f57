// Stand-in for the phone's SMS stack: Robolectric's SmsManager shadow records the messages the
// app sends but cannot divide a long text; this one divides it as the radio would, into
// concatenated parts of at most 153 characters.
package com.renrinix.minikitneo2.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    private static final int SINGLE_LENGTH = 160;
    private static final int PART_LENGTH = 153;

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        if (text.length() <= SINGLE_LENGTH) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += PART_LENGTH) {
            parts.add(text.substring(start, Math.min(text.length(), start + PART_LENGTH)));
        }
        return parts;
    }
}
