package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bounded PDF input copy and raster sizing. */
final class PdfInput {
    static final int MAX_BYTES = 32 * 1024 * 1024;

    /** Copies the stream to the file, closing the stream and deleting the file on failure. */
    static void copy(InputStream in, File output) throws IOException {
        // A null stream is accepted here, so the check below still runs inside the
        // delete-on-failure path.
        try (InputStream input = in; OutputStream out = new FileOutputStream(output)) {
            if (input == null) throw new IOException("No document");
            byte[] buf = new byte[16384];
            int total = 0;
            int read;
            while ((read = input.read(buf)) != -1) {
                // Checked once per chunk, without clearing the flag.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                if (read == 0) continue;
                total += read;
                // The size check runs before the write, so the file never holds more than
                // MAX_BYTES.
                if (total > MAX_BYTES) throw new IOException("PDF exceeds 32 MB");
                out.write(buf, 0, read);
            }
            // Inputs under 5 bytes are rejected.
            if (total < 5) throw new IOException("Empty PDF");
        } catch (Throwable e) {
            output.delete();
            throw e;
        }
    }

    /** Scales a page to a raster width from its DPI, capping height and total pixel count. */
    static int[] raster(int width, int height, int dpi) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Page size");
        // At 1000 dpi the requested width is 1600, the cap; the floor is 320.
        double requested = Math.max(320, dpi * 1.6);
        double targetWidth = Math.min(1600, requested);
        double targetHeight = height * targetWidth / width;
        // Height is held to 2400 and area to 2,500,000 pixels.
        double scale = Math.min(1, Math.min(2400 / targetHeight,
                Math.sqrt(2_500_000 / (targetWidth * targetHeight))));
        return new int[] {Math.max(1, (int) (targetWidth * scale)),
                Math.max(1, (int) (targetHeight * scale))};
    }
}
