/*
 * Tests the NativeSpeech plugin's isAvailable, speak, speakSegments and stop against the shadow
 * TextToSpeech that MainActivity created. initEngine reports a successful init, then stands a
 * listener between the engine and the plugin's own progress listener. That listener logs language,
 * rate and pitch as each utterance starts, and, as utteranceEnd says, passes each end on as done,
 * turns it into an error, or holds it back. Speaking tests call initEngine first, since before it
 * the plugin answers not ready.
 */
package com.veltavia.spanishtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
    private Page page;
    private TextToSpeech tts;
    private ShadowTextToSpeech engine;
    /**
     * The plugin's own progress listener, taken before initEngine replaces it on the engine.
     */
    private UtteranceProgressListener plugin;
    /** How the engine ends each utterance: "done", "error", or "hold" (still speaking, its id kept in held). */
    private String utteranceEnd = "done";
    /**
     * Ids of utterances held back while utteranceEnd is 'hold', so a test can finish them by hand
     * later.
     */
    private final List<String> held = new ArrayList<>();
    /** Language, rate and pitch of each utterance as it starts. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void startApp() {
        page = new Page();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engine = shadowOf(tts);
    }

    private void initEngine() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Must be read before the listener below is set, or the plugin's listener is lost.
        plugin = engine.getUtteranceProgressListener();
        // Stands between the shadow engine and the plugin's listener.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Reflection reads the params bundle the engine was last given; rate and pitch are
                // logged as ints, so 1.5 and 0.5 show as 150 and 50.
                Bundle params = ReflectionHelpers.getField(tts, "mParams");
                started.add(engine.getCurrentLanguage() + " " + params.getInt("rate") + " " + params.getInt("pitch"));
            }

            @Override
            public void onDone(String utteranceId) {
                // The engine's own onError below is ignored, so the plugin only sees the end that
                // utteranceEnd picks.
                if (utteranceEnd.equals("done")) plugin.onDone(utteranceId);
                else if (utteranceEnd.equals("error")) plugin.onError(utteranceId);
                else held.add(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {}
        });
    }

    private static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("status");
    }

    @Test
    public void isAvailableOnlyAfterTheEngineReportsSuccess() throws Exception {
        // A failed init leaves the engine unavailable; a later success makes it available.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(page.call("NativeSpeech", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(page.call("NativeSpeech", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void speakSpeaksTheTextWithItsVoiceSettingsAndResolvesDone() throws Exception {
        initEngine();
        // The text is spoken untrimmed, the lang 'es-es' is set as es_ES, and the Cyrillic text
        // with no lang starts as ru_RU.
        assertEquals("done", status(page.call("NativeSpeech", "speak", "{text:' Hola ', lang:'es-es', rate:1.5, pitch:0.5}")));
        assertEquals(" Hola ", engine.getLastSpokenText());
        assertEquals("done", status(page.call("NativeSpeech", "speak", "{text:'Привет'}")));
        assertEquals(Arrays.asList("es_ES 150 50", "ru_RU 94 100"), started);
        // Speaking flushes the queue rather than appending to it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }

    @Test
    public void speakRejectsBlankTextAnEngineNotReadyAndAFailedStart() throws Exception {
        assertEquals("Android TextToSpeech is not ready", Page.error(page.call("NativeSpeech", "speak", "{text:'Hola'}")));
        assertEquals("Android TextToSpeech is not ready", Page.error(page.call("NativeSpeech", "speakSegments", "{segments:[{text:'Hola'}]}")));
        initEngine();
        // Whitespace-only text counts as empty.
        assertEquals("Text is empty", Page.error(page.call("NativeSpeech", "speak", "{text:'  '}")));
        // Once the engine is shut down, speak cannot start an utterance.
        tts.shutdown();
        assertEquals("Android TextToSpeech failed to start", Page.error(page.call("NativeSpeech", "speak", "{text:'Hola'}")));
    }

    @Test
    public void speakSegmentsSpeaksEachSegmentInOrderThenResolvesDone() throws Exception {
        initEngine();
        // Only object entries with non-blank text are spoken, in order and each with its own
        // settings; the bare string, the blank text and the number are skipped.
        JSONObject answer = page.call("NativeSpeech", "speakSegments",
            "{segments:[{text:'Uno', lang:'es-ES', rate:1.2}, 'dos', {text:'  '}, 7, {text:'Три'}]}");
        assertEquals("done", status(answer));
        assertEquals(Arrays.asList("Uno", "Три"), engine.getSpokenTextList());
        assertEquals(Arrays.asList("es_ES 120 100", "ru_RU 94 100"), started);
    }

    @Test
    public void speakSegmentsRejectsNoSegmentsAndAnUtteranceError() throws Exception {
        initEngine();
        assertEquals("Segments are empty", Page.error(page.call("NativeSpeech", "speakSegments", "{}")));
        // A list with nothing speakable counts as empty, like a missing one.
        assertEquals("Segments are empty", Page.error(page.call("NativeSpeech", "speakSegments", "{segments:[{text:' '}, 'x']}")));

        utteranceEnd = "error";
        // An error on the first utterance rejects the call and ends the chain, so 'Dos' is never
        // spoken.
        assertEquals("Android TextToSpeech error", Page.error(page.call("NativeSpeech", "speakSegments", "{segments:[{text:'Uno'}, {text:'Dos'}]}")));
        assertEquals(Arrays.asList("Uno"), engine.getSpokenTextList());
    }

    @Test
    public void stopAndANewerSpeakEndThePendingCallAsStopped() throws Exception {
        initEngine();
        utteranceEnd = "hold";
        String first = page.post("NativeSpeech", "speak", "{text:'Uno'}");
        assertNull(page.answer(first));
        String second = page.post("NativeSpeech", "speakSegments", "{segments:[{text:'Dos'}, {text:'Tres'}]}");
        // The newer call resolves the older one with status 'stopped' rather than rejecting it.
        assertEquals("stopped", status(page.answer(first)));

        // The first utterance's late done changes nothing.
        plugin.onDone(held.get(0));
        assertNull(page.answer(second));
        // Only the first segment of the second call has started, since its end is held.
        assertEquals(Arrays.asList("Uno", "Dos"), engine.getSpokenTextList());

        // stop resolves the pending speakSegments as stopped and stops the engine.
        JSONObject stop = page.call("NativeSpeech", "stop", "{}");
        assertTrue(stop.getBoolean("success"));
        assertEquals("stopped", status(page.answer(second)));
        assertTrue(engine.isStopped());
    }
}
