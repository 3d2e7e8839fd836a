package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Capacitor's PluginCall: the options of one call from the web page, and its answer handed back to the caller. */
public class PluginCall {
    /** Whoever made the call: data when it resolved, code and message when it rejected. */
    public interface Listener { void settled(JSObject data, String code, String message); }

    private final JSObject data;
    private final Listener listener;

    /**
     * Answers go straight to this listener, whereas Capacitor's PluginCall is built by the bridge
     * and sends them back to the web page.
     */
    public PluginCall(JSObject data, Listener listener) { this.data = data; this.listener = listener; }

    public String getString(String key) { return data.getString(key); }
    public String getString(String key, String defaultValue) { return data.getString(key, defaultValue); }
    public Boolean getBoolean(String key, Boolean defaultValue) { return data.opt(key) instanceof Boolean value ? value : defaultValue; }
    public JSObject getObject(String key, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(key);
        try { return value == null ? defaultValue : new JSObject(value.toString()); } catch (JSONException e) { return defaultValue; }
    }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject result) { listener.settled(result, null, null); }
    public void reject(String message, String code) { listener.settled(null, code, message); }
}
