/*
 * Checks the rate prompt by launching MainActivity again and again within one test, with the
 * preference counts carrying over between launches. Each launch clears the dialog record and
 * returns the latest dialog only if its title is the rate title, so any other dialog counts as no
 * prompt. The tests expect the prompt on the fifth launch, again after "later", never after "rate
 * now" or "never", and never after a recorded crash.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppRateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        // Past the first run, so launches do not show the first run's Help and What's new dialogs.
        Phone.pastFirstRun(app).commit();
    }

    /** Launches MainActivity and returns the rate dialog it shows, or null. */
    private AlertDialog launch() {
        // Cleared so that a dialog from an earlier launch is not taken for this launch's dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && app.getString(R.string.rate_title).equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    private void launchWithoutPrompt(int times) {
        for (int i = 0; i < times; i++) {
            assertEquals(null, launch());
        }
    }

    @Test
    public void fifthLaunchAsksAndRateNowOpensStore() {
        launchWithoutPrompt(4);
        AlertDialog rate = launch();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // "Rate now" sets never-again, so the next two launches show no prompt.
        launchWithoutPrompt(2);
    }

    @Test
    public void laterAsksAgainAndNoThanksNever() {
        launchWithoutPrompt(4);
        launch().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        // "Later" stores nothing, so launch six still meets both minimums and prompts again.
        AlertDialog again = launch();
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        launchWithoutPrompt(2);
    }

    @Test
    public void noPromptAfterCrash() {
        launchWithoutPrompt(1);
        // After the first launch, the default handler is the crash recorder that AppRate
        // installed; calling it sets the crashed flag and hands the exception on to the previous
        // handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (IllegalStateException handedOn) {
            // The handler that was there before may rethrow it.
        }
        assertTrue(app.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, 0).getBoolean(PrefsContract.PREF_APP_HAS_CRASHED, false));
        // Five more launches pass the fifth-launch mark, yet the tests expect no prompt because
        // the crash was recorded.
        launchWithoutPrompt(5);
    }
}
