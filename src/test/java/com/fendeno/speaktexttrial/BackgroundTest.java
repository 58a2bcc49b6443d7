/*
 * Checks the app's background parts: the boot receiver and its start service, the Bluetooth
 * connection receiver with drive mode, and the hotword service. Broadcasts go through
 * Phone.broadcast, which skips receivers that are disabled in the package manager or in the
 * manifest, so each component's enabled state is part of what is tested. Services are driven by
 * hand through controllers, and private fields of KeywordSpot and of the pocketsphinx recognizer
 * are read by reflection to check its keyphrase, threshold and current search.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import phone.Phone;
import phone.PhoneTts;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        prefs = app.getSharedPreferences("SDTPrefs", 0);
        Phone.pastFirstRun(app).commit();
    }

    /**
     * The enabled setting as stored in the package manager, which stays DEFAULT until something
     * sets it.
     */
    private int state(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void bootEnablesIncomingSmsUnlessSwitchedOff() throws Exception {
        // IncomingSms is disabled first, so the test can see the boot path enable it again.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, IncomingSms.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // With prefcat1 false, the boot broadcast starts no service.
        prefs.edit().putBoolean("prefcat1", false).commit();
        Phone.broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("prefcat1", true).commit();
        Phone.broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records the service start, so the test builds and runs the service
        // itself; its command enables IncomingSms and shows the "<app name> Enabled" toast.
        Robolectric.buildService(AutoStartService.class, service).create().startCommand(0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(IncomingSms.class));
        assertEquals(app.getString(R.string.app_name) + " Enabled", ShadowToast.getTextOfLatestToast());
    }

    private void acl(String action) throws Exception {
        // The address only has to be well formed; the receivers get the device through
        // EXTRA_DEVICE.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Phone.broadcast(app, new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void driveModeBringsAppForwardOnConnect() throws Exception {
        // The default preferences file, named after the package with "_preferences", is where
        // driveModeKey is read from.
        SharedPreferences defaults = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        defaults.edit().putBoolean("driveModeKey", true).commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The first connect changes nothing until the receiver is enabled in the package manager:
        // no activity starts and the flag stays false.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(BluetoothConnectionReceiver.isBTConnected);

        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BluetoothConnectionReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // With drive mode on, a connect brings MainActivity forward with isBTConnected set in its
        // extras.
        assertTrue(started.getBooleanExtra("isBTConnected", false));
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertFalse(BluetoothConnectionReceiver.isBTConnected);

        // With drive mode off, a connect only sets the flag, and a disconnect request clears it
        // just as a disconnect does.
        defaults.edit().putBoolean("driveModeKey", false).commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(BluetoothConnectionReceiver.isBTConnected);
        assertNull(shadowOf(app).getNextStartedActivity());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        assertFalse(BluetoothConnectionReceiver.isBTConnected);
    }

    private ServiceController<KeywordSpot> hotwordService() throws Exception {
        // The test expects the keyphrase to be lowercased and sensitivity "20" to become a
        // threshold of 1e-20.
        prefs.edit().putString("hotwordKey", "Hey Phone").putString("hotwordSensitivity", "20").commit();
        ServiceController<KeywordSpot> controller = Robolectric.buildService(KeywordSpot.class).create().startCommand(0, 1);
        // The recognizer is set up asynchronously, so this polls up to 100 times, about 2 seconds
        // in all, idling the main looper each time, and returns even if the field is still null.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(controller.get(), "recognizer") == null; i++) {
            Thread.sleep(20);
            Phone.idle();
        }
        return controller;
    }

    @Test
    public void hotwordOpensAppAndStartsComposeSession() throws Exception {
        ServiceController<KeywordSpot> controller = hotwordService();
        KeywordSpot service = controller.get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The service holds exactly one notification while it runs.
        assertEquals(1, shadowOf(notifications).size());
        SpeechRecognizer recognizer = ReflectionHelpers.getField(service, "recognizer");
        Map<String, String> searches = ReflectionHelpers.getField(recognizer, "searches");
        assertEquals("hey phone", searches.get(KeywordSpot.KWS_SEARCH));
        Map<String, Object> config = ReflectionHelpers.getField(recognizer, "config");
        // A tolerance of 0 means the threshold must be exactly 1e-20.
        assertEquals(1e-20f, (Float) config.get("-kws_threshold"), 0f);
        assertEquals(KeywordSpot.KWS_SEARCH, ReflectionHelpers.getField(recognizer, "searchName"));

        // A partial result equal to the keyphrase ends the search and starts MainActivity with the
        // Keyword extra.
        service.onPartialResult(new Hypothesis("hey phone"));
        assertNull(ReflectionHelpers.getField(recognizer, "searchName"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("Keyword", false));
        // Launched with that intent, MainActivity speaks the command prompt first.
        Robolectric.buildActivity(MainActivity.class, started).setup();
        Phone.idle();
        assertEquals(app.getString(R.string.main_say_a_command), PhoneTts.spoken.get(0));

        // Destroying the service removes its notification and shows the stopped toast.
        controller.destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Hotword service stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppingAfterFailedSetupRemovesNotification() throws Exception {
        // With a plain file at files/sync, the test expects the recognizer setup to fail; destroy
        // must still clear the notification and show the toast.
        assertTrue(new File(app.getFilesDir(), "sync").createNewFile());
        ServiceController<KeywordSpot> controller = Robolectric.buildService(KeywordSpot.class).create().startCommand(0, 1);
        controller.destroy();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("Hotword service stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherPhraseOnlyStopsListening() throws Exception {
        KeywordSpot service = hotwordService().get();
        // A phrase other than the keyphrase still ends the search, but starts no activity.
        service.onPartialResult(new Hypothesis("hello there"));
        SpeechRecognizer recognizer = ReflectionHelpers.getField(service, "recognizer");
        assertNull(ReflectionHelpers.getField(recognizer, "searchName"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
