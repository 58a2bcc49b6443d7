package com.fendeno.speaktexttrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched often enough and used long enough. The
 * counts and choices are kept in the PrefsContract preference file.
 */
public class AppRate {
    private final Activity activity;
    private final SharedPreferences prefs;
    private long minLaunchesUntilPrompt;
    private long minDaysUntilPrompt;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean showIfAppHasCrashed) {
        prefs.edit().putBoolean(PrefsContract.PREF_DONT_SHOW_IF_CRASHED, !showIfAppHasCrashed).commit();
        return this;
    }

    /**
     * Counts this launch and shows the dialog when both minimums are reached, unless the user
     * declined for good or the app has crashed and the prompt is not to show after a crash.
     */
    public void init() {
        recordCrashes();
        if (prefs.getBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, false)
                || (prefs.getBoolean(PrefsContract.PREF_APP_HAS_CRASHED, false)
                && prefs.getBoolean(PrefsContract.PREF_DONT_SHOW_IF_CRASHED, false))) {
            return;
        }
        long launchCount = prefs.getLong(PrefsContract.PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(PrefsContract.PREF_LAUNCH_COUNT, launchCount)
                .putLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, firstLaunch).commit();
        long days = (System.currentTimeMillis() - firstLaunch) / 86400000L;
        if (launchCount >= minLaunchesUntilPrompt && days >= minDaysUntilPrompt) {
            showRateDialog();
        }
    }

    /**
     * Marks the app as crashed on an uncaught exception, then hands it on to the handler that was
     * there before. A later launch replaces its own recorder rather than chaining another.
     */
    private void recordCrashes() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashRecorder) {
            previous = ((CrashRecorder) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
    }

    private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        public void uncaughtException(Thread thread, Throwable throwable) {
            prefs.edit().putBoolean(PrefsContract.PREF_APP_HAS_CRASHED, true).commit();
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    private void showRateDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        neverAgain();
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        neverAgain();
                    }
                })
                .show();
    }

    private void neverAgain() {
        prefs.edit().putBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, true).commit();
    }
}
