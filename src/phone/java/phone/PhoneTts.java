/*
 * The phone's text-to-speech engine, as far as Robolectric's shadow lacks it: it initialises
 * (onInit), has US English installed, takes the phone's language as its default voice, and keeps
 * every text spoken in order.
 */
package phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(TextToSpeech.class)
public class PhoneTts extends ShadowTextToSpeech {
    /**
     * Every text passed to speak, in call order; it is static so tests and the example can read it
     * without the engine instance, and both reset and Phone.install clear it.
     */
    public static final List<String> spoken = new ArrayList<>();

    @Implementation
    protected int initTts() {
        // onInit is posted rather than called inline, so the listener runs only when the main
        // looper is idled, after the constructor has returned.
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Voice getDefaultVoice() {
        return new Voice(Locale.getDefault().toLanguageTag(), Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
    }

    @Implementation
    protected int isLanguageAvailable(Locale locale) {
        // Any English locale is available, but only US English matches the country too: en-US
        // gives LANG_COUNTRY_AVAILABLE, en-GB gives LANG_AVAILABLE and fr-FR gives
        // LANG_NOT_SUPPORTED.
        if (!locale.getLanguage().equals(Locale.US.getLanguage())) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        return locale.getCountry().equals(Locale.US.getCountry()) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
    }

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        // The text is recorded, then handed on so that the shadow's own tracking still works.
        spoken.add(text.toString());
        return super.speak(text, queueMode, params, utteranceId);
    }

    @Resetter
    public static void reset() {
        spoken.clear();
        ShadowTextToSpeech.reset();
    }
}
