package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Capacitor's JSObject: a JSON object whose getters and put methods throw no checked exception. */
public class JSObject extends JSONObject {
    public JSObject() {}
    public JSObject(String json) throws JSONException { super(json); }

    @Override public String getString(String key) { return getString(key, null); }
    public String getString(String key, String defaultValue) { return has(key) && !isNull(key) ? optString(key) : defaultValue; }

    /**
     * A failed put throws IllegalArgumentException here, whereas Capacitor's JSObject ignores the
     * JSONException and returns itself.
     */
    @Override public JSObject put(String key, Object value) { try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); } return this; }
    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
}
