package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Writes a workspace as a new PDF: the model's pages in order, each imported from its source file
 * as PDF objects (text stays text), turned by its extra rotation, with its marks drawn on top.
 * Highlights, ink, signature ink and underlines are flattened into the page; added text is a
 * picture stamp (not searchable); notes become PDF text annotations, which PdfTextCore.notes reads
 * back. Encrypted or signed sources are refused: changing them would break their protection or
 * signature.
 */
final class PdfWorkspaceWriter {
    private PdfWorkspaceWriter() {}

    /** onlyIds null writes every page; otherwise only pages whose id is in it, in model order. */
    static void save(MainActivity a, PdfWorkspaceModel model, Set<Integer> onlyIds, File out) throws IOException {
        // Copies, because the UI thread may change the model while this runs on the worker.
        ArrayList<PdfWorkspaceModel.PageRef> pages = new ArrayList<>();
        for (PdfWorkspaceModel.PageRef ref : new ArrayList<>(model.pages))
            if (onlyIds == null || onlyIds.contains(ref.id)) pages.add(ref.copy());
        ArrayList<PdfWorkspaceModel.Mark> marks = new ArrayList<>(model.marks);
        if (pages.isEmpty()) throw new IOException("No pages selected");
        HashMap<String, PDDocument> sources = new HashMap<>();
        try (PDDocument target = new PDDocument()) {
            try {
                for (PdfWorkspaceModel.PageRef ref : pages) {
                    PDDocument source = sources.get(ref.file);
                    if (source == null) { source = open(a, new File(ref.file)); sources.put(ref.file, source); }
                    PDPage page = source.getPage(ref.index);
                    PDPage copy = target.importPage(page);
                    int turn = ((page.getRotation() % 360) + 360) % 360;
                    copy.setRotation((turn + ref.rotation) % 360);
                    ArrayList<PdfWorkspaceModel.Mark> mine = new ArrayList<>();
                    for (PdfWorkspaceModel.Mark m : marks) if (m.page == ref.id) mine.add(m);
                    // importPage leaves inherited resources out, so they are set here as in
                    // PdfPrintCopy. A marked page gets its own copy, because drawing adds entries.
                    if (mine.isEmpty()) { if (page.getResources() != null) copy.setResources(page.getResources()); }
                    else { ownResources(copy, page.getResources()); draw(target, copy, mine, new Geometry(page.getCropBox(), turn)); }
                }
                // The sources stay open until here: imported pages still point at their objects.
                target.save(out);
            } finally {
                for (PDDocument source : sources.values()) source.close();
            }
        }
    }

