/*
 * Caches downscaled tab snapshot bitmaps in memory, keyed by tab identity plus URL, and skips tabs
 * that are incognito, are local documents or have no URL. put turns a bitmap into a half-size
 * RGB_565 copy unless it is already RGB_565, stores it in a byte-bounded LRU cache and records the
 * key under its tab, so remove can drop the snapshots taken for that tab. get returns a hit only
 * when both the tab's identity and the requested URL match a stored entry.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

final class RabexSnapshots {
    private static final int SCALE = 2; // half-res, ~4x fewer pixels
    /**
     * The budget is one sixteenth of the heap limit in bytes, at least 1, and sizeOf reports each
     * bitmap's allocation size, so eviction counts bytes rather than entries; a 256 MB heap gives
     * a 16 MB budget.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.max(1L, Runtime.getRuntime().maxMemory() / 16L)) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Weak keys let a discarded tab's key set vanish with the tab, while its bitmaps stay until
     * evicted or removed.
     */
    private static final WeakHashMap<MainActivity.Tab, Set<String>> KEYS = new WeakHashMap<>();

    private RabexSnapshots() {}

    private static boolean allowed(MainActivity.Tab tab, String url) {
        return tab != null && url != null && !url.isEmpty() && !tab.incognito && !tab.localDocument;
    }

    /**
     * identityHashCode keeps two tabs showing the same URL apart, so the same page open in two
     * tabs yields two distinct keys.
     */
    private static String makeKey(MainActivity.Tab tab, String url) {
        return System.identityHashCode(tab) + "|" + url;
    }

    /**
     * Every stored key contains "|", so the string returned for a null tab never matches a cached
     * entry.
     */
    static String key(MainActivity.Tab tab) {
        return tab == null ? "" : makeKey(tab, tab.url);
    }

    static Bitmap get(MainActivity.Tab tab) {
        return tab == null ? null : get(tab, tab.url);
    }

    /**
     * Because the URL is part of the key, passing expectedUrl rejects a snapshot taken before the
     * tab navigated elsewhere.
     */
    static Bitmap get(MainActivity.Tab tab, String expectedUrl) {
        return allowed(tab, expectedUrl) ? CACHE.get(makeKey(tab, expectedUrl)) : null;
    }

    static void put(MainActivity.Tab tab, Bitmap bitmap) {
        if (tab != null) put(tab, tab.url, bitmap);
    }

    static void put(MainActivity.Tab tab, String url, Bitmap bitmap) {
        if (!allowed(tab, url) || bitmap == null) return;
        // Bitmaps already in RGB_565 are cached as given, without the half-size copy.
        Bitmap half = bitmap.getConfig() == Bitmap.Config.RGB_565
                ? bitmap
                : half(bitmap);
        if (half == null) return;
        String key = makeKey(tab, url);
        CACHE.put(key, half);
        Set<String> keys = KEYS.get(tab);
        if (keys == null) {
            keys = new HashSet<>();
            KEYS.put(tab, keys);
        }
        keys.add(key);
    }

    static void remove(MainActivity.Tab tab) {
        if (tab == null) return;
        Set<String> keys = KEYS.remove(tab);
        if (keys != null) {
            for (String key : keys) CACHE.remove(key);
        }
    }

    static void clear() {
        CACHE.evictAll();
        KEYS.clear();
    }

    static Bitmap half(Bitmap src) {
        if (src == null) return null;
        // Integer division halves each side and clamps it to 1, so 1081x1 becomes 540x1 rather
        // than a zero height that createBitmap would reject.
        int w = Math.max(1, src.getWidth() / SCALE);
        int h = Math.max(1, src.getHeight() / SCALE);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(out);
        // Filtering and dithering smooth both the downscale and the drop to 16-bit colour.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(src, null, new Rect(0, 0, w, h), paint);
        return out;
    }

    /** Blank half-size RGB_565 bitmap for the given full size. */
    static Bitmap directHalf(int w, int h) {
        return Bitmap.createBitmap(Math.max(1, w / SCALE), Math.max(1, h / SCALE),
                Bitmap.Config.RGB_565);
    }
}
