package com.veltavia.spanishtutor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.RecognitionService;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the app's web page under Robolectric: starts MainActivity as Android does, posts plugin calls to the
 * WebView's "androidBridge" interface and reads the answers from the window.Capacitor.fromNative scripts.
 */
public class Page {
    static final ComponentName RECOGNITION_SERVICE = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
    private static final String ANSWER = "window.Capacitor.fromNative(";
    /**
     * Static because the shadow that fills it is static; each new Page clears it.
     */
    private static final List<String> scripts = new ArrayList<>();
    final ActivityController<MainActivity> app;
    final Bridge bridge;
    /**
     * Callback ids are unique within one Page, so answers can be matched to calls.
     */
    private int nextCallbackId = 0;

    Page() {
        // Robolectric has no WebView provider: this is the package that the bridge checks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        // The bridge checks this package when it starts, so it must be set before the activity is
        // built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        scripts.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
    }

    /** Posts the call as the page does and lets the plugin thread and the main thread run; returns its id. */
    String post(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = send(pluginId, methodName, options);
        // Runs the threads so that the call gets as far as it can before returning.
        idle();
        return callbackId;
    }

    /** Posts the call as the page does, without letting any thread run; returns its id. */
    String send(String pluginId, String methodName, String options) throws JSONException {
        // Ids are "call0", "call1", and so on.
        String callbackId = "call" + nextCallbackId++;
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The answer that the bridge sent for the call, or null while it is pending. */
    JSONObject answer(String callbackId) throws JSONException {
        // Runs the threads first so that any answer that is due has been sent.
        idle();
        for (String script : scripts) {
            // Removes the "window.Capacitor.fromNative(" prefix and the closing ")" to leave the
            // answer's JSON.
            JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) return answer;
        }
        return null;
    }

    /** The message of an answer that must be a rejection. */
    static String error(JSONObject answer) throws JSONException {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        // This posts and reads at once, so a call that stays pending returns null.
        return answer(post(pluginId, methodName, options));
    }

    /** A speech recognition service for SpeechRecognizer.isRecognitionAvailable to find. */
    void addRecognitionService() {
        // The intent filter is what makes the service count as a recognition service; registering
        // the component alone does not.
        shadowOf(app.get().getPackageManager()).addServiceIfNotPresent(RECOGNITION_SERVICE);
        shadowOf(app.get().getPackageManager()).addIntentFilterForService(
            RECOGNITION_SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    void idle() {
        // The plugin thread belongs to the bridge and is reached through its private field.
        Looper plugins = ((HandlerThread) ReflectionHelpers.getField(bridge, "handlerThread")).getLooper();
        // A call may pass between the plugin thread and the main thread more than once.
        for (int i = 0; i < 3; i++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps every script that the bridge evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only answers are kept; other scripts the bridge evaluates are ignored.
            if (script.startsWith(ANSWER)) scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** ServiceWorkerController.getInstance() needs a WebView provider, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Returns no settings, so nothing can be configured on service workers.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
