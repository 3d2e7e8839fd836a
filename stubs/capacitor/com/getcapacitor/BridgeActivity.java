package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's BridgeActivity, the host that loads the plugins and the web page: it creates each registered
 * plugin in onCreate, hands the web page's calls to their @PluginMethod methods and the activity's lifecycle to their hooks.
 */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { registered.add(plugin); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    /** A call from the web page: the plugin by its @CapacitorPlugin name, the method by its name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
        if (method == null) { call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED"); return; }
        // The method runs at once on the caller's thread, unlike in Capacitor, whose bridge runs
        // plugin methods on its own background thread.
        try { method.invoke(plugin, call); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e.getCause()); }
    }

    @Override protected void onResume() { super.onResume(); for (Plugin plugin : plugins.values()) plugin.handleOnResume(); }
    @Override protected void onPause() { super.onPause(); for (Plugin plugin : plugins.values()) plugin.handleOnPause(); }
    @Override protected void onDestroy() { super.onDestroy(); for (Plugin plugin : plugins.values()) plugin.handleOnDestroy(); }
}
