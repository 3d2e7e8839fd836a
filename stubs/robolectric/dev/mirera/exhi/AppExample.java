package dev.mirera.exhi;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app.example server: okhttp's mockwebserver over HTTPS on 127.0.0.1:443, which stubs/hosts names as
 * app.example, with a certificate made at start and trusted by the JVM. It answers each request with 200 and a JSON body of
 * what it received (method, path, headers, body), and sets an ee_session cookie when the request carries none.
 */
final class AppExample extends Dispatcher {
    static MockWebServer start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("app.example").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("app.example", certificate.certificate());
        File file = File.createTempFile("app.example", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) { trusted.store(out, "exhi".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "exhi");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new AppExample());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        JSObject headers = new JSObject();
        for (String name : request.getHeaders().names()) headers.put(name, request.getHeader(name));
        String body = new JSObject().put("method", request.getMethod()).put("path", request.getPath()).put("headers", headers).put("body", request.getBody().readUtf8()).toString();
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
        String cookie = request.getHeader("Cookie");
        return cookie != null && cookie.contains("ee_session=") ? response : response.addHeader("Set-Cookie", "ee_session=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
    }
}