    static PDDocument open(MainActivity a, File file) throws IOException {
        PDDocument doc;
        try {
            doc = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly().setTempDir(a.getCacheDir()));
        } catch (IOException e) {
            // The same two messages PdfTextCore.open gives.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            throw new IOException(m.contains("password") ? "PDF is password-protected" : "PDF can't be opened (protected or damaged)");
        }
        try {
            if (doc.isEncrypted()) throw new IOException("Protected PDFs cannot be edited");
            if (!doc.getSignatureDictionaries().isEmpty()) throw new IOException("Signed PDFs cannot be edited");
            return doc;
        } catch (IOException e) {
            doc.close();
            throw e;
        }
    }

    /** Shallow copies down to the XObject and ExtGState maps, so added entries stay on this page. */
    static void ownResources(PDPage copy, PDResources shared) {
        COSDictionary d = shared == null ? new COSDictionary() : new COSDictionary(shared.getCOSObject());
        for (COSName kind : new COSName[]{COSName.XOBJECT, COSName.EXT_G_STATE}) {
            COSBase sub = d.getDictionaryObject(kind);
            if (sub instanceof COSDictionary) d.setItem(kind, new COSDictionary((COSDictionary) sub));
        }
        copy.setResources(new PDResources(d));
    }

    /**
     * A source page's crop box and own rotation. Marks are fractions of the page as the renderer
     * showed it (own rotation applied, workspace rotation not), which p() maps to PDF user space.
     */
    static final class Geometry {
        final PDRectangle box; final int turn; final float visualW, visualH;
        Geometry(PDRectangle box, int turn) {
            this.box = box; this.turn = turn;
            boolean side = turn == 90 || turn == 270;
            visualW = side ? box.getHeight() : box.getWidth();
            visualH = side ? box.getWidth() : box.getHeight();
        }
        float[] p(float x, float y) {
            return PdfWorkspaceModel.pdf(x, y, turn, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
        }
    }

    static void draw(PDDocument doc, PDPage page, List<PdfWorkspaceModel.Mark> marks, Geometry g) throws IOException {
        List<PDAnnotation> annotations = new ArrayList<>(page.getAnnotations());
        boolean noted = false;
        try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            // The editor strokes 2 dp on a page shown about 360 dp wide.
            cs.setLineWidth(g.visualW * 2f / 360f);
            cs.setLineCapStyle(1); cs.setLineJoinStyle(1);
            for (PdfWorkspaceModel.Mark m : marks) {
                float[] v = m.xy;
                float r = ((m.color >> 16) & 0xff) / 255f, gr = ((m.color >> 8) & 0xff) / 255f, b = (m.color & 0xff) / 255f;
                if (m.type == 2) {
                    // 40% opacity, as on screen, so the text below stays readable.
                    float left = Math.min(v[0], v[2]), top = Math.min(v[1], v[3]), right = Math.max(v[0], v[2]), bottom = Math.max(v[1], v[3]);
                    cs.saveGraphicsState();
                    PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
                    alpha.setNonStrokingAlphaConstant(0.4f);
                    cs.setGraphicsStateParameters(alpha);
                    cs.setNonStrokingColor(r, gr, b);
                    float[] p1 = g.p(left, top), p2 = g.p(right, top), p3 = g.p(right, bottom), p4 = g.p(left, bottom);
                    cs.moveTo(p1[0], p1[1]); cs.lineTo(p2[0], p2[1]); cs.lineTo(p3[0], p3[1]); cs.lineTo(p4[0], p4[1]);
                    cs.closePath(); cs.fill();
                    cs.restoreGraphicsState();
                } else if (m.type == 6) {
                    annotations.add(note(doc, g, m)); noted = true;
                } else if (m.type == 3) {
                    stamp(doc, cs, g, m);
                } else {
                    // Draw, signature ink and underline: a line through the stored points.
                    cs.setStrokingColor(r, gr, b);
                    float[] p = g.p(v[0], v[1]);
                    cs.moveTo(p[0], p[1]);
                    for (int i = 2; i < v.length; i += 2) { p = g.p(v[i], v[i + 1]); cs.lineTo(p[0], p[1]); }
                    cs.stroke();
                }
            }
        }
        if (noted) page.setAnnotations(annotations);
    }

    /**
     * Added text, drawn like the editor preview: a 1400 x 180 strip with 64-unit text at (8, 92),
     * scaled to the stamp's width from its anchor. A picture keeps any script without a PDF font.
     */
    static void stamp(PDDocument doc, PDPageContentStream cs, Geometry g, PdfWorkspaceModel.Mark m) throws IOException {
        float[] v = m.xy;
        float width = v[2] - v[0];
        if (width <= 0 || m.text == null || m.text.isEmpty()) return;
        float height = width * g.visualW * 180f / 1400f / g.visualH;
        Bitmap strip = Bitmap.createBitmap(1400, 180, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(m.color); paint.setTextSize(64);
        new Canvas(strip).drawText(m.text, 8, 92, paint);
        PDImageXObject image = LosslessFactory.createFromImage(doc, strip);
        strip.recycle();
        // The image's unit square: origin at the strip's lower left, x along its width, y up to its top.
        float[] o = g.p(v[0], v[1] + height), x = g.p(v[0] + width, v[1] + height), y = g.p(v[0], v[1]);
        cs.drawImage(image, new Matrix(x[0] - o[0], x[1] - o[1], y[0] - o[0], y[1] - o[1], o[0], o[1]));
    }

    /** A sticky note at the anchor, about 18 points square, in the editor's note colour. */
    static PDAnnotationText note(PDDocument doc, Geometry g, PdfWorkspaceModel.Mark m) {
        float[] a = g.p(m.xy[0], m.xy[1]), b = g.p(m.xy[0] + 18f / g.visualW, m.xy[1] + 18f / g.visualH);
        PDAnnotationText note = new PDAnnotationText();
        note.setRectangle(new PDRectangle(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])));
        note.setContents(m.text);
        note.setName(PDAnnotationText.NAME_NOTE);
        note.setColor(new PDColor(new float[]{1f, 0xc8 / 255f, 0x57 / 255f}, PDDeviceRGB.INSTANCE));
        note.setPrinted(true);
        // An icon appearance for viewers that do not draw one themselves.
        note.constructAppearances(doc);
        return note;
    }
}
