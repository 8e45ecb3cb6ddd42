/*
 * Tests drive MainActivity under Robolectric through the tools menu, page menu and downloads list,
 * feeding content URIs registered on the shadow content resolver and answering started activities
 * by hand with receiveResult. Each test begins with start(), which writes onboarding flags to
 * shared preferences, clears the inherited toast list and builds a fresh activity kept in the
 * inherited act field. Job tests click labels and poll the rendered screen text with until; rule
 * tests call PdfWorkspaceModel, PdfWorkspaceWriter, DownloadPreviewPolicy and ImageInfoSheet
 * directly. Helpers build PDFs with pdfbox-android, EXIF-tagged JPEGs, PNGs and ZIP archives in
 * memory, and the PdfEngine shadow answers PdfProcessor's page count and size queries from pdfbox.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** PDF, images, OCR, QR, notes and Office preview, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsTest.PdfEngine.class)
public class DocumentsTest extends ScreenDriver {

    // ---- jobs ----

    @Test public void pdfPageRemovedAndCopySavedWithOnePage() throws Exception {
        MainActivity a = start();
        Uri picked = Uri.parse("content://t1112.picker/two.pdf");
        // Two pages, Letter then A4, each with one line of text containing "report", so after page
        // 1 is removed only the A4 page should remain, which the width check below confirms.
        byte[] pdf = pdf(PDRectangle.LETTER, PDRectangle.A4);
        // The supplier builds a new stream on every call, so the app can open the picked URI more
        // than once and always read from the start.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(pdf));
        // PdfWorkspace.publish inserts into MediaStore Downloads (Robolectric's fake media provider
        // numbers the first entry 1) and writes the copy to that entry, kept here.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        a.showTools(); click("PDF studio"); click("Open PDF workspace");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The workspace asks for a document through startActivityForResult with Tools7.RC_VIEW;
        // the test answers in place of the picker with the registered URI.
        assertEquals(Tools7.RC_VIEW, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // "1 / 2" is the page counter, which reads its count from the PdfEngine shadow's
        // getNumPages.
        until("workspace open", () -> screen().contains("1 / 2"));
        click("Pages"); click("\u25a1 1");
        click("Remove"); click("Remove");
        until("one page left", () -> screen().contains("1 / 1"));
        click("Save new copy"); click("Save copy");
        // Waits both for bytes in the registered stream and for the progress text to go, so the
        // copy is fully written before pdfbox parses it.
        until("copy saved", () -> saved.size() > 0 && !screen().contains("Saving new copy"));
        try (PDDocument copy = PDDocument.load(saved.toByteArray())) {
            assertEquals(1, copy.getNumberOfPages());
            // An A4 width, 595 points against Letter's 612, shows the surviving page is the second
            // source page.
            assertEquals(PDRectangle.A4.getWidth(), copy.getPage(0).getMediaBox().getWidth(), 0.01);
        }
        click("\u22ee"); click("Find text");
        fields()[0].setText("report");
        click("Find");
        // Both source pages hold "report", so each is listed by its source page number, including
        // the page removed from the workspace.
        until("text found", () -> screen().contains("Source page 1: ") && screen().contains("Source page 2: "));
    }

    @Test public void imageInfoSheetShowsSizeAndType() throws Exception {
        MainActivity a = start();
        a.openUrl("https://example.org/gallery"); idle();
        // 40 by 30 pixels, EXIF orientation 6 and a camera make that the details page must show.
        byte[] jpg = jpeg(40, 30, "6", "Canon");
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        // Decoding bounds only fills outMimeType without pixels, giving the type string the
        // details page is expected to repeat.
        BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
        WebView w = a.tab().wv;
        // The hit test reports an image whose URL is a data URI carrying the JPEG as base64, so
        // the image actions need no network.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/jpeg;base64," + android.util.Base64.encodeToString(jpg, android.util.Base64.NO_WRAP)));
        // WebView hands long presses to its engine, which calls the view's listener; Robolectric has none.
        ReflectionHelpers.callInstanceMethod(View.class, w, "performLongClickInternal",
                ReflectionHelpers.ClassParameter.from(float.class, Float.NaN), ReflectionHelpers.ClassParameter.from(float.class, Float.NaN));
        idle();
        click("Open image");
        // Details is clicked only while the details page is missing, and the check repeats on each
        // poll until it appears.
        until("details page", () -> { if (!screen().contains("Image details")) click("Details"); return screen().contains("Image details"); });
        String s = screen();
        // Size, bytes and the type the decoder reports; EXIF turns the working copy upright.
        assertTrue(s, s.contains("Image\n40 \u00d7 30 \u00b7 " + jpg.length + " bytes \u00b7 " + o.outMimeType + "\n"));
        // Orientation 6 means a quarter turn, so the upright working copy swaps 40 × 30 to 30 ×
        // 40.
        assertTrue(s, s.contains("Working copy\n30 \u00d7 40 pixels"));
        assertTrue(s, s.contains("Camera\nCanon\n") && s.contains("Orientation\nRotated 90 clockwise\n"));
    }

    @Test public void ocrReadsPrintedText() throws Exception {
        MainActivity a = start();
        // Printed text, drawn with Java2D (Robolectric's default graphics keep no pixels for Canvas text).
        BufferedImage im = new BufferedImage(420, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, 420, 90);
        g.setColor(java.awt.Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawString("Hello OCR 42", 20, 60); g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes lossless PNG, so the antialiased glyphs reach the OCR engine as drawn.
        ImageIO.write(im, "png", png);
        Uri picked = Uri.parse("content://t1112.picker/shot.png");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        a.showTools(); click("Read text (OCR)"); click("Choose saved image");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OcrUi.IMAGE, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        until("OCR result", () -> screen().contains("OCR result"));
        assertTrue(screen(), screen().contains("Hello OCR 42"));
        // The language data is unpacked into the app's files directory; more than 100,000 bytes
        // shows a full file was copied, not an empty placeholder.
        assertTrue(new java.io.File(a.getFilesDir(), "tessdata/eng.traineddata").length() > 100_000);
    }

    @Test public void scannerResultOpensTheUrl() {
        MainActivity a = start();
        a.showTools(); click("Scan QR code");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), r.intent.getComponent().getClassName());
        // The scan text carries leading and trailing spaces; the loaded URL is checked without
        // them.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("text", " https://example.org/qr "));
        idle();
        assertEquals("https://example.org/qr", shadowOf(a.tab().wv).getLastLoadedUrl());
    }

    @Test public void noteSavedFromThePageIsListed() {
        MainActivity a = start();
        a.openUrl("https://example.org/article"); idle();
        WebView w = a.tab().wv;
        // The title goes through the chrome client so the note records "Article" as its heading.
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, "Article");
        a.showPageMenu(); click("Add note");
        // The page answers the selection script.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Quoted line\"");
        idle();
        click("Save");
        a.showPageMenu(); click("Notes");
        String notes = text(dialogs().get(0));
        // Title, quoted line and page URL appear on consecutive lines of the notes dialog.
        assertTrue(notes, notes.contains("Article\nQuoted line\nhttps://example.org/article"));
    }

    @Test public void downloadedDocxShowsItsText() throws Exception {
        MainActivity a = start();
        Uri doc = Uri.parse("content://t1112.files/report.docx");
        // The archive holds a content types part and a document part with one paragraph whose run
        // text is "Quarterly figures".
        byte[] docx = zip("[Content_Types].xml", "<Types/>", "word/document.xml",
                "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>Quarterly figures</w:t></w:r></w:p></w:body></w:document>");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(docx));
        DlCore.Item i = new DlCore.Item();
        // The item is placed straight in the engine's list, so no download runs; finalUri points
        // at the registered content URI that the preview reads.
        i.id = 1; i.name = "report.docx"; i.status = 3; i.finalUri = doc.toString(); i.category = "Document";
        i.mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        DlEngine.get(a).all().add(i);
        a.showDownloads(); click("report.docx");
        until("Office preview", () -> screen().contains("Quarterly figures"));
        assertTrue(screen().contains("Office content"));
    }

    // ---- rules ----

    @Test public void pdfWriterKeepsModelOrderRotationAndSelection() throws Exception {
        MainActivity a = start();
        java.io.File src = new java.io.File(a.getCacheDir(), "three.pdf"), out = new java.io.File(a.getCacheDir(), "out.pdf");
        java.nio.file.Files.write(src.toPath(), pdf(PDRectangle.LETTER, PDRectangle.A4, PDRectangle.A5));
        PdfWorkspaceModel m = new PdfWorkspaceModel(src.getPath(), 3);
        m.move(2, 0);                                            // A5, LETTER, A4
        // Rotates the page now first, the A5 one, by its id rather than by position.
        m.rotate(java.util.Collections.singleton(m.pages.get(0).id));
        // Selecting the ids at positions 0 and 2 keeps A5 and A4 and drops Letter; the output
        // follows model order, not source order.
        PdfWorkspaceWriter.save(a, m, new java.util.HashSet<>(java.util.Arrays.asList(m.pages.get(0).id, m.pages.get(2).id)), out);
        try (PDDocument d = PDDocument.load(out)) {
            assertEquals(2, d.getNumberOfPages());
            assertEquals(PDRectangle.A5.getWidth(), d.getPage(0).getMediaBox().getWidth(), 0.01);
            // One rotate call gives 90 degrees, and the unrotated A4 page stays at 0.
            assertEquals(90, d.getPage(0).getRotation());
            assertEquals(PDRectangle.A4.getWidth(), d.getPage(1).getMediaBox().getWidth(), 0.01);
            assertEquals(0, d.getPage(1).getRotation());
        }
        // No page has id 99, so the selection matches nothing and save throws instead of writing
        // an empty PDF.
        try { PdfWorkspaceWriter.save(a, m, java.util.Collections.singleton(99), out); fail(); }
        catch (IOException e) { assertEquals("No pages selected", e.getMessage()); }
    }

    @Test public void pdfWriterRefusesProtectedAndSignedFiles() throws Exception {
        MainActivity a = start();
        java.io.File out = new java.io.File(a.getCacheDir(), "out.pdf");
        // Each case is owner password, user password and expected message; an empty user password
        // opens without a prompt but keeps owner restrictions, and a null owner builds a signed
        // document instead.
        String[][] cases = {{"owner", "", "Protected PDFs cannot be edited"}, {"owner", "user", "PDF is password-protected"}, {null, null, "Signed PDFs cannot be edited"}};
        for (String[] c : cases) {
            java.io.File src = new java.io.File(a.getCacheDir(), "p.pdf");
            try (PDDocument d = new PDDocument()) {
                d.addPage(new PDPage());
                if (c[0] != null) d.protect(new StandardProtectionPolicy(c[0], c[1], new AccessPermission()));
                else {
                    PDAcroForm form = new PDAcroForm(d); d.getDocumentCatalog().setAcroForm(form);
                    // A signature field holding a signature value is what marks this document as
                    // signed.
                    PDSignatureField f = new PDSignatureField(form); f.setValue(new PDSignature()); form.getFields().add(f);
                }
                d.save(src);
            }
            // A null selection is passed; each refusal must come from the source file's protection
            // or signature, before any page selection is used.
            try { PdfWorkspaceWriter.save(a, new PdfWorkspaceModel(src.getPath(), 1), null, out); fail(c[2]); }
            catch (IOException e) { assertEquals(c[2], e.getMessage()); }
        }
    }

    @Test public void officePreviewKindFromTheName() {
        // The Office/ZIP kind comes from the name's extension, for content and file sources only.
        assertEquals("docx", DownloadPreviewPolicy.officeKind("content", "A.DOCX"));
        assertEquals("zip", DownloadPreviewPolicy.officeKind("file", "photos.zip"));
        assertEquals("", DownloadPreviewPolicy.officeKind("https", "a.xlsx"));
        assertEquals("", DownloadPreviewPolicy.officeKind("content", "old.doc"));
        assertEquals("", DownloadPreviewPolicy.officeKind("content", null));
    }

    @Test public void imageFormatFromBytesAndExifLabels() throws Exception {
        // The container comes from the bytes, whatever the name says.
        byte[] jpg = jpeg(16, 8, "8", null);
        assertEquals("JPEG", ImageInfoSheet.sniff(jpg));
        assertEquals("PNG", ImageInfoSheet.sniff(png(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
        // Only the leading signature counts; the trailing dots fill out the byte length.
        assertEquals("GIF", ImageInfoSheet.sniff("GIF89a....".getBytes("ISO-8859-1")));
        assertEquals("WebP", ImageInfoSheet.sniff("RIFF\0\0\0\0WEBPVP8 ".getBytes("ISO-8859-1")));
        assertEquals("HEIF", ImageInfoSheet.sniff("\0\0\0\u0018ftypheic".getBytes("ISO-8859-1")));
        assertEquals("Unknown", ImageInfoSheet.sniff("<svg/>".getBytes("ISO-8859-1")));
        // EXIF is read only for containers that carry it; orientation 8 gets the label ImageWorkspace turns back.
        ImageInfoSheet.Info info = new ImageInfoSheet.Info();
        info.format = "JPEG";
        ImageInfoSheet.parseExif(jpg, info);
        assertEquals("Rotated 90 counter-clockwise", info.exif.get("Orientation"));
        ImageInfoSheet.Info gif = new ImageInfoSheet.Info();
        gif.format = "GIF";
        // The same JPEG bytes yield no EXIF once the format says GIF, so the reading is gated on
        // the format field, not on the bytes.
        ImageInfoSheet.parseExif(jpg, gif);
        assertTrue(gif.exif.isEmpty());
    }

    // ---- helpers ----

    static byte[] zip(String... nameAndText) throws IOException {
        // Arguments alternate entry name and UTF-8 text; an odd count throws
        // ArrayIndexOutOfBoundsException once the last name has been added.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // The bytes are taken after the ZipOutputStream closes, because closing writes the central
        // directory that readers need.
        return out.toByteArray();
    }

    /**
     * Robolectric has no pdfium behind android.graphics.pdf.PdfRenderer: this test stand-in reads the
     * document with pdfbox-android (page count and sizes); pages render blank.
     */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * Set by create and closed by ensurePdfDestroyed; page queries before create would
         * dereference null.
         */
        PDDocument doc;
        @Implementation protected void create(ParcelFileDescriptor in, LoadParams params) throws IOException {
            doc = PDDocument.load(new FileInputStream(in.getFileDescriptor()));
        }
        @Implementation protected int getNumPages() { return doc.getNumberOfPages(); }
        /**
         * Sizes are media box points truncated to int, so A4's 595.28 becomes 595 and Letter stays
         * 612.
         */
        @Implementation protected int getPageWidth(int i) { return (int) doc.getPage(i).getMediaBox().getWidth(); }
        @Implementation protected int getPageHeight(int i) { return (int) doc.getPage(i).getMediaBox().getHeight(); }
        @Implementation protected void retainPage(int i) {}
        @Implementation protected void releasePage(int i) {}
        /**
         * Leaves the bitmap untouched, which is why pages come out blank.
         */
        @Implementation protected void renderPage(int i, Bitmap b, Rect clip, Matrix m, RenderParams p, boolean x) {}
        /**
         * Nulling doc after close makes a repeated destroy call do nothing.
         */
        @Implementation protected void ensurePdfDestroyed() throws IOException { if (doc != null) doc.close(); doc = null; }
    }

    static byte[] pdf(PDRectangle... sizes) throws Exception {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Each page carries a line of real text; pdfbox reads its font metrics from the app's merged assets.
            PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
            for (PDRectangle s : sizes) {
                PDPage p = new PDPage(s);
                d.addPage(p);
                try (PDPageContentStream c = new PDPageContentStream(d, p)) {
                    // The page number is read after addPage, so the first page says "Page 1 of the
                    // report"; the text sits 40 points from the lower left corner.
                    c.beginText(); c.setFont(PDType1Font.HELVETICA, 14); c.newLineAtOffset(40, 40); c.showText("Page " + d.getNumberOfPages() + " of the report"); c.endText();
                }
            }
            d.save(out);
            return out.toByteArray();
        }
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A JPEG of the given size with EXIF orientation and camera make (null: none). */
    static byte[] jpeg(int w, int h, String orientation, String make) throws Exception {
        // ExifInterface saves attributes by rewriting a file, so the JPEG passes through a
        // temporary file before its bytes are read back.
        java.io.File f = java.io.File.createTempFile("t1112", ".jpg");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
        ExifInterface e = new ExifInterface(f.getPath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        if (make != null) e.setAttribute(ExifInterface.TAG_MAKE, make);
        e.saveAttributes();
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        // The bytes are already in memory, so the temporary file is removed before returning.
        f.delete();
        return b;
    }

    /**
     * Gathers every text under the dialog's decor view in view order through the inherited texts
     * walker.
     */
    static String text(Dialog d) { StringBuilder s = new StringBuilder(); texts(d.getWindow().getDecorView(), s); return s.toString(); }

    static MainActivity start() {
        // commit writes synchronously, so both flags are stored before the activity is built and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit().putBoolean("onboarded", true).putBoolean("welcomed", true).commit();
        toasts.clear();
        // setup runs the activity through create, start and resume; idle then drains work posted
        // to the main looper during startup.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return act;
    }

}
