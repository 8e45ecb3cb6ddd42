// Stand-in for Tesseract4Android's com.googlecode.tesseract.android.ResultIterator, written for this
// project (that library is not served): only the members OcrTesseractEngine calls. It hands on to
// Tesseract's result/page iterator through Tess4J's JNA binding (net.sourceforge.tess4j.TessAPI).
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.nio.IntBuffer;

import net.sourceforge.tess4j.ITessAPI;

public class ResultIterator {
    private ITessAPI.TessResultIterator it;
    private final ITessAPI.TessPageIterator page;

    ResultIterator(ITessAPI.TessResultIterator it) {
        this.it = it;
        page = TessBaseAPI.api.TessResultIteratorGetPageIterator(it);
    }

    /** Moves back to the first element of the page. */
    public void begin() { TessBaseAPI.api.TessPageIteratorBegin(page); }

    /** Moves to the next element at level; false at the end of the page. */
    public boolean next(int level) { return TessBaseAPI.api.TessResultIteratorNext(it, level) != 0; }

    /** Text of the current element at level, or null where there is none. */
    public String getUTF8Text(int level) {
        return TessBaseAPI.text(TessBaseAPI.api.TessResultIteratorGetUTF8Text(it, level));
    }

    /** Box of the current element at level in image pixels, or null where there is none. */
    public Rect getBoundingRect(int level) {
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        if (TessBaseAPI.api.TessPageIteratorBoundingBox(page, level, l, t, r, b) == 0) return null;
        return new Rect(l.get(0), t.get(0), r.get(0), b.get(0));
    }

    /** Frees the native iterator. */
    public void delete() {
        if (it != null) TessBaseAPI.api.TessResultIteratorDelete(it);
        it = null;
    }
}
