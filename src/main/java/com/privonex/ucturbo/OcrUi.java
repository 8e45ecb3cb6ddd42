/*
 * Runs on-device text recognition on a saved image, a screenshot of the visible page, or one
 * rendered PDF page, then shows the text with copy, search, translate, note, share and redaction
 * actions. A pick or capture leads to a language choice and then to run(), which builds the bitmap
 * on a worker thread, scales it, calls OcrCore.recognize and posts the result back to the UI
 * thread for show(). The static busy flag allows one run or PDF copy at a time; it is set before a
 * worker starts and cleared on the UI thread when the outcome is delivered. Each bitmap, temp file
 * and PdfRenderer is released by whichever step holds it last, and cleanups for dialogs still open
 * are kept in pendingResources for closePending().
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

final class OcrUi {
    final MainActivity activity;
    /**
     * Request codes for the picker; result() handles only these two and returns false for any
     * other code.
     */
    static final int IMAGE = 7714;
    static final int PDF = 7715;
    /**
     * Language code given to OcrCore.recognize, where "+" joins two codes. run() copies it when a
     * job starts, so changing it later does not affect a running job.
     */
    String language = "eng+hin";
    /**
     * Static, so every OcrUi instance sees the same flag. Volatile, because the worker thread also
     * clears it when posting to the UI thread fails.
     */
    static volatile boolean busy;

    OcrUi(MainActivity a) {
        activity = a;
    }

    // Cleanup actions for dialogs that are still open; run by closePending().
    final ArrayList<Runnable> pendingResources = new ArrayList<>();

    /**
     * Iterates over a copy so that a cleanup which fires a dismiss listener that removes entries
     * cannot break the loop. A throwing cleanup is ignored so the remaining ones still run.
     */
    void closePending() {
        for (Runnable r : new ArrayList<>(pendingResources)) {
            try { r.run(); } catch (Throwable ignored) {}
        }
        pendingResources.clear();
    }
    boolean normal() {
        // The isEmpty check keeps tab() from being called when no tab exists. This method is
        // called again before later steps because the mode can change while a picker, dialog or
        // worker is still open.
        if (activity.privateWorldActive || (!activity.tabs.isEmpty() && activity.tab().incognito)) {
            activity.unavailableFeature("Read text (offline)",
                    "Return to Normal Mode to use OCR. Private pages are not captured or exported here.");
            return false;
        }
        return true;
    }

    /**
     * Posted callbacks check this before touching views or dialogs of an activity that is
     * finishing or already destroyed.
     */
    boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
    void toast(String m) {
        RabexToast.show(activity, m, Toast.LENGTH_LONG);
    }

    void open() {
        if (!normal()) return;
        // Refuses to start while a recognition or PDF copy is running, so two workers never run at
        // once.
        if (busy) {
            toast("Text reading is already running");
            return;
        }
        LinearLayout l = activity.mbody();
        Dialog dialog = activity.mpage("Read text (offline)", l);

        l.addView(activity.tv(
                "Runs on this device. English and Hindi are bundled. Accuracy varies. No image is uploaded for recognition.",
                13,
                activity.cSub()));

        l.addView(activity.mrow("Language: " + label(), "Choose before reading", () ->
                language(() -> {
                    dialog.dismiss();
                    open();
                })));
        l.addView(activity.mrow("Choose saved image", "Screenshots and gallery images", () -> {
            dialog.dismiss();
            pick(false);
        }));
        l.addView(activity.mrow("From current screenshot", "Normal page visible area; editor also has OCR", () -> {
            dialog.dismiss();
            if (activity.tab().wv == null) {
                toast("Open a normal page first");
                return;
            }
            // shotVisible may throw or return null, and both cases end in the same toast. A
            // captured bitmap is handed to bitmap(), which then owns it and recycles it.
            Bitmap shot = null;
            try {
                shot = activity.st().shotVisible(activity.tab().wv);
            } catch (Throwable ignored) {
            }
            if (shot == null) toast("Could not capture image");
            else bitmap(shot);
        }));
        l.addView(activity.mrow("From PDF page", "Choose a PDF, then one page", () -> {
            dialog.dismiss();
            pick(true);
        }));

        dialog.show();
    }

    String label() {
        // Known codes get readable names. Any other code, such as an installed extra language, is
        // shown unchanged.
        return language.equals("eng") ? "English"
                : language.equals("hin") ? "Hindi"
                : language.equals("eng+hin") ? "English + Hindi" : language;
    }

    void pick(boolean pdf) {
        if (!normal()) return;
        // The openable category asks for a Uri that can be read as a stream. The request code
        // records whether a PDF was asked for, so result() can route the pick to pdf() or image().
        Intent i = new Intent(Intent.ACTION_GET_CONTENT)
                .setType(pdf ? "application/pdf" : "image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(i, pdf ? PDF : IMAGE);
        } catch (Exception ex) {
            toast("No document picker available");
        }
    }

    boolean result(int req, int res, Intent data) {
        if (req != IMAGE && req != PDF) return false;
        // Returns true for both codes even when the user cancels, because the request belonged to
        // this class. Normal mode is checked again because it may have changed while the picker
        // was open.
        if (res == Activity.RESULT_OK && data != null && data.getData() != null && normal()) {
            android.net.Uri u = data.getData();
            if (!activity.safeDocumentUri(u)) {
                toast("This document source is not allowed");
                return true;
            }
            if (req == PDF) pdf(u);
            else image(u);
        }
        return true;
    }

    void image(Uri uri) {
        // decode runs inside run()'s worker through ImageSource.get, not on the UI thread.
        run(() -> decode(uri));
    }

    // Decodes a downsampled copy of the image and applies its EXIF orientation.
    Bitmap decode(Uri source) throws Exception {
        // The Uri is opened three times because each pass reads its stream to the end: first a
        // pass for bounds only, then the sampled decode, then the EXIF read. OcrPolicy.sample
        // picks the sample size from the full size. For example, a sample of 4 turns a 4000x3000
        // image into 1000x750.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream boundsIn = activity.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(boundsIn, null, bounds);
        }
        int sample = OcrPolicy.sample(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap out;
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            out = BitmapFactory.decodeStream(in, null, options);
        }
        // A stream BitmapFactory cannot decode becomes an IOException, which run() turns into its
        // "Could not read this image" popup.
        if (out == null) throw new IOException();
        try (InputStream exifIn = activity.getContentResolver().openInputStream(source)) {
            ExifInterface ex = new ExifInterface(exifIn);
            int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                // Transpose is a 90-degree turn followed by a horizontal mirror. Transverse uses
                // 270 degrees with the same mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    break;
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, true);
                // createBitmap can return the source itself, so the old bitmap is recycled only
                // when a different one came back.
                if (rotated != out) {
                    out.recycle();
                    out = rotated;
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    void bitmap(Bitmap image) {
        if (image == null) return;
        // This method takes ownership of image and recycles it on every path that does not reach
        // run().
        if (!normal() || busy) {
            image.recycle();
            return;
        }
        // image::recycle serves as both the language-cancel action and run's onFailure, so the
        // screenshot is freed if the user backs out or the engine never starts.
        language(() -> run(() -> image, image::recycle), image::recycle);
    }

    void language(Runnable after) {
        language(after, () -> {});
    }

    void language(Runnable after, Runnable cancel) {
        String[] found = OcrCore.installedLanguages();
        // The three built-in choices come first, and any installed code not already listed is
        // appended in order. If installedLanguages returns "eng" plus one other code, the list has
        // four entries, the last labelled "<code> (installed)".
        ArrayList<String> values = new ArrayList<>(Arrays.asList("eng", "hin", "eng+hin"));
        for (String v : found) if (!values.contains(v)) values.add(v);
        String[] labels = new String[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = values.get(i).equals("eng") ? "English"
                    : values.get(i).equals("hin") ? "Hindi"
                    : values.get(i).equals("eng+hin") ? "English + Hindi"
                    : values.get(i) + " (installed)";
        }
        // The cancel action is registered so that closePending() can release whatever it guards if
        // this dialog is still open.
        pendingResources.add(cancel);
        boolean[] chosen = {false};
        AlertDialog dialog = activity.ab().setTitle("OCR language").setItems(labels, (d, w) -> {
            // Choosing an item also dismisses the dialog. The flag is set first, so the dismiss
            // listener does not run cancel after a valid choice.
            chosen[0] = true;
            pendingResources.remove(cancel);
            language = values.get(w);
            after.run();
        }).setNegativeButton("Cancel", null).create();
        dialog.setOnDismissListener(d -> {
            pendingResources.remove(cancel);
            if (!chosen[0]) cancel.run();
        });
        dialog.show();
    }

    interface ImageSource {
        /**
         * Called on the worker thread. It may do blocking I/O, and it may throw, which makes the
         * run fail.
         */
        Bitmap get() throws Exception;
    }

    void run(ImageSource source) {
        run(source, () -> {});
    }

    void run(ImageSource source, Runnable onFailure) {
        // onFailure releases whatever the caller handed over, because a refused run never calls
        // source.get.
        if (!normal() || busy) {
            onFailure.run();
            toast("Text reading is already running");
            return;
        }
        busy = true;
        // Copies the language so that a later change of the field cannot alter this job.
        String selectedLanguage = language;
        toast("Reading text on-device...");
        try {
            Thread worker = new Thread(() -> {
                OcrCore.Result result = null;
                String failure = null;
                // Set to 1 just before source.get runs. After that point the source and the bitmap
                // it returns are responsible for cleanup, so onFailure must not run as well.
                int[] stage = {0};
                Bitmap bitmap = null;
                try {
                    TessdataInstaller.ensure(activity);
                    // status() is read after ensure() has run. If the engine is not READY, the
                    // source is never called and stage stays 0.
                    if (OcrCore.status() != OcrCore.Status.READY) {
                        failure = "Text reading unavailable: on-device engine or installed language data could not start. Nothing was uploaded.";
                    } else {
                        stage[0] = 1;
                        bitmap = source.get();
                        if (bitmap == null) throw new IOException();
                        // Caps the longer side at 2400 px while keeping the aspect ratio. For
                        // 4800x3000, scale = min(0.5, 0.8) = 0.5, giving 2400x1500. Math.max keeps
                        // a thin side from rounding to 0: a 10000x3 strip becomes 2400x1, not
                        // 2400x0.
                        if (bitmap.getWidth() > 2400 || bitmap.getHeight() > 2400) {
                            double scale = Math.min(2400.0 / bitmap.getWidth(),
                                    2400.0 / bitmap.getHeight());
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                    Math.max(1, (int) (bitmap.getWidth() * scale)),
                                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                            if (scaled != bitmap) {
                                bitmap.recycle();
                                bitmap = scaled;
                            }
                        }
                        result = OcrCore.recognize(bitmap, selectedLanguage);
                    }
                } catch (Throwable ex) {
                    failure = "Could not read this image or start the selected OCR language. Check file access and try another image. Nothing was uploaded.";
                }
                // Runs only when the failure came before the source was called, matching the
                // ownership rule above.
                if (stage[0] == 0) onFailure.run();
                final Bitmap finalBitmap = bitmap;
                final String finalFailure = failure;
                final OcrCore.Result finalResult = result;
                Runnable deliver = () -> {
                    // busy is cleared on the UI thread before the result is shown. If the activity
                    // is gone or the mode has left normal, the bitmap is recycled and the result
                    // is dropped.
                    busy = false;
                    if (!alive() || !normal()) {
                        if (finalBitmap != null) finalBitmap.recycle();
                        return;
                    }
                    if (finalFailure != null) {
                        if (finalBitmap != null) finalBitmap.recycle();
                        PlainPopupCard.present(activity, activity.ab(), "OCR unavailable",
                                finalFailure)
                                .setPositiveButton("OK", null).show();
                    } else {
                        // show() now owns the bitmap and recycles it when its dialog is dismissed.
                        show(finalResult, finalBitmap);
                    }
                };
                // post returns false when the UI looper is no longer running. deliver then never
                // runs, so the flag and bitmap are released here instead.
                if (!activity.ui.post(deliver)) {
                    busy = false;
                    if (bitmap != null) bitmap.recycle();
                }
            }, "rabex-ocr");
            worker.start();
        } catch (Throwable ex) {
            // Thread creation or start failed, so nothing else will clear busy or free the
            // caller's resources.
            busy = false;
            onFailure.run();
            toast("Could not start OCR");
        }
    }

    void show(OcrCore.Result result, Bitmap image) {
        LinearLayout l = activity.mbody();
        Dialog dialogRef = activity.mpage("OCR result", l);
        // A null result is treated like empty text. The header then falls back to the current
        // language label.
        String text = result == null ? "" : result.text.trim();
        l.addView(activity.tv("Recognized text · " + (result == null ? label() : result.language)
                        + "\nLong-press text to select / copy. Review accuracy before use.",
                12,
                activity.cSub()));
        TextView view = activity.tv(text.isEmpty()
                ? "No text could be read from that image."
                : text, 14, activity.cText());
        view.setTextIsSelectable(true);
        l.addView(view);
        // The text actions appear only when something was recognized. The protect row appears in
        // every case because it works on the image.
        if (!text.isEmpty()) {
            l.addView(activity.mrow("Copy all", null, () -> {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("OCR", text));
                toast("Copied");
            }));
            l.addView(activity.mrow("Search web", "Confirm before sending text outside app", () ->
                    external(text, false)));
            l.addView(activity.mrow("Translate", "Online translation; confirm first", () ->
                    external(text, true)));
            l.addView(activity.mrow("Save note", "Review before saving to normal notes", () -> {
                // Each action checks normal mode again at tap time, since the result page can stay
                // open while the mode changes.
                if (normal()) activity.st().editNote(null, null, text, null);
            }));
            l.addView(activity.mrow("Share text", "Choose destination in Android share sheet", () -> {
                if (normal()) activity.shareText("OCR text", text);
            }));
        }
        // protect() makes its own copies, so the bitmap this page recycles on dismiss stays
        // separate from the editor's copies.
        l.addView(activity.mrow("Protect image copy", "Drag a region; redact or blur; original untouched", () -> {
            if (normal()) protect(image);
        }));
        dialogRef.setOnDismissListener(d -> {
            if (image != null && !image.isRecycled()) image.recycle();
        });
        dialogRef.show();
    }

    void external(String text, boolean translate) {
        if (!normal()) return;
        EditText input = new EditText(activity);
        input.setText(text);
        input.setTextColor(activity.cText());
        input.setMaxLines(8);
        // The user sees and can edit the exact text before it leaves the app.
        activity.ab().setTitle(translate ? "Send text to Google Translate?" : "Send text to web search?")
                .setMessage("Only the text below will be sent when you continue. Edit it to remove private details. The image is not sent.")
                .setView(input)
                .setPositiveButton("Continue", (d, w) -> {
                    String edited = input.getText().toString().trim();
                    // The positive button closes the dialog in every case. Empty text or text over
                    // 4000 characters therefore just sends nothing.
                    if (edited.isEmpty()) return;
                    if (edited.length() > 4000) {
                        toast("Select or edit to 4000 characters or fewer");
                        return;
                    }
                    if (normal()) activity.openUrl(translate
                            ? OcrCore.translateUrl(edited)
                            : activity.searchUrl(edited));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void pdf(Uri source) {
        // busy stays set for the whole copy, so no OCR run or second PDF copy can start meanwhile.
        if (!normal() || busy) return;
        busy = true;
        try {
            Thread worker = new Thread(() -> {
                File tempFile = null;
                try {
                    // The content stream is copied into a cache file because PdfRenderer needs a
                    // seekable file descriptor.
                    tempFile = File.createTempFile("ocr_page_", ".pdf", activity.getCacheDir());
                    PdfInput.copy(activity.getContentResolver().openInputStream(source), tempFile);
                    final File completed = tempFile;
                    if (!activity.ui.post(() -> {
                        // busy is cleared before pdfFile(), because pdfFile() returns early while
                        // busy is set. From here the temp file belongs to pdfFile(), with
                        // deleteWhenDone true.
                        busy = false;
                        if (alive() && normal()) pdfFile(completed, true);
                        else completed.delete();
                    })) {
                        // The UI callback will never run, so the temp file is deleted here to
                        // avoid leaving it in the cache.
                        busy = false;
                        tempFile.delete();
                    }
                } catch (Throwable ex) {
                    // The temp file is deleted on every failure path of the copy.
                    if (tempFile != null) tempFile.delete();
                    activity.ui.post(() -> {
                        busy = false;
                        if (alive()) toast("Could not open PDF (32 MB limit). Try an unprotected PDF.");
                    });
                }
            }, "rabex-ocr-pdf");
            worker.start();
        } catch (Throwable ex) {
            busy = false;
            toast("Could not start PDF reading");
        }
    }

    void pdfFile(File file, boolean deleteWhenDone) {
        // When it returns early, it still deletes a temp file it was told to own.
        if (!normal() || busy) {
            if (deleteWhenDone) file.delete();
            return;
        }
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (Throwable ex) {
            // The renderer did not open, so only the descriptor is closed here.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception ignored) {
                }
            }
            if (deleteWhenDone) file.delete();
            toast("Could not open PDF page");
            return;
        }
        final PdfRenderer finalRenderer = renderer;
        final boolean[] renderClosed = {false};
        // Safe to call more than once: the flag makes later calls do nothing. This matters because
        // the invalid-page path, the dismiss listener, closePending and the render's finally block
        // can each reach it.
        Runnable closeRenderer = () -> {
            if (renderClosed[0]) return;
            renderClosed[0] = true;
            try { finalRenderer.close(); } catch (Throwable ignored) {}
            if (deleteWhenDone) file.delete();
        };
        // Registered while the page dialog is open, so closePending() can close the renderer and
        // delete the file.
        pendingResources.add(closeRenderer);
        EditText pageInput = new EditText(activity);
        pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageInput.setText("1");
        boolean[] confirmed = {false};
        AlertDialog dialogRef = activity.ab().setTitle("OCR PDF page (1-" + renderer.getPageCount() + ")")
                .setView(pageInput)
                .setPositiveButton("Read page", (d, w) -> {
                    int parsed;
                    try {
                        // The number typed is 1-based and converted to a 0-based index. In a
                        // 5-page PDF, entering 3 opens index 2, while 0 or 6 is rejected.
                        parsed = Integer.parseInt(pageInput.getText().toString()) - 1;
                        if (parsed < 0 || parsed >= finalRenderer.getPageCount()) {
                            throw new Exception();
                        }
                    } catch (Exception ex) {
                        // A bad page number closes the renderer, so the user has to pick the PDF
                        // again.
                        closeRenderer.run();
                        toast("Invalid page number");
                        return;
                    }
                    final int selectedPage = parsed;
                    confirmed[0] = true;
                    // Ownership moves to the language dialog and run(). closeRenderer is passed as
                    // the language cancel, as run's onFailure, and into the source's finally
                    // block, so each path closes the renderer.
                    pendingResources.remove(closeRenderer);
                    language(
                            () -> run(() -> {
                                try (PdfRenderer.Page page = finalRenderer.openPage(selectedPage)) {
                                    // PdfInput.raster returns the bitmap size as {width, height}
                                    // from the page size and the 1200 argument.
                                    int[] size = PdfInput.raster(page.getWidth(),
                                            page.getHeight(), 1200);
                                    Bitmap bitmap = Bitmap.createBitmap(size[0], size[1],
                                            Bitmap.Config.ARGB_8888);
                                    // Pre-filled with white so that areas the page leaves
                                    // unpainted are not transparent behind the text.
                                    bitmap.eraseColor(Color.WHITE);
                                    try {
                                        page.render(bitmap, null, null,
                                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                    } catch (Throwable ex) {
                                        bitmap.recycle();
                                        throw ex;
                                    }
                                    return bitmap;
                                } finally {
                                    // Closes the renderer and deletes the temp file whether
                                    // rendering worked or threw; only the rendered bitmap
                                    // survives.
                                    closeRenderer.run();
                                }
                            }, closeRenderer),
                            closeRenderer);
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialogRef.setOnDismissListener(d -> {
            // The positive button also dismisses the dialog, but it sets confirmed first, so this
            // runs only for Cancel, Back or an outside tap.
            if (!confirmed[0]) {
                pendingResources.remove(closeRenderer);
                closeRenderer.run();
            }
        });
        dialogRef.show();
    }

    void protect(Bitmap source) {
        if (source == null || source.isRecycled()) return;
        final Bitmap original;
        try {
            // A mutable copy that this dialog owns. It serves as the reset point, and source
            // itself is never edited.
            original = source.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable large) {
            toast("Image too large");
            return;
        }
        // Region copies original again, so edits change only region.image.
        Region region = new Region(original);
        LinearLayout l = activity.mbody();
        Dialog dialog = activity.mpage("Protect image copy", l);
        // -1 is MATCH_PARENT width, with a fixed height of 300 dp.
        l.addView(region, new LinearLayout.LayoutParams(-1, activity.dp(300)));
        l.addView(activity.tv("Drag on image to select a region. Original untouched. Blur is not secure removal; use solid redact. Review the saved copy.",
                12,
                activity.cSub()));
        l.addView(activity.mrow("Redact", null, () -> region.apply(false)));
        l.addView(activity.mrow("Blur", null, () -> region.apply(true)));
        l.addView(activity.mrow("Reset", null, () -> {
            // The edited bitmap is replaced by a fresh copy of original, and the selection is
            // cleared.
            region.image.recycle();
            region.image = original.copy(Bitmap.Config.ARGB_8888, true);
            region.box = null;
            region.invalidate();
        }));
        l.addView(activity.mrow("Save new PNG copy", null, () -> {
            if (!normal()) return;
            saveCopy(region.image);
        }));
        dialog.setOnDismissListener(d -> {
            // Recycles the working image and original. The check avoids recycling the same object
            // twice.
            if (region.image != original) region.image.recycle();
            original.recycle();
        });
        dialog.show();
    }

    void saveCopy(Bitmap image) {
        // RELATIVE_PATH is only available on Android 10 (API 29) and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            toast("Save new image copy needs Android 10 or newer");
            return;
        }
        try {
            ContentValues v = new ContentValues();
            // A millisecond timestamp plus the first 8 characters of a random UUID makes each
            // saved name distinct.
            v.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "RABEX-OCR-" + System.currentTimeMillis() + "-"
                            + UUID.randomUUID().toString().substring(0, 8) + ".png");
            v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Rabex Browser");
            MediaStorePublish.publish(activity.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
                    out -> {
                        // The quality setting has no effect for lossless PNG. A false return
                        // becomes an IOException, which ends in the "Could not finish" toast.
                        if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException();
                        }
                    });
            toast("New PNG copy saved to Pictures/Rabex Browser");
        } catch (Throwable ex) {
            toast("Could not finish saving image copy. Original untouched.");
        }
    }

    // Image view where the user drags a rectangle (in image coordinates) to redact or blur.
    final class Region extends View {
        /**
         * The working bitmap owned by this view. apply() and Reset replace it and recycle the
         * previous one.
         */
        Bitmap image;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        /**
         * Selection in image pixel coordinates, or null when nothing is selected.
         */
        Rect box;
        float startX;
        float startY;
        /**
         * scale, left and top are computed in onDraw and reused in onTouchEvent to map touch
         * points back to image pixels.
         */
        float scale;
        float left;
        float top;

        Region(Bitmap bitmap) {
            super(activity);
            image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        void apply(boolean blur) {
            // A selection under 2 px wide or high counts as no selection.
            if (box == null || box.width() < 2 || box.height() < 2) {
                toast("Drag a region first");
                return;
            }
            try {
                Bitmap edited = blur
                        ? OcrCore.blurRegion(image, box, 10)
                        : OcrCore.redactRegion(image, box, Color.BLACK);
                // On a null result, the image and the selection stay unchanged.
                if (edited != null) {
                    image.recycle();
                    image = edited;
                    box = null;
                    invalidate();
                }
            } catch (Throwable ex) {
                toast("Could not edit region. Try a smaller area");
            }
        }

        /**
         * Fits the image inside the view and centres it. For a 1000x600 view and a 2000x1500
         * image, scale = min(0.5, 0.4) = 0.4, so it draws at 800x600 with left = 100 and top = 0.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            scale = Math.min(getWidth() / (float) image.getWidth(),
                    getHeight() / (float) image.getHeight());
            left = (getWidth() - image.getWidth() * scale) / 2f;
            top = (getHeight() - image.getHeight() * scale) / 2f;
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            canvas.drawBitmap(image, 0, 0, paint);
            if (box != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF7A98FF);
                // Divided by scale so the outline stays 3 px on screen after the canvas is scaled.
                paint.setStrokeWidth(3f / scale);
                canvas.drawRect(box, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }

        /**
         * Until the first draw sets scale, touches are consumed but ignored.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (scale <= 0) return true;
            // Maps view coordinates to image pixels and clamps them to the image. With left 100
            // and scale 0.4, a touch at x = 500 maps to (500 - 100) / 0.4 = 1000.
            float x = Math.max(0, Math.min(image.getWidth(), (event.getX() - left) / scale));
            float y = Math.max(0, Math.min(image.getHeight(), (event.getY() - top) / scale));
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = x;
                startY = y;
                // Stops the scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Each event rebuilds the box from the anchor and the current point using min and max,
            // so dragging up or left still gives a valid Rect.
            box = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
                    (int) Math.max(startX, x), (int) Math.max(startY, y));
            invalidate();
            return true;
        }
    }
}
