/*
 * Image editing limits: a power-of-two downscale factor, a pixel crop rectangle from fractional
 * edges, and a web-URL check.
 */
package com.privonex.ucturbo;

import java.net.URI;

final class ImageEditPolicy {
    static final int MAX_SIDE = 2600, MAX_BYTES = 40_000_000;
    static final long MAX_PIXELS = 7_000_000L;
    /**
     * Doubles the factor until the rounded-up sampled sides are each within MAX_SIDE and their
     * product within MAX_PIXELS; long math keeps the product from overflowing. For 6000 by 4000
     * the factor is 4, giving 1500 by 1000.
     */
    static int sample(int radiusWidth, int height) {
        if (radiusWidth < 1 || height < 1) throw new IllegalArgumentException("Unsupported or damaged image");
        int sample = 1;
        while (((long) radiusWidth + sample - 1) / sample > MAX_SIDE
                || ((long) height + sample - 1) / sample > MAX_SIDE
                || (((long) radiusWidth + sample - 1) / sample) * (((long) height + sample - 1) / sample) > MAX_PIXELS)
            sample *= 2;
        return sample;
    }
    /**
     * Each pair of edges may come in either order because min and max are taken. Returns x, y,
     * width, height, clamped to the visible size and at least one pixel each way; 0.75 and 0.25 on
     * a 100-pixel width give x 25 and width 50.
     */
    static int[] crop(float startWidth, float left, float right, float bottom, int visibleWidth, int visibleHeight) {
        int x1 = Math.max(0, Math.min(visibleWidth - 1, (int) (Math.min(startWidth, right) * visibleWidth)));
        int y1 = Math.max(0, Math.min(visibleHeight - 1, (int) (Math.min(left, bottom) * visibleHeight)));
        int x2 = Math.max(x1 + 1, Math.min(visibleWidth, (int) Math.ceil(Math.max(startWidth, right) * visibleWidth)));
        int y2 = Math.max(y1 + 1, Math.min(visibleHeight, (int) Math.ceil(Math.max(left, bottom) * visibleHeight)));
        return new int[]{x1, y1, x2 - x1, y2 - y1};
    }
    /**
     * True only for http or https with a host and no user info; a parse failure gives false.
     */
    static boolean http(String valueUrlU) {
        try{URI valueUrlUu=new URI(valueUrlU);String scheme=valueUrlUu.getScheme();return("https".equalsIgnoreCase(scheme)||"http".equalsIgnoreCase(scheme))&&valueUrlUu.getHost()!=null&&valueUrlUu.getUserInfo()==null;}catch(Exception ignored){return false;}
    }
}
