/*
 * Sizes editor page rasters so a document of up to ten pages shares one pixel budget, and reports
 * the A4 DPI that results.
 */
package com.privonex.ucturbo;

/** Editor page-size and memory policy. */
final class PdfEditRaster {
    static final int MAX_PAGES = 10;
    static final long TOTAL_PIXEL_BUDGET = 8_000_000L;
    static final long PAGE_PIXEL_CAP = 2_500_000L;

    static int[] size(int width, int height, int pages) {
        if (pages < 1 || pages > MAX_PAGES || width < 1 || height < 1) {
            throw new IllegalArgumentException("Page limits");
        }
        // Example: ten pages get 800,000 pixels each, while one page is capped at 2,500,000.
        long page = Math.min(PAGE_PIXEL_CAP, TOTAL_PIXEL_BUDGET / pages);
        int[] dimensions = PdfInput.raster(width, height, 1000);
        // Only shrinks and keeps the aspect ratio; the square root applies the area ratio to each
        // side.
        double scale = Math.min(1, Math.sqrt(page / ((double) dimensions[0] * dimensions[1])));
        dimensions[0] = Math.max(1, (int) (dimensions[0] * scale));
        dimensions[1] = Math.max(1, (int) (dimensions[1] * scale));
        return dimensions;
    }

    /** DPI of an A4 page at the size allowed for the given page count. */
    static int a4Dpi(int pages) {
        int[] dimensions = size(595, 842, pages);
        // An A4 page is 595 points wide, at 72 points per inch.
        return Math.round(dimensions[0] * 72f / 595);
    }
}
