/*
 * Wraps the platform speech recognizer as a "listen" call that settles with one transcript, its
 * alternatives and any detected language. Each listen runs on the main thread: it rejects any
 * pending call, builds a recognition intent from the requested language and candidate list,
 * creates a fresh recognizer and arms a 14-second timeout. Whichever comes first of a result, an
 * error, the timeout or stop settles the single active call, clears the timeout and destroys the
 * recognizer, so later events find no call to settle. The microphone permission is requested on
 * first use, and listening resumes from its callback.
 */
package com.veltavia.spanishtutor;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(
    name = "NativeRecognition",
    permissions = {
        @Permission(
            strings = { Manifest.permission.RECORD_AUDIO },
            alias = "microphone"
        )
    }
)
public class NativeRecognitionPlugin extends Plugin {
    // The extra that Google's recognizer reads for more recognition languages (a String[]);
    // RecognizerIntent has no constant for it.
    private static final String EXTRA_ADDITIONAL_LANGUAGES = "android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES";
    // Created anew for each listen and destroyed whenever the active call settles, so it is
    // non-null only while a session runs.
    private SpeechRecognizer speechRecognizer;
    // At most one listen call is pending; settling code takes it and nulls it first, so a second
    // event for the same session finds nothing to settle.
    private PluginCall activeCall;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Rejects the active call if no result arrives in time; removed on every settle so it cannot
    // fire for a later session.
    private Runnable recognitionTimeout;
    // Reset at each start and filled by language detection, then sent with the result; stays empty
    // when detection is off or reports nothing.
    private String detectedLanguage = "";

    @PluginMethod
    public void listen(PluginCall call) {
        // Without the grant, Capacitor keeps the call and hands it to the named callback once the
        // user answers the prompt.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        startRecognizer(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The pending listen call is rejected rather than resolved. Only this stop call resolves.
        // Posted after any listen still starting, as the recognizer belongs to the main thread.
        mainHandler.post(() -> {
            rejectActiveCall("Android speech recognition stopped");
            call.resolve();
        });
    }

