/*
 * Checks that starting MainActivity under Robolectric wires a Capacitor bridge with the
 * NativeSpeech and NativeRecognition plugins and creates a TextToSpeech engine. It also checks
 * that destroying the activity shuts that engine down and destroys the recognizer that a listen
 * created.
 */
package com.veltavia.spanishtutor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
        Page page = new Page();
        assertNotNull(page.bridge);
        assertNotNull(page.bridge.getPlugin("NativeSpeech"));
        assertNotNull(page.bridge.getPlugin("NativeRecognition"));
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        JSONObject answer = page.call("NativeSpeech", "isAvailable", "{}");
        assertTrue(answer.getBoolean("success"));
        // False here because nothing has called the shadow engine's init listener yet, though the
        // call itself still succeeds.
        assertFalse(answer.getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void destroyingTheActivityShutsTheEngineAndTheRecognizerDown() throws Exception {
        Page page = new Page();
        // Granting the microphone and registering a recognition service let the listen below
        // create a recognizer, so destroy has one to reach.
        shadowOf(page.app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.addRecognitionService();
        page.post("NativeRecognition", "listen", "{}");
        page.app.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }
}
