/*
 * Finds preview working sets under the download root, each a "preview-<64 hex>.part" file paired
 * with a ".stream" directory of the same name. It moves a chosen set into a stream recovery group,
 * or finishes an interrupted move. retain and resume both claim VdPairPreviewJob.flight with
 * compareAndSet and release it in finally, so neither runs while the flag is held elsewhere.
 * fingerprint hashes a set, so the UI can pass back the hash it listed and retain refuses files
 * that changed since.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Manual retention of preview working files into stream recovery. */
final class VdPreviewRecovery {
    static List<File> inventory(File dlRoot) throws IOException {
        List<File> out = new ArrayList<>();
        File[] stale = dlRoot.listFiles();
        // listFiles returns null both for a missing root, which counts as no previews, and for an
        // unreadable existing directory, which is an error.
        if (dlRoot.isDirectory() && stale == null)
            throw new IOException("Preview storage unavailable");
        if (stale == null) return out;
        for (File lock : stale) {
            if (lock.isDirectory() && lock.getName().matches("preview-[0-9a-f]{64}\\.part\\.stream")) {
                StreamRecovery.inside(dlRoot, lock); StreamRecovery.checkTree(lock);
                // Dropping the 7-character ".stream" suffix gives the partial's path, so
                // "preview-<hex>.part.stream" becomes "preview-<hex>.part". The partial is listed
                // even if it does not exist.
                File partial = new File(dlRoot, lock.getName().substring(0, lock.getName().length() - 7));
                StreamRecovery.inside(dlRoot, partial); if (partial.exists()) StreamRecovery.checkTree(partial);
                out.add(partial);
            }
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    static File retain(File dlRoot, File recoveryRoot, File partial, boolean stopped) throws Exception {
        return retain(dlRoot, recoveryRoot, partial, stopped, null);
    }

    static File retain(File dlRoot, File recoveryRoot, File partial, boolean stopped, String expectedFingerprint) throws Exception {
        if (!stopped || !VdPairPreviewJob.flight.compareAndSet(false, true))
            throw new IOException("Preview is still active or stopping");
        try {
            if (expectedFingerprint != null && !expectedFingerprint.equals(fingerprint(partial)))
                throw new IOException("Preview files changed. Review again.");
            if (!partial.getName().matches("preview-[0-9a-f]{64}\\.part")) throw new IOException("Not a preview source");
            // Requiring membership in a fresh inventory re-runs the name and path checks on the
            // ".stream" directory paired with partial.
            if (!inventory(dlRoot).contains(partial)) throw new IOException("Preview working set unavailable");
            StreamRecovery.inside(dlRoot, partial); StreamRecovery.checkTree(partial);
            File group = StreamRecovery.group(dlRoot, partial, recoveryRoot, -1L, "preview-retain");
            StreamRecovery.reconcile(dlRoot, group);
            return group;
        } finally {
            VdPairPreviewJob.flight.set(false);
        }
    }

    static File resume(File dlRoot, File recoveryRoot, File group, boolean stopped) throws Exception {
        if (!stopped || !VdPairPreviewJob.flight.compareAndSet(false, true))
            throw new IOException("Preview is still active or stopping");
        try {
            StreamRecovery.inside(recoveryRoot, group); JSONObject detail = StreamRecovery.detail(group);
            File partial = new File(detail.getString("tmp")); StreamRecovery.inside(dlRoot, partial);
            // The group must carry the marks retain gave it: job -1, action "preview-retain", a
            // preview partial inside dlRoot, and a work path equal to the canonical path of that
            // partial's ".stream" directory.
            if (detail.optLong("job") != -1L || !detail.optString("action").equals("preview-retain") ||
                    !partial.getName().matches("preview-[0-9a-f]{64}\\.part") ||
                    !new File(partial + ".stream").getCanonicalPath().equals(detail.getString("work")))
                throw new IOException("Not matching preview recovery");
            StreamRecovery.reconcile(dlRoot, group);
            return group;
        } finally {
            VdPairPreviewJob.flight.set(false);
        }
    }

    static String fingerprint(File partial) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        fingerprintTree(partial, digest); fingerprintTree(new File(partial + ".stream"), digest);
        StringBuilder hex = new StringBuilder(); for (byte block : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", block & 0xff));
        return hex.toString();
    }

    static void fingerprintTree(File file, java.security.MessageDigest digest) throws Exception {
        StreamRecovery.checkTree(file);
        // Each node adds its name, an existence byte, and then either its bytes or its children in
        // name order. A renamed, added, removed or edited file therefore changes the hash, while
        // the order listFiles returns cannot.
        digest.update(file.getName().getBytes("UTF-8"));
        digest.update((byte) (file.exists() ? 1 : 0));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] block = new byte[65536]; int r;
                while ((r = in.read(block)) != -1) digest.update(block, 0, r);
            }
        } else {
            File[] children = file.listFiles();
            if (children == null) return;
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            for (File child : children) fingerprintTree(child, digest);
        }
    }

    static String label(File partial) throws Exception {
        File metadata = new File(partial + ".stream", "pair.json");
        // The default label is the first 20 characters, "preview-" plus 12 hex digits. A readable
        // pair.json under 24,000 bytes replaces it with id and height, and any parse failure keeps
        // the default.
        String pair = partial.getName().substring(0, 20);
        if (metadata.isFile() && metadata.length() < 24_000L) try {
            VdPublicPairPlan plan = VdPublicPairPlan.read(new String(java.nio.file.Files.readAllBytes(metadata.toPath()), "UTF-8"));
            pair = plan.id + " · " + plan.height + "p";
        } catch (Exception ignored) {}
        return pair;
    }
}
