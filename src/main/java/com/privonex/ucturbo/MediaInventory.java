/*
 * Sums media entry sizes and finds duplicate files by content. totals counts each distinct key
 * once, splitting known sizes into video and other bytes. inspect starts from those totals, groups
 * distinct entries by positive size, and hashes only entries whose size is shared, using SHA-256
 * under one read budget. Gate.check runs before each file, on each read and after errors, so the
 * caller can abort by throwing; Source supplies the streams. Entries whose size and digest both
 * match become duplicate groups.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MediaInventory {
    static final class Entry {
        final String key, name, kind;
        final long size;
        Entry(String key, String name, String kind, long size) {
            this.key = key; this.name = name; this.kind = kind; this.size = size;
        }
    }

    static final class Result {
        final List<List<Entry>> duplicates = new ArrayList<>();
        int files, unknown, unreadable;
        long knownBytes, videoBytes, audioBytes, readBytes;
        boolean budgetReached;
    }

    interface Gate { void check() throws IOException; }
    interface Source { InputStream open(String key) throws Exception; }

    static Result totals(List<Entry> entries) {
        Result out = new Result();
        Set<String> seen = new HashSet<>();
        for (Entry e : entries) {
            // Repeated keys are skipped, so an entry listed twice counts once toward files and
            // bytes.
            if (!seen.add(e.key)) continue;
            out.files++;
            // A negative size means unknown: it counts in unknown and adds nothing to the byte
            // sums. Any kind other than the exact string Video lands in audioBytes.
            if (e.size < 0) out.unknown++;
            else {
                out.knownBytes = add(out.knownBytes, e.size);
                if (e.kind.equals("Video")) out.videoBytes = add(out.videoBytes, e.size);
                else out.audioBytes = add(out.audioBytes, e.size);
            }
        }
        return out;
    }

    static Result inspect(List<Entry> entries, Source source, Gate gate, long budget) throws Exception {
        Result out = totals(entries);
        Map<Long, List<Entry>> bySize = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        // Zero and unknown sizes are left out, since they cannot be matched by size.
        for (Entry e : entries)
            if (seen.add(e.key) && e.size > 0)
                bySize.computeIfAbsent(e.size, ignored -> new ArrayList<>()).add(e);

        Map<String, List<Entry>> byDigest = new LinkedHashMap<>();
        for (List<Entry> peers : bySize.values()) {
            // A size held by only one entry cannot have a duplicate, so that file is never read.
            if (peers.size() < 2) continue;
            for (Entry e : peers) {
                gate.check();
                // Skips a file that cannot fit in what is left of the budget: with budget 100 and
                // 70 read, a size-40 file is skipped, but a later size-20 file is still read.
                if (e.size > budget - out.readBytes) { out.budgetReached = true; continue; }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = source.open(e.key)) {
                    if (in == null) throw new IOException("Media unavailable");
                    byte[] buffer = new byte[65536];
                    long seenBytes = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        gate.check();
                        out.readBytes += read;
                        seenBytes += read;
                        // The running total passed the budget, so reading stops and the partial
                        // digest is discarded below.
                        if (out.readBytes > budget) { out.budgetReached = true; break; }
                        digest.update(buffer, 0, read);
                    }
                    gate.check();
                    // A byte count that differs from the listed size, or a budget overrun, marks
                    // the entry unreadable instead of grouping a digest of partial content.
                    if (seenBytes != e.size || (out.budgetReached && out.readBytes > budget)) {
                        out.unreadable++;
                        continue;
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                    // The key joins size and hex digest, so a group only holds entries of equal
                    // size and equal content.
                    byDigest.computeIfAbsent(e.size + ":" + hex, ignored -> new ArrayList<>()).add(e);
                } catch (IOException ignored) {
                    gate.check();
                    out.unreadable++;
                }
            }
        }
        for (List<Entry> group : byDigest.values())
            if (group.size() > 1) out.duplicates.add(group);
        return out;
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping; the callers here only pass non-negative sizes.
     */
    static long add(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
