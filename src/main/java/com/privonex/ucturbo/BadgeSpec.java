/*
 * Fixed drawing data for the badge: a rounded tile, colour and gloss tables, and glyph shape
 * lists. TOP, BOT, GLOSS and INK each hold two rows of six values, six being the number of GLYPH
 * entries; RIM and GLINT hold one value per row.
 */
package com.privonex.ucturbo;

/** Vector spec of the app badge: tile geometry, colour sets and glyph shapes. */
final class BadgeSpec {
    /**
     * The tile spans (2,2) to (52,52), a 50-unit square with corner radius 13.
     */
    static final float TILE_L=2,TILE_T=2,TILE_R=52,TILE_B=52,TILE_RAD=13;
    /**
     * The gloss Y values rise in order: start 4, centre 13, end 22.
     */
    static final float GLINT_FADE_END=18.9f,GLOSS_Y0=4,GLOSS_YC=13,GLOSS_Y1=22;
    /**
     * Colours are signed ARGB ints, so opaque colours show as negative numbers.
     */
    static final int[][] TOP={{-13860192,-13860192,-13925985,-10180675,-13794656,-13925985},
                              {-12165788,-12165788,-12166045,-12165788,-12099995,-12166045}};
    static final int[][] BOT={{-16761249,-16761249,-16760992,-14850176,-16760992,-16760993},
                              {-16771811,-16771811,-16771297,-16771554,-16771811,-16771297}};
    static final float[][] GLOSS={{0.05f,0.05f,0.3f,0.06f,0.28f,0.05f},{0.04f,0.04f,0.04f,0.04f,0.04f,0.04f}};
    static final int[][] INK={{-2430482,-2496274,-2561810,-656387,-2364689,-2561811},
                              {-6898492,-7292728,-7095871,-8347472,-7227450,-7292728}};
    static final int[] RIM={1845512296,1846026280};
    static final int[] GLINT={1190525949,1049671880};
    /**
     * Each glyph is a list of float arrays whose lengths differ from shape to shape.
     */
    static final float[][][] GLYPH={
        {{1,13.1f,16.1f,30.9f,37.9f,2.9f,2.2f},
         {2,2.2f,32.6f,21.0f,44.0f,15.0f,44.0f,39.0f,32.6f,33.0f},
         {3,19.0f,22.5f,19.0f,31.5f,26.0f,27.0f}},
        {{5,2.2f,23.0f,16.0f,23.0f,33.0f},{5,2.2f,35.5f,13.0f,35.5f,30.5f},
         {5,2.4f,23.0f,16.0f,35.5f,13.0f},{5,2.4f,23.0f,19.0f,35.5f,16.0f},
         {4,16.7f,30.8f,24.3f,36.2f},{4,28.7f,30.8f,36.3f,36.2f}},
        {{1,12.1f,15.1f,40.9f,38.9f,2.9f,2.2f},
         {4,16.5f,18.5f,22.5f,24.5f},
         {2,2.2f,14.0f,37.0f,22.0f,26.0f,27.0f,33.0f,31.0f,27.0f,39.0f,37.0f}},
        {{1,15.2f,15.2f,21.8f,21.8f,0.8f,2.4f},{1,31.2f,15.2f,37.8f,21.8f,0.8f,2.4f},
         {1,15.2f,31.2f,21.8f,37.8f,0.8f,2.4f},{1,31.2f,31.2f,37.8f,37.8f,0.8f,2.4f}},
        {{1,11.1f,13.1f,41.9f,18.9f,0.9f,2.2f},
         {2,2.2f,12.0f,21.0f,12.0f,40.0f,41.0f,40.0f,41.0f,21.0f},
         {5,2.0f,26.5f,21.5f,26.5f,23.7f},{5,2.0f,26.5f,26.0f,26.5f,28.2f},
         {5,2.0f,26.5f,30.5f,26.5f,32.7f},{1,23.9f,36.4f,29.1f,39.1f,0.3f,1.8f}},
        {{2,2.2f,15.0f,11.0f,33.0f,11.0f,40.0f,18.0f,40.0f,42.0f,15.0f,42.0f,15.0f,11.0f},
         {2,2.2f,33.0f,11.0f,33.0f,18.0f,40.0f,18.0f},
         {5,2.0f,18.0f,20.0f,29.0f,20.0f},{5,2.0f,18.0f,27.0f,35.0f,27.0f},
         {5,2.0f,18.0f,32.0f,35.0f,32.0f},{5,2.0f,18.0f,37.0f,30.0f,37.0f}},
    };
}
