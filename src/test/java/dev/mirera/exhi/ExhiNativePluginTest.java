/*
 * Robolectric tests that drive the ExhiNative plugin as the web page would, through MainActivity's
 * callPluginMethod. Before each test, AppExample starts an HTTPS echo server for app.example on
 * port 443, and Phone builds a fresh MainActivity with NFC present and on. call() sends one plugin
 * method and drains the main looper, and await() keeps draining until the answer arrives. Each
 * answer is reduced to one string: the resolved JSON text, or the rejection code alone. The tests
 * can therefore compare plain strings.
 */
package dev.mirera.exhi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ExhiNativePluginTest {
    private MockWebServer server;
    private ActivityController<MainActivity> app;

    /**
     * Each test gets its own server and its own activity; stop() shuts the server down so that the
     * next start can bind port 443 again.
     */
    @Before public void start() throws Exception { server = AppExample.start(); app = Phone.start(); }
    @After public void stop() throws Exception { server.shutdown(); }

    /** Completes with the resolved data or the rejection code. */
    private CompletableFuture<String> call(String method, String options) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The listener keeps only the code on rejection, so messages are never compared; a
        // resolved answer becomes its JSON text, for example {"scope":null}.
        app.get().callPluginMethod("ExhiNative", method, new PluginCall(new JSObject(options), (data, code, message) -> result.complete(code != null ? code : data.toString())));
        // The method runs on this thread, and idling then runs whatever it posted to the main
        // looper, so answers that need no other thread are already complete on return.
        shadowOf(getMainLooper()).idle();
        return result;
    }

    private static String await(CompletableFuture<String> result) throws Exception {
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s, let work on other threads finish
        // and post back; a call still open after that reads as "pending", which no assertion
        // expects.
        for (int i = 0; i < 500 && !result.isDone(); i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(10); }
        return result.getNow("pending");
    }

    private String await(String method, String options) throws Exception { return await(call(method, options)); }

    /**
     * Sends a request and takes out the headers that reached the server: the resolved JSON's body
     * field holds AppExample's echo JSON, and its headers object lists what arrived.
     */
    private JSONObject sent(String options) throws Exception { return new JSONObject(new JSONObject(await("request", options)).getString("body")).getJSONObject("headers"); }

    @Test public void startRegistersExhiNativeAndIdentityScopeHashesTheLastSessionCookie() throws Exception {
        // Before any ee_session cookie exists, the scope is null.
        assertEquals("{\"scope\":null}", await("identityScope", "{}"));
        CookieManager.getInstance().setCookie("https://app.example", "ee_session=a");
        CookieManager.getInstance().setCookie("https://www.app.example", "ee_session=b");
        // With cookies set for two sibling hosts, the scope must equal this fixed digest, so any
        // change in which cookie is read or how it is hashed fails here.
        assertEquals("{\"scope\":\"3e23e8160039594a33894f6564e1b1348bbd7a0088d42c4acb73eeaed59c009d\"}", await("identityScope", "{}"));
    }

    @Test public void requestPassesTheAllowedHeadersAndCookiesOnlyWithCredentials() throws Exception {
        // Five headers go out on a credentialed call, but the cookie jar is still empty, so no
        // Cookie header can be sent yet.
        JSONObject headers = sent("{path: '/api/me', credentials: true, headers: {'Accept': 'a', 'Content-Type': 'b', 'X-Exhiberia-Guest-Token': 'c', 'X-Exhiberia-Home': 'd', 'Authorization': 'e'}}");
        // The first four headers arrive unchanged, while Authorization is dropped.
        assertEquals("abcd", headers.getString("Accept") + headers.getString("Content-Type") + headers.getString("X-Exhiberia-Guest-Token") + headers.getString("X-Exhiberia-Home"));
        assertFalse(headers.has("Authorization") || headers.has("Cookie"));
        // The server's Set-Cookie reply to that credentialed call was stored in the WebView cookie
        // jar.
        String cookie = CookieManager.getInstance().getCookie("https://app.example");
        assertTrue(cookie.startsWith("ee_session="));
        // Without credentials no Cookie goes out, and the server answers with a fresh Set-Cookie.
        assertFalse(sent("{path: '/api/me'}").has("Cookie"));
        // The jar still holds the first ee_session, so a reply to an uncredentialed call does not
        // replace it.
        assertEquals(cookie, CookieManager.getInstance().getCookie("https://app.example"));
        // With credentials, the stored cookie goes out verbatim as the Cookie header.
        assertEquals(cookie, sent("{path: '/api/me', credentials: true}").getString("Cookie"));
    }

    @Test public void requestResolvesEveryStatusAndRejectsBadCalls() throws Exception {
        // A queue dispatcher replaces the echo, so the next replies are exactly the enqueued ones,
        // in order.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/api/other"));
        // Error statuses still resolve, with the status and the raw body.
        assertEquals("{\"status\":404,\"body\":\"missing\"}", await("request", "{path: '/api/x'}"));
        // The 302 comes back as is, with an empty body, rather than being followed to its
        // Location.
        assertEquals("{\"status\":302,\"body\":\"\"}", await("request", "{path: '/api/x'}"));
        // Paths outside /api/ are refused as INVALID_URL, and so are paths that climb out of it
        // with "..".
        assertEquals("INVALID_URL", await("request", "{path: '/x'}"));
        assertEquals("INVALID_URL", await("request", "{path: '/api/../x'}"));
        // Passing a body with no other options is rejected as INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", await("request", "{path: '/api/x', body: '{}'}"));
        server.shutdown();
        // With the server gone, the connection fails and the call rejects with NETWORK_ERROR.
        assertEquals("NETWORK_ERROR", await("request", "{path: '/api/x'}"));
    }

    @Test public void linkStatusReportsTheHostStateOrTheDefaults() throws Exception {
        ShadowServiceManager.setServiceAvailability("domain_verification", false);
        // Without the domain_verification service, the plugin still reports supported, but with
        // enabled false and hostState unknown.
        assertEquals("{\"supported\":true,\"enabled\":false,\"hostState\":\"unknown\"}", await("linkStatus", "{}"));
        ShadowServiceManager.setServiceAvailability("domain_verification", true);
        // With the service, Phone answers link handling allowed and DOMAIN_STATE_NONE, which reads
        // as enabled and unverified.
        assertEquals("{\"supported\":true,\"enabled\":true,\"hostState\":\"unverified\"}", await("linkStatus", "{}"));
        // Phone.link changes the state that later service answers carry.
        Phone.link("selected");
        assertTrue(await("linkStatus", "{}").contains("\"selected\""));
        Phone.link("verified");
        assertTrue(await("linkStatus", "{}").contains("\"verified\""));
    }

    @Test public void openLinkSettingsFallsBackToTheAppDetails() throws Exception {
        // Robolectric does not check activities by default, so the first choice, the
        // open-by-default screen for this package, is started.
        assertEquals("{}", await("openLinkSettings", "{}"));
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS package:dev.mirera.exhi", started.getAction() + " " + started.getData());
        // From here, starting an activity that nothing resolves fails, which leaves the
        // open-by-default screen unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:dev.mirera.exhi"));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = shadowOf(app.get().getPackageManager()).addActivityIfNotPresent(new ComponentName("settings", "Details"));
        // Only the app-details screen is made resolvable, so the plugin falls back to it.
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(details, screen);
        assertEquals("{}", await("openLinkSettings", "{}"));
        assertEquals(details.getAction(), shadowOf(app.get()).getNextStartedActivity().getAction());
        shadowOf(app.get().getPackageManager()).removeResolveInfosForIntent(details, "settings");
        // With neither screen resolvable, the call rejects with SETTINGS_UNAVAILABLE.
        assertEquals("SETTINGS_UNAVAILABLE", await("openLinkSettings", "{}"));
    }

    @Test public void scanGivesTheTagIdOrWhyNotAndCancelScanRejectsIt() throws Exception {
        CompletableFuture<String> scan = call("scan", "{}");
        // A second scan while one waits is refused at once; cancelScan resolves and ends the first
        // scan with CANCELLED.
        assertEquals("SCAN_BUSY", await("scan", "{}"));
        assertEquals("{}", await("cancelScan", "{}"));
        assertEquals("CANCELLED", await(scan));
        scan = call("scan", "{}");
        Phone.hold(app.get(), "https://app.example/c/hall-3");
        // The id is the path segment after /c/ in the tag's URI.
        assertEquals("{\"tagId\":\"hall-3\"}", await(scan));
        scan = call("scan", "{}");
        Phone.hold(app.get(), "https://app.example/x/hall-3");
        // A URI not under /c/ rejects as INVALID_TAG.
        assertEquals("INVALID_TAG", await(scan));
        scan = call("scan", "{}");
        // The scan times out after 60 s of looper time: it is still open at 59 s and gives
        // SCAN_TIMEOUT one second later.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(scan.isDone());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SCAN_TIMEOUT", await(scan));
        shadowOf(NfcAdapter.getDefaultAdapter(app.get())).setEnabled(false);
        // With NFC switched off, a scan rejects at once.
        assertEquals("NFC_UNAVAILABLE", await("scan", "{}"));
    }

    @Test public void pauseCancelsTheScanResumeReadsAgainDestroyCancelsRequests() throws Exception {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app.get()));
        CompletableFuture<String> scan = call("scan", "{}");
        app.pause();
        // Pausing the activity ends a waiting scan and leaves reader mode.
        assertEquals("CANCELLED", await(scan));
        assertFalse(nfc.isInReaderMode());
        app.resume();
        // Resuming turns reader mode back on, even though no scan is waiting.
        assertTrue(nfc.isInReaderMode());
        server.setDispatcher(new QueueDispatcher());
        // The server takes the request but never answers, so the call stays open; takeRequest
        // waits until the request has arrived.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        CompletableFuture<String> request = call("request", "{path: '/api/slow'}");
        server.takeRequest(10, TimeUnit.SECONDS);
        // Destroying the activity makes the open request reject with NETWORK_ERROR.
        app.pause().stop().destroy();
        assertEquals("NETWORK_ERROR", await(request));
    }

    @Test public void tagUrlTakesTheIdOfAnHttpCUrlOnly() {
        // Both http and https count, and anything after the id is ignored; other schemes, a
        // missing host, an empty or doubled segment after /c/, and a host with a space all give
        // null.
        assertEquals("A1", TagUrl.tagId("http://app.example/c/A1"));
        assertEquals("A1", TagUrl.tagId("https://venue.example/c/A1/more?x=1"));
        assertNull(TagUrl.tagId("ftp://app.example/c/A1"));
        assertNull(TagUrl.tagId("https:///c/A1"));
        assertNull(TagUrl.tagId("https://app.example/c/"));
        assertNull(TagUrl.tagId("https://app.example/c//A1"));
        assertNull(TagUrl.tagId("https://app example/c/A1"));
    }
}
