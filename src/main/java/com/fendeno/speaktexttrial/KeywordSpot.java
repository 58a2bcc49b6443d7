/*
 * Runs a PocketSphinx keyphrase search in a sticky service and opens MainActivity when the spoken
 * phrase matches the stored hotword. onCreate reads the phrase and sensitivity from SDTPrefs,
 * copies the model assets and builds the recognizer on a background thread, then posts an ongoing
 * notification. Recognition stops after the first partial result, whether it matched or not, so
 * each setup gives one detection attempt. Clients can bind through KeywordBinder to reach the
 * running instance.
 */
package com.fendeno.speaktexttrial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class KeywordSpot extends Service implements
        RecognitionListener {
    /**
     * Static, so it holds the phrase last read by any instance; it is stored in lowercase.
     */
    private static String KEYPHRASE = "";
    /**
     * The exponent of the keyword threshold, kept as a decimal string: "10" gives 1e-10.
     */
    private static String SENSITIVITY = "10";
    public class KeywordBinder extends Binder {
        KeywordSpot getService() {
            return KeywordSpot.this;
        }
    }
    public static final String PREFS_NAME = "SDTPrefs";
    Context context1;
    private final IBinder mBinder = new KeywordBinder();
    private SpeechRecognizer recognizer;
    public static final String KWS_SEARCH = "wakeup";
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        Toast.makeText(getApplicationContext(),"Preparing hotword activation", Toast.LENGTH_SHORT).show();
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Lowercasing here means the keyphrase search and the comparison in onPartialResult use
        // the same form.
        KEYPHRASE = sharedPrefs.getString("hotwordKey",getResources().getString(R.string.pref_hotword_defaultValue)).toLowerCase();
        SENSITIVITY = sharedPrefs.getString("hotwordSensitivity","10");
        // Syncing the assets and loading the model do file I/O, so they run off the main thread.
        // If setup throws an IOException, recognizer stays null.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(KeywordSpot.this);
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

        }.execute();
        // The notification is posted at once, before the recognizer is ready.
        showNotification();
    }

    /**
     * cancel drops the current search without delivering a result, then shutdown releases the
     * recognizer.
     */
    public void StopRecognizer(){
        recognizer.cancel();
        recognizer.shutdown();
    }

    public void StartRecognizer(){
        recognizer.startListening(KWS_SEARCH);
    }

    private void showNotification() {
        Intent i = new Intent(this, MainActivity.class);
        // Request code 0 and no flags; tapping the notification opens MainActivity.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, i, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Text Aloud")
                .setContentText("Listening for hotword")
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .build();
        mNotificationManager =
                (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
        // The ongoing and no-clear flags stop the user from swiping the notification away;
        // onDestroy removes it with cancelAll.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(0, notification);

    }

    private int getNotificationIcon(){
        // From API 21 a white icon is used for the status bar.
        boolean useWhiteIcon=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon?R.drawable.ic_launcher_white:R.drawable.ic_launcher;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the recognizer setup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recognizer is null when the service stops before setup finishes, or setup failed.
        if (recognizer != null) {
            StopRecognizer();
            recognizer.removeListener(this);
        }
        mNotificationManager.cancelAll();
        Toast.makeText(this,"Hotword service stopped", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }
    /**
     * Keyphrase mode reports detections as partial results. Any non-null hypothesis stops the
     * recognizer, even one that doesn't match, and this class restarts it only from
     * setupRecognizer.
     */
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.getHypstr();
        if (text.equals(KEYPHRASE.toLowerCase()))
        {
            OpenApp();
        }
        StopRecognizer();
    }

    public void onResult(Hypothesis hypothesis) {
    }


    private void setupRecognizer(File assetsDir) throws IOException {
        // The default builds "1e-10f", which parseFloat accepts with the trailing f, giving 1e-10.
        Float keywordSensitivity=Float.parseFloat("1e-"+SENSITIVITY+"f");
        // The acoustic model and dictionary are read from the synced asset directory, which also
        // receives the raw audio logs.
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
                .setRawLogDir(assetsDir)
                .setKeywordThreshold(keywordSensitivity)
                .setBoolean("-allphone_ci", true)
                .getRecognizer();
        recognizer.addListener(this);
        // This search name must match the one that StartRecognizer passes to startListening.
        recognizer.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE.toLowerCase());
        StartRecognizer();
    }

    private void OpenApp(){
        // NEW_TASK is needed because a service is not an activity context.
        context1 = getBaseContext();
        Intent backToIntent = new Intent(this, MainActivity.class);
        backToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        backToIntent.putExtra("Keyword", true);
        startActivity(backToIntent);
    }
    public void onTimeout() {
        // Listening ends here, and nothing in this class starts it again.
        recognizer.stop();
    }

    public void onError(Exception e) {
        Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

}
