package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Capacitor's Plugin: the activity that it runs in, and the lifecycle hooks that BridgeActivity calls. */
public class Plugin {
    /**
     * BridgeActivity sets this field directly; Capacitor's Plugin reaches its activity through its
     * Bridge.
     */
    Activity activity;

    public Context getContext() { return activity; }
    public Activity getActivity() { return activity; }

    protected void handleOnResume() {}
    protected void handleOnPause() {}
    protected void handleOnDestroy() {}
}