    // Runs after the permission prompt; a refusal rejects the call instead of listening.
    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startRecognizer(call);
        } else {
            call.reject("Microphone permission denied");
        }
    }

    // All recognizer work is posted to the main thread, which the platform recognizer requires;
    // the method returns before listening begins.
    private void startRecognizer(PluginCall call) {
        mainHandler.post(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("Android speech recognition is not available");
                return;
            }

            // Starting over rejects the previous listen and destroys its recognizer and timeout,
            // so only one session is live.
            rejectActiveCall("Android speech recognition restarted");

            activeCall = call;
            detectedLanguage = "";
            // The language defaults to es-ES; autoDetect treats a missing or null value as false.
            String lang = call.getString("lang", "es-ES");
            boolean autoDetect = Boolean.TRUE.equals(call.getBoolean("autoDetect", false));
            // The candidate list always contains lang, e.g. languages ["es-ES","en-US"] with lang
            // "ru-RU" gives ["es-ES","en-US","ru-RU"].
            ArrayList<String> languages = getLanguageCandidates(call, lang);

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Every other candidate is offered as an additional language, in both modes.
            intent.putExtra(EXTRA_ADDITIONAL_LANGUAGES, additionalLanguages(languages, lang));

            // With auto-detection the recognizer may choose and switch among all candidates;
            // otherwise it is pinned to lang.
            if (autoDetect) {
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
                intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, languages);
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, true);
                intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, languages);
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            }

            // Up to three hypotheses come back as alternatives; partial results are off, so only
            // onResults carries text.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

            // A fresh recognizer is bound to the listener below, whose result and error callbacks
            // settle the active call.
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {}

                @Override
                public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {}

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {}

                @Override
                public void onPartialResults(Bundle partialResults) {}

                @Override
                public void onEvent(int eventType, Bundle params) {}

                @Override
                public void onLanguageDetection(Bundle results) {
                    // Empty or missing detections are skipped so an earlier detected language is
                    // kept.
                    String language = results.getString(SpeechRecognizer.DETECTED_LANGUAGE);
                    if (language != null && language.length() > 0) {
                        detectedLanguage = language;
                    }
                }

                @Override
                public void onError(int error) {
                    // The platform's numeric error code is passed through in the message.
                    rejectActiveCall("Android speech recognition error: " + error);
                }

                @Override
                public void onResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The top match becomes the transcript and the full list, including it, goes
                    // out as alternatives; no matches gives an empty transcript. The locale sent
                    // is the lang captured at start, not a detected one.
                    String transcript = matches == null || matches.isEmpty() ? "" : matches.get(0);
                    resolveActiveCall(transcript, matches, lang, detectedLanguage);
                }
            });

            speechRecognizer.startListening(intent);
            // Fires 14000 ms after startListening; when it does, rejectActiveCall also clears the
            // timeout field.
            recognitionTimeout = () -> rejectActiveCall("Android speech recognition timeout");
            mainHandler.postDelayed(recognitionTimeout, 14000);
        });
    }

    // Full teardown used on destroy: stops and cancels listening before destroying, and forgets
    // the pending call without settling it.
    private void stopRecognizer() {
        clearRecognitionTimeout();
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        activeCall = null;
    }

    private void clearRecognitionTimeout() {
        if (recognitionTimeout != null) {
            mainHandler.removeCallbacks(recognitionTimeout);
            recognitionTimeout = null;
        }
    }

    // Takes and clears the call before anything else, so a repeat result or a late error for the
    // same session does nothing.
    private void resolveActiveCall(String transcript, ArrayList<String> alternatives, String lang, String detectedLanguage) {
        PluginCall call = activeCall;
        activeCall = null;
        clearRecognitionTimeout();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        // Cleanup above still runs when no call is pending.
        if (call == null) return;

        JSObject response = new JSObject();
        JSArray alternativeArray = new JSArray();
        if (alternatives != null) {
            for (String alternative : alternatives) {
                alternativeArray.put(alternative);
            }
        }
        response.put("transcript", transcript);
        response.put("alternatives", alternativeArray);
        // The requested lang is normalized as a language tag, e.g. "es-es" becomes "es-ES".
        response.put("locale", Locale.forLanguageTag(lang).toLanguageTag());
        response.put("detectedLanguage", detectedLanguage);
        call.resolve(response);
    }

    // Shared by the stop, restart, error and timeout paths; same cleanup as resolving, and nothing
    // is rejected when no call is pending.
    private void rejectActiveCall(String message) {
        PluginCall call = activeCall;
        activeCall = null;
        clearRecognitionTimeout();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (call != null) {
            call.reject(message);
        }
    }

    // Builds an ordered, duplicate-free list of non-empty tags from the optional "languages"
    // array, then appends the fallback if it is missing.
    private ArrayList<String> getLanguageCandidates(PluginCall call, String fallbackLang) {
        ArrayList<String> languages = new ArrayList<>();
        JSArray input = call.getArray("languages");
        if (input != null) {
            try {
                List<Object> values = input.toList();
                for (Object value : values) {
                    // Entries are converted with String.valueOf, so non-string values enter as
                    // their string form.
                    String lang = String.valueOf(value);
                    if (lang.length() > 0 && !languages.contains(lang)) {
                        languages.add(lang);
                    }
                }
            } catch (Exception ignored) {
                // A malformed language list is ignored; the fallback language is still added below.
            }
        }

        if (!languages.contains(fallbackLang)) {
            languages.add(fallbackLang);
        }
        if (languages.isEmpty()) {
            languages.add("es-ES");
            languages.add("ru-RU");
        }
        return languages;
    }

    // Returns every candidate except the primary; if none remain, adds es-ES and ru-RU while
    // skipping the one equal to primary, so the array is never empty. E.g. candidates ["es-ES"]
    // with primary "es-ES" give ["ru-RU"].
    private String[] additionalLanguages(ArrayList<String> languages, String primary) {
        ArrayList<String> extra = new ArrayList<>();
        for (String language : languages) {
            if (!language.equals(primary)) {
                extra.add(language);
            }
        }
        if (extra.isEmpty()) {
            if (!"es-ES".equals(primary)) extra.add("es-ES");
            if (!"ru-RU".equals(primary)) extra.add("ru-RU");
        }
        return extra.toArray(new String[0]);
    }

    // Releases the recognizer and timeout when the plugin is destroyed, before the base cleanup.
    @Override
    protected void handleOnDestroy() {
        stopRecognizer();
        super.handleOnDestroy();
    }
}
