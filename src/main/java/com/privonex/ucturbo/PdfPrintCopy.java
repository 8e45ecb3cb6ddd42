/*
 * Builds a new PDF from only those pages of the input whose zero-based index falls inside any of
 * the requested inclusive ranges, and saves it to the output stream. The source is loaded with
 * temp-file-only buffering, and try-with-resources closes both documents on every path. The
 * cancellation flag is polled once per page.
 */
package com.privonex.ucturbo;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class PdfPrintCopy {
    static void write(File input, OutputStream output, int[][] requested, AtomicBoolean cancelled)
            throws IOException {
        try (PDDocument source = PDDocument.load(input, MemoryUsageSetting.setupTempFileOnly());
             PDDocument selected = new PDDocument()) {
            // Pages are visited in source order, so the output keeps the original order whatever
            // the order of the ranges, and a page covered by overlapping ranges is copied once;
            // for example ranges {3,4} and {0,1} give pages 0, 1, 3, 4.
            for (int pageIndex = 0; pageIndex < source.getNumberOfPages(); pageIndex++) {
                // Throwing here leaves the try block, so both documents are closed and nothing is
                // written to the output.
                if (cancelled.get()) throw new InterruptedIOException("Cancelled");
                boolean include = false;
                for (int[] range : requested) {
                    // Each range is a start and end pair, both inclusive; a range whose start is
                    // greater than its end matches no page.
                    if (pageIndex >= range[0] && pageIndex <= range[1]) {
                        include = true;
                        break;
                    }
                }
                if (include) {
                    PDPage source_page = source.getPage(pageIndex);
                    PDPage copy = selected.importPage(source_page);
                    if (source_page.getResources() != null) {
                        copy.setResources(source_page.getResources());
                    }
                }
            }
            // An empty selection fails instead of writing a PDF with no pages, and in that case
            // the output stream receives nothing.
            if (selected.getNumberOfPages() < 1) throw new IOException("No requested pages");
            selected.save(output);
        }
    }
}
