/*
 * Wraps Tesseract as an OcrCore.Engine. It counts as available only when the native library loads
 * and at least one valid model file sits in TessdataInstaller.dir. The library check is made once,
 * by creating and recycling a TessBaseAPI. languages() derives model names from those file names.
 * recognize() checks the requested spec against that list, creates a fresh TessBaseAPI per call,
 * and returns the full text plus up to 2000 text-line boxes.
 */
package com.privonex.ucturbo;

import android.graphics.Rect;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** On-device engine wrapping Tesseract4Android. It is available only when the native
 *  library loads and at least one language model is present in the tessdata directory. */
final class OcrTesseractEngine implements OcrCore.Engine {

    private final android.content.Context ctx;
    private volatile Boolean nativeOk;   // true once the JNI lib loaded; false = permanent fallback

    OcrTesseractEngine(android.content.Context context) {
        // Keeps the application context when one exists, otherwise the given context.
        this.ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override public String id() {
        return "tesseract 5.5.1 (Tesseract4Android 4.9.0, offline LSTM)";
    }

    private boolean nativeLoaded() {
        // First callers may each run the probe; every probe stores the same kind of result, and
        // later calls reuse it.
        if (nativeOk == null) {
            boolean ok;
            try { new TessBaseAPI().recycle(); ok = true; } catch (Throwable t) { ok = false; }
            nativeOk = ok;
        }
        return nativeOk;
    }

    @Override public boolean available() {
        // Rescans the model directory on every call.
        return nativeLoaded() && languages().length > 0;
    }

    /** Models present in the app tessdata dir (the ones you can actually select). */
    @Override public String[] languages() {
        ArrayList<String> out = new ArrayList<>();
        File[] list = TessdataInstaller.dir(ctx).listFiles();
        if (list != null) {
            for (File f : list) {
                String n = f.getName();
                if (n.endsWith(".traineddata")) {
                    String lang = n.substring(0, n.length() - ".traineddata".length());
                    // Skips names failing model() and files of 100,000 bytes or less; a 15 MB
                    // "eng.traineddata" yields "eng".
                    if (OcrPolicy.model(lang) && f.length() > 100_000) out.add(lang);
                }
            }
        }
        // Sorted so the list order does not depend on the directory listing.
        Collections.sort(out);
        return out.toArray(new String[0]);
    }

    private boolean modelPresent(String language) {
        try { return new File(TessdataInstaller.dir(ctx), language + ".traineddata").length() > 100_000; }
        catch (Throwable t) { return false; }
    }

    @Override public OcrCore.Result recognize(android.graphics.Bitmap bitmap, String language) throws Exception {
        if (bitmap == null) throw new IllegalArgumentException("No usable image");
        // A null language defaults to eng, which must still be installed.
        String lang = language == null ? "eng" : language;
        // Every part must be installed, e.g. "eng+deu" needs both model files.
        if (!OcrPolicy.language(lang, languages())) {
            throw new IllegalArgumentException("Language unavailable");
        }
        TessBaseAPI api = new TessBaseAPI();
        try {
            if (!api.init(ctx.getFilesDir().getAbsolutePath(), lang)) {
                throw new Exception("OCR engine could not start for language " + language);
            }
            api.setImage(bitmap);
            String text = api.getUTF8Text();
            if (text == null) text = "";
            ArrayList<OcrCore.Block> blocks = new ArrayList<>();
            ResultIterator it = api.getResultIterator();
            if (it != null) {
                try {
                    it.begin();
                    // Collects one block per text line and stops after 2000 blocks or when the
                    // iterator ends; lines with null text or box are skipped.
                    do {
                        String line = it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                        Rect box = it.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                        // The box is copied into a new Rect before it is stored.
                        if (line != null && box != null) blocks.add(new OcrCore.Block(line, new Rect(box)));
                    } while (blocks.size() < 2000
                            && it.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
                } finally { it.delete(); }
            }
            return new OcrCore.Result(text, blocks, id(), lang);
        } finally {
            // Frees native resources whether recognition succeeded or threw; a failure inside
            // recycle is swallowed so it cannot replace the result or the original exception.
            try { api.recycle(); } catch (Throwable ignored) { }
        }
    }
}
