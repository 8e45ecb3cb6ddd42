package com.privonex.ucturbo;

import java.util.Collections;
import java.util.List;

/** Contracts for the OCR feature: a pluggable {@link Engine} seam, URL building for
 *  user actions on recognized text, and redaction / pixelation / blur helpers. */
final class OcrCore {

    /**
     * Registration order is priority order: first() returns the earliest registered engine that
     * reports itself available.
     */
    private static final java.util.ArrayList<Engine> ENGINES = new java.util.ArrayList<>();

    /** Register an implementation (harmless no-op if already present). */
    static synchronized void register(Engine engine) {
        if (engine != null && !ENGINES.contains(engine)) ENGINES.add(engine);
    }

    static Engine first() {
        synchronized (OcrCore.class) {
            for (Engine e : ENGINES) {
                // An engine whose availability check throws is treated as unavailable.
                try { if (e.available()) return e; } catch (Throwable ignored) { }
            }
            return null;
        }
    }

    /** Languages of the first available engine, or none. */
    static String[] installedLanguages() {
        Engine active = first();
        if (active == null) return new String[0];
        try { return active.languages(); } catch (Throwable ignored) { return new String[0]; }
    }

    /** Status for the UI: never claims readiness without a working engine. */
    static Status status() {
        return first() != null ? Status.READY : Status.UNSUPPORTED;
    }

    static String statusText() {
        Engine active = first();
        if (active == null) {
            return "OCR is not available in this build: no on-device text recognition "
                    + "engine is installed. Nothing is faked or sent to a server.";
        }
        StringBuilder langs = new StringBuilder();
        try {
            String[] list = active.languages();
            for (int i = 0; i < list.length; i++) { if (i > 0) langs.append(", "); langs.append(list[i]); }
        } catch (Throwable ignored) { }
        StringBuilder sb = new StringBuilder("OCR engine: ").append(active.id());
        if (langs.length() > 0) sb.append(" (languages: ").append(langs).append(')');
        return sb.toString();
    }

    /** Run OCR through the active engine. Throws {@code UnsupportedOperationException}
     *  when no engine is present. */
    static Result recognize(android.graphics.Bitmap bitmap, String language) throws Exception {
        Engine active = first();
        if (active == null) {
            throw new UnsupportedOperationException(statusText());
        }
        // Images under 8 px on either side are rejected before they reach the engine.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 8 || bitmap.getHeight() < 8)
            throw new IllegalArgumentException("No usable image");
        return active.recognize(bitmap, language == null ? "eng" : language);
    }

    interface Engine {
        /** True only when a working, locally ready engine is present. */
        boolean available();
        String id();
        String[] languages();
        Result recognize(android.graphics.Bitmap bitmap, String language) throws Exception;
    }

    /** Build a web-search URL for the selected text; Google unless a base is given. */
    static String webSearchUrl(String query, String engineBase) {
        String q = query == null ? "" : query.trim();
        String base = (engineBase == null || engineBase.isEmpty())
                ? "https://www.google.com/search?q=" : engineBase;
        // The base is concatenated unchanged, so a custom base must already end in its query
        // parameter.
        return base + Uri_encode(q);
    }

    /** Build a translation URL for the selected text. */
    static String translateUrl(String query) {
        String q = query == null ? "" : query.trim();
        return "https://translate.google.com/?sl=auto&tl=en&text=" + Uri_encode(q);
    }

