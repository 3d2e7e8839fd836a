/*
 * Host activity for the web app; registering before super.onCreate lets that call create
 * ExhiNativePlugin.
 */
package dev.mirera.exhi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExhiNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
