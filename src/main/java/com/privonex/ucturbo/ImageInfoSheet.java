package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Facts for the image viewer's details page: container format, EXIF summary, dominant colours. */
final class ImageInfoSheet {

    /** What ImageWorkspace learns about one loaded source. exif keeps insertion order for display. */
    static final class Info {
        long bytes;
        int width, height;
        String mime = "", format = "";
        final LinkedHashMap<String, String> exif = new LinkedHashMap<>();
        int[] colors = new int[0];
        boolean hasGps() { return exif.containsKey("GPS"); }
    }

    static boolean at(byte[] d, int offset, String ascii) {
        byte[] s = ascii.getBytes(StandardCharsets.ISO_8859_1);
        if (d.length < offset + s.length) return false;
        for (int i = 0; i < s.length; i++) if (d[offset + i] != s[i]) return false;
        return true;
    }

    /** Container format from the leading magic bytes, whatever the server or file name claims. */
    static String sniff(byte[] d) {
        if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) return "JPEG";
        if (at(d, 0, "\u0089PNG")) return "PNG";
        if (at(d, 0, "GIF8")) return "GIF";
        if (at(d, 0, "RIFF") && at(d, 8, "WEBP")) return "WebP";
        if (at(d, 0, "BM")) return "BMP";
        if (at(d, 0, "II*\u0000") || at(d, 0, "MM\u0000*")) return "TIFF";
        if (at(d, 0, "\u0000\u0000\u0001\u0000")) return "ICO";
        // ISO base media: "ftyp" at 4, then the major brand.
        if (at(d, 4, "ftyp")) {
            if (at(d, 8, "avif") || at(d, 8, "avis")) return "AVIF";
            for (String brand : new String[]{"heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1"})
                if (at(d, 8, brand)) return "HEIF";
        }
        return "Unknown";
    }

    static String num(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.1f", d); }

    static void put(Info info, String key, String value) { if (value != null && !value.trim().isEmpty()) info.exif.put(key, value.trim()); }

    /**
     * Camera facts through androidx ExifInterface, for the containers it reads (format must be set
     * by sniff first). Orientation uses the labels ImageWorkspace turns back into codes: Normal,
     * Rotated 180, Rotated 90 clockwise, Rotated 90 counter-clockwise, else "Code N". GPS is kept
     * as "lat, long" under "GPS".
     */
    static void parseExif(byte[] data, Info info) throws IOException {
        if (!Arrays.asList("JPEG", "PNG", "WebP", "TIFF", "HEIF", "AVIF").contains(info.format)) return;
        ExifInterface e = new ExifInterface(new ByteArrayInputStream(data));
        String make = e.getAttribute(ExifInterface.TAG_MAKE), model = e.getAttribute(ExifInterface.TAG_MODEL);
        put(info, "Camera", (make == null ? "" : make.trim()) + " " + (model == null ? "" : model.trim()));
        String taken = e.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        put(info, "Taken", taken != null ? taken : e.getAttribute(ExifInterface.TAG_DATETIME));
        int o = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        if (o > 0) put(info, "Orientation", o == 1 ? "Normal" : o == 3 ? "Rotated 180" : o == 6 ? "Rotated 90 clockwise"
                : o == 8 ? "Rotated 90 counter-clockwise" : "Code " + o);
        double t = e.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
        if (t > 0) put(info, "Exposure", t < 1 ? "1/" + Math.round(1 / t) + " s" : num(t) + " s");
        double f = e.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0);
        if (f > 0) put(info, "Aperture", "f/" + num(f));
        int iso = e.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0);
        if (iso > 0) put(info, "ISO", String.valueOf(iso));
        double focal = e.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
        if (focal > 0) put(info, "Focal length", num(focal) + " mm");
        // Bit 0 of the flash value says whether it fired.
        int flash = e.getAttributeInt(ExifInterface.TAG_FLASH, -1);
        if (flash >= 0) put(info, "Flash", (flash & 1) != 0 ? "Fired" : "Did not fire");
        put(info, "Software", e.getAttribute(ExifInterface.TAG_SOFTWARE));
        put(info, "Copyright", e.getAttribute(ExifInterface.TAG_COPYRIGHT));
        double[] gps = e.getLatLong();
        if (gps != null) put(info, "GPS", String.format(Locale.US, "%.5f, %.5f", gps[0], gps[1]));
    }

    /**
     * Up to count most common colours of a small decode (about 64 px on the long side). Pixels are
     * grouped by their top 4 bits per channel; each colour is its group's average. Mostly
     * transparent pixels are skipped.
     */
    static void dominant(byte[] data, Info info, int count) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(info.width, info.height) / 64);
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (b == null) return;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.recycle();
        int[] n = new int[4096];
        long[] r = new long[4096], g = new long[4096], bl = new long[4096];
        for (int p : px) {
            if ((p >>> 24) < 128) continue;
            int k = ((p >> 20) & 0xf) << 8 | ((p >> 12) & 0xf) << 4 | ((p >> 4) & 0xf);
            n[k]++; r[k] += (p >> 16) & 0xff; g[k] += (p >> 8) & 0xff; bl[k] += p & 0xff;
        }
        int[] out = new int[count];
        int found = 0;
        for (; found < count; found++) {
            int best = -1;
            for (int k = 0; k < n.length; k++) if (n[k] > 0 && (best < 0 || n[k] > n[best])) best = k;
            if (best < 0) break;
            out[found] = 0xff000000 | (int) (r[best] / n[best]) << 16 | (int) (g[best] / n[best]) << 8 | (int) (bl[best] / n[best]);
            n[best] = 0;
        }
        info.colors = Arrays.copyOf(out, found);
    }

    /** A label over a selectable value, for the details page. */
    static View row(MainActivity a, String label, String value) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(8));
        row.addView(a.tv(label, 12, a.cSub()));
        TextView v = a.tv(value == null || value.isEmpty() ? "Not available" : value, 14, a.cText());
        v.setTextIsSelectable(true);
        row.addView(v);
        return row;
    }

    /** Google Lens search for a public web image; null for local, content and embedded sources. */
    static String searchImageUrl(String url) {
        return ImageEditPolicy.http(url) ? "https://lens.google.com/uploadbyurl?url=" + Uri.encode(url) : null;
    }
}
