/*
 * Holds shared drawing constants: ARGB colours for emblem strokes, card strokes and gloss layers,
 * stroke width units, and sizes for hero art and header areas. The private constructor prevents
 * instances.
 */
package com.privonex.ucturbo;

final class RabexTokens {
    static final int EMBLEM_STROKE = 0xA8FFFFFF;
    static final float EMBLEM_STROKE_UNIT = 1.4f;

    /**
     * Card stroke colours come in night and day variants that share the same alpha.
     */
    static final int CARD_STROKE_NIGHT = 0x99486173;
    static final int CARD_STROKE_DAY = 0x99B8CEDD;
    static final float CARD_STROKE_UNIT = 0.55f;

    static final int GLOSS_HI_TOP = 0x40FFFFFF;
    static final int GLOSS_HI_MID = 0x10FFFFFF;
    static final int GLOSS_HI_CLEAR = 0x00FFFFFF;
    static final int GLOSS_SHADE = 0x14000000;

    static final int HERO_HEIGHT_DP = 118;
    static final int HERO_RICH_HEIGHT_DP = 112;
    static final int HERO_RICH_CORNER_DP = 20;

    static final int HEADER_HERO_SIDE_MARGIN_DP = 12;
    static final int HEADER_HERO_HIT_DP = 48;
    static final int HEADER_HERO_GLYPH_INSET_DP = 10;
    static final int HEADER_HERO_GLYPH_DROP_DP = 4;

    static final int HERO_HIT_DP = 48;
    static final int HERO_ART_W = 720;
    static final int HERO_ART_H = 236;

    private RabexTokens() {}
}
