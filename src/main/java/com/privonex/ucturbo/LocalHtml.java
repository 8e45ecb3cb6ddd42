/*
 * Recognizes HTML MIME types and reads an HTML stream into a String, capped at 2 MiB, closing the
 * stream when done. A leading byte order mark selects UTF-16LE, UTF-16BE or UTF-8 and is stripped
 * from the text; with no mark the data is read as UTF-8.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class LocalHtml {
    static final int MAX_BYTES = 2 * 1024 * 1024;

    static boolean mime(String value) {
        // The match ignores case but must be exact, so a value with parameters such as "text/html;
        // charset=utf-8" does not match.
        return "text/html".equalsIgnoreCase(value) || "application/xhtml+xml".equalsIgnoreCase(value);
    }

    static String read(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("No document");
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                // The size is checked before writing, so the buffer never grows past MAX_BYTES; a
                // document of exactly 2 MiB is accepted.
                if (output.size() + count > MAX_BYTES) throw new IOException("HTML exceeds 2 MB");
                output.write(buffer, 0, count);
            }
            byte[] data = output.toByteArray();
            Charset charset = StandardCharsets.UTF_8;
            int offset = 0;
            if (data.length >= 2 && (data[0] & 255) == 255 && (data[1] & 255) == 254) {
                charset = StandardCharsets.UTF_16LE; offset = 2;
            } else if (data.length >= 2 && (data[0] & 255) == 254 && (data[1] & 255) == 255) {
                charset = StandardCharsets.UTF_16BE; offset = 2;
            } else if (data.length >= 3 && (data[0] & 255) == 239 && (data[1] & 255) == 187 && (data[2] & 255) == 191) {
                offset = 3;
            }
            // Charset.decode replaces malformed byte sequences with substitution characters
            // instead of throwing.
            return charset.decode(ByteBuffer.wrap(data, offset, data.length - offset)).toString();
        }
    }
}
