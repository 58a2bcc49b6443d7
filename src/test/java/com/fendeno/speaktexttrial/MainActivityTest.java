/*
 * Robolectric tests for MainActivity outside a reading session: launching from the launcher
 * intent, the entries in the navigation drawer, and the volume bar. setUp only installs the test
 * phone, and the first dialog shown after launch is checked to be the help dialog. launch builds
 * the activity from the package's launch intent and idles, and tapMenu clicks one drawer position.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Phone.idle();
        return activity;
    }

    @Test
    public void launcherOpensIdleScreen() {
        MainActivity activity = launch();
        // The idle screen shows the app name as its title, the default listening text with a
        // typeface set, a visible mic, the volume bar and the ad area, and no toast.
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        TextView listening = activity.findViewById(R.id.txtlistening);
        assertEquals(app.getString(R.string.main_default_text), listening.getText().toString());
        assertNotNull(listening.getTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.micClick).getVisibility());
        assertNotNull(activity.findViewById(R.id.volbar1));
        assertNotNull(activity.findViewById(R.id.relAd));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.HelpTitle), title(ShadowDialog.getShownDialogs().get(0)));
    }

    private static String title(android.app.Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private void tapMenu(MainActivity activity, int position) {
        ListView menu = activity.findViewById(R.id.left_drawer);
        // The view passed is null, and the position doubles as the item id.
        menu.performItemClick(null, position, position);
        Phone.idle();
    }

    @Test
    public void drawerMenuItems() {
        MainActivity activity = launch();
        ShadowApplication phone = shadowOf(app);
        // Clears the intents started at launch, so each following check reads the intent that its
        // own menu tap produced.
        phone.clearNextStartedActivities();
        tapMenu(activity, 0);
        // Position 0 opens Prefs for a result; 1 and 2 show the help and what's-new dialogs.
        assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tapMenu(activity, 1);
        assertEquals(app.getString(R.string.HelpTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
        tapMenu(activity, 2);
        assertEquals(app.getString(R.string.WhatsNewTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
        tapMenu(activity, 3);
        // Position 3 wraps a SENDTO mailto intent in a chooser, and position 4 opens the store's
        // market URI.
        Intent chooser = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        tapMenu(activity, 4);
        assertEquals("market://details?id=" + app.getPackageName(), phone.getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browse";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, only intents that resolve can start. The market link has no
        // handler, so position 4 opens the web store page that the registered browser handles
        // instead.
        phone.checkActivities(true);
        tapMenu(activity, 4);
        assertEquals(web.getDataString(), phone.getNextStartedActivity().getDataString());
    }

    @Test
    public void volumeBarSetsStreamAndIsKeptForNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The mic is tapped before the bar is moved, so the volume is set while a session is open.
        activity.findViewById(R.id.micClick).performClick();
        Phone.idle();
        SeekBar bar = activity.findViewById(R.id.volbar1);
        // Progress 4 sets the music stream volume to 4. On destroy the value is saved as
        // MyVolControl, and the next launch restores the bar to it.
        bar.setProgress(4);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause().stop().destroy();
        assertEquals(4, app.getSharedPreferences("SDTPrefs", 0).getInt("MyVolControl", 0));
        SeekBar next = launch().findViewById(R.id.volbar1);
        assertEquals(4, next.getProgress());
    }
}
