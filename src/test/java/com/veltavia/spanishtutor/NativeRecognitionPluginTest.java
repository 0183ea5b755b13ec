/*
 * Drives the NativeRecognition plugin's listen and stop through the bridge and plays the
 * recognizer's side by hand with Robolectric's shadow SpeechRecognizer: results, errors, language
 * detection and the main-looper clock. Each test starts with a fresh Page, the microphone granted
 * and a recognition service registered, so a posted listen reaches the recognizer at once. A
 * listen stays pending until a callback, a timeout, a newer listen or a stop ends it. So tests
 * post it first, fire the callback, then read the answer.
 */
package com.veltavia.spanishtutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NativeRecognitionPluginTest {
    private Page page;

    @Before
    public void startApp() {
        page = new Page();
        shadowOf(page.app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.addRecognitionService();
    }

    /**
     * The recognizer created most recently, so after each listen the helpers act on the newest
     * one.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Builds a results bundle whose RESULTS_RECOGNITION list keeps the matches in the given order;
     * the plugin answers with the first as the transcript and all of them as alternatives.
     */
    private static Bundle results(String... matches) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        return bundle;
    }

    /**
     * Fires a language detection as the recognizer would: reflection reads the listener that the
     * shadow keeps in its state, and onLanguageDetection is called on it.
     */
    private static void detect(String language) {
        Bundle bundle = new Bundle();
        bundle.putString(SpeechRecognizer.DETECTED_LANGUAGE, language);
        RecognitionListener listener = ReflectionHelpers.getField(
            ReflectionHelpers.callInstanceMethod(recognizer(), "getState"), "recognitionListener");
        listener.onLanguageDetection(bundle);
    }

    @Test
    public void listenResolvesTheRecognizerResults() throws Exception {
        String listen = page.post("NativeRecognition", "listen", "{lang:'es-es'}");
        // Null because the listen stays pending until the recognizer reports.
        assertNull(page.answer(listen));
        recognizer().triggerOnResults(results("hola", "ola"));
        JSONObject data = page.answer(listen).getJSONObject("data");
        assertEquals("hola", data.getString("transcript"));
        assertEquals("[\"hola\",\"ola\"]", data.getJSONArray("alternatives").toString());
        // The lang option 'es-es' comes back as 'es-ES', and detectedLanguage is empty when no
        // detection arrived.
        assertEquals("es-ES", data.getString("locale"));
        assertEquals("", data.getString("detectedLanguage"));
        // Delivering results also destroys the recognizer.
        assertTrue(recognizer().isDestroyed());

        // With autoDetect and no lang, the locale falls back to 'es-ES'. The blank detection after
        // 'ru-RU' leaves 'ru-RU' in place, and an empty results bundle gives an empty transcript.
        listen = page.post("NativeRecognition", "listen", "{autoDetect:true}");
        detect("ru-RU");
        detect("");
        recognizer().triggerOnResults(new Bundle());
        data = page.answer(listen).getJSONObject("data");
        assertEquals("", data.getString("transcript"));
        assertEquals("ru-RU", data.getString("detectedLanguage"));
        assertEquals("es-ES", data.getString("locale"));
    }

    @Test
    public void listenStartsTheRecognizerWithTheIntentExtras() throws Exception {
        // Without autoDetect the lang is both EXTRA_LANGUAGE and the preference, 'es-ES' is sent
        // as the only additional language, and detection extras are left out.
        page.post("NativeRecognition", "listen", "{lang:'ru-RU'}");
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("ru-RU", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("ru-RU", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
        assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION));
        assertArrayEquals(new String[] {"es-ES"}, intent.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertFalse(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));

        // With autoDetect the candidate list drops the duplicate and blank entries and appends
        // lang last, so ['ru-RU','ru-RU','','en-US'] plus 'es-ES' becomes [ru-RU, en-US, es-ES].
        // EXTRA_LANGUAGE is then absent, and the additional languages are the candidates other
        // than lang.
        page.post("NativeRecognition", "listen", "{lang:'es-ES', autoDetect:true, languages:['ru-RU', 'ru-RU', '', 'en-US']}");
        intent = recognizer().getLastRecognizerIntent();
        ArrayList<String> candidates = new ArrayList<>(Arrays.asList("ru-RU", "en-US", "es-ES"));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, false));
        assertEquals(candidates, intent.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, false));
        assertEquals(candidates, intent.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES));
        assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertArrayEquals(new String[] {"ru-RU", "en-US"}, intent.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
    }

    @Test
    public void listenAsksForTheMicrophoneAndGoesOnOnlyWhenGranted() throws Exception {
        // Revokes the grant made in startApp so the listen has to ask; the loop then answers the
        // request once with a grant and once with a denial.
        shadowOf(page.app.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        for (boolean granted : new boolean[] {true, false}) {
            String listen = page.post("NativeRecognition", "listen", "{}");
            ShadowActivity.PermissionsRequest request = shadowOf(page.app.get()).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
            // The listen waits for the user's answer.
            assertNull(page.answer(listen));
            // The user's answer, as Android hands it back to the activity.
            if (granted) shadowOf(page.app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            // Hands the result to the activity by reflection, as the framework would after the
            // permission dialog.
            ReflectionHelpers.callInstanceMethod(page.app.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, result));
            if (granted) {
                // Lets the plugin start the recognizer now that the grant has arrived.
                page.idle();
                recognizer().triggerOnResults(results("sí"));
                assertEquals("sí", page.answer(listen).getJSONObject("data").getString("transcript"));
                // Revokes again so the next round's listen asks anew.
                shadowOf(page.app.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
            } else {
                assertEquals("Microphone permission denied", Page.error(page.answer(listen)));
            }
        }
    }

    @Test
    public void listenRejectsErrorsTimeoutsARestartAndNoRecognizer() throws Exception {
        String listen = page.post("NativeRecognition", "listen", "{}");
        // ERROR_NO_MATCH is code 7, which the rejection message carries.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Android speech recognition error: 7", Page.error(page.answer(listen)));

        listen = page.post("NativeRecognition", "listen", "{}");
        // The timeout fires at exactly 14000 ms: after 13999 ms the listen is still pending, and
        // one more millisecond rejects it.
        ShadowLooper.idleMainLooper(13999, MILLISECONDS);
        assertNull(page.answer(listen));
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals("Android speech recognition timeout", Page.error(page.answer(listen)));

        listen = page.post("NativeRecognition", "listen", "{}");
        // A second listen rejects the first as restarted and stays pending itself.
        String newer = page.post("NativeRecognition", "listen", "{}");
        assertEquals("Android speech recognition restarted", Page.error(page.answer(listen)));
        assertNull(page.answer(newer));

        // Without a recognition service a listen is rejected at once, and the pending listen
        // before it is left untouched.
        shadowOf(page.app.get().getPackageManager()).removeService(Page.RECOGNITION_SERVICE);
        assertEquals("Android speech recognition is not available", Page.error(page.call("NativeRecognition", "listen", "{}")));
        assertNull(page.answer(newer));
    }

    @Test
    public void stopRejectsThePendingListenAndResolves() throws Exception {
        String listen = page.post("NativeRecognition", "listen", "{}");
        // Stop resolves itself, rejects the pending listen as stopped and destroys the recognizer.
        assertTrue(page.call("NativeRecognition", "stop", "{}").getBoolean("success"));
        assertEquals("Android speech recognition stopped", Page.error(page.answer(listen)));
        assertTrue(recognizer().isDestroyed());

        // A stop sent while the listen is still on its way to the main thread stops it too.
        listen = page.send("NativeRecognition", "listen", "{}");
        assertTrue(page.call("NativeRecognition", "stop", "{}").getBoolean("success"));
        assertEquals("Android speech recognition stopped", Page.error(page.answer(listen)));
        assertTrue(recognizer().isDestroyed());
    }
}
