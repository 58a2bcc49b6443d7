/*
 * A started, unbound service whose start enables the IncomingSms receiver component through the
 * package manager and shows a toast, while stopping it shows another toast. It keeps no state, so
 * each start repeats the same enable step.
 */
package com.fendeno.speaktexttrial;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

public class AutoStartService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, getResources().getString(R.string.app_name) + " Stopped", Toast.LENGTH_LONG).show();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        ComponentName rcvr = new ComponentName(getApplicationContext(), IncomingSms.class);
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP asks the package manager not to kill the app's process for this state
        // change, so this running service survives its own call.
        pm.setComponentEnabledSetting(rcvr, pm.COMPONENT_ENABLED_STATE_ENABLED, pm.DONT_KILL_APP);
        Toast.makeText(this, getResources().getString(R.string.app_name)+" Enabled", Toast.LENGTH_SHORT).show();

        // The restart mode is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    private  static final String TAG = "MyService";

}
