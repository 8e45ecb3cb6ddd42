/*
 * Opens a PDF and extracts text from it in three forms: plain text per page, a cached
 * whole-document index used for case-insensitive search, and per-character boxes scaled to the
 * visible page size. Doc owns the loaded PDDocument and closes it. Every extraction runs through
 * boundedText, which caps the characters produced by a single call. The text and glyph methods
 * first check the document's extraction permission. Load failures are reduced to one of two fixed
 * messages.
 */
package com.privonex.ucturbo;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PdfTextCore {
    private PdfTextCore() {}

    /** Lowercases each char on its own, so offsets match the original text. */
    private static String lowerSameLength(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /**
     * A fresh anonymous Writer is created on each call, so the 500,000-character count applies per
     * call. Once the running total passes the limit, the throw aborts the stripper; for example,
     * writes of 300,000 and then 250,000 characters fail on the second write.
     */
    static String boundedText(PDFTextStripper stripper, PDDocument document)
            throws IOException {
        StringWriter text = new StringWriter();
        stripper.writeText(document, new Writer() {
            int count;
            @Override public void write(char[] characters, int offset, int length)
                    throws IOException {
                count += length;
                if (count > 500_000) throw new IOException("Page text limit");
                text.write(characters, offset, length);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return text.toString();
    }

    static Doc open(File file) throws IOException {
        try {
            return new Doc(PDDocument.load(file,
                    MemoryUsageSetting.setupTempFileOnly()));
        } catch (IOException e) {
            // The message is lowercased with Locale.ROOT so the "password" check does not depend
            // on the device locale. A null message falls through to the generic
            // damaged-or-protected error.
            String m = e.getMessage() == null ? ""
                    : e.getMessage().toLowerCase(java.util.Locale.ROOT);
            throw new IOException(m.contains("password")
                    ? "PDF is password-protected"
                    : "PDF can't be opened (protected or damaged)");
        }
    }

    static final class Doc implements Closeable {
        /**
         * index stays null until index() builds it, and from then on holds one string per page.
         */
        private final PDDocument doc; private String[] index;
        private Doc(PDDocument document) { doc = document; }
        int pageCount() { return doc.getNumberOfPages(); }
        String pageText(int page) throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw new IOException("PDF disallows text extraction");
            }
            if (page < 0 || page >= doc.getNumberOfPages()) {
                throw new IllegalArgumentException("page out of range");
            }
            // Text that index() has already built is reused; otherwise the single page is
            // extracted fresh and is not cached.
            if (index != null && index[page] != null) return index[page];
            PDFTextStripper s = new PDFTextStripper();
            s.setSortByPosition(true);
            // The stripper's page numbers are one-based and inclusive, so page + 1 at both ends
            // selects exactly one page.
            s.setStartPage(page + 1);
            s.setEndPage(page + 1);
            String text = boundedText(s, doc);
            return text == null ? "" : text;
        }
        /**
         * Synchronized so that concurrent callers build the index only once. The field is assigned
         * only after every page succeeds, so a limit failure leaves it null and the next call
         * starts again.
         */
        synchronized String[] index() throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw new IOException("PDF disallows text extraction");
            }
            if (index == null) {
                String[] pages = new String[doc.getNumberOfPages()];
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setSortByPosition(true);
                int chars = 0;
                for (int page = 0; page < pages.length; page++) {
                    stripper.setStartPage(page + 1); stripper.setEndPage(page + 1);
                    String text = boundedText(stripper, doc);
                    chars += text.length();
                    // This running total over all pages enforces the 2,000,000-character document
                    // limit, on top of the 500,000 per-call limit in boundedText.
                    if (chars > 2_000_000) throw new IOException("Document text limit");
                    pages[page] = text == null ? "" : text;
                }
                index = pages;
            }
            return index;
        }
        List<Hit> search(String query, int limit) throws IOException {
            ArrayList<Hit> hits = new ArrayList<>();
            // A blank query or a limit below one returns an empty list without building the index.
            if (query == null || query.trim().isEmpty() || limit < 1) return hits;
            // Lowercasing char by char keeps every offset in the lowered text equal to the same
            // offset in the original page text, so the snippet can be cut from the original.
            String needle = lowerSameLength(query.trim());
            String[] pages = index();
            for (int page = 0; page < pages.length && hits.size() < limit; page++) {
                String haystack = lowerSameLength(pages[page]);
                int at = 0;
                while (hits.size() < limit && (at = haystack.indexOf(needle, at)) >= 0) {
                    // The window is 40 chars on each side, clamped to the page text; for example,
                    // a 5-char match at offset 10 on a 100-char page gives the range 0 to 55.
                    int start = Math.max(0, at - 40);
                    int end = Math.min(pages[page].length(), at + needle.length() + 40);
                    hits.add(new Hit(page, at, pages[page].substring(start, end)
                            .replace('\n', ' ').trim()));
                    // Skipping past the whole match means matches never overlap; for example, "aa"
                    // in "aaaa" gives offsets 0 and 2.
                    at += needle.length();
                }
            }
            return hits;
        }
        List<Glyph> glyphs(int page) throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw new IOException("PDF disallows text extraction");
            }
            if (page < 0 || page >= doc.getNumberOfPages()) {
                throw new IllegalArgumentException("Page out of range");
            }
            PDPage target = doc.getPage(page);
            PDRectangle box = target.getCropBox();
            // The rotation is folded into 0..359, even when negative; for example, -90 becomes
            // 270.
            int rotation = ((target.getRotation() % 360) + 360) % 360;
            // At 90 or 270 degrees the crop box sides swap, so a 600x800 box yields a visual page
            // 800 wide and 600 tall.
            float pageWidth = rotation == 90 || rotation == 270
                    ? box.getHeight() : box.getWidth();
            float pageHeight = rotation == 90 || rotation == 270
                    ? box.getWidth() : box.getHeight();
            ArrayList<Glyph> result = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override protected void processTextPosition(TextPosition text) {
                    // Collects at most 30,000 glyphs. It skips glyphs with no Unicode text or a
                    // non-zero direction, and skips everything when a page side is zero, which
                    // would otherwise make the division below invalid.
                    if (result.size() < 30_000 && text.getUnicode() != null
                            && pageWidth > 0 && pageHeight > 0
                            && text.getDir() == 0f) {
                        float x = text.getX(), y = text.getY();
                        float w = text.getWidthDirAdj(), h = text.getHeight();
                        float visualX = x, visualY;
                        float visualW = w, visualH = h;
                        // Glyph boxes are normalized to the rotated (visual) page size
                        switch (rotation) {
                            case 90 -> { visualY = y; visualW = h; visualH = w; }
                            case 180 -> {
                                visualX = x - w; visualY = y;
                            }
                            case 270 -> {
                                visualX = x - h; visualY = y - w;
                                visualW = h; visualH = w;
                            }
                            // Rotation 0, and any value not listed, lowers y by the glyph height
                            // and keeps width and height. The 90 and 270 cases swap width and
                            // height.
                            default -> visualY = y - h;
                        }
                        result.add(new Glyph(text.getUnicode(), visualX / pageWidth,
                                visualY / pageHeight, visualW / pageWidth,
                                visualH / pageHeight));
                    }
                    // The default processing still feeds the text into boundedText's Writer, so
                    // the character limit also applies here.
                    super.processTextPosition(text);
                }
            };
            stripper.setStartPage(page + 1); stripper.setEndPage(page + 1);
            // The extracted text itself is discarded; only the collected glyphs are returned.
            boundedText(stripper, doc); return result;
        }
        /**
         * Gathers the contents of text annotations on the page, each cut to 3,000 chars, stopping
         * after 50.
         */
        List<String> notes(int page) throws IOException {
            ArrayList<String> result = new ArrayList<>();
            for (PDAnnotation annotation : doc.getPage(page).getAnnotations()) {
                if (annotation instanceof PDAnnotationText && annotation.getContents() != null){
                    String value = annotation.getContents();
                    result.add(value.substring(0, Math.min(value.length(), 3000)));
                    if (result.size() == 50) break;
                }
            }
            return result;
        }
        @Override public void close() throws IOException { doc.close(); }
    }

    static final class Hit {
        /**
         * page is zero-based, and offset is the match position within that page's extracted text.
         */
        final int page, offset; final String snippet;
        Hit(int page, int offset, String snippet) {
            this.page = page; this.offset = offset; this.snippet = snippet;
        }
    }

    static final class Glyph {
        /**
         * All four numbers are fractions of the visual page width or height.
         */
        final String text; final float x, y, w, h;
        Glyph(String text, float x, float y, float w, float h) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }
}
