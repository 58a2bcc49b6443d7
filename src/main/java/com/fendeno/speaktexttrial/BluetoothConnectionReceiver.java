/*
 * Tracks the Bluetooth link state from ACL broadcasts in a static flag, and on a connect opens
 * MainActivity when the drive-mode preference is on. A connect sets the flag true; a disconnect, a
 * disconnect request or any other action sets it false. The drive-mode value comes from the app's
 * "<package>_preferences" file, not the SDTPrefs file that the other receivers read.
 */
package com.fendeno.speaktexttrial;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BluetoothConnectionReceiver extends BroadcastReceiver {
    final String TAG = "BluetoothConnectionReceiver";
    /**
     * Static, so the value outlives this receiver instance and any code in the app can read it;
     * each broadcast overwrites it.
     */
    public static boolean isBTConnected = false;
    private boolean prefDriveMode;
    Context context1;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context1 = context;
        // Get the device
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();

        Log.d(TAG, action);

        // A device has connected
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            Log.d(TAG, "Connected");
            StringBuilder textState = new StringBuilder();
            textState.append("Connected").append(" to ").append(device.getName());
            isBTConnected = true;
            // Preferences are read only on a connect and only after isBTConnected is set, so the
            // extra put below always carries true.
            showUserSettings();
            if(prefDriveMode==true){
            Intent backToIntent = new Intent();
            backToIntent.setClassName("com.fendeno.speaktexttrial", "com.fendeno.speaktexttrial.MainActivity");
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes
            // any activities above an existing MainActivity.
            backToIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backToIntent.putExtra("isBTConnected", isBTConnected);
            context.startActivity(backToIntent);
            }
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Log.d(TAG, "Disconnected");
            StringBuilder textState = new StringBuilder();
            textState.append("Disconnected").append(" from ").append(device.getName());
            isBTConnected = false;
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            Log.d(TAG, "Disconnect requested");
            StringBuilder textState = new StringBuilder();
            textState.append("Request disconnect").append(" from ").append(device.getName());
            isBTConnected = false;
        }
        else {
            isBTConnected = false;
        }


    }
    private void showUserSettings() {
        SharedPreferences sharedPrefs = context1.getSharedPreferences(context1.getPackageName()+ "_preferences", Context.MODE_PRIVATE);
        // A missing key defaults to false, so drive mode stays off until it is set.
        prefDriveMode = sharedPrefs.getBoolean("driveModeKey", false );

    }
}
