package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One public-beta release from release.json: version code and name, APK size, download address and
 * SHA-256. The same JSON, plus the transfer's etag, is what BetaTransfer saves for resume.
 */
final class BetaRelease {
    static final String HOST = "updates.example";

    final int code;
    final String name, url, sha256;
    final long size;

    /** Missing fields, a non-positive code or size, a bad hash or a foreign address throw. */
    BetaRelease(JSONObject o) throws Exception {
        code = o.getInt("code"); name = o.getString("name"); size = o.getLong("size");
        url = o.getString("url"); sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
        if (code <= 0 || name.trim().isEmpty() || size <= 0) throw new IOException("Invalid release information");
        if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid release SHA-256");
        allowed(url);
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("code", code).put("name", name).put("size", size)
                .put("url", url).put("sha256", sha256);
    }

    /**
     * Only https on the release host, without a login or a port other than 443: the metadata's own
     * address, https://updates.example/release.json, passes.
     */
    static void allowed(String url) throws IOException {
        URI u;
        try { u = new URI(url); } catch (Exception e) { throw new IOException("Invalid update address"); }
        if (!"https".equalsIgnoreCase(u.getScheme()) || !HOST.equalsIgnoreCase(u.getHost())
                || u.getUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443))
            throw new IOException("Update address not allowed");
    }

    /** Same release identity: every field matches, so saved bytes belong to this download. */
    static boolean same(BetaRelease a, BetaRelease b) {
        return a != null && b != null && a.code == b.code && a.size == b.size && a.name.equals(b.name)
                && a.url.equals(b.url) && a.sha256.equals(b.sha256);
    }

    /** Throws unless the file has exactly the declared size and SHA-256. */
    void verify(File f) throws Exception {
        if (!f.isFile() || f.length() != size) throw new IOException("Update size mismatch. Installation blocked.");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : md.digest()) s.append(String.format(Locale.ROOT, "%02x", x & 255));
        if (!MessageDigest.isEqual(s.toString().getBytes("UTF-8"), sha256.getBytes("UTF-8")))
            throw new IOException("Update SHA-256 mismatch. Installation blocked.");
    }
}
