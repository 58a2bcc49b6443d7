/*
 * Robolectric tests for how MainActivity routes speech audio depending on whether a Bluetooth
 * headset is connected. setUp prepares the test phone and registers a shadow BluetoothHeadset,
 * holding one remote device, as the default adapter's HEADSET profile proxy. Each test sets the
 * profile connection state, then tapMic builds the activity and presses the mic. The assertions
 * read the AudioManager mode and SCO flag, the headset's audio state for that device, and whether
 * the adapter still holds a HEADSET proxy.
 */
package com.fendeno.speaktexttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {
    private Application app;
    private AudioManager audio;
    private ShadowBluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        // pastFirstRun returns an editor, and it is committed synchronously so the value is stored
        // before any activity reads it.
        Phone.pastFirstRun(app).commit();
        audio = app.getSystemService(AudioManager.class);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // BluetoothHeadset has no public constructor, so Robolectric's Shadow factory creates it.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Any profile-proxy request from the code under test receives this same headset object, so
        // the test can inspect its audio state afterwards.
        adapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Builds a new activity on each call and idles after the click so posted work runs; it returns
     * the controller so a test can click again or destroy the activity.
     */
    private ActivityController<MainActivity> tapMic() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.micClick).performClick();
        Phone.idle();
        return controller;
    }

    @Test
    public void headsetSessionStartsAndStopsSco() {
        // Both the adapter's profile state and the headset's connected-device list are set, so the
        // device shows up as a connected headset.
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(headset).addConnectedDevice(device);
        ActivityController<MainActivity> controller = tapMic();
        assertEquals(3, audio.getMode());
        assertTrue(headset.isAudioConnected(device));
        // A second click ends the session: SCO audio to the device stops, but the proxy stays held
        // until the activity is destroyed.
        controller.get().findViewById(R.id.micClick).performClick();
        assertFalse(headset.isAudioConnected(device));
        assertTrue(adapter.hasActiveProfileProxy(BluetoothProfile.HEADSET));
        controller.destroy();
        assertFalse(adapter.hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void oldPathUsesAudioManagerSco() {
        // With appUseOldBT set, SCO is driven through AudioManager, so the SCO flag turns on while
        // the headset itself never reports audio connected.
        app.getSharedPreferences("SDTPrefs", 0).edit().putBoolean("appUseOldBT", true).commit();
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(headset).addConnectedDevice(device);
        ActivityController<MainActivity> controller = tapMic();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(headset.isAudioConnected(device));
        controller.get().findViewById(R.id.micClick).performClick();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void noHeadsetUsesMusicStreamWithoutHandler() {
        MainActivity activity = tapMic().get();
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // The handler object exists even with no headset, but its adapter field is never filled.
        Object handler = ReflectionHelpers.getField(activity, "mBluetoothHandler");
        assertEquals(null, ReflectionHelpers.getField(handler, "adapter"));
    }

    @Test
    public void handlerGivesUpWithoutConnectedHeadset() {
        // The state stays CONNECTING and never reaches CONNECTED; idling six seconds lets delayed
        // work run, after which the mode is 2 and the proxy has been released.
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTING);
        tapMic();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, audio.getMode());
        assertFalse(adapter.hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}
