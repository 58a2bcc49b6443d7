/*
 * Handles incoming SMS broadcasts and, when the phone is idle and an output route is allowed,
 * hands a message's sender and text to MainActivity to be read aloud. onReceive loads the
 * settings, checks the Bluetooth headset and wired headset state, then decodes each PDU, swaps the
 * number for a contact name when one matches, and spaces out the digits of unknown numbers. The
 * "ReadingText" value in SDTPrefs acts as a lock: the activity is launched only while it reads 0,
 * and the launch sets it to 1. This class only ever sets it to 1.
 */
package com.fendeno.speaktexttrial;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class IncomingSms extends BroadcastReceiver {
    public static final String PREFS_NAME = "SDTPrefs";
    Context context1;
    TelephonyManager manager;
    /**
     * Set true by getContactNameFromNumber on a match and never reset in this class, so one
     * matched part also skips digit spacing for later parts handled by the same instance.
     */
    private boolean contactFound = false;
    final SmsManager sms = SmsManager.getDefault();
    /**
     * voiceConnected only matters when cbBluetoothEnable is true, which is also the only case in
     * which it is recomputed.
     */
    private boolean cbPrefcat1,cbGeneralEnable,cbHeadphoneEnable,cbBluetoothEnable,voiceConnected;
    @SuppressWarnings("deprecation")
    private int isReadingText;
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        context1 = context;
        try {
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A message that arrives while a call is ringing or active is dropped, not deferred.
            if (bundle != null && manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                showUserSettings();

                if(cbBluetoothEnable) {voiceConnected=isVoiceConnected();}

                AudioManager am1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The master flag must be on, plus at least one route. Example: general off,
                // Bluetooth on but no headset, headphone on with a wired headset plugged in, so
                // the message is read.
                if ((cbPrefcat1) && (cbGeneralEnable || (cbBluetoothEnable && voiceConnected) || (cbHeadphoneEnable && am1.isWiredHeadsetOn()))){

                    // Each PDU is one part of the message; a long text arrives as several parts.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");

                    for (int i = 0; i < pdusObj.length; i++) {

                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                        String senderNum = phoneNumber;
                        // When no contact matches, the raw number comes back unchanged.
                        senderNum = getContactNameFromNumber(senderNum);
                        String message = currentMessage.getDisplayMessageBody();

                        // Unknown senders: space out the digits so they are read one by one
                        if (!contactFound) {
                            StringBuilder builder = new StringBuilder();
                            String separator = "";
                            // The separator is empty only before the first character, so "5551234"
                            // becomes "5 5 5 1 2 3 4" with no leading space.
                            for (char cha : senderNum.toCharArray()) {
                                builder.append(separator).append(cha);
                                separator = " ";
                            }
                            senderNum = builder.toString();
                        }
                    if(isReadingText==0){
                        ReadingTextLock();
                    Intent backToIntent = new Intent();
                    backToIntent.setClassName("com.fendeno.speaktexttrial", "com.fendeno.speaktexttrial.MainActivity");
                    backToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
                    // "num" carries the spoken form (a name or spaced digits) and "numDigits"
                    // carries the original address.
                    backToIntent.putExtra("num", senderNum);
                    backToIntent.putExtra("msg", message);
                    backToIntent.putExtra("numDigits", phoneNumber);
                    backToIntent.putExtra("isRunning", true);
                    context.startActivity(backToIntent);}

                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    public void ReadingTextLock(){
        // The guard makes repeated calls do nothing once the lock is held.
        if(isReadingText==0) {
        SharedPreferences sharedPrefs = context1.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("ReadingText", 1);
        // commit() writes synchronously, so the flag is stored before the activity starts. The
        // field follows it, so the later parts of a multipart SMS skip the launch too.
        editor.commit();
        isReadingText = 1;}
    }

    private String getContactNameFromNumber(String num) {
        String conname = num;

        // PhoneLookup matches the number against the contacts provider; Uri.encode escapes
        // characters such as "+" so they don't break the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
        Cursor c = context1.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // If several contacts match, the name from the last row wins.
        while (c.moveToNext()) {
            conname = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
            contactFound = true;
        }
        c.close();
        return conname;
    }

    private void showUserSettings() {
        // Missing keys default to enabled, and ReadingText defaults to 0, meaning unlocked.
        SharedPreferences sharedPrefs = context1.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        cbPrefcat1 = sharedPrefs.getBoolean("prefcat1",
                true );
        cbGeneralEnable=sharedPrefs.getBoolean("generalEnable",
                true );
        cbBluetoothEnable=sharedPrefs.getBoolean("bluetoothEnable",
                true );
        cbHeadphoneEnable=sharedPrefs.getBoolean("headphoneEnable",
                true );
        isReadingText=sharedPrefs.getInt("ReadingText",
                0);

    }

    @SuppressLint("NewApi")
    public boolean isVoiceConnected() {

        boolean connected = false;

        // Below API 14 the check is skipped and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            try {

                // getDefaultAdapter returns null on devices without Bluetooth; the exception that
                // follows is caught and the result stays false.
                BluetoothAdapter m_BluetoothAdapter	= BluetoothAdapter.getDefaultAdapter();

                int headsetState = m_BluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

                // Only STATE_DISCONNECTED is excluded, so the connecting and disconnecting states
                // also count as connected.
                if (headsetState != BluetoothProfile.STATE_DISCONNECTED) {

                    connected = true;
                }

            } catch (Exception e) {

            }
        }
        return connected;
    }

}