    /** Bound selected text handed to an action. */
    static String trimForAction(String text, int max) {
        String t = text == null ? "" : text.trim();
        // max must be zero or more, or substring throws. Length is counted in UTF-16 units.
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** Percent-encode; if {@code Uri} fails, only spaces are encoded. */
    private static String Uri_encode(String s) {
        try { return android.net.Uri.encode(s); }
        catch (Throwable ignored) {
            return s.replace(" ", "%20");
        }
    }

    /* ---------- redaction / pixelation primitives ---------- */

    /** Fill a region with a solid color so it hides the text underneath.
     *  Returns the redacted copy. */
    static android.graphics.Bitmap redactRegion(android.graphics.Bitmap bitmap,
                                                android.graphics.Rect region, int color) {
        if (bitmap == null) return null;
        android.graphics.Rect r = clamp(region, bitmap);
        // A null or degenerate region still yields an unmodified copy, so callers get either a new
        // bitmap or null, never the input itself.
        if (r == null) return copyOf(bitmap);
        android.graphics.Bitmap copy = copyOf(bitmap);
        if (copy == null) return null;
        android.graphics.Canvas c = new android.graphics.Canvas(copy);
        android.graphics.Paint fill = fill(color);
        c.drawRect(r, fill);
        return copy;
    }

    /** Pixelate (mosaic) a region of a copy: each block (at least 4px) is filled with
     *  the color of its center pixel. */
    static android.graphics.Bitmap pixelateRegion(android.graphics.Bitmap bitmap,
                                                  android.graphics.Rect region, int block) {
        if (bitmap == null) return null;
        android.graphics.Rect r = clamp(region, bitmap);
        if (r == null) return copyOf(bitmap);
        android.graphics.Bitmap copy = copyOf(bitmap);
        if (copy == null) return null;
        // Blocks smaller than 4 px are raised to 4.
        int b = block < 4 ? 4 : block;
        android.graphics.Paint flat = new android.graphics.Paint();
        flat.setStyle(android.graphics.Paint.Style.FILL);
        android.graphics.Canvas c = new android.graphics.Canvas(copy);
        // Sample each block's center pixel and flood-fill the block with it.
        for (int y = r.top; y < r.bottom; y += b) {
            for (int x = r.left; x < r.right; x += b) {
                // The sample point is clamped to the bitmap so getPixel stays in range. With b=8,
                // x=96 and width 100, cx = min(99, 100) = 99.
                int cx = Math.min(copy.getWidth() - 1, x + b / 2);
                int cy = Math.min(copy.getHeight() - 1, y + b / 2);
                int sample = copy.getPixel(cx, cy);
                flat.setColor(sample);
                // The last block in a row or column is cut at the region edge.
                c.drawRect(x, y, Math.min(x + b, r.right), Math.min(y + b, r.bottom), flat);
            }
        }
        return copy;
    }

    /** Box-blur (two passes, radius 2..25) over a region of a copy. */
    static android.graphics.Bitmap blurRegion(android.graphics.Bitmap bitmap,
                                              android.graphics.Rect region, int radius) {
        if (bitmap == null) return null;
        android.graphics.Rect r = clamp(region, bitmap);
        if (r == null) return copyOf(bitmap);
        android.graphics.Bitmap copy = copyOf(bitmap);
        if (copy == null) return null;
        // Example: radius 40 becomes 25, a 51-pixel window; radius 0 becomes 2.
        int rad = radius < 2 ? 2 : Math.min(radius, 25);
        int width = r.width(), height = r.height();
        int[] pixels = new int[width * height];
        // Stride equals the region width, so the buffer holds only the region's pixels.
        copy.getPixels(pixels, 0, width, r.left, r.top, width, height);
        // Two box passes in a row approximate a triangular (tent) filter, which gives a smoother
        // blur than a single box pass.
        boxBlur(pixels, width, height, rad);
        boxBlur(pixels, width, height, rad);
        copy.setPixels(pixels, 0, width, r.left, r.top, width, height);
        return copy;
    }

    /** Separable running-sum box blur: horizontal pass into a buffer, vertical pass back. */
    private static void boxBlur(int[] p, int w, int h, int r) {
        int[] tmp = new int[w * h];
        for (int y = 0; y < h; y++) {
            long a = 0, rr = 0, g = 0, b = 0;
            // Indices outside the row are clamped, so edge pixels are repeated to fill the window.
            for (int x = -r; x <= r; x++) {
                int px = p[y * w + Math.min(w - 1, Math.max(0, x))];
                a += (px >>> 24) & 0xff; rr += (px >> 16) & 0xff; g += (px >> 8) & 0xff; b += px & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Window size is 2r+1. With r=2, each output is the mean of 5 pixels.
                long div = r * 2 + 1;
                // Each channel mean is at most 255, so the shifts pack cleanly back into ARGB.
                tmp[y * w + x] = ((int) (a / div) << 24) | ((int) (rr / div) << 16)
                        | ((int) (g / div) << 8) | (int) (b / div);
                // Slide the window right: add the pixel entering at x+r+1 and drop the one leaving
                // at x-r, both clamped to the row.
                int add = p[y * w + Math.min(w - 1, x + r + 1)];
                int rem = p[y * w + Math.max(0, x - r)];
                a += ((add >>> 24) & 0xff) - ((rem >>> 24) & 0xff);
                rr += ((add >> 16) & 0xff) - ((rem >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((rem >> 8) & 0xff);
                b += (add & 0xff) - (rem & 0xff);
            }
        }
        // The vertical pass reads the horizontal result and writes back into p.
        for (int x = 0; x < w; x++) {
            long a = 0, rr = 0, g = 0, b = 0;
            for (int y = -r; y <= r; y++) {
                int px = tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
                a += (px >>> 24) & 0xff; rr += (px >> 16) & 0xff; g += (px >> 8) & 0xff; b += px & 0xff;
            }
            for (int y = 0; y < h; y++) {
                long div = r * 2 + 1;
                p[y * w + x] = ((int) (a / div) << 24) | ((int) (rr / div) << 16)
                        | ((int) (g / div) << 8) | (int) (b / div);
                int add = tmp[Math.min(h - 1, y + r + 1) * w + x];
                int rem = tmp[Math.max(0, y - r) * w + x];
                a += ((add >>> 24) & 0xff) - ((rem >>> 24) & 0xff);
                rr += ((add >> 16) & 0xff) - ((rem >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((rem >> 8) & 0xff);
                b += (add & 0xff) - (rem & 0xff);
            }
        }
    }

    private static android.graphics.Paint fill(int color) {
        android.graphics.Paint p = new android.graphics.Paint();
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(color);
        return p;
    }

    private static android.graphics.Bitmap copyOf(android.graphics.Bitmap bitmap) {
        if (bitmap == null) return null;
        // The copy is always mutable ARGB_8888 so Canvas drawing and setPixels work. Any failure,
        // such as running out of memory, yields null.
        try { return bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true); }
        catch (Throwable ignored) { return null; }
    }

    /** Clamp a region to bitmap bounds, or null if it degenerates to nothing. */
    private static android.graphics.Rect clamp(android.graphics.Rect region, android.graphics.Bitmap bitmap) {
        if (region == null) return null;
        // min/max normalize inverted rectangles. Region (50,10,20,40) on a 30x30 bitmap becomes
        // (20,10,30,30).
        android.graphics.Rect r = new android.graphics.Rect(
                Math.max(0, Math.min(region.left, region.right)),
                Math.max(0, Math.min(region.top, region.bottom)),
                Math.min(bitmap.getWidth(), Math.max(region.left, region.right)),
                Math.min(bitmap.getHeight(), Math.max(region.top, region.bottom)));
        // Below 2 px in either direction counts as nothing to process.
        return (r.width() < 2 || r.height() < 2) ? null : r;
    }

    enum Status { READY, UNSUPPORTED }

    /** A single recognized text box, in source-pixel coordinates. */
    static final class Block {
        final String text; final android.graphics.Rect box;
        Block(String text, android.graphics.Rect box) { this.text = text; this.box = box; }
    }

    static final class Result {
        final String text;          // full recognized text
        final List<Block> blocks;   // per-box results (may be empty if engine reports none)
        final String engineId;
        final String language;

        Result(String text, List<Block> blocks, String engineId, String language) {
            // Null text and blocks are normalized, so consumers never see null for either.
            this.text = text == null ? "" : text;
            this.blocks = blocks == null ? Collections.emptyList() : blocks;
            this.engineId = engineId; this.language = language;
        }
    }

    private OcrCore() { }
}
