/*
 * The phone's parts that Robolectric lacks, shared by the tests and the start example: a speech
 * recognizer, the user's granted permissions, the contacts, incoming SMS and the user's words.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public final class Phone {
    private Phone() {
    }

    /** A phone with a speech recognizer and contacts, where the user has allowed the app's permissions. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        PhoneTts.spoken.clear();
        addRecognizer(app);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    /** The app's settings as they stand once the user has seen the first run's Help and What's new. */
    public static SharedPreferences.Editor pastFirstRun(Application app) {
        return app.getSharedPreferences("SDTPrefs", 0).edit().putBoolean("isFirstRun", false).putInt("MatchVersion", 76);
    }

    public static void addRecognizer(Application app) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "phone.speech";
        service.serviceInfo.name = "phone.speech.RecognitionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = "phone.speech";
        activity.activityInfo.name = "phone.speech.RecognizeActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), activity);
    }

    /** Saves a contact with its numbers as {number, type, isPrimary} (type 2 is mobile). */
    public static void addContact(ContentResolver resolver, String name, Object[]... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        Uri uri = resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (Object[] number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", uri.getLastPathSegment());
            phone.put("data1", (String) number[0]);
            phone.put("data2", (Integer) number[1]);
            phone.put("is_primary", (Integer) number[2]);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    /** The SMS_RECEIVED broadcast of a text, as one SMS-DELIVER PDU in UCS-2. */
    public static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, (byte) 0x81, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** Delivers a broadcast as the phone does: a new instance of each enabled receiver that the manifest declares. */
    public static void broadcast(Application app, Intent intent) throws ReflectiveOperationException {
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, 0)) {
            ComponentName name = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
            if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && !receiver.activityInfo.enabled) {
                continue;
            }
            ((BroadcastReceiver) Class.forName(name.getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        idle();
    }

    /** The user says words while the app listens: partial results, the end of speech, the final results. */
    public static void say(String words) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        ShadowSpeechRecognizer sr = shadowOf(recognizer);
        sr.triggerOnReadyForSpeech(new Bundle());
        sr.triggerOnPartialResults(results);
        sr.triggerOnEndOfSpeech();
        sr.triggerOnResults(results);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
