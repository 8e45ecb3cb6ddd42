package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Hands the verified update.part to Android's installer through BetaUpdateProvider. Each prepare
 * issues a fresh random token that replaces the previous one; it lives only in memory, for 30
 * minutes, and only while the file still matches the verified snapshot.
 */
final class BetaHandoff {
    static final String AUTHORITY = "com.privonex.ucturbo.betaupdate";

    static final class Grant {
        final String token, path;
        final long size, modified, expires = System.currentTimeMillis() + 1_800_000L;
        Grant(String token, File f) { this.token = token; path = f.getAbsolutePath(); size = f.length(); modified = f.lastModified(); }
    }

    static Grant grant;

    /** Call after BetaUpdater.problem() passed; the file must be the verified one of this release. */
    static synchronized Uri prepare(Context c, BetaRelease r, File part) throws IOException {
        if (!BetaUpdater.ready(c) || part.length() != r.size) throw new IOException("Update is not verified");
        byte[] b = new byte[32]; new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255));
        grant = new Grant(s.toString(), part.getCanonicalFile());
        return Uri.parse("content://" + AUTHORITY + "/" + grant.token);
    }

    /** The token of a well-formed handoff URI (content://authority/<64 hex>), else null. */
    static String token(Uri u) {
        if (u == null || !"content".equals(u.getScheme()) || !AUTHORITY.equals(u.getAuthority())) return null;
        String t = u.getLastPathSegment();
        return t != null && t.matches("[0-9a-f]{64}") && ("/" + t).equals(u.getPath()) && u.getQuery() == null ? t : null;
    }

    /** The APK for a URI carrying the current, unexpired token while the verified file is unchanged. */
    static synchronized File validated(Context c, Uri u) throws IOException {
        String t = token(u);
        Grant g = grant;
        if (t == null || g == null || System.currentTimeMillis() > g.expires
                || !MessageDigest.isEqual(t.getBytes("UTF-8"), g.token.getBytes("UTF-8"))) throw new IOException("Invalid handoff");
        File f = new File(BetaUpdater.directory(c), "update.part").getCanonicalFile();
        if (!UpdateChannelPolicy.publicBeta() || !BetaUpdater.ready(c) || !f.getAbsolutePath().equals(g.path)
                || f.length() != g.size || f.lastModified() != g.modified) throw new IOException("Update changed");
        return f;
    }
}
