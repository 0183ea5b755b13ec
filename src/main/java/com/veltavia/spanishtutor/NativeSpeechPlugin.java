/*
 * Speaks text through the platform text-to-speech engine, either one text or a sequence of
 * segments, each with its own language, rate and pitch. Both speak methods validate input first,
 * then stop and settle any earlier request, store the segments and speak the first; each finished
 * utterance's callback advances the index and posts the next segment to the main thread until the
 * list ends. Shared state is guarded by the instance lock because engine callbacks arrive on
 * another thread, and calls are settled on the main thread. A request interrupted by stop or a
 * newer request resolves with status "stopped" rather than failing.
 */
package com.veltavia.spanishtutor;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeSpeech")
public class NativeSpeechPlugin extends Plugin {
    private TextToSpeech textToSpeech;
    /**
     * The single pending speak request; it settles only after its last segment finishes, fails, or
     * is interrupted.
     */
    private PluginCall activeCall;
    /**
     * Segments of the pending request and the position of the one being spoken; cleared whenever
     * the request settles.
     */
    private ArrayList<SpeechSegment> activeSegments;
    private int activeSegmentIndex = 0;
    /**
     * Id of the utterance in flight; callbacks carrying any other id are ignored.
     */
    private String activeUtteranceId;
    /**
     * Set by the engine's init callback; both speak methods reject until it is true.
     */
    private boolean ready = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Initialization finishes asynchronously; the progress listener is attached only on
        // success, so a failed engine reports no utterance events.
        textToSpeech = new TextToSpeech(getContext(), status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready) {
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {}

                    @Override
                    public void onDone(String utteranceId) {
                        handleUtteranceDone(utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        handleUtteranceError(utteranceId);
                    }
                });
            }
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports false until initialization has succeeded, and after destroy.
        result.put("available", ready && textToSpeech != null);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text.trim().isEmpty()) {
            call.reject("Text is empty");
            return;
        }
        if (!ready || textToSpeech == null) {
            call.reject("Android TextToSpeech is not ready");
            return;
        }

        // Validation happens before this, so a rejected request leaves current speech playing; a
        // valid one resolves the previous call with "stopped".
        stopActiveSpeech();
        activeCall = call;
        // Defaults are ru-RU, rate 0.94 and pitch 1.0; the text is spoken untrimmed.
        String lang = call.getString("lang", "ru-RU");
        activeSegments = new ArrayList<>();
        activeSegments.add(new SpeechSegment(
            text,
            lang,
            call.getFloat("rate", 0.94f),
            call.getFloat("pitch", 1.0f)
        ));
        activeSegmentIndex = 0;
        speakActiveSegment();
    }

    @PluginMethod
    public synchronized void speakSegments(PluginCall call) {
        if (!ready || textToSpeech == null) {
            call.reject("Android TextToSpeech is not ready");
            return;
        }

        JSArray inputSegments = call.getArray("segments");
        if (inputSegments == null || inputSegments.length() == 0) {
            call.reject("Segments are empty");
            return;
        }

        ArrayList<SpeechSegment> parsedSegments = new ArrayList<>();
        // Non-object entries and blank texts are skipped and texts are trimmed, e.g. [{"text":"
        // "}, "x", {"text":"Hola","lang":"es-ES"}] yields one es-ES segment at rate 0.94.
        for (int i = 0; i < inputSegments.length(); i++) {
            JSONObject item = inputSegments.optJSONObject(i);
            if (item == null) continue;
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) continue;
            parsedSegments.add(new SpeechSegment(
                text,
                item.optString("lang", "ru-RU"),
                (float) item.optDouble("rate", 0.94),
                (float) item.optDouble("pitch", 1.0)
            ));
        }

        // Every entry may have been skipped, so the list is checked again after parsing.
        if (parsedSegments.isEmpty()) {
            call.reject("Segments are empty");
            return;
        }

        stopActiveSpeech();
        activeCall = call;
        activeSegments = parsedSegments;
        activeSegmentIndex = 0;
        speakActiveSegment();
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        stopActiveSpeech();
        call.resolve();
    }

    /**
     * Halts the engine and clears segment state before resolving, so a late done callback for the
     * halted utterance fails the id check.
     */
    private void stopActiveSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        activeSegments = null;
        activeSegmentIndex = 0;
        activeUtteranceId = null;
        if (activeCall != null) {
            resolveActiveCall("stopped");
        }
    }

    /**
     * Also ends the chain: past the last segment, or with nothing pending, it resolves "done",
     * which settles nothing when no call exists.
     */
    private synchronized void speakActiveSegment() {
        if (activeCall == null || activeSegments == null || activeSegmentIndex >= activeSegments.size()) {
            resolveActiveCall("done");
            return;
        }

        SpeechSegment segment = activeSegments.get(activeSegmentIndex);
        Locale locale;
        // ru-RU is matched case-insensitively to a fixed Russian locale; other tags are parsed as
        // language tags.
        if ("ru-RU".equalsIgnoreCase(segment.lang)) {
            locale = new Locale("ru", "RU");
        } else {
            locale = Locale.forLanguageTag(segment.lang);
        }
        textToSpeech.setLanguage(locale);
        textToSpeech.setSpeechRate(segment.rate);
        textToSpeech.setPitch(segment.pitch);

        // The id joins time and segment index, e.g. "teacher-<ms>-2" for the third segment, so
        // callbacks from an earlier utterance don't match.
        activeUtteranceId = "teacher-" + System.currentTimeMillis() + "-" + activeSegmentIndex;
        // QUEUE_FLUSH drops anything queued, so only one utterance plays; a start failure rejects
        // the whole request.
        if (textToSpeech.speak(segment.text, TextToSpeech.QUEUE_FLUSH, null, activeUtteranceId) == TextToSpeech.ERROR) {
            rejectActiveCall("Android TextToSpeech failed to start");
        }
    }

    private synchronized void handleUtteranceDone(String utteranceId) {
        // Ignores callbacks for stale utterances and those arriving after the request settled.
        if (activeCall == null || activeUtteranceId == null || !activeUtteranceId.equals(utteranceId)) return;
        if (activeSegments != null && activeSegmentIndex + 1 < activeSegments.size()) {
            activeSegmentIndex++;
            // The next segment is spoken from the main thread, not the engine's callback thread.
            // E.g. with three segments, done on index 1 advances to 2, and done on index 2
            // resolves "done".
            mainHandler.post(this::speakActiveSegment);
            return;
        }
        resolveActiveCall("done");
    }

    private synchronized void handleUtteranceError(String utteranceId) {
        if (activeCall == null || activeUtteranceId == null || !activeUtteranceId.equals(utteranceId)) return;
        rejectActiveCall("Android TextToSpeech error");
    }

    /**
     * Clears all request state at once, then resolves on the main thread with the status.
     */
    private void resolveActiveCall(String status) {
        PluginCall call = activeCall;
        activeCall = null;
        activeSegments = null;
        activeSegmentIndex = 0;
        activeUtteranceId = null;
        if (call == null) return;
        mainHandler.post(() -> {
            JSObject result = new JSObject();
            result.put("status", status);
            call.resolve(result);
        });
    }

    /**
     * Same cleanup as resolving, then rejects with the message on the main thread.
     */
    private void rejectActiveCall(String message) {
        PluginCall call = activeCall;
        activeCall = null;
        activeSegments = null;
        activeSegmentIndex = 0;
        activeUtteranceId = null;
        if (call == null) return;
        mainHandler.post(() -> call.reject(message));
    }

    /**
     * Releases the engine on destroy; a pending call is not settled here.
     */
    @Override
    protected void handleOnDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.handleOnDestroy();
    }

    /**
     * Immutable settings for one utterance.
     */
    private static class SpeechSegment {
        final String text;
        final String lang;
        final float rate;
        final float pitch;

        SpeechSegment(String text, String lang, float rate, float pitch) {
            this.text = text;
            this.lang = lang;
            this.rate = rate;
            this.pitch = pitch;
        }
    }
}
