/*
 * Tests the automatic reply end to end on a launched app. One test checks that the on/off state
 * agrees between the main screen's toggle and the settings page. Another edits, saves, cancels and
 * leaves the reply-text editor. The last two deliver an incoming text, or a call the kit rejects,
 * and check which SMS the app sends. Texts arrive as raw PDUs broadcast to the app, and the app's
 * outgoing messages are read from Robolectric's SmsManager shadow. Time only moves forward through
 * host.run and the waitFor polls inherited from AppTestCase.
 */
package com.renrinix.minikitneo2.android;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.SMSAutoReplyFragment;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoReplyTest extends AppTestCase {

    /**
     * The shadow keeps the parameters of the last single-part and the last multipart message sent,
     * until they are cleared.
     */
    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * In these tests page 0 holds the main screen and page 1 the settings; the 200 ms let the page
     * change take effect before its views are read.
     */
    private void showPage(int page) {
        pager().setCurrentItem(page);
        host.run(200);
    }

    /** A text from this number, as the radio delivers it: one SMS-DELIVER PDU, 7-bit text. */
    private void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // Drops the first character of the number, so from must start with one prefix character
        // such as the plus sign.
        String digits = from.substring(1);
        // This length byte counts digits, not the bytes that follow.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits are packed two per byte, so an odd count gets an F filler. For example,
        // "33612345678" has 11 digits and becomes "33612345678F".
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair goes in with its digits swapped. The pair "61" is written as 0x16, and
            // "8F" as 0xF8.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is the number of characters, not the number of packed bytes.
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        // Packs 7-bit characters end to end, low bits first. For "Hi", 'H' (0x48) waits in the
        // buffer; adding 'i' makes 0x34C8, so 0xC8 is written, and the leftover 6 bits, 0x34, are
        // flushed after the loop.
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xff);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Writes the last partial byte, whose top bits stay zero.
        if (bits > 0) {
            pdu.write(buffer & 0xff);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The "pdus" array holds one PDU per message part, and "format" names how each PDU is
        // encoded, as the system's own broadcast does.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        host.application.sendBroadcast(intent);
        // Gives the app's receiver time to handle the text and send any reply before the
        // assertions run.
        host.run(200);
    }

    @Test
    public void autoReplyIsTurnedOnAndOffFromEitherPage() {
        launchMain(false);
        MainScreenFragment mainScreen = find(MainScreenFragment.class);
        // Turning the toggle on also changes the caption below it.
        click(mainScreen, R.id.bMainScreenAutoReply);
        assertTrue(((ToggleButton) view(mainScreen, R.id.bMainScreenAutoReply)).isChecked());
        assertEquals(activity.getString(R.string.root_call_reply_on), text(mainScreen, R.id.auto_reply_text));

        showPage(1);
        SettingsFragment settings = find(SettingsFragment.class);
        // The settings page reflects the change made on the main screen, and it enables the rows
        // that depend on auto-reply.
        assertTrue(view(settings, R.id.setting_activate).isSelected());
        assertTrue(view(settings, R.id.setting_sms_reply).isEnabled());
        // Switching it off here disables the call and SMS rows as well, and the main screen shows
        // off when it is shown again.
        click(settings, R.id.setting_activate);
        assertFalse(view(settings, R.id.setting_activate).isSelected());
        assertFalse(view(settings, R.id.setting_call_reply).isEnabled());
        assertFalse(view(settings, R.id.setting_sms_reply).isEnabled());

        showPage(0);
        assertFalse(((ToggleButton) view(mainScreen, R.id.bMainScreenAutoReply)).isChecked());
        assertEquals(activity.getString(R.string.root_call_reply_off), text(mainScreen, R.id.auto_reply_text));
    }

    @Test
    public void replyTextIsEditedSavedAndRestored() {
        launchMain(false);
        click(find(SettingsFragment.class), R.id.setting_edit_message);
        SMSAutoReplyFragment editor = find(SMSAutoReplyFragment.class);
        EditText text = (EditText) view(editor, R.id.sms_text);
        assertEquals(activity.getString(R.string.sms_template), text.getText().toString());

        // The spaces around the text are trimmed when it is saved.
        text.setText("  Driving, back soon.  ");
        click(editor, R.id.bSave);
        assertEquals("Driving, back soon.", PrefUtils.getSmsReplyText(activity));
        text.setText("Something else");
        // Cancel restores the last saved text, not the default template.
        click(editor, R.id.bCancel);
        assertEquals("Driving, back soon.", text.getText().toString());

        // Leaving the editor removes it and shows the main pager again.
        click(editor, R.id.btn_back);
        assertNull(find(SMSAutoReplyFragment.class));
        assertTrue(find(MainFragment.class).isVisible());
    }

    @Test
    public void incomingSmsIsAnsweredOnlyWhileOnAndConnected() {
        // The radio's broadcast is sent here from the app's own context, which must hold what the
        // system holds for it.
        shadowOf(host.application).grantPermissions("android.permission.BROADCAST_SMS");
        launchMain(true);
        click(find(MainScreenFragment.class), R.id.bMainScreenAutoReply);
        // With auto-reply on and the kit connected, the sender gets the saved text, which is still
        // the template here.
        receiveSms("+33612345678", "Where are you");
        assertEquals("+33612345678", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(activity.getString(R.string.sms_template), sms().getLastSentTextMessageParams().getText());

        // Cleared so that a later null means nothing new was sent.
        sms().clearLastSentTextMessageParams();
        // Turns only SMS replies off; a text received now gets no answer.
        click(find(SettingsFragment.class), R.id.setting_sms_reply);
        receiveSms("+33699999999", "Hello");
        assertNull(sms().getLastSentTextMessageParams());

        // Turns SMS replies back on, so the only reason left for silence is the lost connection.
        click(find(SettingsFragment.class), R.id.setting_sms_reply);
        host.kit.switchOff(host.application);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.getConnectionState();
            }
        });
        receiveSms("+33699999999", "Hello");
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void callRejectedOnTheKitIsAnsweredAndALongTextGoesInParts() {
        launchMain(true);
        click(find(MainScreenFragment.class), R.id.bMainScreenAutoReply);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+33611111111");
        // The same ringing broadcast is sent twice, before the toast count is reset.
        host.application.sendBroadcast(ringing);
        host.application.sendBroadcast(ringing);
        host.run(200);
        // The call state is followed once, however many changes were broadcast before.
        ShadowToast.reset();
        // Ringing reported through the call-state listener must give exactly one toast.
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+33611111111");
        assertEquals(1, ShadowToast.shownToastCount());

        // The kit reports the call as rejected, and the reply goes to the number that was ringing.
        host.kit.rejectCall();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sms().getLastSentTextMessageParams() != null;
            }
        });
        assertEquals("+33611111111", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(activity.getString(R.string.sms_template), sms().getLastSentTextMessageParams().getText());

        StringBuilder longText = new StringBuilder();
        // Each sentence is 37 characters, so the loop stops at 6 copies, 222 characters.
        while (longText.length() <= 200) {
            longText.append("I am driving and will call you back. ");
        }
        PrefUtils.setSmsReplyText(activity, longText.toString());
        host.kit.rejectCall();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sms().getLastSentMultipartTextMessageParams() != null;
            }
        });
        assertEquals("+33611111111", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(2, sms().getLastSentMultipartTextMessageParams().getParts().size());
        // Joining the parts gives back the whole text, so the split neither drops nor repeats
        // characters.
        assertEquals(longText.toString(), String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
    }
}
