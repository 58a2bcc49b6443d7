/*
 * Stand-in for PocketSphinx (its native decoder is not served for this machine): keeps its
 * listeners and keyphrase searches and whether, and for which search, it listens. No microphone
 * is read; what is heard reaches the listeners from outside, as the decoder would deliver it.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, Object> config;
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> searches = new HashMap<>();
    private String searchName;
    private boolean isShutdown;

    SpeechRecognizer(Map<String, Object> config) {
        this.config = new HashMap<>(config);
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecognitionListener listener) {
        listeners.remove(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        searches.put(name, phrase);
    }

    public boolean startListening(String searchName) {
        if (isShutdown || !searches.containsKey(searchName)) {
            return false;
        }
        this.searchName = searchName;
        return true;
    }

    public boolean stop() {
        return cancel();
    }

    public boolean cancel() {
        boolean wasListening = searchName != null;
        searchName = null;
        return wasListening;
    }

    public void shutdown() {
        cancel();
        isShutdown = true;
    }
}
