/*
 * Connects to the Bluetooth headset and drives its voice-recognition audio link. start arms a
 * timeout on the main looper and asks for the headset profile proxy; when the proxy arrives with a
 * connected device, the timeout is cancelled and the listener is called. startSco and stopSco act
 * on that device only once both headset and device are set. When the timeout fires it simply calls
 * stop, which cancels the timeout, ends voice recognition, closes the proxy and clears the fields,
 * leaving the handler as it was before start.
 */
package com.fendeno.speaktexttrial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Connects to the headset profile and finds the connected headset, then tells its listener, which
 * starts the voice (SCO) audio link to it. Without a connected headset within the timeout it gives
 * up and the listener is not called.
 */
public class BluetoothHandler {
    public interface Listener {
        void onConnectionComplete();
    }

    private final int timeoutMillis;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothDevice device;

    /**
     * On timeout everything is torn down, so a headset that connects afterwards is never reported.
     */
    private final Runnable timeout = new Runnable() {
        public void run() {
            stop();
        }
    };

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            headset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            // With no connected device, the timeout stays armed and later closes the proxy; with
            // several devices, only the first is used.
            if (!devices.isEmpty()) {
                device = devices.get(0);
                handler.removeCallbacks(timeout);
                listener.onConnectionComplete();
            }
        }

        public void onServiceDisconnected(int profile) {
            headset = null;
            device = null;
        }
    };

    public BluetoothHandler(int timeoutMillis, Listener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public void start(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the timeout is never armed and the listener is never called.
        if (adapter == null) {
            return;
        }
        // The timeout is armed before the proxy is requested, so the connection callback can
        // cancel it.
        handler.postDelayed(timeout, timeoutMillis);
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }

    public boolean isAudioConnected() {
        return headset != null && device != null && headset.isAudioConnected(device);
    }

    public void startSco() {
        if (headset != null && device != null) {
            headset.startVoiceRecognition(device);
        }
    }

    public void stopSco() {
        if (headset != null && device != null) {
            headset.stopVoiceRecognition(device);
        }
    }

    public void stop() {
        handler.removeCallbacks(timeout);
        stopSco();
        // The proxy is closed only if one arrived; the fields are cleared either way.
        if (adapter != null && headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;
        device = null;
    }
}
