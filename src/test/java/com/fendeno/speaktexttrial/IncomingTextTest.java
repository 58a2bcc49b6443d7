/*
 * Robolectric tests for reading a received SMS aloud and handling the spoken reply. receive
 * broadcasts a message built by Phone.sms and returns the activity intent this started, or null;
 * open builds MainActivity from that intent and idles. The "ReadingText" preference works as a
 * busy flag: receiving a text sets it to 1, texts arriving while it is 1 start nothing, and a
 * finished session puts it back to 0, so tests reset it before a second receive. The generalPref
 * value picks how a message is announced, and the other tests cover replies, calls, auto-reply,
 * recognizer errors, silence, permissions and trial expiry.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import phone.Phone;
import phone.PhoneTts;

@RunWith(RobolectricTestRunner.class)
public class IncomingTextTest {
    private static final String JOHN = "5551234567";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        prefs = app.getSharedPreferences("SDTPrefs", 0);
        // secondDelay is "0" for every test; expiredTrialReadsNothingAndOpensStore commits it
        // again after the Prefs screen has run.
        Phone.pastFirstRun(app).putString("secondDelay", "0").commit();
        Phone.addContact(app.getContentResolver(), "John Smith", new Object[]{JOHN, 2, 1});
    }

    private Intent receive(String from, String text) throws Exception {
        Phone.broadcast(app, Phone.sms(from, text));
        // Returns null when the broadcast started no activity, which
        // incomingTextStartsNothingWhenBusyOrOff relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Phone.idle();
        return activity;
    }

    private MainActivity readFromJohn() throws Exception {
        return open(receive(JOHN, "Hello from John"));
    }

    private String s(int id) {
        return app.getString(id);
    }

    private String lastSpoken() {
        return PhoneTts.spoken.get(PhoneTts.spoken.size() - 1);
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void incomingTextStartsMainActivityWithSender() throws Exception {
        Intent started = receive(JOHN, "Hello from John");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // For a known sender, "num" holds the contact name and "numDigits" holds the raw number.
        assertEquals("John Smith", started.getStringExtra("num"));
        assertEquals("Hello from John", started.getStringExtra("msg"));
        assertEquals(JOHN, started.getStringExtra("numDigits"));
        assertEquals(1, prefs.getInt("ReadingText", 0));
        // An unknown sender's "num" is the number spaced digit by digit. receiveWhenIdle clears
        // ReadingText first, because the receive above left it at 1.
        assertEquals("5 5 5 0 0 0 1 1 1 1", receiveWhenIdle("5550001111").getStringExtra("num"));

        prefs.edit().putInt("ReadingText", 0).commit();
        Intent twoParts = Phone.sms(JOHN, "First part, ");
        // Both message parts go into one broadcast as two PDUs. Only one activity starts, and its
        // "msg" holds just the first part.
        twoParts.putExtra("pdus", new Object[]{((Object[]) twoParts.getExtras().get("pdus"))[0],
                ((Object[]) Phone.sms(JOHN, "second part").getExtras().get("pdus"))[0]});
        Phone.broadcast(app, twoParts);
        assertEquals("First part, ", shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Intent receiveWhenIdle(String from) throws Exception {
        prefs.edit().putInt("ReadingText", 0).commit();
        return receive(from, "Hi");
    }

    @Test
    public void incomingTextStartsNothingWhenBusyOrOff() throws Exception {
        // Four separate cases start nothing: a call in progress, ReadingText at 1, prefcat1 off,
        // and all three route switches off.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(receive(JOHN, "during a call"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        prefs.edit().putInt("ReadingText", 1).commit();
        assertNull(receive(JOHN, "while reading"));
        prefs.edit().putInt("ReadingText", 0).putBoolean("prefcat1", false).commit();
        assertNull(receive(JOHN, "app off"));
        prefs.edit().putBoolean("prefcat1", true).putBoolean("generalEnable", false)
                .putBoolean("bluetoothEnable", false).putBoolean("headphoneEnable", false).commit();
        assertNull(receive(JOHN, "every route off"));
    }

    @Test
    public void previewThenReplyIsSentWithTrialSignature() throws Exception {
        MainActivity activity = readFromJohn();
        // Under the default generalPref only the sender is announced first; "yes" reads the body
        // and offers repeat, reply, call or ignore.
        assertEquals(s(R.string.main_message_from) + " John Smith. " + s(R.string.main_message_preview_hear), lastSpoken());
        Phone.say("yes");
        assertEquals(s(R.string.main_message) + "Hello from John.  " + s(R.string.main_repeat_reply_call_ignore), lastSpoken());
        Phone.say("reply");
        assertEquals(s(R.string.main_ready_for_reply), lastSpoken());
        Phone.say("i am on my way");
        // The dictated reply is previewed in sentence case with a closing period.
        assertEquals(s(R.string.main_preview) + "I am on my way.  " + s(R.string.main_send_cancel_try), lastSpoken());
        Phone.say("send text");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(JOHN, sent.getDestinationAddress());
        // The sent text is the reply with " \n " and the trial signature appended, and exactly one
        // row is written to the sent-SMS provider.
        assertEquals("I am on my way \n [Sent by Text Aloud]", String.join("", sent.getParts()));
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(i -> i.getUri().toString().equals("content://sms/sent")).count());
        assertEquals(s(R.string.main_message_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.main_message_sent), lastSpoken());
        assertTrue(activity.isFinishing());
        // Sending the reply finishes the activity and clears the busy flag.
        assertEquals(0, prefs.getInt("ReadingText", 1));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void voiceForTheLanguageAloneReadsWithoutInstallingData() throws Exception {
        readFromJohn();
        assertEquals(s(R.string.main_message_from) + " John Smith. " + s(R.string.main_message_preview_hear), lastSpoken());
        // Drains every started intent and checks that none asked to install TTS data, since a
        // voice matching the language alone is enough for en-GB.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals("android.speech.tts.engine.INSTALL_TTS_DATA", started.getAction());
        }
    }

    @Test
    public void repeatReadsAgainAndIgnoreEnds() throws Exception {
        // With lp_option3 the sender, body and prompt are spoken as one phrase.
        prefs.edit().putString("generalPref", s(R.string.lp_option3)).commit();
        MainActivity activity = readFromJohn();
        String whole = s(R.string.main_from) + "John Smith.  " + s(R.string.main_message) + "Hello from John.  "
                + s(R.string.main_repeat_reply_call_ignore);
        assertEquals(whole, lastSpoken());
        Phone.say("repeat");
        // "repeat" speaks exactly the same phrase again, so the list holds two equal entries and
        // nothing else.
        assertEquals(Arrays.asList(whole, whole), PhoneTts.spoken);
        Phone.say("ignore");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepOpenReturnsToIdleScreen() throws Exception {
        // With keepOpenKey set, an answer that matches no option leaves the activity open on the
        // idle screen.
        prefs.edit().putString("generalPref", s(R.string.lp_option3)).putBoolean("keepOpenKey", true).commit();
        MainActivity activity = readFromJohn();
        Phone.say("something else");
        assertFalse(activity.isFinishing());
        assertEquals(s(R.string.main_default_text), ((TextView) activity.findViewById(R.id.txtlistening)).getText().toString());
    }

    @Test
    public void callDialsSenderAndEndsWhenCallEnds() throws Exception {
        prefs.edit().putString("generalPref", s(R.string.lp_option3)).commit();
        MainActivity activity = readFromJohn();
        // "call" dials the sender's raw number. The activity stays open until the call state goes
        // offhook and then idle.
        Phone.say("call");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + JOHN, call.getDataString());
        assertFalse(activity.isFinishing());
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Phone.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thirdOptionWaitsForCommandKey() throws Exception {
        // With lp_option2 nothing is spoken at first, and the recognizer is started in dictation
        // mode; a spoken request then begins the full reading.
        prefs.edit().putString("generalPref", s(R.string.lp_option2)).commit();
        readFromJohn();
        assertTrue(PhoneTts.spoken.isEmpty());
        assertEquals(Boolean.TRUE, recognizer().getLastRecognizerIntent().getExtras().get("android.speech.extra.DICTATION_MODE"));
        Phone.say("please read");
        assertTrue(lastSpoken().startsWith(s(R.string.main_from) + "John Smith."));
    }

    @Test
    public void autoReplySendsChosenOrCustomMessageAndEndsAfterReading() throws Exception {
        // With autoOnOff on, the chosen listReply text is sent without any prompt. The reading
        // ends after the body, with no option prompt, and the activity finishes.
        prefs.edit().putBoolean("autoOnOff", true).putString("listReply", "I cannot talk right now.")
                .putString("generalPref", s(R.string.lp_option3)).commit();
        MainActivity activity = readFromJohn();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("I cannot talk right now. \n [Sent by Text Aloud]", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(s(R.string.main_from) + "John Smith.  " + s(R.string.main_message) + "Hello from John", lastSpoken());
        assertTrue(activity.isFinishing());

        // When listReply equals the custom-message string, the autoMessage text is sent instead.
        prefs.edit().putString("listReply", s(R.string.main_custom_message)).putString("autoMessage", "Driving").commit();
        readFromJohn();
        assertEquals("Driving \n [Sent by Text Aloud]", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void recognizerErrorsRepeatOrEndTheStep() throws Exception {
        MainActivity activity = readFromJohn();
        Phone.say("yes");
        Phone.say("reply");
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NO_MATCH after end of speech makes a new recognizer that listens for the reply
        // again; ERROR_AUDIO at the same step shows the no-input toast and finishes the activity.
        recognizer().triggerOnEndOfSpeech();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Phone.idle();
        assertTrue(first != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(s(R.string.main_set_listen_reply), ((TextView) activity.findViewById(R.id.txtlistening)).getText().toString());
        recognizer().triggerOnEndOfSpeech();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        assertEquals(s(R.string.main_no_input), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tenSecondsOfSilenceEndTheSession() throws Exception {
        MainActivity activity = readFromJohn();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // The two idles place the silence timeout after 9 seconds and no later than 11 seconds
        // from ready-for-speech.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(activity.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsOpenAppSettings() throws Exception {
        // With both permissions denied, nothing is spoken and the activity asks for permissions
        // instead, a request that includes CALL_PHONE.
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO", "android.permission.CALL_PHONE");
        MainActivity activity = readFromJohn();
        assertTrue(PhoneTts.spoken.isEmpty());
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains("android.permission.CALL_PHONE"));
        int[] denied = new int[asked.size()];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Request code 60 is passed back with every permission denied, which brings up the
        // permission-message dialog.
        activity.onRequestPermissionsResult(60, asked.toArray(new String[0]), denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.permMsg), shadowOf(dialog).getMessage().toString());
        // Clears the intents started at launch, so the next started intent is the one from the
        // dialog button.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void expiredTrialReadsNothingAndOpensStore() throws Exception {
        // 86400000 ms is one day, so the stored install date lies three days in the past.
        String threeDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        prefs.edit().putString("InstallDate", threeDaysAgo).commit();
        // Building and pausing the Prefs screen leaves that install date unchanged.
        Robolectric.buildActivity(Prefs.class).setup().pause();
        assertEquals(threeDaysAgo, prefs.getString("InstallDate", null));
        prefs.edit().putString("secondDelay", "0").commit();
        MainActivity activity = readFromJohn();
        // When the trial has expired nothing is spoken; the dialog's positive button opens the
        // store listing and finishes the activity.
        assertTrue(PhoneTts.spoken.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.main_trial_expired), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("market://details?id=com.speakeazy.speakdrivetext", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneNumbersAndSentenceCase() throws Exception {
        // Ten digits with parentheses, spaces or dashes pass, while seven digits or a leading "+1"
        // fail.
        assertTrue(MainActivity.isPhoneNumberValid("(555) 123-4567"));
        assertTrue(MainActivity.isPhoneNumberValid("555 123 4567"));
        assertFalse(MainActivity.isPhoneNumberValid("123-4567"));
        assertFalse(MainActivity.isPhoneNumberValid("+1 555 123 4567"));
        // Each sentence starts with a capital, the rest is lowercased ("HOW" becomes "How"), runs
        // of spaces are kept, and an empty string stays empty.
        assertEquals("Hello. How are you?   Fine", MainActivity.toSentenceCase("hello. HOW are you?   fine"));
        assertEquals("", MainActivity.toSentenceCase(""));
    }
}
