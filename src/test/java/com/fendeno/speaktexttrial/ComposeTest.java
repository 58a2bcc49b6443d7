/*
 * Robolectric tests for the voice compose flow started from the mic button. The activity speaks a
 * prompt and listens for a command naming a contact or a number, then asks for yes, no or cancel
 * before texting or dialling. setUp stores one contact with two numbers, and tapMic reuses a
 * single activity per test, so state left over between sessions is exercised too. Helpers read the
 * last spoken phrase, the listening label and the next ACTION_CALL intent. endCall closes a
 * dialled call so that a new session can start.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.Phone;
import phone.PhoneTts;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        prefs = app.getSharedPreferences("SDTPrefs", 0);
        Phone.pastFirstRun(app).commit();
        // Each array holds a number followed by two ints. By default the first number is texted
        // and dialled; with mobNumsOnly set, the second one is chosen instead (see
        // findContactKeepsMobileNumbersAndSpokenNameWhenMobileOnly).
        Phone.addContact(app.getContentResolver(), "John Smith",
                new Object[]{"5550000001", 1, 1}, new Object[]{"5551234567", 2, 0});
    }

    /**
     * The activity is created only once per test, so a second tap lands on a session that is still
     * open, which is what tapDuringSessionCancels relies on.
     */
    private void tapMic() {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        activity.findViewById(R.id.micClick).performClick();
        Phone.idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private String lastSpoken() {
        // Throws IndexOutOfBoundsException if nothing has been spoken yet.
        return PhoneTts.spoken.get(PhoneTts.spoken.size() - 1);
    }

    private String listening() {
        return ((TextView) activity.findViewById(R.id.txtlistening)).getText().toString();
    }

    /**
     * Skips any started intent that is not ACTION_CALL and returns null once none are left, which
     * lets yesNoCancelBranches prove that nothing was dialled.
     */
    private String dialled() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_CALL.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent == null ? null : intent.getDataString();
    }

    private void endCall() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The state moves offhook and then idle, because the test treats that transition, not the
        // idle state alone, as the end of a call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Phone.idle();
    }

    @Test
    public void micTextsContactByVoice() {
        tapMic();
        assertEquals(s(R.string.main_say_a_command), lastSpoken());
        assertEquals(s(R.string.main_set_listen_command_compose), listening());
        Phone.say("text john smith");
        assertEquals(s(R.string.main_upper_text) + " John Smith? " + s(R.string.main_say_yes_no_cancel), lastSpoken());
        Phone.say("yes");
        assertEquals(s(R.string.main_ready_for_message), lastSpoken());
        // This utterance is the message body; "send text" that follows sends it to the contact's
        // first number.
        Phone.say("see you soon");
        Phone.say("send text");
        assertEquals("5550000001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(s(R.string.main_default_text), listening());
        // A compose session returns to the idle text without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void micCallsContactOrSpokenNumber() {
        tapMic();
        Phone.say("call john smith");
        assertEquals(s(R.string.main_upper_call) + " John Smith? " + s(R.string.main_say_yes_no_cancel), lastSpoken());
        Phone.say("yes");
        assertEquals("Calling John Smith", lastSpoken());
        assertEquals("tel:5550000001", dialled());

        endCall();
        tapMic();
        // The spoken digits are taken as a number, and the tel URI keeps the spaces exactly as
        // they were said.
        Phone.say("call 555 123 4567");
        assertEquals(s(R.string.main_upper_call) + " 555 123 4567? " + s(R.string.main_say_yes_no_cancel), lastSpoken());
        Phone.say("yes");
        assertEquals("tel:555 123 4567", dialled());
    }

    @Test
    public void findContactKeepsMobileNumbersAndSpokenNameWhenMobileOnly() {
        Phone.addContact(app.getContentResolver(), "Ann Home", new Object[]{"5552223333", 1, 1});
        prefs.edit().putBoolean("mobNumsOnly", true).commit();
        tapMic();
        // A first name alone matches. The confirmation repeats the spoken name "John", not the
        // stored full name, and the dialled number is the contact's second one.
        Phone.say("call john");
        assertEquals(s(R.string.main_upper_call) + " John? " + s(R.string.main_say_yes_no_cancel), lastSpoken());
        Phone.say("yes");
        assertEquals("tel:5551234567", dialled());

        endCall();
        tapMic();
        // The new contact's only number isn't kept when mobNumsOnly is set, so it counts as not
        // found: a toast appears and the not-found phrase is spoken.
        Phone.say("text ann");
        assertEquals("Ann " + s(R.string.main_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.main_contact_not_found), lastSpoken());
        // "try again" goes back to listening for a command, and "cancel" then returns to the idle
        // screen.
        Phone.say("try again");
        assertEquals(s(R.string.main_set_listen_command_compose), listening());
        Phone.say("cancel");
        assertEquals(s(R.string.main_default_text), listening());
    }

    @Test
    public void yesNoCancelBranches() {
        tapMic();
        Phone.say("text john smith");
        // "no" goes back to the command prompt, while an answer that matches no option ends the
        // session without dialling.
        Phone.say("no");
        assertEquals(s(R.string.main_say_command), listening());
        Phone.say("call john smith");
        Phone.say("maybe later");
        assertEquals(s(R.string.main_default_text), listening());
        assertEquals(null, dialled());

        tapMic();
        // A contact that doesn't exist, followed by an unrecognised reply, also returns to the
        // idle screen.
        Phone.say("text zed");
        Phone.say("whatever");
        assertEquals(s(R.string.main_default_text), listening());
    }

    @Test
    public void sessionEndedByErrorLeavesNoAnswerOrTimerBehind() {
        tapMic();
        Phone.say("call john smith");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A recognizer error after end of speech, while the call confirmation is pending, ends the
        // session.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        Phone.idle();
        assertEquals(s(R.string.main_default_text), listening());

        tapMic();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        // With no speech for 11 seconds after ready-for-speech, the silence timer returns the
        // screen to the idle text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(s(R.string.main_default_text), listening());

        tapMic();
        // After the two endings above, a new session still handles not-found and "try again"
        // normally, so neither ending left a pending answer or timer behind.
        Phone.say("text zed");
        Phone.say("try again");
        assertEquals(s(R.string.main_set_listen_command_compose), listening());
    }

    @Test
    public void tapDuringSessionCancels() {
        tapMic();
        tapMic();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.main_default_text), listening());
        // The default of 1 makes the check fail if the key was never written back to 0.
        assertEquals(0, prefs.getInt("ReadingText", 1));
    }

    @Test
    public void headsetButtonStartsComposeSession() {
        // InitiateText starts MainActivity with BTClicked set, and passing that intent on starts a
        // compose session without any tap.
        Robolectric.buildActivity(InitiateText.class).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("BTClicked", false));
        activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Phone.idle();
        assertEquals(s(R.string.main_say_a_command), lastSpoken());
        assertEquals(s(R.string.main_set_listen_command_compose), listening());
    }

    @Test
    public void noRecognizerOffersTheStore() {
        // Removing the resolve info for the recognize-speech intent leaves no recognizer, so at
        // start the activity shows the speech error dialog; its positive button opens the store
        // listing and finishes the activity.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "phone.speech");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.error_speech_body), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("market://details?id=com.google.android.googlequicksearchbox",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
