package dev.mirera.exhi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the app's web page, and the start command (see README): it starts MainActivity with the stand-ins in place,
 * then plays the file named by -Dcalls, one JSON object a line, and prints each result and each screen that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    /** Calls in flight but scans, which wait for a tag. */
    private final AtomicInteger busy = new AtomicInteger();

    @Test public void play() throws Exception {
        MockWebServer server = AppExample.start();
        ActivityController<MainActivity> app = Phone.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            String activity = step.optString("activity");
            if (step.has("method")) call(app.get(), step.getString("method"), step.optJSONObject("options"));
            else if (step.has("tag")) Phone.hold(app.get(), step.getString("tag"));
            else if (step.has("link")) Phone.link(step.getString("link"));
            else if (activity.equals("pause")) app.pause();
            else if (activity.equals("resume")) app.resume();
            else if (activity.equals("destroy")) app.destroy();
            for (int i = 0; i < 300 && (i == 0 || busy.get() > 0); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
            for (Intent started; (started = shadowOf(app.get()).getNextStartedActivity()) != null; ) System.out.println("started " + started.getAction() + " " + started.getData());
        }
        server.shutdown();
    }

    private void call(MainActivity activity, String method, JSONObject options) throws Exception {
        boolean counted = !method.equals("scan");
        if (counted) busy.incrementAndGet();
        activity.callPluginMethod("ExhiNative", method, new PluginCall(new JSObject(options == null ? "{}" : options.toString()), (data, code, message) -> {
            System.out.println(method + (code == null ? " resolved " + data : " rejected " + code + " " + message));
            if (counted) busy.decrementAndGet();
        }));
    }
}
