/*
 * Exposes native features to the Capacitor web layer: an HTTP proxy limited to the fixed origin's
 * /api/ paths that shares cookies with the WebView store, app-link verification status, a hashed
 * session scope, a settings shortcut, and NFC tag scanning. Scan state (scanCall, scanTimeout,
 * readerEnabled) is changed on the main looper. finishScan is the only place a pending scan call
 * is settled, so a tag result, timeout, cancel or pause settles it once. Lifecycle hooks register
 * reader mode on resume and cancel any scan on pause.
 */
package dev.mirera.exhi;

import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

@CapacitorPlugin(name = "ExhiNative")
public class ExhiNativePlugin extends Plugin {
    private static final String ORIGIN = "https://app.example";
    /**
     * Cookies are handled by hand through the WebView CookieManager, so the client keeps none.
     * Redirects are not followed, so a 3xx reaches the caller as its status and no request is sent
     * to the redirect target.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private NfcAdapter adapter;
    /**
     * Volatile because the NFC reader callback reads it on a non-main thread while the main looper
     * writes it.
     */
    private volatile PluginCall scanCall;
    private Runnable scanTimeout;
    /**
     * Guards against registering reader mode twice; it is cleared by stopReader, and by scan
     * before it registers again.
     */
    private boolean readerEnabled;
    /**
     * Set while one tag is being read, so a second detection is dropped until the main-thread
     * completion resets it.
     */
    private final AtomicBoolean reading = new AtomicBoolean();

    @PluginMethod
    public void request(PluginCall call) {
        String path = call.getString("path", "");
        HttpUrl url = HttpUrl.parse(ORIGIN + path);
        // The path is appended to the origin string, so both the parsed and the raw path are
        // checked: "/api/../admin" parses to the encoded path /admin and fails even though the raw
        // path starts with /api/. The empty default path also fails here.
        if (url == null || !url.host().equals("app.example") || !url.isHttps() || url.port() != 443 || !url.encodedPath().startsWith("/api/") || !path.startsWith("/api/")) { call.reject("不允许访问此地址", "INVALID_URL"); return; }
        try {
            // Boolean.TRUE.equals treats a null or missing flag as false.
            boolean credentials = Boolean.TRUE.equals(call.getBoolean("credentials", false));
            Request.Builder builder = new Request.Builder().url(url);
            JSObject headers = call.getObject("headers", new JSObject());
            Iterator<String> names = headers.keys();
            // Only a fixed set of request headers is passed through
            while (names.hasNext()) {
                String name = names.next();
                // Any other header name is dropped without error, so a Cookie header can only come
                // from the WebView store below.
                if (name.equalsIgnoreCase("Accept") || name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("X-Exhiberia-Guest-Token") || name.equalsIgnoreCase("X-Exhiberia-Home")) builder.header(name, headers.getString(name));
            }
            if (credentials) {
                String cookie = CookieManager.getInstance().getCookie(ORIGIN);
                if (cookie != null && !cookie.isEmpty()) builder.header("Cookie", cookie);
            }
            String method = call.getString("method", "GET");
            String body = call.getString("body");
            // OkHttp rejects a body on GET or HEAD and requires one for methods such as POST, so a
            // bodyless POST-style request gets an empty JSON body. A GET sent with a body throws
            // in builder.method and is reported as INVALID_REQUEST.
            RequestBody requestBody = body == null && (method.equals("GET") || method.equals("HEAD")) ? null : RequestBody.create(body != null ? body : "", MediaType.get("application/json; charset=utf-8"));
            builder.method(method, requestBody);
            http.newCall(builder.build()).enqueue(new Callback() {
                // Runs on an OkHttp thread; a call that passes the 45 second call timeout also
                // ends up here.
                @Override public void onFailure(Call ignored, IOException error) { call.reject("连接失败，请检查网络后重试", "NETWORK_ERROR"); }
                @Override public void onResponse(Call ignored, Response response) {
                    // try-with-resources closes the response, so its connection is released even
                    // when reading the body fails.
                    try (response) {
                        if (credentials) {
                            CookieManager cookies = CookieManager.getInstance();
                            // Each Set-Cookie is written back into the WebView store so the native
                            // and web sessions stay the same; flush persists them.
                            for (String value : response.headers("Set-Cookie")) cookies.setCookie(ORIGIN, value);
                            cookies.flush();
                        }
                        // Non-2xx statuses still resolve, so the caller reads status to tell
                        // success from error.
                        JSObject result = new JSObject(); result.put("status", response.code()); result.put("body", response.body() == null ? "" : response.body().string()); call.resolve(result);
                    } catch (Exception error) { call.reject("无法读取服务器响应，请重试", "NETWORK_ERROR"); }
                }
            });
        } catch (Exception e) { call.reject("请求格式错误", "INVALID_REQUEST"); }
    }

