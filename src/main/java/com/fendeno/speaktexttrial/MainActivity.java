/*
 * Reads an incoming SMS aloud and then lets the user repeat it, reply to it or call the sender by
 * voice, or start a text or call to a contact from the mic button. Control alternates between
 * text-to-speech and the speech recognizer. PerformSpeechActions either sets a say* flag and
 * creates a new TextToSpeech whose onInit speaks the matching prompt, or sets an is* flag and
 * starts listening. The utterance listener from setTts turns each finished utterance id into the
 * next case number, and ProcessWhatWasHeard turns recognized words, read under the current is*
 * flag, into the next ReadTextOutLoud case. CleanUpApp and CleanUpMic end a session by tearing
 * down speech and recognition, restoring audio mode, volume and Bluetooth SCO, releasing the wake
 * lock and clearing the flags through ClearVals.
 */
package com.fendeno.speaktexttrial;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

import permission.auron.com.marshmallowpermissionhelper.ActivityManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

/**
 * Extends the permission-helper activity so askPermissions is available, and implements
 * OnInitListener because every new TextToSpeech(this, this) built in PerformSpeechActions reports
 * back to onInit here.
 */
@SuppressLint("NewApi")
public class MainActivity extends ActivityManagePermission implements TextToSpeech.OnInitListener {

