/*
 * Downloads a filter list from a configured HTTPS URL, then parses it with
 * FilterSnapshotStore.parse. If an expected SHA-256 is given, it checks the body against it.
 * Redirects are not followed, only HTTP 200 is accepted, and the body is capped at the same
 * MAX_BYTES as parsing. The result carries the domain set and the computed hash; installing it is
 * left to the caller.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

final class FilterUpdater {
    static final class Result {
        final Set<String> rules;
        final String sha256;
        Result(Set<String> rules, String sha256) { this.rules = rules; this.sha256 = sha256; }
    }

    /**
     * A malformed string throws MalformedURLException, which is an IOException, so callers see one
     * failure type.
     */
    static URL source(String value) throws IOException {
        if(value == null) throw new IOException("Missing filter source");
        URL source = new URL(value);
        if(!"https".equalsIgnoreCase(source.getProtocol()) || source.getHost().isEmpty() ||
           source.getUserInfo() != null)
            throw new IOException("Filter source must be HTTPS without credentials");
        return source;
    }

    static Result fetch(String configuredSourceUrl, int fallbackRuleCount,
                        String expectedSha256) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL source = source(configuredSourceUrl);
            connection = (HttpURLConnection) source.openConnection();
            // With redirects off, a 3xx reply is not 200 and is rejected, so the list cannot come
            // from another host or scheme.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Filter source did not return a list");
            // An unknown length is reported as -1 and passes here; the read loop below still
            // enforces the cap.
            if(connection.getContentLengthLong() > FilterSnapshotStore.MAX_BYTES)
                throw new IOException("Filter too large");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try(InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while((read = input.read(chunk)) != -1) {
                    if(body.size() + read > FilterSnapshotStore.MAX_BYTES)
                        throw new IOException("Filter too large");
                    body.write(chunk, 0, read);
                }
            }
            // The minimum rule count passed in becomes parse's minimumRules, and parsing must
            // succeed before the hash is checked.
            Set<String> parsed = FilterSnapshotStore.parse(
                new ByteArrayInputStream(body.toByteArray()), fallbackRuleCount);
            String actual = sha256(body.toByteArray());
            // A null or empty expected hash skips the check, and the comparison ignores case, so
            // uppercase hex also matches.
            if(expectedSha256 != null && !expectedSha256.isEmpty() &&
               !expectedSha256.equalsIgnoreCase(actual))
                throw new IOException("Filter failed its integrity check");
            return new Result(parsed, actual);
        } finally {
            if(connection != null) connection.disconnect();
        }
    }

    static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters. Any failure yields
            // "".
            for(byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return hex.toString();
        } catch(Exception e) { return ""; }
    }
}