    @PluginMethod public void linkStatus(PluginCall call) {
        // These defaults are returned unchanged below API 31 or when the query throws.
        JSObject result = new JSObject(); result.put("supported", Build.VERSION.SDK_INT >= 31); result.put("enabled", false); result.put("hostState", "unknown");
        if (Build.VERSION.SDK_INT >= 31) try {
            DomainVerificationManager manager = getContext().getSystemService(DomainVerificationManager.class);
            DomainVerificationUserState state = manager.getDomainVerificationUserState(getContext().getPackageName());
            if (state != null) {
                // A host missing from the map counts as DOMAIN_STATE_NONE and is reported as
                // unverified.
                int hostState = state.getHostToStateMap().getOrDefault("app.example", DomainVerificationUserState.DOMAIN_STATE_NONE);
                result.put("enabled", state.isLinkHandlingAllowed());
                result.put("hostState", hostState == DomainVerificationUserState.DOMAIN_STATE_VERIFIED ? "verified" : hostState == DomainVerificationUserState.DOMAIN_STATE_SELECTED ? "selected" : "unverified");
            }
        } catch (Exception ignored) {}
        call.resolve(result);
    }

    // Scope is the SHA-256 hex digest of the session cookie value
    @PluginMethod public void identityScope(PluginCall call) {
        // The scope stays JSON null when there is no ee_session cookie. If several are present,
        // each overwrites the last, so the final one wins. Only the text after the name is hashed.
        JSObject result = new JSObject(); result.put("scope", JSONObject.NULL);
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookies != null) for (String part : cookies.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith("ee_session=")) try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(cookie.substring("ee_session=".length()).getBytes(StandardCharsets.UTF_8));
                StringBuilder scope = new StringBuilder();
                // Masking with 0xff keeps negative bytes positive, giving two lowercase hex digits
                // per byte and 64 characters in all.
                for (byte b : digest) scope.append(String.format("%02x", b & 0xff));
                result.put("scope", scope.toString());
            } catch (Exception e) { call.reject("无法恢复当前会话", "SESSION_ERROR"); return; }
        }
        call.resolve(result);
    }

    /**
     * Posted to the main looper to start activities. It tries the open-by-default settings screen
     * first, falls back to the app details screen, and rejects only if both launches throw.
     */
    @PluginMethod public void openLinkSettings(PluginCall call) { main.post(() -> { Uri uri = Uri.parse("package:" + getContext().getPackageName()); try { getActivity().startActivity(new Intent("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", uri)); call.resolve(); } catch (Exception first) { try { getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)); call.resolve(); } catch (Exception second) { call.reject("无法打开系统设置，请在手机设置中打开 Exhi 的应用信息", "SETTINGS_UNAVAILABLE"); } } }); }

    @PluginMethod
    public void scan(PluginCall call) {
        main.post(() -> {
            // This check runs on the main looper, so only one scan can be pending; a second call
            // is rejected, not queued.
            if (scanCall != null) { call.reject("正在扫描，请稍候", "SCAN_BUSY"); return; }
            adapter = NfcAdapter.getDefaultAdapter(getContext());
            if (adapter == null || !adapter.isEnabled()) {
                call.reject(adapter == null ? "这台手机不支持 NFC" : "手机 NFC 未开启，可开启后重试或仍然记录", "NFC_UNAVAILABLE");
                return;
            }
            scanCall = call;
            // The timeout captures this call, so if it fires after a newer scan has started,
            // finishScan ignores it. 60000 ms is 60 seconds.
            scanTimeout = () -> finishScan(call, null, "扫描超时，请重新靠近标签", "SCAN_TIMEOUT");
            main.postDelayed(scanTimeout, 60000);
            // Cleared so enableReader registers reader mode again for this scan, even if the flag
            // was left set.
            readerEnabled = false;
            // A failure to start goes through finishScan, which also removes the timeout just
            // posted.
            try { enableReader(); } catch (Exception error) { finishScan(call, null, "无法启动手机 NFC，可检查系统设置或仍然记录", "NFC_UNAVAILABLE"); }
        });
    }

    private void enableReader() {
        // Called on every resume as well as by scan, so reader mode stays registered while the
        // activity is in front; detections with no pending scan are dropped by the callback.
        if (readerEnabled) return;
        adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter == null || !adapter.isEnabled()) return;
        adapter.enableReaderMode(getActivity(), tag -> {
            // The callback runs off the main thread, so it snapshots the pending call and settles
            // only that one.
            PluginCall current = scanCall;
            // compareAndSet allows one read at a time; a tag seen while another is being read is
            // ignored.
            if (current == null || !reading.compareAndSet(false, true)) return;
            String tagId = null; String message = "读取标签失败，请重新靠近标签"; String code = "READ_ERROR";
            Ndef ndef = Ndef.get(tag);
            try {
                // The first record whose URI yields an id wins; TagUrl returns null for records
                // that are not tag links.
                if (ndef != null) { ndef.connect(); NdefMessage data = ndef.getNdefMessage(); if (data != null) for (NdefRecord record : data.getRecords()) { Uri uri = record.toUri(); if (uri != null) tagId = TagUrl.tagId(uri.toString()); if (tagId != null) break; } }
                // An exception during connect or read skips this step and keeps READ_ERROR, so
                // only a readable tag without a usable link is reported as INVALID_TAG.
                if (tagId == null) { message = "未能识别场地标签，请重试"; code = "INVALID_TAG"; }
            } catch (Exception ignored) { }
            finally { if (ndef != null) try { ndef.close(); } catch (IOException ignored) {} }
            // Copied into effectively final locals so the main-thread lambda can use them.
            String resultTagId = tagId; String resultMessage = message; String resultCode = code;
            // ignore keeps the same tag from being detected again for 500 ms. finishScan drops the
            // result if the scan was cancelled or timed out meanwhile, and reading is reset only
            // after that.
            main.post(() -> { try { adapter.ignore(tag, 500, null, main); } catch (Exception ignored) { } finishScan(current, resultTagId, resultMessage, resultCode); reading.set(false); });
        }, NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        readerEnabled = true;
    }

    /**
     * Rejects any pending scan as CANCELLED before disabling reader mode, so pausing the app ends
     * a scan.
     */
    private void stopReader() { finishScan(scanCall, null, "扫描已取消", "CANCELLED"); try { if (adapter != null && readerEnabled) adapter.disableReaderMode(getActivity()); } catch (Exception ignored) {} readerEnabled = false; }
    /**
     * Settles only while call is still the pending scan, so whichever of tag result, timeout or
     * cancel arrives first wins and the rest do nothing. scanCall is cleared before resolving.
     */
    private void finishScan(PluginCall call, String tagId, String message, String code) { if (scanCall != call || call == null) return; scanCall = null; if (scanTimeout != null) main.removeCallbacks(scanTimeout); if (tagId != null) { JSObject result = new JSObject(); result.put("tagId", tagId); call.resolve(result); } else call.reject(message, code); }
    /**
     * Resolves its own call even when no scan is pending.
     */
    @PluginMethod public void cancelScan(PluginCall call) { main.post(() -> { finishScan(scanCall, null, "扫描已取消", "CANCELLED"); call.resolve(); }); }

    @Override protected void handleOnResume() { try { enableReader(); } catch (Exception ignored) {} }
    @Override protected void handleOnPause() { stopReader(); }
    /**
     * Also cancels in-flight HTTP calls so that none outlive the plugin.
     */
    @Override protected void handleOnDestroy() { stopReader(); http.dispatcher().cancelAll(); }
}
