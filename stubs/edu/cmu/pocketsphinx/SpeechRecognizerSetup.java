/*
 * Stand-in for PocketSphinx (its native decoder is not served for this machine): keeps the
 * settings it is given and builds a recognizer with them.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizerSetup {
    private final Map<String, Object> config = new HashMap<>();

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        config.put("-hmm", model);
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        config.put("-dict", dictionary);
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        config.put("-rawlogdir", dir);
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        config.put("-kws_threshold", threshold);
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        config.put(key, value);
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(config);
    }
}
