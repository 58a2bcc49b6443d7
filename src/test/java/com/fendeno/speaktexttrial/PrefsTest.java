/*
 * Robolectric tests for the Prefs settings screen. Each test first builds the activity through
 * open(), then flips its preferences and checks the results: values written to the "SDTPrefs"
 * file, enabled and disabled states of the IncomingSms and BluetoothConnectionReceiver components,
 * toasts, KeywordSpot service starts and stops, and which preferences are enabled. setUp only
 * installs Phone and fetches the preferences file, so a test can seed stored values before it
 * calls open().
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * The controller and screen are set only by open(), so every test calls open() before it
     * touches a preference.
     */
    private ActivityController<Prefs> controller;
    private Prefs screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        // Mode 0 is Context.MODE_PRIVATE. The name must match the file that Prefs reads, because
        // the first test seeds values here before the activity exists.
        prefs = app.getSharedPreferences("SDTPrefs", 0);
    }

    private void open() {
        // setup() drives the activity through create, start and resume, so the preferences are
        // already bound to stored values when open() returns.
        controller = Robolectric.buildActivity(Prefs.class).setup();
        screen = controller.get();
        Phone.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        return (T) screen.findPreference(key);
    }

    private int state(Class<?> component) {
        // Gives one of the COMPONENT_ENABLED_STATE_* constants. It stays DEFAULT until something
        // sets the component's state explicitly.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void settingsShowStoredValuesAndWriteThemBack() {
        // Values are committed before open() so the screen shows them. The int entries are only
        // checked later, to show that they survive the write on pause.
        prefs.edit().putBoolean("keepOpenKey", true).putString("readkey", "go").putString("secondDelay", "5")
                .putString("hotwordKey", "Hello Phone").putString("generalPref", app.getString(R.string.lp_option3))
                .putInt("MatchVersion", 76).putInt("MyVolControl", 9).putInt("ReadingText", 1).commit();
        open();
        assertTrue(this.<SwitchPreference>pref("keepOpenKey").isChecked());
        assertTrue(this.<SwitchPreference>pref("appActive").isChecked());
        assertEquals("go", this.<EditTextPreference>pref("readkey").getText());
        assertEquals("5", this.<EditTextPreference>pref("secondDelay").getText());
        // The hotword was stored as "Hello Phone" but is shown in lower case.
        assertEquals("hello phone", this.<EditTextPreference>pref("hotwordKey").getText());
        assertEquals(app.getString(R.string.lp_option3), this.<ListPreference>pref("generalPref").getValue());
        // hotwordSensitivity was never seeded, so "10" is the value shown when nothing is stored.
        assertEquals("10", this.<ListPreference>pref("hotwordSensitivity").getValue());

        this.<SwitchPreference>pref("mobNumsOnly").setChecked(false);
        // Pausing is what makes the screen write its preferences back to the file.
        controller.pause();
        assertFalse(prefs.getBoolean("mobNumsOnly", true));
        assertTrue(prefs.getBoolean("keepOpenKey", false));
        assertEquals("go", prefs.getString("readkey", null));
        assertEquals("hello phone", prefs.getString("hotwordKey", null));
        assertEquals(76, prefs.getInt("MatchVersion", 0));
        assertEquals(9, prefs.getInt("MyVolControl", 0));
        // ReadingText was seeded as 1 and reads 0 after the pause, so the pause resets it.
        assertEquals(0, prefs.getInt("ReadingText", 1));
    }

    @Test
    public void appActiveTogglesReceiverAndDependents() {
        open();
        // autoOnOff is switched on first so that the test can see it forced off when appActive is
        // cleared.
        this.<SwitchPreference>pref("autoOnOff").setChecked(true);
        this.<SwitchPreference>pref("appActive").setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(IncomingSms.class));
        assertEquals(app.getString(R.string.app_name) + " Disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(pref("readkey").isEnabled());
        assertFalse(pref("driveModeKey").isEnabled());
        assertFalse(this.<SwitchPreference>pref("autoOnOff").isChecked());
        assertFalse(pref("listReply").isEnabled());
        this.<SwitchPreference>pref("appActive").setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(IncomingSms.class));
        assertTrue(pref("readkey").isEnabled());
        // Turning appActive back on re-enables readkey, but listReply stays disabled because
        // autoOnOff is still off.
        assertFalse(pref("listReply").isEnabled());
    }

    @Test
    public void autoReplyPicksFirstReplyAndCustomMessageFallsBack() {
        open();
        ListPreference replies = pref("listReply");
        this.<SwitchPreference>pref("autoOnOff").setChecked(true);
        // Switching auto-reply on selects the first entry value as the reply.
        assertEquals(replies.getEntryValues()[0], replies.getValue());
        assertTrue(replies.isEnabled());
        replies.setValue(app.getString(R.string.main_custom_message));
        assertTrue(pref("autoMessage").isEnabled());
        // Any choice other than the custom message disables autoMessage, and the empty string
        // below counts as such a choice.
        replies.setValue(replies.getEntryValues()[1].toString());
        assertFalse(pref("autoMessage").isEnabled());
        replies.setValue("");
        assertFalse(pref("autoMessage").isEnabled());
        replies.setValue(app.getString(R.string.main_custom_message));
        // The custom message is selected but its text is empty. On pause, the stored listReply
        // therefore falls back to the first entry value.
        this.<EditTextPreference>pref("autoMessage").setText("");
        controller.pause();
        assertEquals(replies.getEntryValues()[0], prefs.getString("listReply", null));
    }

    @Test
    public void driveModeHotwordAndSpeechButton() {
        open();
        this.<SwitchPreference>pref("driveModeKey").setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BluetoothConnectionReceiver.class));
        assertEquals("Driving Mode Enabled", ShadowToast.getTextOfLatestToast());
        this.<SwitchPreference>pref("driveModeKey").setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BluetoothConnectionReceiver.class));

        this.<SwitchPreference>pref("keywordActive").setChecked(true);
        // Each getNextStartedService and getNextStoppedService call takes the oldest recorded
        // intent, so these assertions check the order of starts and stops.
        assertEquals(KeywordSpot.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Changing the hotword while spotting is active restarts KeywordSpot: a stop is recorded,
        // then a start, and the text is stored lower-cased.
        this.<EditTextPreference>pref("hotwordKey").setText("Wake Up");
        assertEquals("wake up", prefs.getString("hotwordKey", null));
        assertEquals(KeywordSpot.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(KeywordSpot.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        this.<SwitchPreference>pref("keywordActive").setChecked(false);
        assertEquals(KeywordSpot.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Preference speech = pref("speechButton");
        // The click listener is called directly instead of simulating a tap, so the listener must
        // be set by the time the screen is open.
        speech.getOnPreferenceClickListener().onPreferenceClick(speech);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // setLocale changes the JVM default locale. The last check makes sure the screen still
        // holds its preferences afterwards.
        screen.setLocale("en");
        assertEquals("en", java.util.Locale.getDefault().getLanguage());
        assertTrue(pref("appActive") instanceof SwitchPreference);
    }
}
