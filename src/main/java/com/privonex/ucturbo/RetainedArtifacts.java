/*
 * Stores retained items as tab-separated lines in one string, appending newest last and keeping
 * only the newest 512, and sums the byte column back out.
 */
package com.privonex.ucturbo;

/** Bounded text-only ledger of reference, label and byte count per line. */
final class RetainedArtifacts {
    static final int MAX_ENTRIES = 512;

    static String add(String current, String reference, String label, long bytes) {
        String cleanRef = clean(reference);
        String cleanLabel = clean(label);
        // A blank reference or label leaves the ledger unchanged, with null returned as empty.
        if (cleanRef.isEmpty() || cleanLabel.isEmpty()) return current == null ? "" : current;
        String base = current == null ? "" : current;
        String entry = cleanRef + '\t' + cleanLabel + '\t' + Math.max(0L, bytes) + '\n';
        String[] lines = (base + entry).split("\n");
        // With 512 stored lines plus the new one, first is 1 and the oldest line drops.
        int first = Math.max(0, lines.length - MAX_ENTRIES);
        StringBuilder out = new StringBuilder();
        for (int i = first; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            out.append(lines[i]).append('\n');
        }
        return out.toString();
    }

    static long bytes(String ledger) {
        if (ledger == null || ledger.isEmpty()) return 0;
        long total = 0;
        for (String line : ledger.split("\n")) {
            String[] fields = line.split("\t");
            // Lines without exactly three fields or with a non-numeric count add nothing; negative
            // counts add zero.
            if (fields.length != 3) continue;
            try { total += Math.max(0L, Long.parseLong(fields[2])); } catch (NumberFormatException ignored) {}
        }
        return total;
    }

    private static String clean(String text) { return text == null ? "" : text.replace('\t', ' ').replace('\n', ' ').trim(); }
}
