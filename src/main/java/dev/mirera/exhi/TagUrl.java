/*
 * Pulls a tag id from an http or https link with a host and a /c/<id> path. Anything else,
 * including unparsable text, gives null.
 */
package dev.mirera.exhi;

import java.net.URI;

final class TagUrl {
    static String tagId(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) return null;
            if (uri.getHost() == null) return null;
            String[] parts = uri.getPath().split("/");
            // For /c/abc/x, the split gives "", c, abc, x, so the result is abc.
            return parts.length >= 3 && parts[1].equals("c") && !parts[2].isEmpty() ? parts[2] : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }
}