    /**
     * Same file name that showUserSettings, onPause and ReadingTextLock open by literal, so all
     * preference reads and writes in this class share one store.
     */
    public static final String PREFS_NAME = "SDTPrefs";
    /**
     * Request code passed when the drawer opens the Prefs screen; changed settings take effect
     * because onResume calls showUserSettings again on return.
     */
    private static final int RESULT_SETTINGS = 1;
    private static final String TAG = "NewSMSListener";
    /**
     * Set true when a session starts speaking or listening and back to false on the paths that end
     * it; being public and static, it can be read without an instance.
     */
    public static boolean isCurrentlySpeaking;
    /**
     * Serves both as a Context and as the lock object for the synchronized blocks around
     * TextToSpeech. SetupActivity first assigns the application context, but building
     * StatePhoneReceiver a few lines later assigns this activity, so after SetupActivity it holds
     * the activity.
     */
    protected static Context mContext;
    /**
     * Acquired in ConfigureApp and released and nulled by releaseCpuLock; it is static because
     * releaseCpuLock is static.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Points at the most recent instance; assigned in both onCreate and onNewIntent.
     */
    static MainActivity ma;
    /**
     * Chosen by SetStreams: STREAM_VOICE_CALL when a Bluetooth headset is connected and the
     * audio-through-Bluetooth preference is on, STREAM_MUSIC otherwise. Audio focus, volume and
     * the TTS stream all follow it.
     */
    private int StreamType;
    /**
     * Audio mode captured by SetStreams before it changes the mode; CleanUpApp and CleanUpMic put
     * it back.
     */
    private int currentAudioMode;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The is* flags say what kind of answer the recognizer is waiting for. PerformSpeechActions
     * sets one before listening, and ProcessWhatWasHeard tests them in a fixed order, so the first
     * true flag decides how the words are read.
     */
    private boolean isCallYesNo;
    private boolean isContactNotFound;
    private boolean isExpired;
    private boolean isInitiate;
    private boolean isListen;
    private boolean isMessagePreviewYesNo;
    private boolean isRepeatReply;
    private boolean isReply;
    private boolean isReplyCommand;
    private boolean isYesNo;
    private ListView leftDrawerList;
    /**
     * Drawer labels from R.array.menu_array. selectItem matches a tapped label by its text against
     * the menu_* strings, not by position.
     */
    private String[] leftSliderData;
    private Toolbar toolbar;
    AudioManager am;
    /**
     * When true, ReadIncomingMessage also sends the automatic reply, and once the message has been
     * spoken the session ends instead of asking for repeat, reply or call.
     */
    private boolean prefAutoOnOff;
    /**
     * Created only above API 17 with the old-Bluetooth preference off; in every other case it
     * stays null, so each use checks it first.
     */
    private BluetoothHandler mBluetoothHandler;
    private ArrayAdapter<String> navigationDrawerAdapter;
    /**
     * Registered for call-state changes only when call() places a call, and unregistered again
     * once the call returns to idle.
     */
    StatePhoneReceiver myPhoneStateListener;
    /**
     * Replaced by a new engine for each prompt; the utterance-done handler stops and shuts down
     * the previous one before the next step builds another.
     */
    private TextToSpeech myTTS;
    private boolean prefAudioThruBT;
    private boolean prefReadWhenLocked;
    /**
     * Volume level stored as "MyVolControl", default 6. SetStreams replaces a stored 0 with 6, and
     * onPause saves the slider value back.
     */
    private int prefVolControl;
    protected RecognitionListener mSpeechRecognizerListner;
    TelephonyManager manager;
    /**
     * The "msg" extra of the launching intent. Null means the activity was opened without a
     * message, which makes CleanUpApp return to the idle screen instead of finishing.
     */
    private String msg;
    /**
     * Top recognition hypothesis heard while dictating, converted to sentence case; this is what
     * sendLongSMS sends.
     */
    private String replyText;
    /**
     * The say* counters are 1 while their prompt waits for onInit. onInit checks sayText first and
     * then the others in declaration order, speaks one prompt and resets that counter to 0.
     */
    private int sayText = 0;
    private int sayReply = 0;
    private int sayReplyPreview = 0;
    private int saySent = 0;
    private int sayContactNotFound = 0;
    private int sayYesNo = 0;
    private int sayCallYesNo = 0;
    private int sayCallingContact = 0;
    private int sayCommand = 0;
    private int sayMessagePreview = 0;
    Boolean DONESPEAKING = false;
    private SpeechRecognizer sr = null;
    /**
     * Install dates are stored and parsed in this day-only form, so any time of day is lost: an
     * install at 23:00 is read back as midnight of that day.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private final long ONE_DAY = 86400000;
    /**
     * Two-step handshake for calls placed here: call() sets callFromApp, the OFFHOOK state turns
     * it into callFromOffHook, and the following IDLE state ends the session.
     */
    boolean callFromApp;
    boolean callFromOffHook;
    /**
     * Reset to false each time listening starts and set true by onEndOfSpeech; the recognition
     * onError handler ignores errors while it is false.
     */
    boolean isEndOfSpeech;
    /**
     * While true, sendLongSMS appends a signature line to every outgoing text.
     */
    private boolean isTRIAL = true;
    /**
     * Snapshot of isVoiceConnected taken in SetStreams; cleanup and call() read it later to decide
     * whether Bluetooth SCO needs stopping or restarting.
     */
    private boolean voiceConnected;
    boolean mIsPremium;
    private String prefAutoMessage;
    private String prefBluetoothPref;
    private boolean prefBluetoothEnable;
    /**
     * Spoken phrase that starts the read-out while isListen is set. Matching is a case-insensitive
     * substring test; the default comes from R.string.main_text.
     */
    private String prefCommandKey;
    /**
     * Wait in milliseconds before reading starts: the "secondDelay" preference, in seconds,
     * multiplied by 1000, so the default "3" gives 3000.
     */
    private Long prefDelay;
    private boolean prefGeneralEnable;
    private String prefGeneralPref;
    private String prefHeadphonePref;
    private boolean prefHeadphoneEnable;
    /**
     * When true, the keyword service is stopped for the length of a session and started again by
     * ClearVals and onDestroy.
     */
    private boolean prefKeywordActive;
    private Locale prefLanguage;
    private String prefListReply;
    private boolean prefMobsOnly;
    private String prefResponseMode;
    /**
     * Filled by FindContact or, for a spoken phone number, by ProcessWhatWasHeard. An empty name
     * together with a non-empty number means a raw number is being used; ClearVals and sendLongSMS
     * reset them.
     */
    private String readContactName;
    private String readContactNumber = "";
    /**
     * True from a mic tap until cancel or cleanup. It chooses the compose wording instead of the
     * reply wording in onInit and in listening case 4.
     */
    private boolean didUserPressMic = false;
    private boolean isDriveMode = false;
    /**
     * "keepOpenKey" preference. When true, CleanUpApp resets the screen to idle instead of
     * finishing, even when the activity was opened for a message.
     */
    private boolean isKeepOpen = false;
    /**
     * Lowercased text that FindContact searched for; the not-found and calling prompts speak it
     * capitalized.
     */
    private String name_to_search = "";
    /**
     * Volume of the session stream before the app changed it; -1 means nothing saved. SetStreams
     * stores it once, and ClearVals restores it and resets the marker.
     */
    private int storeOldAudioLevel = -1;
    /**
     * Last case number run by PerformSpeechActions. The recognition error handler reads it to
     * decide whether to listen again.
     */
    private int rememberLastCase = 0;
    /**
     * 1 during a mic session and 0 otherwise, mirrored into the shared preferences by
     * ReadingTextLock.
     */
    public int ReadingText = 0;
    /**
     * Lets a no-match error retry once for cases outside the fixed re-listen list before the
     * session ends.
     */
    private int noMatchRetryCount = 0;
    /**
     * Set true directly below API 23, otherwise only inside the permission-result callbacks.
     */
    private boolean hasAllPerms = false;
    private ImageView micClick;
    private ProgressBar listeningProgressBar1;
    private TextView txtListening;
    /**
     * True when the message was announced with sender only (case 19); onInit then reads just the
     * body, because the sender was already spoken.
     */
    private boolean isAMessagePreview = false;
    /**
     * Built by GetRecognizer and passed to every startListening call.
     */
    private Intent recognizerIntent;
    private InterstitialAd interstitial;
    private SeekBar volControl;
    private AdView adView;
    /**
     * "appUseOldBT" preference. When true, or at API 17 and below, SCO is switched through
     * AudioManager directly instead of through BluetoothHandler.
     */
    private boolean useOldBT;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Below API 23 there are no runtime permissions, so the flag is set at once. From API 23 on,
     * all seven permissions the features use are requested through the helper, and hasAllPerms
     * changes only in the callbacks.
     */
    private void sampleAskMultiplePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.hasAllPerms = true;
        } else {
            askPermissions(new String[]{"android.permission.RECORD_AUDIO", "android.permission.RECEIVE_SMS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS", "android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"}).setPermissionResult(new PermissionResult() {
                public void permissionGranted() {
                    MainActivity.this.hasAllPerms = true;
                }

                // A refusal clears the flag and shows a dialog that leads to this app's system
                // settings page.
                public void permissionNotGranted() {
                    MainActivity.this.hasAllPerms = false;
                    MainActivity.this.ThrowMyErrs();
                }
            }).requestPermission(60);
        }
    }

    /**
     * The OK button and the cancel listener both open this app's details page in system settings,
     * where permissions can be granted; the activity itself stays open.
     */
    public void ThrowMyErrs() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_speech_title));
        alertDialog.setMessage(getResources().getString(R.string.permMsg));
        alertDialog.setButton(getResources().getString(R.string.main_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                MainActivity.mContext.startActivity(i);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent i = new Intent();
                i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                MainActivity.mContext.startActivity(i);
            }
        });
        alertDialog.setIcon(R.drawable.dialog_warning);
        alertDialog.show();
    }

    /**
     * Order matters here. showUserSettings loads useOldBT, the volume and the command key before
     * the Bluetooth handler and SetupActivity use them. It also sets isExpired before
     * ReadIncomingMessage reads it. initView must follow setContentView because it looks up the
     * toolbar and drawer.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUserSettings();
        // The null check keeps a handler that already exists, so repeated setup does not create a
        // second one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && !useOldBT && this.mBluetoothHandler == null) {
            this.mBluetoothHandler = new BluetoothHandler(5000, this.mBluetoothListener);
        }
        setContentView(R.layout.activity_main);
        initView();
        if (this.toolbar != null) {
            this.toolbar.setTitle(getResources().getString(R.string.app_name));
            setSupportActionBar(this.toolbar);
            initDrawer();
        }
        SetupActivity();
        // Assigned only after SetupActivity, which already ran ReadIncomingMessage.
        ma = this;
        MobileAds.initialize(getApplicationContext(), AD_UNIT_ID);
        this.adView = (AdView) findViewById(R.id.relAd);
        this.adView.loadAd(new AdRequest.Builder().build());
        Intent BTBtnClicked = getIntent();
        // A launch flagged BTClicked or Keyword acts as a mic tap, so listening starts without
        // touching the screen; setPressed and invalidate make the button look pressed.
        if (BTBtnClicked.getBooleanExtra("BTClicked", false) || BTBtnClicked.getBooleanExtra("Keyword", false)) {
            this.micClick.performClick();
            this.micClick.setPressed(true);
            this.micClick.invalidate();
        }
        // When no activity can handle the RECOGNIZE_SPEECH action, error dialog 1 offers a store
        // page and then finishes.
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
        if (activities.size() == 0) {
            showERRORMsg(1);
        }
        // Permissions are asked here as well as on each mic tap and each message read.
        if (!this.hasAllPerms) {
            sampleAskMultiplePermission();
        }
    }

    /**
     * Repeats the setup from onCreate against the new intent, without setContentView or the ads,
     * so a new message arriving at a running instance is read the same way.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before SetupActivity: ReadIncomingMessage, onInit, call and sendLongSMS all
        // read getIntent() and must see the new extras.
        setIntent(intent);
        showUserSettings();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && !useOldBT && this.mBluetoothHandler == null) {
            this.mBluetoothHandler = new BluetoothHandler(5000, this.mBluetoothListener);
        }
        initView();
        if (this.toolbar != null) {
            this.toolbar.setTitle("Text Aloud");
            setSupportActionBar(this.toolbar);
            initDrawer();
        }
        SetupActivity();
        ma = this;
        Intent BTBtnClicked = getIntent();
        if (BTBtnClicked.getBooleanExtra("BTClicked", false) || BTBtnClicked.getBooleanExtra("Keyword", false)) {
            this.micClick.performClick();
            this.micClick.setPressed(true);
            this.micClick.invalidate();
        }
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
        if (activities.size() == 0) {
            showERRORMsg(1);
        }
        if (!this.hasAllPerms) {
            sampleAskMultiplePermission();
        }
    }

    /**
     * Returns the cached listener, creating it on first use; unlike getSpeechRecognizer it does
     * not attach it to a recognizer.
     */
    private RecognitionListener getSpeechRecognizerListner() {
        if (this.mSpeechRecognizerListner == null) {
            this.mSpeechRecognizerListner = new SpeechRecognitionListener();
        }
        return this.mSpeechRecognizerListner;
    }

    /**
     * Creates the recognizer only when sr is null, but attaches a new listener on every call, so
     * after any call mSpeechRecognizerListner is non-null.
     */
    private SpeechRecognizer getSpeechRecognizer() {
        if (this.sr == null) {
            this.sr = SpeechRecognizer.createSpeechRecognizer(mContext);
        }
        this.mSpeechRecognizerListner = new SpeechRecognitionListener();
        this.sr.setRecognitionListener(this.mSpeechRecognizerListner);
        return this.sr;
    }

    /**
     * Destroying and nulling sr makes the next getSpeechRecognizer create a fresh recognizer.
     */
    public void stopRecognition() {
        if (this.sr != null) {
            this.sr.destroy();
            this.sr = null;
        }
    }

    /**
     * Handles one batch of recognition results, final or partial. Words are matched as
     * case-insensitive substrings, so a command word anywhere in the phrase counts. Most branches
     * clear their flag and move on with ReadTextOutLoud and a case number; unmatched answers end
     * the session through CleanUpApp.
     */
    public void ProcessWhatWasHeard(Bundle results) {
        // Stopping the no-speech timer first keeps it from firing CleanUpApp in the middle of the
        // step that follows.
        if (this.mIsCountDownOn) {
            this.timer.cancel();
            this.mIsCountDownOn = false;
        }
        // The key is SpeechRecognizer.RESULTS_RECOGNITION; hypotheses come best first.
        ArrayList<String> text = results.getStringArrayList("results_recognition");
        String rec = "";
        // Dictation and contact commands use only the top hypothesis. Other states join every
        // hypothesis with no separator, so a word in any alternative still matches: ["repeat",
        // "reply"] becomes "repeatreply".
        if (this.isReply || this.isInitiate) {
            rec = text.get(0);
            this.replyText = text.get(0);
            this.replyText = toSentenceCase(this.replyText);
        } else {
            for (int i = 0; i < text.size(); i++) {
                rec = rec + text.get(i);
            }
        }
        // Command key heard while waiting for it: case 1 reads the whole message.
        if (this.isListen && rec.toLowerCase(Locale.getDefault()).contains(this.prefCommandKey.toLowerCase())) {
            ReadTextOutLoud(getResources().getString(R.string.main_auto_readout), 1);
            this.isListen = false;
        } else if (this.isRepeatReply && rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_reply))) {
            ReadTextOutLoud(getResources().getString(R.string.main_ready_for_reply), 3);
            this.isRepeatReply = false;
        } else if (this.isRepeatReply && rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_repeat))) {
            ReadTextOutLoud(getResources().getString(R.string.main_auto_readout), 1);
            this.isListen = false;
            this.isRepeatReply = false;
        } else if (this.isRepeatReply && rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_call))) {
            ReadTextOutLoud(getResources().getString(R.string.main_calling), 9);
            this.isListen = false;
            this.isRepeatReply = false;
        } else if (this.isRepeatReply && !rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_reply)) && !rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_repeat)) && !rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_call))) {
            this.isRepeatReply = false;
            isCurrentlySpeaking = false;
            CleanUpApp();
        } else if (this.isReply) {
            ReadTextOutLoud(getResources().getString(R.string.main_send_cancel_try), 5);
            this.isReply = false;
        } else if (this.isReplyCommand) {
            if (rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_try_again))) {
                ReadTextOutLoud(getResources().getString(R.string.main_ok_ready), 3);
                this.isReplyCommand = false;
            } else if (rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_send_text))) {
                // Goes to readContactNumber when a contact was chosen, otherwise to the sender's
                // "numDigits" extra.
                sendLongSMS(this.replyText);
                showToastMessage(getResources().getString(R.string.main_message_sent));
                ReadTextOutLoud(getResources().getString(R.string.main_message_sent), 7);
                this.isReplyCommand = false;
            } else if (rec.toLowerCase(Locale.getDefault()).contains(getResources().getString(R.string.main_lower_repeat))) {
                ReadTextOutLoud(getResources().getString(R.string.main_send_cancel_try), 5);
                this.isReply = false;
            } else {
                this.isReplyCommand = false;
                isCurrentlySpeaking = false;
                CleanUpApp();
            }
        } else if (this.isInitiate) {
            String nameNoCommand;
            if (rec.toLowerCase().contains(getResources().getString(R.string.main_lower_call) + " ")) {
                nameNoCommand = rec.toLowerCase().substring(rec.toLowerCase().indexOf(getResources().getString(R.string.main_lower_call) + " "));
                nameNoCommand = nameNoCommand.toLowerCase().replace(getResources().getString(R.string.main_lower_call) + " ", "");
                // Clears readContactName and readContactNumber, then fills them from the first
                // matching contact, if there is one.
                FindContact(nameNoCommand);
                // When no contact matched but the spoken text passes isPhoneNumberValid, such as
                // "5551234567", that number is used directly and case 16 asks to confirm the call.
                if (isPhoneNumberValid(nameNoCommand) && this.readContactName == "" && this.readContactNumber == "") {
                    this.readContactName = "";
                    this.readContactNumber = nameNoCommand;
                    ReadTextOutLoud(" " + getResources().getString(R.string.main_upper_call) + " " + this.readContactNumber, 16);
                } else if (this.readContactName.isEmpty()) {
                    showToastMessage(WordUtils.capitalize(this.name_to_search) + " " + getResources().getString(R.string.main_not_found));
                    if (nameNoCommand.toLowerCase().contains(getResources().getString(R.string.main_cancel))) {
                        isCurrentlySpeaking = false;
                        CleanUpApp();
                    } else {
                        ReadTextOutLoud(WordUtils.capitalize(this.name_to_search) + " " + getResources().getString(R.string.main_not_found_try_again), 14);
                    }
                    this.name_to_search = "";
                } else {
                    ReadTextOutLoud(" " + getResources().getString(R.string.main_upper_call) + " " + WordUtils.capitalize(this.readContactName), 16);
                }
            } else if (rec.toLowerCase().contains(getResources().getString(R.string.main_lower_text) + " ")) {
                nameNoCommand = rec.toLowerCase().substring(rec.toLowerCase().indexOf(getResources().getString(R.string.main_lower_text) + " "));
                nameNoCommand = nameNoCommand.toLowerCase().replace(getResources().getString(R.string.main_lower_text) + " ", "");
                FindContact(nameNoCommand);
                if (isPhoneNumberValid(nameNoCommand) && this.readContactName == "" && this.readContactNumber == "") {
                    this.readContactName = "";
                    this.readContactNumber = nameNoCommand;
                    ReadTextOutLoud(getResources().getString(R.string.main_upper_text) + " " + this.readContactNumber, 12);
                } else if (this.readContactName.isEmpty()) {
                    showToastMessage(WordUtils.capitalize(this.name_to_search) + " " + getResources().getString(R.string.main_not_found));
                    if (rec.toLowerCase().contains(getResources().getString(R.string.main_cancel))) {
                        isCurrentlySpeaking = false;
                        CleanUpApp();
                    } else {
                        ReadTextOutLoud(WordUtils.capitalize(this.name_to_search) + " " + getResources().getString(R.string.main_not_found_try_again), 14);
                    }
                    this.name_to_search = "";
                } else {
                    ReadTextOutLoud(getResources().getString(R.string.main_upper_text) + " " + WordUtils.capitalize(this.readContactName), 12);
                }
            } else if (rec.toLowerCase().contains(getResources().getString(R.string.main_cancel))) {
                CleanUpApp();
            } else {
                ReadTextOutLoud(getResources().getString(R.string.main_command_not_found), 18);
            }
            // Cleared after every outcome; the case that runs next sets whatever flag it needs.
            this.isInitiate = false;
        } else if (this.isYesNo) {
            if (rec.toLowerCase().contains(getResources().getString(R.string.main_yes))) {
                ReadTextOutLoud(getResources().getString(R.string.main_ready_for_message), 3);
                this.isYesNo = false;
            } else if (rec.toLowerCase().contains(getResources().getString(R.string.main_no))) {
                ReadTextOutLoud(getResources().getString(R.string.main_say_command), 10);
                this.isYesNo = false;
            } else {
                this.isYesNo = false;
                isCurrentlySpeaking = false;
                CleanUpApp();
            }
        } else if (this.isCallYesNo) {
            if (rec.toLowerCase().contains(getResources().getString(R.string.main_yes))) {
                // No name but a number means a raw spoken number, so the number itself is spoken.
                if (this.readContactName == "" && this.readContactNumber != "") {
                    ReadTextOutLoud(getResources().getString(R.string.main_calling) + " " + this.readContactNumber, 11);
                } else {
                    ReadTextOutLoud(getResources().getString(R.string.main_calling) + " " + WordUtils.capitalize(this.readContactName), 11);
                }
                this.isCallYesNo = false;
            } else if (rec.toLowerCase().contains(getResources().getString(R.string.main_no))) {
                ReadTextOutLoud(getResources().getString(R.string.main_say_command), 10);
                this.isCallYesNo = false;
            } else {
                this.isCallYesNo = false;
                isCurrentlySpeaking = false;
                CleanUpApp();
            }
        } else if (this.isContactNotFound) {
            if (rec.toLowerCase().contains(getResources().getString(R.string.main_lower_try_again))) {
                ReadTextOutLoud(getResources().getString(R.string.main_set_listen_command_compose), 10);
                this.isContactNotFound = false;
            } else {
                this.isContactNotFound = false;
                isCurrentlySpeaking = false;
                CleanUpApp();
            }
        } else if (this.isMessagePreviewYesNo) {
            if (rec.toLowerCase().contains(getResources().getString(R.string.main_yes))) {
                ReadTextOutLoud(getResources().getString(R.string.main_auto_readout), 1);
                this.isMessagePreviewYesNo = false;
            } else {
                this.isMessagePreviewYesNo = false;
                isCurrentlySpeaking = false;
                CleanUpApp();
            }
        } else {
            isCurrentlySpeaking = false;
            CleanUpApp();
        }
    }

    /**
     * Finishes this instance and starts a new one with the same intent.
     */
    public void restartInLanguage(String localeCode) {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Accepts exactly ten digits grouped 3-3-4, with optional parentheses around the first group
     * and an optional single dash or space between groups. "(555) 123-4567", "555-123-4567" and
     * "5551234567" match; a leading +1 or seven digits do not.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        boolean isValid = false;
        if (Pattern.compile("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$").matcher(phoneNumber).matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Finds the views, attaches the listeners, runs the logo animations and the rating setup, and
     * ends with ReadIncomingMessage. An exception anywhere in these steps is caught and shown as a
     * toast.
     */
    @SuppressLint({"NewApi"})
    public void SetupActivity() {
        // StatePhoneReceiver's constructor, a few lines down, replaces this value with the
        // activity.
        mContext = getApplicationContext();
        try {
            this.volControl = (SeekBar) findViewById(R.id.volbar1);
            // Needs volControl, found just above; the slider is scaled to the music stream until
            // SetStreams rescales it.
            SetVolGraphic();
            this.volControl.setOnSeekBarChangeListener(new VolumeControlBar());
            this.listeningProgressBar1 = (ProgressBar) findViewById(R.id.listeningProgressBar1);
            this.txtListening = (TextView) findViewById(R.id.txtlistening);
            this.txtListening.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Nexa Light.otf"));
            this.micClick = (ImageView) findViewById(R.id.micClick);
            this.micClick.setVisibility(View.VISIBLE);
            TextView myLogo = (TextView) findViewById(R.id.myLogo);
            myLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            myLogo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse("market://details?id=com.speakeazy.speakdrivetext"));
                    startActivity(i);
                }
            });
            findViewById(R.id.myLogo2).clearAnimation();
            // Slides the second logo in from 800 px to the left over 3000 ms with a bounce,
            // holding the end position.
            TranslateAnimation translation = new TranslateAnimation(-800.0f, 0.0f, 0.0f, 0.0f);
            translation.setDuration(3000);
            translation.setFillAfter(true);
            translation.setInterpolator(new BounceInterpolator());
            findViewById(R.id.myLogo2).startAnimation(translation);
            findViewById(R.id.myLogo2).setVisibility(View.GONE);
            this.myPhoneStateListener = new StatePhoneReceiver(this);
            this.manager = (TelephonyManager) getSystemService("phone");
            Animation myListenAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
            // The first tap starts a session: lock flag set, audio configured, focus taken, pulse
            // animation, then case 18 speaks the command prompt and its done handler starts
            // listening with case 10. A tap during a session cancels it through CleanUpMic.
            this.micClick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Permissions are requested on each tap; the session starts only if
                    // hasAllPerms is already true when the check below runs.
                    MainActivity.this.sampleAskMultiplePermission();
                    if (MainActivity.this.hasAllPerms) {
                        if (MainActivity.this.didUserPressMic) {
                            MainActivity.this.CleanUpMic();
                            v.clearAnimation();
                            MainActivity.this.showToastMessage("Cancelled");
                            MainActivity.this.didUserPressMic = false;
                        } else {
                            MainActivity.this.ReadingText = 1;
                            MainActivity.this.ReadingTextLock(MainActivity.this.ReadingText);
                            MainActivity.this.didUserPressMic = true;
                            MainActivity.this.ConfigureApp();
                            MainActivity.this.getAudioFocus();
                            v.startAnimation(myListenAnimation);
                            MainActivity.this.PerformSpeechActions(18);
                        }
                    }
                }
            });
            Window win = getWindow();
            // With the preference on, the window shows over the lock screen and dismisses the
            // keyguard, so a message can be read on a locked phone.
            if (this.prefReadWhenLocked) {
                win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
            new AppRate(this).setShowIfAppHasCrashed(false).setMinDaysUntilPrompt(0).setMinLaunchesUntilPrompt(5).init();
            // Runs last because it needs the views and listeners set up above.
            ReadIncomingMessage();
        } catch (Exception e) {
            showToastMessage(getResources().getString(R.string.main_application_died) + e);
        }
    }

    /**
     * Returns the width in pixels of the default display.
     */
    private int getDisplayWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Picks the output stream and mode, saves the previous mode and volume, and syncs the slider.
     * With Bluetooth voice and the preference on, TTS uses the voice-call stream: MODE_IN_CALL,
     * except on the old Bluetooth path above API 17, where the stream value itself is passed to
     * setMode.
     */
    public void SetStreams() {
        this.am = (AudioManager) getSystemService("audio");
        this.currentAudioMode = this.am.getMode();
        this.voiceConnected = isVoiceConnected();
        if (!this.voiceConnected || !this.prefAudioThruBT) {
            this.StreamType = AudioManager.STREAM_MUSIC;
            this.am.setMode(AudioManager.MODE_CURRENT);
        } else {
            this.StreamType = AudioManager.STREAM_VOICE_CALL;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || !useOldBT) {
                this.am.setMode(AudioManager.MODE_IN_CALL);
            } else {
                this.am.setMode(this.StreamType);
            }
        }
        setVolumeControlStream(this.StreamType);
        int maxVolume = this.am.getStreamMaxVolume(this.StreamType);
        // The pre-session volume is saved only once, so calling this again in the same session
        // does not overwrite it with the level the app itself set.
        if (this.storeOldAudioLevel == -1) {
            this.storeOldAudioLevel = this.am.getStreamVolume(this.StreamType);
        }
        // A stored level of 0 would make prompts silent, so it becomes 6 and is applied at once.
        if (this.prefVolControl == 0) {
            this.prefVolControl = 6;
            this.am.setStreamVolume(this.StreamType, this.prefVolControl, 0);
        }
        // The slider's maximum follows the chosen stream, and its position is the saved
        // preference.
        this.volControl.setMax(maxVolume);
        this.volControl.setProgress(this.prefVolControl);
    }

    /**
     * Scales the slider to the music stream's maximum, for use before any session has picked a
     * stream.
     */
    public void SetVolGraphic() {
        this.am = (AudioManager) getSystemService("audio");
        int maxVolume = this.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.volControl.setMax(maxVolume);
        this.volControl.setProgress(this.prefVolControl);
    }

    /**
     * Prepares a session: stops keyword spotting, takes a wake lock that dims the screen on and
     * wakes it if off, selects streams, applies volume and routes audio to or away from Bluetooth
     * SCO.
     */
    public void ConfigureApp() {
        if (this.prefKeywordActive) {
            disableKeywordSpot();
        }
        mWakeLock = ((PowerManager) mContext.getSystemService("power")).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        mWakeLock.acquire();
        // SetStreams must come first, because it assigns am, StreamType and voiceConnected, which
        // the lines below use.
        SetStreams();
        this.am.setStreamVolume(this.StreamType, this.prefVolControl, 0);
        // Audio not going through Bluetooth: SCO is turned off, directly on the old path or
        // through the handler on the new one.
        if (!this.voiceConnected || !this.prefAudioThruBT) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || useOldBT) {
                this.am.stopBluetoothSco();
                this.am.setBluetoothScoOn(false);
            } else if (this.mBluetoothHandler != null) {
                this.mBluetoothHandler.stopSco();
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || useOldBT) {
            this.am.setBluetoothScoOn(true);
            this.am.startBluetoothSco();
        } else if (!this.mBluetoothHandler.isAudioConnected()) {
            this.mBluetoothHandler.start(mContext);
        }
    }

    /**
     * Entry point for a message passed in the "msg" extra; nothing runs once the trial has
     * expired. Each output route (loudspeaker, Bluetooth, wired headset) has its own enable flag
     * and choice. When the active route's choice is lp_option1 or lp_option3 the message is
     * announced at once; otherwise the recognizer waits for the command key.
     */
    public void ReadIncomingMessage() {
        if (!this.isExpired) {
            this.msg = getIntent().getStringExtra("msg");
            // Launched without a message, for example from the launcher: only the idle text is
            // shown.
            if (this.msg == null) {
                this.txtListening.setText(R.string.main_default_text);
                this.listeningProgressBar1.setVisibility(View.GONE);
            } else {
                sampleAskMultiplePermission();
                if (this.hasAllPerms) {
                    this.listeningProgressBar1.setVisibility(View.VISIBLE);
                    this.listeningProgressBar1.setIndeterminate(true);
                    this.txtListening.setVisibility(View.VISIBLE);
                    this.micClick.clearAnimation();
                    this.micClick.setVisibility(View.GONE);
                    this.txtListening.setText(getResources().getString(R.string.main_say) + " " + this.prefCommandKey);
                    ConfigureApp();
                    try {
                        // Pauses the calling thread, the main thread when reached from onCreate,
                        // for prefDelay ms (3000 by default); an interrupt just ends the wait
                        // early.
                        Thread.sleep(this.prefDelay);
                    } catch (InterruptedException e) {
                    }
                    getAudioFocus();
                    isCurrentlySpeaking = true;
                    AudioManager am1 = (AudioManager) getSystemService("audio");
                    // Route tests: loudspeaker means no Bluetooth voice and no wired headset,
                    // Bluetooth means voiceConnected, headphones means a wired headset. Bluetooth
                    // and headphones can both be true at once.
                    if ((this.prefGeneralEnable && !this.voiceConnected && !am1.isWiredHeadsetOn() && (this.prefGeneralPref.contentEquals(getResources().getString(R.string.lp_option1)) || this.prefGeneralPref.contentEquals(getResources().getString(R.string.lp_option3)))) || ((this.prefBluetoothEnable && this.voiceConnected && (this.prefBluetoothPref.contentEquals(getResources().getString(R.string.lp_option1)) || this.prefBluetoothPref.contentEquals(getResources().getString(R.string.lp_option3)))) || (this.prefHeadphoneEnable && am1.isWiredHeadsetOn() && (this.prefHeadphonePref.contentEquals(getResources().getString(R.string.lp_option1)) || this.prefHeadphonePref.contentEquals(getResources().getString(R.string.lp_option3)))))) {
                        // True only when no active route chose lp_option1. In that case case 1
                        // reads sender and body at once; otherwise case 19 speaks only the sender
                        // and asks whether to hear the message.
                        if ((!this.prefGeneralEnable || this.voiceConnected || am1.isWiredHeadsetOn() || !this.prefGeneralPref.contentEquals(getResources().getString(R.string.lp_option1))) && ((!this.prefBluetoothEnable || !this.voiceConnected || !this.prefBluetoothPref.contentEquals(getResources().getString(R.string.lp_option1))) && (!this.prefHeadphoneEnable || !am1.isWiredHeadsetOn() || !this.prefHeadphonePref.contentEquals(getResources().getString(R.string.lp_option1))))) {
                            this.isAMessagePreview = false;
                            ReadTextOutLoud(getResources().getString(R.string.main_auto_readout), 1);
                        } else {
                            this.isAMessagePreview = true;
                            ReadTextOutLoud(getResources().getString(R.string.main_auto_readout), 19);
                        }
                        this.isListen = false;
                        // The automatic reply goes out as soon as reading starts, or before
                        // listening in the branch below.
                        if (this.prefAutoOnOff) {
                            sendAutoReply();
                        }
                    } else {
                        if (this.prefAutoOnOff) {
                            sendAutoReply();
                        }
                        // Listening for the command key: isListen must be set before
                        // GetRecognizer, which turns dictation mode on when it sees it.
                        if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                            this.isListen = true;
                            try {
                                GetRecognizer(true);
                                this.sr.startListening(this.recognizerIntent);
                                this.isEndOfSpeech = false;
                                return;
                            } catch (Exception e) {
                                showLog("ERROR");
                                showERRORMsg(2);
                                return;
                            }
                        } else {
                            isCurrentlySpeaking = false;
                            CleanUpApp();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the interstitial only once it has finished loading.
     */
    public void displayInterstitial() {
        if (this.interstitial.isLoaded()) {
            this.interstitial.show();
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the given activity's window.
     */
    public void setKeepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Always false below API 14. Otherwise any connection state other than 0 for profile 1
     * counts as connected. An exception, such as on a device with no Bluetooth adapter, gives
     * false.
     */
    @SuppressLint({"NewApi"})
    public boolean isVoiceConnected() {
        boolean connected = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }
        try {
            if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED) {
                connected = true;
            }
            return connected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Transient focus on the session stream; am and StreamType must already have been set by
     * SetStreams.
     */
    private void getAudioFocus() {
        this.am.requestAudioFocus(this.focusChangeListener, this.StreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void dropAudioFocus() {
        this.am.abandonAudioFocus(this.focusChangeListener);
    }

    /**
     * The "utteranceId" entry is the id the completion listeners receive, which is how setTts
     * knows which prompt ended. STREAM_VOICE_CALL, or the raw value 6, passes through unchanged,
     * ring stays ring, and anything else is sent to music. QUEUE_FLUSH drops anything still
     * queued.
     */
    private void speakWords(String speech, String inDone) {
        if (speech != null) {
            HashMap<String, String> myHash = new HashMap<>();
            myHash.put("utteranceId", inDone);
            if (this.StreamType == AudioManager.STREAM_VOICE_CALL || this.StreamType == 6) {
                myHash.put("streamType", String.valueOf(this.StreamType));
            } else if (this.StreamType == AudioManager.STREAM_RING) {
                myHash.put("streamType", String.valueOf(AudioManager.STREAM_RING));
            } else {
                myHash.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
            }
            this.myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, myHash);
        }
    }

    /**
     * Runs once per new engine when it is ready; a failed init speaks nothing, so the session
     * continues only if the engine succeeds. It sets the language, attaches the completion
     * listener and speaks the prompt chosen by whichever say* counter is 1.
     */
    public void onInit(int initStatus) {
        if (initStatus == TextToSpeech.SUCCESS) {
            setTTSLanguage();
            if (this.sayText != 1) {
                if (this.sayReply == 1) {
                    // The listener goes on before speak so this utterance's completion reaches
                    // setTts's handler.
                    synchronized (mContext) {
                        setTts();
                    }
                    // Wording differs between replying to a received message and composing after a
                    // mic tap.
                    if (!this.didUserPressMic) {
                        speakWords(getResources().getString(R.string.main_ready_for_reply), "sayReply");
                    } else {
                        speakWords(getResources().getString(R.string.main_ready_for_message), "sayReply");
                    }
                    this.sayReply = 0;
                } else if (this.sayReplyPreview == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    speakWords(getResources().getString(R.string.main_preview) + this.replyText + ".  " + getResources().getString(R.string.main_send_cancel_try), "sayReplyPreview");
                    this.sayReplyPreview = 0;
                } else if (this.saySent == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    speakWords(getResources().getString(R.string.main_message_sent), "messageSent");
                    this.saySent = 0;
                } else if (this.sayYesNo == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    // With no contact name the number is spoken instead: "Text 5551234567? ..."
                    // rather than a name.
                    if (this.readContactName == "" && this.readContactNumber != "") {
                        speakWords(getResources().getString(R.string.main_upper_text) + " " + this.readContactNumber + "? " + getResources().getString(R.string.main_say_yes_no_cancel), "sayYesNo");
                    } else {
                        speakWords(getResources().getString(R.string.main_upper_text) + " " + WordUtils.capitalize(this.readContactName) + "? " + getResources().getString(R.string.main_say_yes_no_cancel), "sayYesNo");
                    }
                    this.sayYesNo = 0;
                } else if (this.sayCallYesNo == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    if (this.readContactName == "" && this.readContactNumber != "") {
                        speakWords(getResources().getString(R.string.main_upper_call) + " " + this.readContactNumber + "? " + getResources().getString(R.string.main_say_yes_no_cancel), "sayCallYesNo");
                    } else {
                        speakWords(getResources().getString(R.string.main_upper_call) + " " + WordUtils.capitalize(this.readContactName) + "? " + getResources().getString(R.string.main_say_yes_no_cancel), "sayCallYesNo");
                    }
                    this.sayCallYesNo = 0;
                } else if (this.sayContactNotFound == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    speakWords(getResources().getString(R.string.main_contact_not_found), "sayContactNotFound");
                    this.sayContactNotFound = 0;
                } else if (this.sayCallingContact == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    speakWords(getResources().getString(R.string.main_calling) + " " + WordUtils.capitalize(this.name_to_search), "sayCallingContact");
                    this.sayCallingContact = 0;
                } else if (this.sayCommand == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    speakWords(getResources().getString(R.string.main_say_a_command), "sayCommand");
                    this.sayCommand = 0;
                } else if (this.sayMessagePreview == 1) {
                    synchronized (mContext) {
                        setTts();
                    }
                    // "num" is the sender label from the intent. WordUtils.capitalize uppercases
                    // the first letter of each word, so "john smith" is spoken as "John Smith".
                    String nm = getIntent().getStringExtra("num");
                    speakWords(getResources().getString(R.string.main_message_from) + " " + WordUtils.capitalize(nm) + ". " + getResources().getString(R.string.main_message_preview_hear), "sayMessagePreview");
                    this.sayMessagePreview = 0;
                }
            } else {
                synchronized (mContext) {
                    setTts();
                }
                Intent in = getIntent();
                this.msg = in.getStringExtra("msg");
                String nm = in.getStringExtra("num");
                // Auto-reply mode just reads the message, and its done handler then ends the
                // session. Otherwise the repeat/reply/call/ignore options follow. A preview reads
                // only the body, because case 19 already gave the sender.
                if (this.prefAutoOnOff) {
                    if (this.isAMessagePreview) {
                        speakWords(getResources().getString(R.string.main_message) + this.msg, "sayText");
                    } else {
                        speakWords(getResources().getString(R.string.main_from) + nm + ".  " + getResources().getString(R.string.main_message) + this.msg, "sayText");
                    }
                } else if (this.isAMessagePreview) {
                    speakWords(getResources().getString(R.string.main_message) + this.msg + ".  " + getResources().getString(R.string.main_repeat_reply_call_ignore), "sayText");
                } else {
                    speakWords(getResources().getString(R.string.main_from) + nm + ".  " + getResources().getString(R.string.main_message) + this.msg + ".  " + getResources().getString(R.string.main_repeat_reply_call_ignore), "sayText");
                }
                this.sayText = 0;
            }
        }
    }

    /**
     * If the default voice's language is available (a result of 0 or more, with or without its
     * country), that language is set; otherwise the TTS data installer is opened.
     */
    public void setTTSLanguage() {
        if (this.myTTS.isLanguageAvailable(this.myTTS.getDefaultVoice().getLocale()) >= 0) {
            this.myTTS.setLanguage(this.myTTS.getDefaultVoice().getLocale());
        } else {
            Intent installIntent = new Intent();
            installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(installIntent);
        }
    }

    /**
     * Builds the recognition intent: default locale, free-form model, up to 10 results and partial
     * results on. Partial results let onPartialResults act on a command word before the user stops
     * talking.
     */
    public void GetRecognizer(boolean isDictate) {
        getSpeechRecognizer();
        this.recognizerIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        this.recognizerIntent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", this.prefLanguage);
        this.recognizerIntent.putExtra("calling_package", getPackageName());
        this.recognizerIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        // Dictation mode is always on while waiting for the command key; other states use it
        // unless the response-mode preference is the normal-time value.
        if (this.isListen) {
            this.recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);
        } else {
            if (!this.prefResponseMode.contentEquals(getResources().getString(R.string.normalTime))) {
                this.recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);
            } else {
                this.recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", false);
            }
        }
        this.recognizerIntent.putExtra("android.speech.extra.MAX_RESULTS", 10);
        this.recognizerIntent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
    }

    /**
     * One step of the spoken dialogue. Cases 1, 3, 5, 7, 11, 12, 14, 16, 18 and 19 set a say*
     * counter and build a new engine that speaks in onInit; 2, 4, 6, 10, 13, 15, 17 and 20 set an
     * is* flag and listen; 8 ends the session and 9 calls the sender. rememberLastCase records the
     * step for retries.
     */
    public void PerformSpeechActions(int inCode) {
        isCurrentlySpeaking = true;
        switch (inCode) {
            // Case 0 shares case 1's read-out.
            case 0:
            case 1:
                this.micClick.setVisibility(View.GONE);
                this.sayText = 1;
                synchronized (mContext) {
                    // The counter set just above is what onInit reads to choose the prompt, so it
                    // must be set before the engine is built.
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 1;
                return;
            // Listening cases start the recognizer right away; a startListening failure shows
            // error dialog 2, which leads to the language settings.
            case 2:
                this.txtListening.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setIndeterminate(true);
                this.micClick.setVisibility(View.GONE);
                this.txtListening.setText(getResources().getString(R.string.main_set_repeat_reply));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isRepeatReply = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                }
                this.rememberLastCase = 2;
                return;
            case 3:
                this.sayReply = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 3;
                return;
            case 4:
                this.micClick.clearAnimation();
                this.micClick.setVisibility(View.GONE);
                this.txtListening.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setIndeterminate(true);
                if (!this.didUserPressMic) {
                    this.txtListening.setText(getResources().getString(R.string.main_set_listen_reply));
                } else {
                    this.txtListening.setText(getResources().getString(R.string.main_set_listen_compose));
                }
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isReply = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                }
                this.rememberLastCase = 4;
                return;
            case 5:
                this.sayReplyPreview = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 5;
                return;
            case 6:
                this.txtListening.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setIndeterminate(true);
                this.txtListening.setText(getResources().getString(R.string.main_set_listen_command));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isReplyCommand = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                }
                this.rememberLastCase = 6;
                return;
            case 7:
                this.saySent = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 7;
                return;
            case 8:
                isCurrentlySpeaking = false;
                CleanUpApp();
                this.rememberLastCase = 8;
                return;
            case 9:
                // The empty string makes call() fall back to the sender's "numDigits" extra.
                call("");
                this.rememberLastCase = 9;
                return;
            case 10:
                this.listeningProgressBar1.setVisibility(View.VISIBLE);
                this.listeningProgressBar1.setIndeterminate(true);
                this.txtListening.setVisibility(View.VISIBLE);
                this.txtListening.setText(getResources().getString(R.string.main_set_listen_command_compose));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isInitiate = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                    this.rememberLastCase = 10;
                    return;
                }
                // Without a recognizer this falls through to the next case
            case 11:
                this.sayCallingContact = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 11;
                return;
            case 12:
                this.sayYesNo = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 12;
                return;
            case 13:
                this.txtListening.setVisibility(View.VISIBLE);
                this.txtListening.setText(getResources().getString(R.string.main_set_listen_command));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isYesNo = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                    this.rememberLastCase = 13;
                    return;
                }
                // Without a recognizer this falls through to the next case
            case 14:
                this.sayContactNotFound = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 14;
                return;
            case 15:
                this.txtListening.setVisibility(View.VISIBLE);
                this.txtListening.setText(getResources().getString(R.string.main_set_listen_command));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isContactNotFound = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                    this.rememberLastCase = 15;
                    return;
                }
                // Without a recognizer this falls through to the next case
            case 16:
                this.sayCallYesNo = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 16;
                return;
            case 17:
                this.txtListening.setVisibility(View.VISIBLE);
                this.txtListening.setText(getResources().getString(R.string.main_set_listen_command));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isCallYesNo = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                    this.rememberLastCase = 17;
                    return;
                }
                // Without a recognizer this falls through to the next case
            case 18:
                this.sayCommand = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 18;
                return;
            case 19:
                this.micClick.setVisibility(View.GONE);
                this.sayMessagePreview = 1;
                synchronized (mContext) {
                    this.myTTS = new TextToSpeech(this, this);
                }
                this.rememberLastCase = 19;
                return;
            case 20:
                this.txtListening.setVisibility(View.VISIBLE);
                this.txtListening.setText(getResources().getString(R.string.main_auto_readout));
                if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    this.isMessagePreviewYesNo = true;
                    try {
                        GetRecognizer(true);
                        this.sr.startListening(this.recognizerIntent);
                        this.isEndOfSpeech = false;
                    } catch (Exception e) {
                        showLog("ERROR");
                        showERRORMsg(2);
                    }
                    this.rememberLastCase = 20;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps each finished utterance id to the next step. API 15 and above use
     * UtteranceProgressListener, which also ends the session on a speech error; older versions use
     * OnUtteranceCompletedListener with the same mapping. Work is posted to the UI thread because
     * each next step changes views.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void setTts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.myTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String utteranceId) {
                }

                // Next steps: sayText→2, sayReply→4, sayReplyPreview→6, messageSent→8,
                // sayYesNo→13, sayCallYesNo→17, sayContactNotFound→15, sayCommand→10,
                // sayMessagePreview→20, and sayCallingContact dials.
                public void onDone(final String uttId) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // After a full read-out, auto-reply mode ends the session; otherwise
                            // this engine is shut down and case 2 listens for repeat, reply or
                            // call.
                            if (uttId.equalsIgnoreCase("sayText")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.prefAutoOnOff) {
                                    MainActivity.isCurrentlySpeaking = false;
                                    MainActivity.this.CleanUpApp();
                                } else {
                                    if (MainActivity.this.myTTS != null) {
                                        MainActivity.this.myTTS.stop();
                                        MainActivity.this.myTTS.shutdown();
                                    }
                                    MainActivity.this.PerformSpeechActions(2);
                                }
                            } else if (uttId.equalsIgnoreCase("sayReply")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(4);
                            } else if (uttId.equalsIgnoreCase("sayReplyPreview")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(6);
                            } else if (uttId.equalsIgnoreCase("messageSent")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(8);
                            } else if (uttId.equalsIgnoreCase("sayYesNo")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(13);
                            } else if (uttId.equalsIgnoreCase("sayCallYesNo")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(17);
                            } else if (uttId.equalsIgnoreCase("sayContactNotFound")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(15);
                            } else if (uttId.equalsIgnoreCase("sayCallingContact")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                // Dials only when a number was found; with none, the dialogue
                                // stops here.
                                if (MainActivity.this.readContactNumber != "") {
                                    MainActivity.this.call(MainActivity.this.readContactNumber);
                                }
                            } else if (uttId.equalsIgnoreCase("sayCommand")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(10);
                            } else if (uttId.equalsIgnoreCase("sayMessagePreview")) {
                                MainActivity.this.DONESPEAKING = true;
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(20);
                            }
                        }
                    });
                }

                // A failed utterance ends the session instead of waiting for a completion that
                // will not come.
                public void onError(String utteranceId) {
                    MainActivity.isCurrentlySpeaking = false;
                    MainActivity.this.CleanUpApp();
                }
            });
            return;
        }
        // Below API 15 only completion is reported, so a failed utterance has no handler here.
        this.myTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            public void onUtteranceCompleted(final String uttId) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (uttId.equalsIgnoreCase("sayText")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.prefAutoOnOff) {
                                MainActivity.isCurrentlySpeaking = false;
                                MainActivity.this.CleanUpApp();
                            } else {
                                if (MainActivity.this.myTTS != null) {
                                    MainActivity.this.myTTS.stop();
                                    MainActivity.this.myTTS.shutdown();
                                }
                                MainActivity.this.PerformSpeechActions(2);
                            }
                        } else if (uttId.equalsIgnoreCase("sayReply")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(4);
                        } else if (uttId.equalsIgnoreCase("sayReplyPreview")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(6);
                        } else if (uttId.equalsIgnoreCase("messageSent")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(8);
                        } else if (uttId.equalsIgnoreCase("sayYesNo")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(13);
                        } else if (uttId.equalsIgnoreCase("sayCallYesNo")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(17);
                        } else if (uttId.equalsIgnoreCase("sayContactNotFound")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(15);
                        } else if (uttId.equalsIgnoreCase("sayCallingContact")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            if (MainActivity.this.readContactNumber != "") {
                                MainActivity.this.call(MainActivity.this.readContactNumber);
                            }
                        } else if (uttId.equalsIgnoreCase("sayCommand")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(10);
                        } else if (uttId.equalsIgnoreCase("sayMessagePreview")) {
                            MainActivity.this.DONESPEAKING = true;
                            if (MainActivity.this.myTTS != null) {
                                MainActivity.this.myTTS.stop();
                                MainActivity.this.myTTS.shutdown();
                            }
                            MainActivity.this.PerformSpeechActions(20);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels a mic session without finishing the activity: idle screen, recognizer torn down,
     * speech stopped, SCO and audio mode restored, focus and wake lock released, then ClearVals.
     */
    private void CleanUpMic() {
        this.txtListening.setVisibility(View.VISIBLE);
        this.txtListening.setText(R.string.main_default_text);
        this.listeningProgressBar1.setVisibility(View.GONE);
        this.listeningProgressBar1.setIndeterminate(false);
        this.didUserPressMic = false;
        isCurrentlySpeaking = false;
        this.isAMessagePreview = false;
        // A non-null listener means recognition may have been started. After these calls sr still
        // refers to the destroyed recognizer, which the next block nulls.
        if (this.mSpeechRecognizerListner != null) {
            getSpeechRecognizer().stopListening();
            getSpeechRecognizer().cancel();
            getSpeechRecognizer().destroy();
            this.mSpeechRecognizerListner = null;
        }
        if (this.sr != null) {
            this.sr.destroy();
            this.sr = null;
        }
        if (this.myTTS != null) {
            this.myTTS.stop();
        }
        this.am = (AudioManager) getSystemService("audio");
        if (this.voiceConnected) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || useOldBT) {
                this.am.setBluetoothScoOn(false);
                this.am.stopBluetoothSco();
            } else if (this.mBluetoothHandler != null) {
                this.mBluetoothHandler.stopSco();
            }
        }
        // Puts back the mode saved by SetStreams.
        this.am.setMode(this.currentAudioMode);
        dropAudioFocus();
        releaseCpuLock();
        ClearVals();
    }

    /**
     * Starts the keyword-spotting service; ClearVals and onDestroy call this when the keyword
     * preference is on.
     */
    public void enableKeywordSpot() {
        startService(new Intent(this, KeywordSpot.class));
    }

    /**
     * Stops the keyword-spotting service; ConfigureApp calls this at the start of a session.
     */
    public void disableKeywordSpot() {
        stopService(new Intent(this, KeywordSpot.class));
    }

    /**
     * Returns the dialogue to its starting state: every prompt counter and listening flag cleared,
     * contact fields emptied, volume restored, the lock preference set to 0 and keyword spotting
     * restarted if enabled.
     */
    private void ClearVals() {
        this.sayText = 0;
        this.sayReply = 0;
        this.sayReplyPreview = 0;
        this.saySent = 0;
        this.sayContactNotFound = 0;
        this.sayYesNo = 0;
        this.sayCallYesNo = 0;

        this.sayCommand = 0;
        this.isListen = false;
        this.isRepeatReply = false;
        this.isReply = false;
        this.isReplyCommand = false;
        this.isInitiate = false;
        this.isContactNotFound = false;
        this.isYesNo = false;
        this.isCallYesNo = false;

        // Example: the user had 9, the session set 6; 9 is written back and the marker goes to -1
        // so the next session saves again.
        if (this.storeOldAudioLevel > -1) {
            this.am.setStreamVolume(this.StreamType, this.storeOldAudioLevel, 0);
            this.storeOldAudioLevel = -1;
        }
        this.readContactNumber = "";
        this.readContactName = "";

        this.sayCallingContact = 0;
        this.rememberLastCase = 0;
        this.ReadingText = 0;
        this.sayMessagePreview = 0;
        this.isMessagePreviewYesNo = false;
        ReadingTextLock(this.ReadingText);
        // CleanUpApp and CleanUpMic both clear didUserPressMic before calling this, so from those
        // paths the keyword check depends only on the preference.
        if (this.prefKeywordActive && !this.didUserPressMic) {
            enableKeywordSpot();
        }
    }

    /**
     * Ends a session. Without a message, or with keep-open set, the screen returns to idle and the
     * recognizer and timer are torn down; otherwise the activity finishes. Either way speech
     * stops, SCO and audio mode are restored, focus and wake lock are released and the values are
     * cleared.
     */
    private void CleanUpApp() {
        // msg is null when the activity was opened from the launcher rather than for a message.
        if (this.isKeepOpen || this.msg == null) {
            this.txtListening.setVisibility(View.VISIBLE);
            this.txtListening.setText(R.string.main_default_text);
            this.micClick.clearAnimation();
            this.micClick.setVisibility(View.VISIBLE);
            this.listeningProgressBar1.setVisibility(View.GONE);
            this.listeningProgressBar1.setIndeterminate(false);
            if (this.mSpeechRecognizerListner != null) {
                getSpeechRecognizer().stopListening();
                getSpeechRecognizer().cancel();
                getSpeechRecognizer().destroy();
                this.mSpeechRecognizerListner = null;
            }
            if (this.sr != null) {
                this.sr.destroy();
                this.sr = null;
            }
            if (mIsCountDownOn) {
                this.timer.cancel();
                this.mIsCountDownOn = false;
            }
        } else {
            // finish() only asks for the activity to close; the rest of the method still runs.
            finish();
        }
        // stop() keeps the engine alive; onDestroy is where shutdown happens.
        if (this.myTTS != null) {
            this.myTTS.stop();
        }
        this.am = (AudioManager) getSystemService("audio");
        if (this.voiceConnected) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || useOldBT) {
                this.am.setBluetoothScoOn(false);
                this.am.stopBluetoothSco();
            } else if (this.mBluetoothHandler != null) {
                this.mBluetoothHandler.stopSco();
            }
        }
        this.am.setMode(this.currentAudioMode);
        dropAudioFocus();
        releaseCpuLock();
        this.didUserPressMic = false;
        ClearVals();
    }

    /**
     * Runs the normal session cleanup and then releases what lasts across sessions: the engine,
     * the wake lock, the lock preference, the Bluetooth handler and the trial dialog.
     */
    public void onDestroy() {
        super.onDestroy();
        // CleanUpApp also restores volume and audio mode, so they are put back even when the
        // activity closes mid-session.
        CleanUpApp();
        if (this.mSpeechRecognizerListner != null) {
            getSpeechRecognizer().stopListening();
            getSpeechRecognizer().cancel();
            getSpeechRecognizer().destroy();
            this.mSpeechRecognizerListner = null;
        }
        if (this.sr != null) {
            this.sr.destroy();
            this.sr = null;
        }
        if (this.myTTS != null) {
            this.myTTS.shutdown();
        }
        releaseCpuLock();
        this.ReadingText = 0;
        ReadingTextLock(this.ReadingText);
        if (this.prefKeywordActive) {
            enableKeywordSpot();
        }
        if (this.mBluetoothHandler != null) {
            this.mBluetoothHandler.stopSco();
            this.mBluetoothHandler.stop();
            this.mBluetoothHandler = null;
        }
        // Dismissing the trial dialog before the window goes away keeps Android from reporting a
        // leaked window.
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    /**
     * Reloads preferences so changes made on the Prefs screen apply; the trial check inside runs
     * again as well.
     */
    public void onResume() {
        super.onResume();
        showUserSettings();
    }

    /**
     * Saves the slider level; commit writes before returning.
     */
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getSharedPreferences("SDTPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("MyVolControl", this.prefVolControl);
        editor.commit();
    }

    /**
     * Fills the drawer list from the menu array and routes taps to selectItem.
     */
    private void initView() {
        this.leftDrawerList = (ListView) findViewById(R.id.left_drawer);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        this.leftSliderData = getResources().getStringArray(R.array.menu_array);
        this.navigationDrawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.leftSliderData);
        this.leftDrawerList.setAdapter(this.navigationDrawerAdapter);
        this.leftDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Labels are compared case-insensitively with menu_2 (help), menu_4 (support email chooser),
     * menu_5 (store page), menu_1 (settings) and menu_3 (what's new); the drawer closes
     * afterwards.
     */
    private void selectItem(int position) {
        this.leftDrawerList.setItemChecked(position, true);
        if (this.leftSliderData[position].equalsIgnoreCase(getResources().getString(R.string.menu_2))) {
            showHelp();
        } else if (this.leftSliderData[position].equalsIgnoreCase(getResources().getString(R.string.menu_4))) {
            Intent send = new Intent("android.intent.action.SENDTO");
            startActivity(Intent.createChooser(send.setData(Uri.parse("mailto:" + Uri.encode("support@textapp.example") + "?subject=" + Uri.encode(getResources().getString(R.string.menu_email)))), getResources().getString(R.string.menu_client)));
        } else if (this.leftSliderData[position].equalsIgnoreCase(getResources().getString(R.string.menu_5))) {
            String appPackageName = getPackageName();
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (this.leftSliderData[position].equalsIgnoreCase(getResources().getString(R.string.menu_1))) {
            Intent i = new Intent(this, Prefs.class);
            startActivityForResult(i, RESULT_SETTINGS);
        } else if (this.leftSliderData[position].equalsIgnoreCase(getResources().getString(R.string.menu_3))) {
            showWhatsNew();
        }
        this.drawerLayout.closeDrawers();
    }

    /**
     * Creates the toolbar toggle that opens and closes the drawer; the overridden callbacks only
     * call through to the parent.
     */
    private void initDrawer() {
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        this.drawerLayout.setDrawerListener(this.drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * syncState after restore makes the toggle icon match the drawer's open or closed state.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The toggle consumes the home-button tap that opens the drawer; other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLog(String msg) {
        Log.d("NewSMSListener", msg);
    }

    /**
     * Uppercases the first character and lowercases the rest, except that the first non-space
     * character after '.', '?' or '!' is uppercased. "hello. how ARE you" becomes "Hello. How are
     * you"; an empty string comes back empty.
     */
    public static String toSentenceCase(String inputString) {
        String result = "";
        if (inputString.length() == 0) {
            return result;
        }
        result = result + Character.toUpperCase(inputString.charAt(0));
        boolean terminalCharacterEncountered = false;
        char[] terminalCharacters = new char[]{'.', '?', '!'};
        // Only spaces are passed over after a terminal mark; any other character is uppercased and
        // ends the wait.
        for (int i = 1; i < inputString.length(); i++) {
            char currentChar = inputString.charAt(i);
            if (terminalCharacterEncountered) {
                if (currentChar == ' ') {
                    result = result + currentChar;
                } else {
                    result = result + Character.toUpperCase(currentChar);
                    terminalCharacterEncountered = false;
                }
            } else {
                result = result + Character.toLowerCase(currentChar);
            }
            for (char c : terminalCharacters) {
                if (currentChar == c) {
                    terminalCharacterEncountered = true;
                    break;
                }
            }
        }
        return result;
    }

    private void showHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.HelpTitle).setMessage(R.string.HelpMessage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Renders the HTML in R.string.WhatsNewMessage in a padded TextView inside a dialog.
     */
    private void showWhatsNew() {
        TextView msg = new TextView(this);
        msg.setText(Html.fromHtml(getText(R.string.WhatsNewMessage).toString()));
        msg.setPadding(35, 35, 35, 35);
        new AlertDialog.Builder(this).setTitle(R.string.WhatsNewTitle).setView(msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * With errorCode == 1 (no speech recognizer) a store page opens; any other value opens the
     * language settings. OK and dismiss both do this and then finish the activity.
     */
    private void showERRORMsg(final int errorCode) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_speech_title));
        if (errorCode == 1) {
            alertDialog.setMessage(getResources().getString(R.string.error_speech_body));
        } else {
            alertDialog.setMessage(getResources().getString(R.string.error_speech_body2));
        }
        alertDialog.setButton(getResources().getString(R.string.main_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (errorCode == 1) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
                    MainActivity.this.startActivity(i);
                    MainActivity.this.finish();
                    return;
                }
                Intent i = new Intent("android.intent.action.MAIN");
                i.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
                MainActivity.this.startActivity(i);
                MainActivity.this.finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (errorCode == 1) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
                    MainActivity.this.startActivity(i);
                    MainActivity.this.finish();
                    return;
                }
                Intent i = new Intent("android.intent.action.MAIN");
                i.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
                MainActivity.this.startActivity(i);
                MainActivity.this.finish();
            }
        });
        alertDialog.setIcon(R.drawable.dialog_warning);
        alertDialog.show();
    }

    /**
     * Records the install date on first run, sets isExpired from it and loads every preference the
     * session uses. Both preference edits shown here use commit, so the flags are stored before
     * anything else reads them.
     */
    private void showUserSettings() {
        // 0 is MODE_PRIVATE, so this is the same store as in onPause and ReadingTextLock.
        SharedPreferences sp = getSharedPreferences("SDTPrefs", 0);
        String inDate = sp.getString("InstallDate", null);
        if (inDate == null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("InstallDate", this.formatter.format(new Date()));
            editor.commit();
        } else {
            Date installDate = null;
            try {
                installDate = this.formatter.parse(inDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Trial period is measured in whole days since the stored install date
            if ((new Date().getTime() - installDate.getTime()) / this.ONE_DAY > 1) {
                this.isExpired = true;
                // Once two whole days have passed the trial is over: stored day D and now D+1
                // 10:00 gives 34 h / 24 = 1, not expired; D+2 00:30 gives 48.5 h / 24 = 2,
                // expired. OK and cancel both open a store page and finish, and the field lets
                // onDestroy dismiss the dialog.
                this.alertDialog = new AlertDialog.Builder(this).create();
                this.alertDialog.setTitle(getResources().getString(R.string.main_trial_expired));
                this.alertDialog.setMessage(getResources().getString(R.string.main_trial_expired_desc));
                this.alertDialog.setButton(getResources().getString(R.string.main_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse("market://details?id=com.speakeazy.speakdrivetext"));
                        MainActivity.this.startActivity(i);
                        MainActivity.this.alertDialog.dismiss();
                        MainActivity.this.finish();
                    }
                });
                this.alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse("market://details?id=com.speakeazy.speakdrivetext"));
                        MainActivity.this.startActivity(i);
                        MainActivity.this.alertDialog.dismiss();
                        MainActivity.this.finish();
                    }
                });
                this.alertDialog.setIcon(R.drawable.dialog_warning);
                this.alertDialog.show();
            } else {
                this.isExpired = false;
            }
        }
        // Applies the current default locale to the resources again; prefLanguage also goes into
        // the recognition intent.
        this.prefLanguage = Locale.getDefault();
        Locale.setDefault(this.prefLanguage);
        Configuration config = new Configuration();
        config.locale = this.prefLanguage;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        this.prefCommandKey = sp.getString("readkey", getResources().getString(R.string.main_text));
        // Seconds from the preference string, for example "5" becomes 5000 ms; a non-numeric value
        // makes Long.parseLong throw.
        this.prefDelay = Long.parseLong(sp.getString("secondDelay", "3"));
        this.prefDelay = this.prefDelay * 1000;
        this.prefReadWhenLocked = sp.getBoolean("appReadWhenLocked", true);
        this.prefAutoOnOff = sp.getBoolean("autoOnOff", false);
        this.prefListReply = sp.getString("listReply", "");
        this.prefAutoMessage = sp.getString("autoMessage", "");
        this.prefGeneralEnable = sp.getBoolean("generalEnable", true);
        this.prefBluetoothEnable = sp.getBoolean("bluetoothEnable", true);
        this.prefHeadphoneEnable = sp.getBoolean("headphoneEnable", true);
        this.prefGeneralPref = sp.getString("generalPref", getResources().getString(R.string.lp_option1));
        this.prefBluetoothPref = sp.getString("bluetoothPref", getResources().getString(R.string.lp_option3));
        this.prefHeadphonePref = sp.getString("headphonePref", getResources().getString(R.string.lp_option3));
        this.prefAudioThruBT = sp.getBoolean("audioThruBT", true);
        this.isDriveMode = sp.getBoolean("driveModeKey", false);
        this.isKeepOpen = sp.getBoolean("keepOpenKey", false);
        this.prefMobsOnly = sp.getBoolean("mobNumsOnly", false);
        this.prefVolControl = sp.getInt("MyVolControl", 6);
        this.prefKeywordActive = sp.getBoolean("keywordActive", false);
        useOldBT = sp.getBoolean("appUseOldBT", false);
        this.prefResponseMode = sp.getString("normalOrLongResponse", getResources().getString(R.string.normalTime));
        // First run: help is shown, the flag is stored and the return skips the what's-new check.
        // onResume right after onCreate calls this again, so that check then runs on the same
        // launch.
        if (sp.getBoolean("isFirstRun", true)) {
            showHelp();
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isFirstRun", false);
            editor.commit();
            return;
        }
        // Shown until the stored number equals the one compared here; writing it stops repeats.
        if (sp.getInt("MatchVersion", 75) != 76) {
            showWhatsNew();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("MatchVersion", 76);
            editor.commit();
        }
    }

    /**
     * Stores the value as "ReadingText" in the shared preferences: 1 when a mic session starts, 0
     * from ClearVals and onDestroy.
     */
    public void ReadingTextLock(int inVal) {
        SharedPreferences.Editor editor = getSharedPreferences("SDTPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("ReadingText", inVal);
        editor.commit();
    }

    /**
     * Nulling the lock makes a second call do nothing.
     */
    static void releaseCpuLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The case runs first and the text second, so this text replaces whatever the case put on
     * screen: case 10 writes main_set_listen_command_compose, then main_say_command replaces it.
     */
    public void ReadTextOutLoud(String msg, Integer inCaseNum) {
        PerformSpeechActions(inCaseNum);
        this.txtListening.setText(msg);
    }

    /**
     * Sends msg as a multipart SMS to the chosen contact or the sender and records it in the sent
     * box.
     */
    public void sendLongSMS(String msg) {
        Intent in = getIntent();
        String num;
        if (!this.readContactNumber.isEmpty()) {
            num = this.readContactNumber;
        } else {
            num = in.getStringExtra("numDigits");
        }
        // Example: "Running late" is sent as "Running late \n " followed by the bracketed
        // signature.
        if (this.isTRIAL) {
            msg = new StringBuilder(String.valueOf(msg)).append(" \n ").append("[Sent by Text Aloud]").toString();
        }
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), 0);
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that does not fit one SMS; each part gets the same "SMS_SENT"
        // broadcast intent, and no delivery reports are asked for.
        ArrayList<String> parts = smsManager.divideMessage(msg);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(sentPI);
        }
        smsManager.sendMultipartTextMessage(num, null, parts, sentIntents, null);
        ContentValues values = new ContentValues();
        values.put("address", num);
        values.put("body", msg);
        getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        this.readContactNumber = "";
    }

    /**
     * With the custom-message choice, the custom text is sent, or the choice's own label if that
     * text is empty; any other choice is sent as it stands.
     */
    public void sendAutoReply() {
        String replyMsg = "";
        if (this.prefListReply.equals(getResources().getString(R.string.main_custom_message))) {
            if ("".equals(this.prefAutoMessage)) {
                replyMsg = this.prefListReply;
            } else {
                replyMsg = this.prefAutoMessage;
            }
        } else {
            replyMsg = this.prefListReply;
        }
        sendLongSMS(replyMsg);
        showToastMessage(getResources().getString(R.string.main_auto_reply_sent));
    }

    /**
     * Places a call to inNum, or to the sender when inNum is empty. It watches call state so that
     * the end of the call ends the session, and on a Bluetooth voice connection it restarts SCO in
     * call mode.
     */
    private void call(String inNum) {
        try {
            Intent in = getIntent();
            String num = inNum;
            if (num == "") {
                num = in.getStringExtra("numDigits");
            }
            if (num != "") {
                this.manager.listen(this.myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                this.callFromApp = true;
                // SCO is stopped through the active path and then switched on again directly with
                // MODE_IN_CALL for the call.
                if (this.voiceConnected) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || useOldBT) {
                        this.am.setBluetoothScoOn(false);
                        this.am.stopBluetoothSco();
                    } else if (this.mBluetoothHandler != null) {
                        this.mBluetoothHandler.stopSco();
                    }
                    this.am.setMode(AudioManager.MODE_IN_CALL);
                    this.am.setBluetoothScoOn(true);
                    this.am.startBluetoothSco();
                }
                // Without CALL_PHONE nothing is dialed, though the listener and audio changes
                // above are already in place.
                int permissionCheck = ContextCompat.checkSelfPermission(mContext, "android.permission.CALL_PHONE");
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent("android.intent.action.CALL");
                    callIntent.setData(Uri.parse("tel:" + num));
                    startActivity(callIntent);
                }
            }
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Finds the first contact, in localized name order, whose name contains the search text and
     * that has a phone number, then walks its numbers. The last kept number wins unless one is
     * primary, which stops the walk.
     */
    private void FindContact(String contactName) {
        String[] CONTACTS_SUMMARY_PROJECTION = new String[]{"_id", "display_name", "starred", "times_contacted", "contact_presence", "photo_id", "lookup", "has_phone_number"};
        this.name_to_search = contactName.toLowerCase(Locale.getDefault());
        // LOWER on the column and a lowercased argument make the match case-insensitive; "john"
        // finds "John Smith" and "Johnny B", and the first in sort order is used.
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, "LOWER(display_name) Like ? AND (has_phone_number=1)", new String[]{"%" + this.name_to_search + "%"}, "display_name COLLATE LOCALIZED ASC");
        // A managed cursor is closed with the activity's lifecycle, which is why only pCur is
        // closed here.
        startManagingCursor(c);
        this.readContactName = "";
        this.readContactNumber = "";
        // Only the first row is read; other contacts with matching names are ignored.
        if (c.moveToNext()) {
            String id = c.getString(0);
            ArrayList<String> phones = new ArrayList<>();
            Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{id}, null);
            while (pCur.moveToNext()) {
                int type = pCur.getInt(pCur.getColumnIndex("data2"));
                int isPrimary = pCur.getInt(pCur.getColumnIndex("is_primary"));
                // Type 2 is a mobile number
                if (this.prefMobsOnly) {
                    if (type != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        continue;
                    }
                }
                phones.add(pCur.getString(pCur.getColumnIndex("data1")));
                Log.i("", this.name_to_search + " has the following phone number " + pCur.getString(pCur.getColumnIndex("data1")));
                // With the mobile-only preference the spoken name is kept; otherwise the contact's
                // display name replaces it.
                this.readContactName = contactName;
                if (!this.prefMobsOnly) {
                    this.readContactName = pCur.getString(pCur.getColumnIndex("display_name"));
                }
                this.readContactNumber = pCur.getString(pCur.getColumnIndex("data1"));
                // A primary number stops the walk; without one, the last number kept is used.
                if (isPrimary > 0) {
                    break;
                }
            }
            pCur.close();
        }
    }

    /**
     * Forwards drawer taps by position to selectItem.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            MainActivity.this.selectItem(position);
        }
    }

    /**
     * Receives recognizer callbacks for every listening step. It runs the 10-second no-speech
     * timer, drives the level bar, retries or ends on errors, and hands results to
     * ProcessWhatWasHeard, from partial results when a decisive word appears early.
     */
    protected class SpeechRecognitionListener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {
            // The timer starts only if one is not already running.
            if (!MainActivity.this.mIsCountDownOn) {
                MainActivity.this.mIsCountDownOn = true;
                MainActivity.this.timer = new NoSpeechCountDown(MainActivity.this.millisInFuture, MainActivity.this.countDownInterval);
                MainActivity.this.timer.start();
            }
            MainActivity.this.showLog("onReadyForSpeech");
        }

        public void onBeginningOfSpeech() {
            MainActivity.this.showLog("onBeginningOfSpeech");
            MainActivity.this.wasPartiallyProcessed = false;
            // The bar switches from spinning to a 0–10 level fed by onRmsChanged, which truncates
            // the value: 6.7 dB shows as 6.
            MainActivity.this.listeningProgressBar1.setIndeterminate(false);
            MainActivity.this.listeningProgressBar1.setMax(10);
        }

        public void onRmsChanged(float rmsdB) {
            MainActivity.this.listeningProgressBar1.setProgress((int) rmsdB);
            MainActivity.this.showLog("onRmsChanged");
        }

        public void onBufferReceived(byte[] buffer) {
            MainActivity.this.showLog("onBufferReceived");
        }

        public void onEndOfSpeech() {
            MainActivity.this.listeningProgressBar1.setIndeterminate(true);
            MainActivity.this.showLog("onEndofSpeech");
            MainActivity.this.isEndOfSpeech = true;
        }

        /**
         * Errors before onEndOfSpeech are ignored, leaving the no-speech timer to end the session.
         * Network, audio, server, client, busy and permission errors end it through endTimer.
         * Timeouts and no-match listen again for cases 4, 6, 13, 15 and 17.
         */
        public void onError(int error) {
            if (MainActivity.this.isEndOfSpeech) {
                // The recognizer is destroyed first so any retry below gets a fresh one.
                MainActivity.this.stopRecognition();
                switch (error) {
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        MainActivity.this.showLog("ERROR_NETWORK_TIMEOUT");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_NETWORK:
                        if (MainActivity.this.sr != null) {
                            MainActivity.this.sr.destroy();
                            MainActivity.this.sr = null;
                        }
                        MainActivity.this.showLog("ERROR_NETWORK");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_AUDIO:
                        MainActivity.this.showLog("ERROR_AUDIO");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_SERVER:
                        MainActivity.this.showLog("ERROR_SERVER");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_CLIENT:
                        MainActivity.this.showLog("ERROR_CLIENT");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        MainActivity.this.showLog("ERROR_SPEECH_TIMEOUT");
                        // Other cases end the session on a speech timeout.
                        if (MainActivity.this.rememberLastCase == 4) {
                            MainActivity.this.PerformSpeechActions(4);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 6) {
                            MainActivity.this.PerformSpeechActions(6);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 13) {
                            MainActivity.this.PerformSpeechActions(13);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 15) {
                            MainActivity.this.PerformSpeechActions(15);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 17) {
                            MainActivity.this.PerformSpeechActions(17);
                            return;
                        } else {
                            MainActivity.this.CleanUpApp();
                            return;
                        }
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        MainActivity.this.showLog("ERROR_NO_MATCH");
                        if (MainActivity.this.rememberLastCase == 4) {
                            MainActivity.this.PerformSpeechActions(4);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 6) {
                            MainActivity.this.PerformSpeechActions(6);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 13) {
                            MainActivity.this.PerformSpeechActions(13);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 15) {
                            MainActivity.this.PerformSpeechActions(15);
                            return;
                        } else if (MainActivity.this.rememberLastCase == 17) {
                            MainActivity.this.PerformSpeechActions(17);
                            return;
                        } else if (MainActivity.this.noMatchRetryCount == 0) {
                            MainActivity.this.noMatchRetryCount = MainActivity.this.noMatchRetryCount + 1;
                            MainActivity.this.PerformSpeechActions(MainActivity.this.rememberLastCase);
                            return;
                        } else {
                            MainActivity.this.noMatchRetryCount = 0;
                            MainActivity.this.CleanUpApp();
                            return;
                        }
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        MainActivity.this.showLog("ERROR_RECOGNIZER_BUSY");
                        endTimer();
                        return;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        MainActivity.this.showLog("ERROR_INSUFFICIENT_PERMISSIONS");
                        endTimer();
                        return;
                    default:
                        assert false;
                        return;
                }
            }
        }

        /**
         * Hides the listening UI, shows a no-input toast and ends the session.
         */
        public void endTimer() {
            MainActivity.this.txtListening.setVisibility(View.GONE);
            MainActivity.this.listeningProgressBar1.setVisibility(View.GONE);
            MainActivity.this.listeningProgressBar1.setIndeterminate(false);
            MainActivity.this.showToastMessage(MainActivity.this.getResources().getString(R.string.main_no_input));
            MainActivity.isCurrentlySpeaking = false;
            MainActivity.this.wasPartiallyProcessed = false;
            MainActivity.this.CleanUpApp();
        }

        /**
         * Skips final results when a partial already triggered handling, so one utterance is not
         * handled twice, and clears the flag for the next one.
         */
        public void onResults(Bundle results) {
            if (!MainActivity.this.wasPartiallyProcessed) {
                MainActivity.this.ProcessWhatWasHeard(results);
            }
            MainActivity.this.wasPartiallyProcessed = false;
        }

        /**
         * Looks for a decisive word in each partial result; on a hit it cancels the recognizer and
         * handles the partial bundle at once.
         */
        public void onPartialResults(Bundle partialResults) {
            MainActivity.this.showLog("onPartialResults");
            // While the timer runs, every partial restarts it at the full 10 seconds.
            if (MainActivity.this.mIsCountDownOn) {
                MainActivity.this.timer.cancel();
                MainActivity.this.mIsCountDownOn = false;
                MainActivity.this.timer = new NoSpeechCountDown(MainActivity.this.millisInFuture, MainActivity.this.countDownInterval);
                MainActivity.this.timer.start();
                MainActivity.this.mIsCountDownOn = true;
            }
            // results.toString() gives the list form, such as "[call john, call jon]", so matching
            // spans every hypothesis.
            ArrayList<String> results = partialResults.getStringArrayList("results_recognition");
            if (results != null && results.size() > 0) {
                // Each state listens for its own words. The repeat/reply/call state also reacts to
                // "ignore", which ProcessWhatWasHeard then treats as ending the session.
                if (MainActivity.this.isListen && results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.prefCommandKey.toLowerCase())) {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                } else if (MainActivity.this.isRepeatReply && (results.toString().toLowerCase().contains(MainActivity.this.getResources().getString(R.string.main_lower_reply)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_repeat)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_call)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_ignore)))) {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                } else if (MainActivity.this.isYesNo && (results.toString().toLowerCase().contains(MainActivity.this.getResources().getString(R.string.main_yes)) || results.toString().toLowerCase().contains(MainActivity.this.getResources().getString(R.string.main_no)) || results.toString().toLowerCase().contains(MainActivity.this.getResources().getString(R.string.main_cancel)))) {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                } else if (MainActivity.this.isReplyCommand && (results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_try_again)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_send_text)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_repeat)) || results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_cancel)))) {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                } else if (MainActivity.this.isInitiate && results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_cancel))) {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                } else if (!MainActivity.this.isInitiate || (!results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_text) + " ") && !results.toString().toLowerCase(Locale.getDefault()).contains(MainActivity.this.getResources().getString(R.string.main_lower_call) + " "))) {
                    MainActivity.this.wasPartiallyProcessed = false;
                } else {
                    MainActivity.this.wasPartiallyProcessed = true;
                    MainActivity.this.sr.cancel();
                    MainActivity.this.ProcessWhatWasHeard(partialResults);
                }
            }
        }

        public void onEvent(int eventType, Bundle params) {
            MainActivity.this.showLog("onEvent " + eventType);
        }
    }

    /**
     * Applies slider moves to the device volume. STREAM_VOICE_CALL, or the raw value 6, sets
     * stream 6; any other StreamType is set directly, with FLAG_PLAY_SOUND playing a feedback
     * tone.
     */
    private class VolumeControlBar implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (MainActivity.this.StreamType == AudioManager.STREAM_VOICE_CALL || MainActivity.this.StreamType == 6) {
                MainActivity.this.am.setStreamVolume(6, progress, AudioManager.FLAG_PLAY_SOUND);
            } else {
                MainActivity.this.am.setStreamVolume(MainActivity.this.StreamType, progress, AudioManager.FLAG_PLAY_SOUND);
            }
            // Remembered here and saved in onPause.
            MainActivity.this.prefVolControl = seekBar.getProgress();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Ends the session when a call placed by call() hangs up. Its constructor stores the given
     * context in the static mContext.
     */
    public class StatePhoneReceiver extends PhoneStateListener {
        public StatePhoneReceiver(Context context) {
            MainActivity.mContext = context;
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // IDLE after an app-placed call stops call-state listening and ends the session;
                // every IDLE clears isCurrentlySpeaking.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (MainActivity.this.callFromOffHook) {
                        MainActivity.this.callFromOffHook = false;
                        MainActivity.this.manager.listen(MainActivity.this.myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        MainActivity.this.CleanUpApp();
                    }
                    MainActivity.isCurrentlySpeaking = false;
                    return;
                // First OFFHOOK after call(): the flags move to the hang-up stage, and without
                // Bluetooth voice the speakerphone turns on after a 500 ms pause, so the call
                // plays through the speaker.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (MainActivity.this.callFromApp) {
                        MainActivity.this.callFromApp = false;
                        MainActivity.this.callFromOffHook = true;
                        if (!MainActivity.this.voiceConnected) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            MainActivity.this.am.setSpeakerphoneOn(true);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
    /**
     * The trial-expired dialog, kept so its buttons and onDestroy can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Permanent loss gives the focus up; transient losses are left alone.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    MainActivity.this.dropAudioFocus();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * True when a partial result has already been handed to ProcessWhatWasHeard for the current
     * utterance.
     */
    Boolean wasPartiallyProcessed;
    /**
     * Tells whether a NoSpeechCountDown is running, so it is started once and cancelled before
     * results are handled.
     */
    Boolean mIsCountDownOn = false;
    /**
     * With no partial results for 10,000 ms after the recognizer is ready, the timer ends the
     * session; ticks come every 1000 ms.
     */
    long millisInFuture = 10000;
    long countDownInterval = 1000;
    NoSpeechCountDown timer;
    /**
     * Called when BluetoothHandler reports a connection: switches to MODE_IN_COMMUNICATION and
     * starts SCO. The null check skips this once onDestroy has dropped the handler.
     */
    private final BluetoothHandler.Listener mBluetoothListener = new BluetoothHandler.Listener() {
        public void onConnectionComplete() {
            if (MainActivity.this.mBluetoothHandler != null) {
                MainActivity.this.am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                MainActivity.this.mBluetoothHandler.startSco();
            }
        }
    };


    /**
     * No-speech timer created by SpeechRecognitionListener.
     */
    public class NoSpeechCountDown extends CountDownTimer {
        public NoSpeechCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Clears the running flag and ends the session.
         */
        public void onFinish() {
            System.out.println("Timer Completed.");
            MainActivity.this.mIsCountDownOn = false;
            MainActivity.this.CleanUpApp();
        }

        /**
         * Logs the whole seconds left: 7999 ms prints 7.
         */
        public void onTick(long millisUntilFinished) {
            System.out.println("Timer  : " + millisUntilFinished / 1000);
        }
    }
}
