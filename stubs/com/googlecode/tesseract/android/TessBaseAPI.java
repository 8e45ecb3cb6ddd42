// Stand-in for Tesseract4Android's com.googlecode.tesseract.android.TessBaseAPI, written for this
// project (that library is not served): only the members OcrTesseractEngine calls. It hands on to
// Tesseract through Tess4J's JNA binding (net.sourceforge.tess4j.TessAPI) over the system libtesseract.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

public class TessBaseAPI {
    /** Iterator levels, same numbers as Tesseract's PageIteratorLevel. */
    public static final class PageIteratorLevel {
        public static final int RIL_TEXTLINE = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;
        private PageIteratorLevel() {}
    }

    static final TessAPI api = TessAPI.INSTANCE;
    private ITessAPI.TessBaseAPI handle;

    /** Creating the handle loads the native library; a missing library throws here. */
    public TessBaseAPI() { handle = api.TessBaseAPICreate(); }

    /** dataPath is the parent of the tessdata directory; lang may join models with '+'. */
    public boolean init(String dataPath, String lang) {
        String dir = dataPath.endsWith("/") ? dataPath : dataPath + "/";
        return api.TessBaseAPIInit3(handle, dir + "tessdata/", lang) == 0;
    }

    /** Hands the bitmap's pixels to Tesseract as packed 8-bit RGB rows. */
    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 3);
        for (int c : px) buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        buf.flip();
        api.TessBaseAPISetImage(handle, buf, w, h, 3, w * 3);
    }

    /** Runs recognition if needed and returns the page text. */
    public String getUTF8Text() { return text(api.TessBaseAPIGetUTF8Text(handle)); }

    /** Iterator over the last recognition, or null if there is none. */
    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator it = api.TessBaseAPIGetIterator(handle);
        return it == null ? null : new ResultIterator(it);
    }

    /** Ends the engine and frees the native handle; the instance is unusable afterwards. */
    public void recycle() {
        if (handle == null) return;
        api.TessBaseAPIEnd(handle);
        api.TessBaseAPIDelete(handle);
        handle = null;
    }

    /** Copies a Tesseract-allocated UTF-8 string and frees it. */
    static String text(Pointer p) {
        if (p == null) return null;
        try { return p.getString(0, "UTF-8"); } finally { api.TessDeleteText(p); }
    }
}
