/*
 * Starts AutoStartService when a broadcast arrives, but only if the "prefcat1" flag in the
 * SDTPrefs preferences is true; a missing flag counts as true. onReceive stores the context first
 * because showUserSettings reads the preferences through that field.
 */
package com.fendeno.speaktexttrial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AutoStart extends BroadcastReceiver{
    private boolean cbPrefcat1;
    Context context1;
    public static final String PREFS_NAME = "SDTPrefs";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context1 = context;
        showUserSettings();
        if(cbPrefcat1) {
            Intent serviceIntent = new Intent(context, AutoStartService.class);
            context.startService(serviceIntent);
            Log.i("Autostart", "started");
        }
    }

    private void showUserSettings() {
        SharedPreferences sharedPrefs = context1.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        cbPrefcat1 = sharedPrefs.getBoolean("prefcat1",
                true);

    }
}
