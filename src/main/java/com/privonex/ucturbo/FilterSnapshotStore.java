/*
 * Builds a domain set from a hosts-style or bare-domain list and writes it to disk. parse reads at
 * most MAX_BYTES, requires strict UTF-8, and rejects lists that are too small or have too many
 * unusable lines. install writes sorted domains to a ".new" file and fsyncs it, moves the old file
 * to ".bak", renames ".new" into place, then deletes ".bak". recover restores a leftover ".bak".
 * Both are synchronized on the class, so within one process they never interleave.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses and installs a complete filter snapshot.
 * The previous list is kept as a backup until the replacement has been fsynced and committed.
 */
final class FilterSnapshotStore {
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final int MAX_RULES = 100_000;
    static final int MAX_LINE = 1024;

    static Set<String> parse(InputStream input, int minimumRules) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while((read = input.read(chunk)) != -1) {
            // The check comes before the write, so exactly MAX_BYTES is accepted and one more byte
            // throws.
            if(raw.size() + read > MAX_BYTES) throw new IOException("Filter too large");
            raw.write(chunk, 0, read);
        }
        String text;
        try {
            // REPORT makes malformed bytes throw instead of being replaced, so a corrupted
            // download fails parsing.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw.toByteArray()))
                .toString();
        } catch(CharacterCodingException e) {
            throw new IOException("Invalid UTF-8", e);
        }
        Set<String> domains = new HashSet<>();
        int significant = 0;
        int rejected_hosts_lines = 0;
        for(String line : text.split("\\r?\\n")) {
            // Length is checked on the untrimmed line.
            if(line.length()>MAX_LINE) throw new IOException("Filter line too long");
            String entry = line.trim();
            if(entry.isEmpty() || entry.startsWith("#")) continue;
            int comment = entry.indexOf('#');
            if(comment>=0) entry = entry.substring(0,comment).trim();
            if(entry.isEmpty()) continue;
            // Counts every non-comment line and serves as the denominator for the rejection limit.
            significant++;
            String[] parts = entry.split("\\s+");
            int first = 0;
            // Lines led by one of these three addresses take every later token as a domain. Any
            // other multi-token line is counted as rejected and skipped.
            boolean hosts_line = parts[0].equals("0.0.0.0")
                || parts[0].equals("127.0.0.1") || parts[0].equals("::");
            if(!hosts_line) {
                if(parts.length==1) {
                    first = 0; // A bare domain list is also supported.
                } else {
                    rejected_hosts_lines++;
                    continue;
                }
            } else {
                first = 1;
            }
            boolean accepted = false;
            for(int i = first; i < (hosts_line ? parts.length : 1); i++) {
                // An empty result means the token was not usable and is skipped.
                String domain = RequestClassifier.domain(parts[i]);
                if(!domain.isEmpty()) {
                    domains.add(domain);
                    accepted = true;
                }
            }
            if(!accepted) rejected_hosts_lines++;
            // Checked per line so an oversized list stops early.
            if(domains.size()>MAX_RULES) throw new IOException("Too many filter rules");
        }
        if(domains.size() < minimumRules || significant==0 ||
           rejected_hosts_lines > Math.max(5, significant / 20)) {
            throw new IOException("Invalid or incomplete hosts list");
        }
        return Collections.unmodifiableSet(domains);
    }

    /** Restores the backup left by an interrupted install, if there is one. */
    static synchronized void recover(File destination) throws IOException {
        // A ".bak" exists only when an install did not finish, so the current destination is
        // discarded in favour of it.
        File backup = new File(destination.getPath() + ".bak");
        if(!backup.exists()) return;
        if(destination.exists() && !destination.delete()) throw new IOException("Could not recover filter");
        if(!backup.renameTo(destination)) throw new IOException("Could not restore previous filter");
    }

    static synchronized void install(File destination, Set<String> domains) throws IOException {
        // Restores any stale backup first so it is not overwritten by the new backup step.
        recover(destination);
        File temp = new File(destination.getPath() + ".new");
        File backup = new File(destination.getPath() + ".bak");
        boolean had_previous = destination.exists();
        try {
            ArrayList<String> sorted = new ArrayList<>(domains);
            Collections.sort(sorted);
            try(FileOutputStream out = new FileOutputStream(temp)) {
                for(String domain : sorted) {
                    out.write((domain + "\n").getBytes(StandardCharsets.UTF_8));
                }
                // The sync happens before any rename, so the new data is on disk before it
                // replaces the old list.
                out.getFD().sync();
            }
            // If the old list cannot be moved aside, nothing has changed yet.
            if(had_previous && !destination.renameTo(backup))
                throw new IOException("Could not preserve previous filter");
            if(temp.renameTo(destination)) {
                // If the backup cannot be deleted, the new list is removed and the backup
                // restored. Either way the method throws, so a normal return means no ".bak"
                // remains.
                if(backup.exists() && !backup.delete())
                    throw destination.delete() && backup.renameTo(destination)
                        ? new IOException("Filter update rolled back")
                        : new IOException("Could not roll back filter");
            } else {
                // Puts the previous list back before reporting failure.
                if(had_previous) backup.renameTo(destination);
                throw new IOException("Could not commit filter");
            }
        } finally {
            // Runs on every path so no partial ".new" file is left behind.
            if(temp.exists()) temp.delete();
        }
    }
}
