/*
 * Registers the speech-output and speech-recognition plugins before the bridge's own onCreate
 * runs, so the bridge can expose both.
 */
package com.veltavia.spanishtutor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeSpeechPlugin.class);
        registerPlugin(NativeRecognitionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
