/*
 * Runs a full-screen PDF workspace dialog that reads, marks up and reorganizes a PDF held as a
 * working copy, and exports changes only as new files. The constructor opens the source with
 * PdfRenderer and builds a PdfWorkspaceModel of page references. It then lays out a title bar,
 * three mode tabs, a status line, a body and a tool area, and show() rebuilds the body and tools
 * whenever mode, page or zoom changes. Rendering, hashing, text extraction, merging and saving run
 * on one single-thread executor and post their results back to the UI thread, where the busy and
 * closed flags gate further actions. Extra sources arrive through the static pendingMerge handoff
 * from the activity result, and close() releases renderers and deletes owned files on the worker.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance lives for exactly one dialog; once close() runs, the closed flag makes every
 * pending callback drop its result instead of touching views.
 */
final class PdfWorkspace {
    /**
     * Request code for the document picker; result() claims only this code and returns false for
     * anything else.
     */
    static final int MERGE = 7751;
    /**
     * Workspace waiting for the picker result, since the activity result arrives through a static
     * hook; at most one is pending, and result() and close() both clear it.
     */
    static PdfWorkspace pendingMerge;

    final Tools7 owner;
    final MainActivity activity;
    final File original;
    /**
     * Computed once at construction; canExport() re-checks the live private state as well, so
     * export can be blocked later even when this stays false.
     */
    final boolean privateSource;
    /**
     * A single thread serializes renderer use, text work and file cleanup, so the cleanup that
     * close() queues runs only after tasks already submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Files this workspace owns and deletes on close, including the source passed in, so callers
     * must hand over a disposable copy.
     */
    final ArrayList<File> temporary = new ArrayList<>();
    /**
     * Keyed by file path, the same string stored in each PageRef.file, so a page finds its
     * renderer by path.
     */
    final HashMap<String, PdfRenderer> renderers = new HashMap<>();
    /**
     * Both sets hold page ids rather than positions, so selections and bookmarks stay attached to
     * pages after moves, inserts and removals.
     */
    final Set<Integer> selected = new HashSet<>();
    final Set<Integer> bookmarks = new HashSet<>();
    /**
     * Capacity is counted in bytes: 8 MiB is 8,388,608 bytes, and a 128x181 ARGB thumbnail takes
     * 128*181*4 = 92,672 bytes, so about 90 such thumbnails fit before the least recently used are
     * evicted.
     */
    final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    final Dialog dialog;
    final LinearLayout root;
    final TextView title;
    final TextView status;
    final LinearLayout body;
    final LinearLayout tools;
    /**
     * Indexed by mode: 0 is Read, 1 is Markup, 2 is Pages.
     */
    final TextView[] modeButtons = new TextView[3];
    PdfWorkspaceModel model;
    PageCanvas pageView;
    int mode;
    /**
     * Position in model.pages, not a page id; show() clamps it into range, so callers may step it
     * past either end.
     */
    int current;
    /**
     * Tool codes used as mark types: 1 draw, 2 highlight, 3 text, 4 signature, 5 underline, 6
     * note; the default 2 matches the Highlight button.
     */
    int tool = 2;
    int color = 0xffffb940;
    float zoom = 1f;
    /**
     * Position to insert merged pages before; -1 means append at the end.
     */
    int insertAt = -1;
    /**
     * Set while a worker operation runs; toolbar buttons, grid taps and canvas touches ignore
     * input while it is true.
     */
    boolean busy;
    boolean selecting;
    boolean closed;
    /**
     * Null while the content hash is still loading, empty when bookmarks cannot be persisted,
     * otherwise the hex SHA-256 of the original file.
     */
    String bookmarkKey;
    String name;
    int bg, fg, sub, accent;

    /**
     * The constructor may throw; on a parse failure or a page count outside 1 to 2000 it deletes
     * the source before rethrowing, and open() reports the failure.
     */
    PdfWorkspace(Tools7 owner, File source, String documentName) throws Exception {
        this.owner = owner;
        this.activity = owner.a;
        this.original = source;
        this.name = documentName == null ? "Document.pdf" : documentName;
        // Either the private world or an incognito current tab marks the source private, which
        // disables OCR, merging, text selection and saved bookmarks.
        privateSource = activity.privateWorldActive ||
                (!activity.tabs.isEmpty() && activity.tab().incognito);
        // Registered first so close() deletes the source along with merged copies.
        temporary.add(source);
        // The PDFBox Android resource loader is initialized before any text or writer work can run
        // on this document.
        PDFBoxResourceLoader.init(activity);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source,
                ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer r;
        try {
            // If the renderer cannot parse the file, nothing owns the descriptor yet, so it is
            // closed here and the source deleted before the exception propagates.
            r = new PdfRenderer(descriptor);
        } catch (Exception e) {
            descriptor.close();
            //noinspection ResultOfMethodCallIgnored
            source.delete();
            throw e;
        }
        renderers.put(source.getPath(), r);
        // The 1 to 2000 page range is enforced before any UI exists, so a rejected document never
        // shows a dialog.
        if (r.getPageCount() < 1 || r.getPageCount() > 2000) {
            r.close();
            //noinspection ResultOfMethodCallIgnored
            source.delete();
            throw new IOException("2000 page limit");
        }
        // The model starts as one page reference per source page, in order.
        model = new PdfWorkspaceModel(source.getPath(), r.getPageCount());
        boolean dark = FeatureTheme.dark(activity);
        bg = dark ? 0xff0e1620 : 0xfff8fbff;
        fg = dark ? 0xffeaf0f6 : 0xff1b2430;
        sub = dark ? 0xff9aa8b6 : 0xff6b7785;
        accent = FeatureTheme.accent(activity, 12);
        dialog = activity.regAlert(new Dialog(activity,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(dialog.getWindow());
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg);
        LinearLayout bar = row();
        bar.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{dark ? 0xff183044 : 0xffdfeefc, bg}));
        button(bar, "‹", () -> requestClose());
        title = text(name, 14, fg);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(bar, "⌕", () -> search());
        button(bar, "⋮", () -> menu());
        root.addView(bar);
        LinearLayout modes = row();
        String[] names = {"Read", "Markup", "Pages"};
        // m is a per-iteration copy because the lambda needs an effectively final value.
        for (int i = 0; i < 3; i++) {
            int m = i;
            modeButtons[i] = button(modes, names[i], () -> {
                // Switching tabs ends text selection and resets zoom before rebuilding.
                mode = m; selecting = false; zoom = 1f; show();
            });
            modeButtons[i].setLayoutParams(new LinearLayout.LayoutParams(0,
                    activity.dp(36), 1));
        }
        root.addView(modes);
        status = text("", 11, sub);
        status.setPadding(activity.dp(12), activity.dp(2), activity.dp(12),
                activity.dp(2));
        root.addView(status);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height lets the body take all space left between the status line and
        // the tool rows.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        tools = new LinearLayout(activity);
        tools.setOrientation(LinearLayout.VERTICAL);
        root.addView(tools);
        dialog.setContentView(root);
        // The back key is consumed on both down and up but acts only on up, so one press triggers
        // one close request.
        dialog.setOnKeyListener((d, code, ev) -> {
            if (code == KeyEvent.KEYCODE_BACK) {
                if (ev.getAction() == KeyEvent.ACTION_UP) requestClose();
                return true;
            }
            return false;
        });
        // Every dismissal path, including dismiss() from requestClose(), ends in close().
        dialog.setOnDismissListener(d -> close());
        owner.pdfDialogs.add(dialog);
        dialog.show();
        // show() draws the first page immediately; loadBookmarks() calls show() again once saved
        // bookmarks are applied.
        show();
        loadBookmarks();
    }

    /**
     * Any failure, including the 2000-page limit or a corrupt file, becomes a single toast, so
     * callers need no error handling.
     */
    static void open(Tools7 owner, File pdf, String name) {
        try {
            new PdfWorkspace(owner, pdf, name);
        } catch (Throwable t) {
            RabexToast.show(owner.a, "Could not open PDF workspace",
                    Toast.LENGTH_LONG);
        }
    }

    TextView text(String s, int sp, int color) { return activity.tv(s, sp, color); }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(activity);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * The click guard means every toolbar action is ignored while busy or after close, without
     * disabling the view.
     */
    TextView button(LinearLayout row, String s, Runnable action) {
        TextView b = text(s, 12, accent);
        b.setGravity(Gravity.CENTER);
        b.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        b.setBackgroundColor(0);
        b.setOnClickListener(v -> {
            if (!busy && !closed) action.run();
        });
        row.addView(b);
        return b;
    }

    void toast(String s) { RabexToast.show(activity, s, Toast.LENGTH_LONG); }

    /**
     * Rebuilds both body and tools from scratch, so any state change takes effect by calling
     * show() again.
     */
    void show() {
        if (closed) return;
        // Clamps current into range: after a removal leaves 5 pages with current 9, it becomes 4;
        // after stepping back from the first page, -1 becomes 0.
        current = Math.max(0, Math.min(model.pages.size() - 1, current));
        accent = FeatureTheme.accent(activity, mode == 1 ? 10 : mode == 2 ? 11 : 12);
        for (int i = 0; i < 3; i++) {
            modeButtons[i].setTextColor(i == mode ? accent : sub);
            modeButtons[i].setTypeface(null, i == mode ? Typeface.BOLD : Typeface.NORMAL);
        }
        status.setText((current + 1) + " / " + model.pages.size() + "   ·   " +
                (mode == 0 ? "Read" : mode == 1 ?
                        "Markup · " + model.marks.size() + " marks" :
                        "Organize · " + selected.size() + " selected"));
        body.removeAllViews();
        // Clearing pageView makes late render or glyph results for the old canvas fail their
        // target != pageView check and get dropped.
        pageView = null;
        tools.removeAllViews();
        if (mode == 2) {
            pages();
            return;
        }
        // A horizontal pinch scroller wraps a vertical scroller so a zoomed page can pan both
        // ways.
        PdfPinchScroll pinch = new PdfPinchScroll();
        PdfVerticalScroll vertical = new PdfVerticalScroll();
        pageView = new PageCanvas();
        // Width is body width times zoom, falling back to screen width before the first layout:
        // 1080 px at zoom 1.5 gives 1620.
        vertical.addView(pageView, new FrameLayout.LayoutParams(
                (int) ((body.getWidth() > 0 ? body.getWidth() :
                        activity.getResources().getDisplayMetrics().widthPixels) * zoom),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        pinch.addView(vertical);
        body.addView(pinch, new LinearLayout.LayoutParams(-1, 0, 1));
        render(pageView, model.pages.get(current));
        LinearLayout navigation = row();
        // The arrows change current without bounds checks and rely on the clamp at the top of
        // show().
        button(navigation, "‹", () -> { current--; selecting = false; show(); });
        button(navigation, "Page " + (current + 1), this::jump);
        button(navigation, "›", () -> { current++; selecting = false; show(); });
        // Zoom + sets 1.5; any other zoom, including a pinched one, shows Fit width and resets to
        // 1.
        button(navigation, zoom == 1f ? "Zoom +" : "Fit width", () -> {
            zoom = zoom == 1f ? 1.5f : 1f;
            show();
        });
        tools.addView(navigation);
        LinearLayout actions = row();
        if (mode == 0) {
            button(actions, "Pages", () -> { mode = 2; show(); });
            button(actions, bookmarks.contains(model.pages.get(current).id) ? "★" : "☆", () -> {
                int id = model.pages.get(current).id;
                // In normal mode the star is refused until the hash finishes; in private mode the
                // key never loads, so toggles stay in memory only.
                if (bookmarkKey == null && !privateSource) {
                    toast("Loading document bookmarks; try again shortly");
                    return;
                }
                // add() returns false when the id is already present, which turns the same tap
                // into a removal.
                if (!bookmarks.add(id)) bookmarks.remove(id);
                persistBookmarks(); show();
            });
            button(actions, selecting ? "Stop select" : "Select text", () -> {
                if (selecting) { selecting = false; show(); }
                else selectText();
            });
            button(actions, "More", this::menu);
        } else {
            // Button order maps to tool codes Highlight 2, Draw 1, Add text 3, Signature 4;
            // Highlight uses the Amber value from the color list and the rest use the Blue value.
            String[] tip = {"Highlight", "Draw", "Add text", "Signature"};
            for (int i = 0; i < 4; i++) {
                int k = i;
                button(actions, tip[i], () -> {
                    tool = k == 0 ? 2 : k == 1 ? 1 : k == 2 ? 3 : 4;
                    color = k == 0 ? 0xffffb940 : 0xff0878ff;
                    status.setText(k == 0 ? "Drag a highlight rectangle" :
                            k == 2 ? "Tap the page to add text" :
                                    k == 3 ? "Draw signature ink. Not certified signing." :
                                            "Draw on the page");
                });
            }
            // This row is added before actions, so the tool buttons sit at the bottom of the
            // screen.
            LinearLayout more = row();
            button(more, "Undo", () -> { model.undo(); show(); });
            button(more, "More", this::menu);
            button(more, "Color", this::colors);
            button(more, "Save new copy", () -> save(null));
            tools.addView(more);
        }
        tools.addView(actions);
    }

    /**
     * Names and values are parallel arrays; the choice only affects marks made after it.
     */
    void colors() {
        String[] names = {"Blue", "Amber", "Green", "Red", "Black"};
        int[] values = {0xff0878ff, 0xffffb940, 0xff00884a, 0xffe34555, 0xff171f29};
        activity.ab().setTitle("Ink color")
                .setItems(names, (d, i) -> color = values[i]).show();
    }

    /**
     * A non-number and an out-of-range value reach the same catch: with 10 pages, both 0 and 12
     * show the range toast.
     */
    void jump() {
        EditText page = new EditText(activity);
        page.setInputType(InputType.TYPE_CLASS_NUMBER);
        page.setHint("1 - " + model.pages.size());
        activity.ab().setTitle("Go to page").setView(page)
                .setPositiveButton("Go", (d, i) -> {
                    try {
                        int value = Integer.parseInt(page.getText().toString());
                        if (value < 1 || value > model.pages.size()) throw new Exception();
                        current = value - 1;
                        selecting = false;
                        show();
                    } catch (Exception e) {
                        toast("Enter a page in range");
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    void menu() {
        activity.ab().setTitle("PDF workspace").setItems(new String[]{
                "Find text", "Bookmarks", "Read text with OCR", "Save new copy",
                "Share working copy", "Print working copy",
                "Select text on page", "Extracted page text", "Underline", "Add note",
                "Insert PDF pages", "Notes on page",
                "Coming Soon"
        }, (d, which) -> {
            // Actions are chosen by list position, so reordering the item array requires updating
            // these index checks.
            if (which == 0) search();
            else if (which == 1) bookmarkMenu();
            else if (which == 2) {
                // OCR works on the original file, not the edited working copy.
                if (privateSource) toast("Return to Normal Mode and reopen for OCR");
                else activity.ocr().pdfFile(original, false);
            }
            else if (which == 3) save(null);
            else if (which == 4) transfer(false);
            else if (which == 5) transfer(true);
            else if (which == 6) selectText();
            else if (which == 7) extractedText();
            else if (which == 8 || which == 9) {
                // Underline is tool 5 and note is tool 6; show() runs first because it overwrites
                // the status line, which is then replaced with the tool hint.
                selecting = false; mode = 1; tool = which == 8 ? 5 : 6;
                show();
                status.setText(which == 8 ? "Drag an underline across the page" :
                        "Tap to place a note");
            }
            else if (which == 10) insertPages();
            else if (which == 11) notesOnPage();
            else PlainPopupCard.present(activity, activity.ab(), "Coming Soon",
                    "Existing-text editing, complex forms, secure redaction and guaranteed compression are not offered. Added text is a stamp. A drawn signature is ink, not a digital signature.")
                    .setPositiveButton("OK", null).show();
        }).show();
    }

    /**
     * Bookmarks are stored as ids, so labels use the pages' current positions, and the list is
     * rebuilt each time the menu opens.
     */
    void bookmarkMenu() {
        ArrayList<Integer> pageNumbers = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < model.pages.size(); i++) if (bookmarks.contains(model.pages.get(i).id)) {
            pageNumbers.add(i); labels.add("Page " + (i + 1));
        }
        if (labels.isEmpty()) {
            toast("Tap ☆ to bookmark. Original-source bookmarks persist in Normal Mode; merged-source bookmarks are session-only.");
            return;
        }
        activity.ab().setTitle("Bookmarks").setItems(labels.toArray(new String[0]),
                (d, i) -> { current = pageNumbers.get(i); mode = 0; selecting = false; show(); })
                .show();
    }

    /**
     * Keys bookmarks by a SHA-256 of the file bytes rather than its path, so the same content
     * reopened from another location finds its bookmarks.
     */
    void loadBookmarks() {
        if (privateSource) return;
        worker.execute(() -> {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(original)) {
                    byte[] b = new byte[16384]; int r;
                    while ((r = in.read(b)) != -1) digest.update(b, 0, r);
                }
                StringBuilder hex = new StringBuilder();
                for (byte x : digest.digest())
                    hex.append(String.format(java.util.Locale.US, "%02x", x & 255));
                String key = hex.toString();
                Set<String> saved = activity.getSharedPreferences("pdf-bookmarks", 0)
                        .getStringSet(key, new HashSet<>());
                // Applied on the UI thread so the bookmarks set and bookmarkKey are only touched
                // there.
                activity.ui.post(() -> {
                    // Private mode may have started while hashing. In that case the key is left
                    // empty, and saved bookmarks are not applied.
                    if (!closed && canExport()) {
                        bookmarkKey = key;
                        // Saved values are source page indexes and match only pages from the
                        // original file; an entry that fails to parse is skipped rather than
                        // aborting the load.
                        for (String v : saved) try {
                            int index = Integer.parseInt(v);
                            for (PdfWorkspaceModel.PageRef ref : model.pages)
                                if (ref.file.equals(original.getPath()) &&
                                        ref.index == index) bookmarks.add(ref.id);
                        } catch (Exception ignored) {}
                        show();
                    } else if (!closed) bookmarkKey = "";
                });
            } catch (Throwable t) {
                activity.ui.post(() -> {
                    if (!closed) bookmarkKey = "";
                });
            }
        });
    }

    /**
     * Saves source page indexes for original-file pages only, so reordering does not change the
     * stored values and bookmarks on merged pages last only for the session.
     */
    void persistBookmarks() {
        if (!canExport() || bookmarkKey == null || bookmarkKey.isEmpty()) return;
        HashSet<String> values = new HashSet<>();
        for (PdfWorkspaceModel.PageRef ref : model.pages) if (ref.file.equals(original.getPath())
                && bookmarks.contains(ref.id)) values.add(String.valueOf(ref.index));
        activity.getSharedPreferences("pdf-bookmarks", 0).edit()
                .putStringSet(bookmarkKey, values).apply();
    }

    /**
     * Reads the text layer of the current page's source page; an empty or whitespace result shows
     * an OCR hint instead.
     */
    void extractedText() {
        if (!canExport()) { toast("Private PDF text selection is disabled"); return; }
        textWork((doc, ref) -> {
            String value = doc.pageText(ref.index);
            activity.ui.post(() -> {
                if (closed) return;
                TextView result = text(value.trim().isEmpty() ? "No text layer. Try OCR." : value,
                        14, fg);
                result.setTextIsSelectable(true);
                result.setPadding(activity.dp(12), activity.dp(8), activity.dp(12),
                        activity.dp(8));
                ScrollView scroll = new ScrollView(activity); scroll.addView(result);
                PlainPopupCard.viewer(activity, activity.ab(), "Extracted page text", scroll)
                        .setPositiveButton("Close", null).show();
            });
        });
    }

    /**
     * show() runs first to create a fresh canvas in selection mode, and that canvas is captured so
     * results arriving after navigation are dropped.
     */
    void selectText() {
        if (privateSource) {
            toast("Text selection with clipboard is disabled for private PDF sources");
            return;
        }
        selecting = true; mode = 0; zoom = 1; show();
        PageCanvas expected = pageView;
        PdfWorkspaceModel.PageRef ref = model.pages.get(current);
        busy = true;
        worker.execute(() -> {
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                List<PdfTextCore.Glyph> found = doc.glyphs(ref.index);
                activity.ui.post(() -> {
                    // busy is cleared even when the result is dropped, so the workspace never
                    // stays locked.
                    busy = false; if (closed || expected != pageView) return;
                    expected.glyphs = found;
                    status.setText(found.isEmpty() ?
                            "No selectable horizontal text. Use extracted text or OCR." :
                            "Drag over text, then copy the selected glyphs");
                    expected.invalidate();
                });
            } catch (Throwable e) {
                activity.ui.post(() -> { busy = false;
                    if (!closed) toast("Glyph positions unavailable. Use extracted text or OCR."); });
            }
        });
    }

    /**
     * Combines note marks added in this working copy with notes read from the source PDF; the list
     * is filled on the worker and read only after the post.
     */
    void notesOnPage() {
        int page = model.pages.get(current).id;
        ArrayList<String> notes = new ArrayList<>();
        for (PdfWorkspaceModel.Mark m : model.marks)
            if (m.page == page && m.type == 6) notes.add(m.text);
        textWork((doc, ref) -> {
            notes.addAll(doc.notes(ref.index));
            activity.ui.post(() -> {
                if (closed) return;
                if (notes.isEmpty()) toast("No PDF notes on this page");
                else activity.ab().setTitle("Notes on page")
                        .setItems(notes.toArray(new String[0]), (d, i) ->
                                PlainPopupCard.present(activity, activity.ab(),
                                        "PDF note", notes.get(i))
                                        .setPositiveButton("Close", null).show())
                        .show();
            });
        });
    }

    /**
     * The user gives a 1-based page to insert before, valid from 1 to size+1: with 10 pages, 11
     * becomes index 10 and appends at the end.
     */
    void insertPages() {
        EditText page = new EditText(activity); page.setInputType(InputType.TYPE_CLASS_NUMBER);
        page.setHint("Insert BEFORE page 1 - " + (model.pages.size() + 1));
        activity.ab().setTitle("Insert PDF pages").setView(page)
                .setPositiveButton("Choose PDF", (d, i) -> {
                    try {
                        int index = Integer.parseInt(page.getText().toString()) - 1;
                        if (index < 0 || index > model.pages.size()) throw new Exception();
                        insertAt = index;
                        merge();
                    } catch (Exception e) { toast("Enter a valid insertion page"); }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Callback run on the worker with an open text document and the page reference captured when
     * the work was requested.
     */
    interface TextTask { void run(PdfTextCore.Doc doc, PdfWorkspaceModel.PageRef ref) throws Exception; }

    /**
     * Captures the current page before going async and opens that page's source file, so text
     * reflects the source page, not the working-copy markup.
     */
    void textWork(TextTask task) {
        PdfWorkspaceModel.PageRef ref = model.pages.get(current);
        busy = true; status.setText("Reading text...");
        worker.execute(() -> {
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                task.run(doc, ref);
            } catch (Throwable t) {
                // Posts are queued in order, so a failure toast or the task's own result appears
                // before the Ready status resets busy.
                activity.ui.post(() -> { if (!closed)
                    toast("Text is unavailable. Try OCR for scanned pages."); });
            } finally {
                activity.ui.post(() -> { busy = false;
                    if (!closed) status.setText("Ready"); });
            }
        });
    }

    /**
     * Copies the whole page text layer to the clipboard, refusing in private mode and reporting an
     * empty text layer instead of copying it.
     */
    void copyText() {
        if (!canExport()) { toast("Copying private PDF text is disabled"); return; }
        textWork((doc, ref) -> {
            String text = doc.pageText(ref.index);
            activity.ui.post(() -> {
                if (closed) return;
                String message;
                if (text.trim().isEmpty()) message = "No text layer on this page. Try OCR.";
                else {
                    ((android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData
                                    .newPlainText("PDF page", text));
                    message = "Page text copied";
                }
                toast(message);
            });
        });
    }

    /**
     * Searches only the source file of the current page, returning at most 50 hits.
     */
    void search() {
        EditText field = new EditText(activity); field.setSingleLine(true);
        field.setHint("Find text in current PDF source");
        activity.ab().setTitle("Find text").setView(field)
                .setPositiveButton("Find", (d, i) -> {
                    String needle = field.getText().toString();
                    if (needle.trim().isEmpty()) return;
                    textWork((doc, ref) -> {
                        List<PdfTextCore.Hit> found = doc.search(needle, 50);
                        activity.ui.post(() -> {
                            if (closed) return;
                            if (found.isEmpty()) {
                                toast("No matches in this source. Scanned pages need OCR.");
                                return;
                            }
                            String[] items = new String[found.size()];
                            for (int k = 0; k < found.size(); k++) items[k] =
                                    "Source page " + (found.get(k).page + 1) + ": " +
                                            found.get(k).snippet;
                            activity.ab().setTitle("Text matches").setItems(items,
                                    (d2, k) -> {
                                        // Maps a source hit back to its working-copy position by
                                        // file and index; a removed page has no match and shows a
                                        // toast instead.
                                        int page = found.get(k).page;
                                        for (int j = 0; j < model.pages.size(); j++)
                                            if (model.pages.get(j).file.equals(ref.file) &&
                                                    model.pages.get(j).index == page) {
                                                current = j; mode = 0;
                                                selecting = false; show(); return;
                                            }
                                        toast("That page was removed from the working copy");
                                    }).show();
                        });
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Grid cells are rebuilt on each getView call; thumbnails arrive asynchronously and are
     * matched by view tag.
     */
    void pages() {
        GridView grid = new GridView(activity);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(activity.dp(6));
        grid.setVerticalSpacing(activity.dp(8));
        grid.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6));
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return model.pages.size(); }
            public PdfWorkspaceModel.PageRef getItem(int position) {
                return model.pages.get(position);
            }
            // Stable ids are page ids, matching the selected set.
            public long getItemId(int position) { return model.pages.get(position).id; }
            public View getView(int position, View old, ViewGroup parent) {
                PdfWorkspaceModel.PageRef ref = model.pages.get(position);
                LinearLayout cell = new LinearLayout(activity);
                cell.setOrientation(LinearLayout.VERTICAL);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setBackgroundColor(0xffffffff);
                cell.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(116)));
                TextView label = text((selected.contains(ref.id) ? "☑ " : "□ ") + (position + 1),
                        11, selected.contains(ref.id) ? accent : sub);
                label.setGravity(Gravity.CENTER);
                cell.addView(label);
                thumbnail(image, ref);
                // A tap toggles selection and only refreshes the adapter and status line, avoiding
                // a full rebuild.
                cell.setOnClickListener(v -> { if (!busy) {
                    if (!selected.add(ref.id)) selected.remove(ref.id);
                    notifyDataSetChanged();
                    status.setText("Organize · " + selected.size() + " selected");
                }});
                // Holding a cell opens that page in Read mode; the haptic tick plays even while
                // busy.
                cell.setOnLongClickListener(v -> {
                    RabexHaptics.tick(v);
                    if (!busy) {
                        current = position; mode = 0; selecting = false; show();
                    }
                    return true;
                });
                return cell;
            }
        });
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView hint = text("Tap to select · Hold to read · Arrows move one selected page",
                10, sub);
        hint.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        tools.addView(hint);
        LinearLayout actions = row();
        button(actions, "Rotate", () -> { model.rotate(selected); show(); });
        button(actions, "Remove", () -> {
            if (selected.isEmpty()) { toast("Select pages first"); return; }
            PlainPopupCard card = new PlainPopupCard(activity,
                    "Remove selected pages from copy?", activity.ab());
            card.row("file", "Working copy only", "The original file stays unchanged.");
            card.builder.setPositiveButton("Remove", (d, i) -> {
                // The model may refuse the removal; its message is shown and the selection is
                // kept.
                try { model.remove(selected); selected.clear(); show(); }
                catch (Exception e) { toast(e.getMessage()); }
            }).setNegativeButton("Cancel", null);
            card.show();
        });
        button(actions, "Extract", () -> { if (selected.isEmpty()) toast("Select pages first");
            else save(new HashSet<>(selected)); });
        button(actions, "Merge", this::merge);
        tools.addView(actions);
        LinearLayout move = row();
        button(move, "↑", () -> moveSelection(-1));
        button(move, "↓", () -> moveSelection(1));
        button(move, "Undo", () -> { model.undo(); selected.clear(); show(); });
        button(move, "Save new copy", () -> save(null));
        tools.addView(move);
    }

    /**
     * Requires exactly one selected page, finds its current position and moves it by delta; edge
     * positions are left to model.move().
     */
    void moveSelection(int delta) {
        if (selected.size() != 1) { toast("Select one page to move"); return; }
        for (int i = 0; i < model.pages.size(); i++) if (selected.contains(model.pages.get(i).id)) {
            model.move(i, i + delta); show(); return;
        }
    }

    void thumbnail(ImageView target, PdfWorkspaceModel.PageRef ref) {
        // The key includes rotation, so rotating a page produces a new cached thumbnail instead of
        // reusing the upright one.
        final String key = ref.file + ":" + ref.index + ":" + ref.rotation;
        // The tag is set before the async work so a recycled cell ignores a thumbnail that
        // finishes for a page it no longer shows.
        target.setTag(key);
        Bitmap cached = thumbnails.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        worker.execute(() -> {
            Bitmap made = null;
            // Work queued for a grid that is no longer shown is skipped without rendering.
            if (closed || busy || mode != 2) return;
            try {
                PdfRenderer r = renderers.get(ref.file);
                if (r == null) return;
                // Locking the renderer keeps render() and this method from opening pages on the
                // same renderer at once, since PdfRenderer allows one open page at a time.
                synchronized (r) {
                    try (PdfRenderer.Page page = r.openPage(ref.index)) {
                        // Width is fixed at 128 and height follows the page aspect, clamped to 1
                        // through 256: a 595x842 page gives 842*128/595 = 181.
                        made = Bitmap.createBitmap(128, Math.max(1, Math.min(256,
                                        (int) (page.getHeight() * 128f / page.getWidth()))),
                                Bitmap.Config.ARGB_8888);
                        // Filled white first so transparent page areas do not show as black.
                        made.eraseColor(Color.WHITE);
                        page.render(made, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                if (ref.rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(ref.rotation);
                    Bitmap old = made;
                    made = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(),
                            matrix, true);
                    // createBitmap may return the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (made != old) old.recycle();
                }
                thumbnails.put(key, made);
                Bitmap pictureRef = made;
                activity.ui.post(() -> {
                    if (!closed && key.equals(target.getTag()))
                        target.setImageBitmap(pictureRef);
                });
            } catch (Throwable ignored) {
                if (made != null) made.recycle();
            }
        });
    }

    /**
     * The workspace is stored before launching the picker so result() can find it; it is cleared
     * again if no picker exists.
     */
    void merge() {
        if (privateSource) {
            toast("Private PDF merging is disabled");
            return;
        }
        pendingMerge = this;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/pdf"), MERGE);
        } catch (Exception e) {
            pendingMerge = null;
            toast("No file picker found");
        }
    }

    /**
     * Returns true for every MERGE result so the caller stops looking, and on cancel resets
     * insertAt so a later Merge appends.
     */
    static boolean result(int request, int result, Intent data) {
        if (request != MERGE) return false;
        PdfWorkspace workspace = pendingMerge;
        pendingMerge = null;
        if (workspace == null || workspace.closed || result != Activity.RESULT_OK ||
                data == null || data.getData() == null) {
            if (workspace != null) workspace.insertAt = -1;
            return true;
        }
        workspace.append(data.getData());
        return true;
    }

    /**
     * Copies the chosen document into the cache, checks budgets, and parses it on the worker
     * before touching the model on the UI thread.
     */
    void append(Uri uri) {
        if (!activity.safeDocumentUri(uri)) { toast("Document source is not allowed"); return; }
        busy = true;
        worker.execute(() -> {
            File cache = null;
            try {
                cache = owner.toCache(uri);
                long budget = cache.length();
                for (File item : temporary) budget += item.length();
                // The budget counts the new file plus every owned file, including the original:
                // with a 20 MB source and a 30 MB merge, a 15 MB file totals 65 MB and is refused;
                // the file count limit of 8 also includes the original.
                if (budget > 64L * 1024 * 1024 || temporary.size() >= 8)
                    throw new IOException("Merge input budget: 64MB / 8 source files");
                final File source = cache;
                final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                        source, ParcelFileDescriptor.MODE_READ_ONLY);
                final PdfRenderer parsed;
                try {
                    parsed = new PdfRenderer(descriptor);
                } catch (Throwable failure) {
                    descriptor.close();
                    throw failure;
                }
                final int pages = parsed.getPageCount();
                activity.ui.post(() -> {
                    busy = false;
                    // The new file is not yet in temporary, so if the workspace closed meanwhile,
                    // close() will not delete it and it is cleaned up here.
                    if (closed) {
                        parsed.close(); //noinspection ResultOfMethodCallIgnored
                        source.delete(); return;
                    }
                    try {
                        if (insertAt >= 0) {
                            // insertAt is consumed by one insert, so the next merge appends unless
                            // a position is chosen again.
                            model.insert(source.getPath(), pages, insertAt); insertAt = -1;
                        } else model.append(source.getPath(), pages);
                        // The file joins temporary and its renderer is registered only after the
                        // model accepts the pages, so a rejected merge leaves no stale entries.
                        temporary.add(source); renderers.put(source.getPath(), parsed);
                        show();
                    } catch (Throwable e) {
                        parsed.close(); //noinspection ResultOfMethodCallIgnored
                        source.delete(); toast(e.getMessage());
                    }
                });
            } catch (Throwable e) {
                // The cache copy is removed on any failure, and the message lists the limits since
                // the exact cause is not shown.
                if (cache != null) //noinspection ResultOfMethodCallIgnored
                    cache.delete();
                activity.ui.post(() -> { busy = false; if (!closed)
                    toast("Could not merge PDF (32MB/file, 64MB total, 8 files, "
                            + "2000 pages; export up to 200)"); });
            }
        });
    }

    /**
     * Renders at body width times zoom, capped at 1800 px, with the bitmap size taken from
     * PdfInput.raster for that target width.
     */
    void render(PageCanvas target, PdfWorkspaceModel.PageRef ref) {
        worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                PdfRenderer r = renderers.get(ref.file);
                if (r == null) throw new IOException("missing source");
                synchronized (r) {
                    try (PdfRenderer.Page page = r.openPage(ref.index)) {
                        int width = Math.min(1800, (int) ((body.getWidth() > 0 ?
                                body.getWidth() : activity.getResources().getDisplayMetrics()
                                .widthPixels) * zoom));
                        int[] size = PdfInput.raster(page.getWidth(), page.getHeight(), width);
                        bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                final Bitmap done = bitmap;
                activity.ui.post(() -> {
                    // A result for a replaced or closed canvas is recycled instead of being shown.
                    if (closed || target != pageView) {
                        done.recycle(); return;
                    }
                    // bitmap and ref are set together, and requestLayout is needed because
                    // onMeasure derives height from the bitmap aspect and rotation.
                    target.bitmap = done; target.ref = ref;
                    target.requestLayout(); target.invalidate();
                });
            } catch (Throwable e) {
                if (bitmap != null) bitmap.recycle();
                activity.ui.post(() -> { if (!closed) toast("Could not render page"); });
            }
        });
    }

    /**
     * only is null to export all pages, otherwise a set of page ids to extract.
     */
    void save(Set<Integer> only) {
        if (!canExport()) {
            toast("Return to Normal Mode to export a PDF copy");
            return;
        }
        // MediaStore Downloads and RELATIVE_PATH, used by publish(), need API 29.
        if (Build.VERSION.SDK_INT < 29) {
            toast("Saving PDF copies requires Android 10+");
            return;
        }
        PlainPopupCard card = new PlainPopupCard(activity,
                only == null ? "Save new PDF copy?" : "Extract selected pages?",
                activity.ab());
        card.row("file", "Original untouched", "Original text remains PDF text; markup is added on top.")
                .note("Added text is a visual stamp, not searchable text. Signed/protected documents cannot be edited. Forms, links and document-level bookmarks may not survive page export. Review the copy before sharing.");
        card.builder.setPositiveButton("Save copy", (d, i) -> {
            busy = true; status.setText("Saving new copy...");
            worker.execute(() -> {
                File output = null;
                try {
                    output = File.createTempFile("rabex_pdf_", ".pdf", activity.getCacheDir());
                    PdfWorkspaceWriter.save(activity, model, only, output);
                    // If the workspace closed during writing, the copy is not published.
                    if (closed) throw new IOException("Cancelled");
                    publish(output);
                    activity.ui.post(() -> { if (!closed) toast("Saved new copy to Download/Rabex Browser. Review before sharing."); });
                } catch (Throwable e) {
                    final String message = e.getMessage();
                    activity.ui.post(() -> { if (!closed) toast("Copy not saved: " +
                            (message == null ? "Unsupported PDF" : message) +
                            ". Original unchanged."); });
                } finally {
                    // The cache file is deleted whether or not publishing succeeded, since
                    // publish() has already copied its bytes.
                    if (output != null) output.delete();
                    activity.ui.post(() -> { busy = false; if (!closed) show(); });
                }
            });
        }).setNegativeButton("Cancel", null);
        card.show();
    }

    /**
     * Writes into a MediaStore Downloads entry created with IS_PENDING 1, so other apps do not see
     * it until the copy completes and the flag is cleared.
     */
    Uri publish(File source) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "Rabex-PDF-copy-" + System.currentTimeMillis() + ".pdf");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Rabex Browser");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = activity.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Output unavailable");
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("Output unavailable");
                byte[] buffer = new byte[16384]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked per 16 KB chunk so a large copy stops soon after close; the throw
                    // leaves uri set so the pending entry is deleted.
                    if (closed) throw new IOException("Cancelled");
                    out.write(buffer, 0, read);
                }
            }
            if (closed) throw new IOException("Cancelled");
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(uri, values, null, null);
            // Clearing the reference keeps the published entry from being deleted below.
            Uri published = uri;
            uri = null;
            return published;
        } finally {
            if (uri != null) activity.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Re-reads the live private state each call, so export is blocked if private mode starts after
     * the workspace opened.
     */
    boolean canExport() {
        return !privateSource && !activity.privateWorldActive &&
                (activity.tabs.isEmpty() || !activity.tab().incognito);
    }

    void transfer(boolean print) {
        if (!canExport()) {
            toast("Private PDF export is disabled");
            return;
        }
        PlainPopupCard.present(activity, activity.ab(),
                print ? "Print working-copy PDF?" : "Share working-copy PDF?",
                "A new object-preserving copy includes current page changes and markup. Original untouched. Added text is a visual stamp. Forms, links and document-level bookmarks may not survive. Signed/protected PDFs are blocked. Review before sharing.")
                .setPositiveButton("Continue", (d, i) -> {
                    busy = true; status.setText(print ? "Preparing print..." : "Preparing share...");
                    worker.execute(() -> {
                        File output = null;
                        try {
                            // Shared files are left for the receiving app and pruned on a later
                            // share once older than 30 minutes, which is 1,800,000 ms.
                            File folder = new File(activity.getCacheDir(), "pdf-share");
                            folder.mkdirs();
                            File[] old = folder.listFiles();
                            if (old != null) for (File item : old)
                                if (System.currentTimeMillis() - item.lastModified() >
                                        30 * 60 * 1000L) //noinspection ResultOfMethodCallIgnored
                                    item.delete();
                            output = File.createTempFile("working-", ".pdf", folder);
                            PdfWorkspaceWriter.save(activity, model, null, output);
                            if (closed) throw new IOException("Cancelled");
                            final File ready = output;
                            activity.ui.post(() -> {
                                busy = false;
                                // Privacy is checked again at delivery time, since it may have
                                // changed while the copy was written.
                                if (closed || !canExport()) {
                                    ready.delete();
                                    return;
                                }
                                if (print) printFile(ready);
                                else try {
                                    // The file is exposed through a content URI; the read grant
                                    // plus ClipData let the chosen app open it.
                                    Uri shareUri = ImageShareProvider.add(activity, ready);
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType("application/pdf")
                                            .putExtra(Intent.EXTRA_STREAM, shareUri)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    share.setClipData(ClipData.newRawUri("PDF working copy", shareUri));
                                    activity.startActivity(Intent.createChooser(share,
                                            "Share PDF working copy"));
                                } catch (Throwable e) {
                                    ready.delete();
                                    toast("No compatible sharing app");
                                }
                            });
                        } catch (Throwable e) {
                            if (output != null) output.delete();
                            final String message = e.getMessage();
                            activity.ui.post(() -> { busy = false; if (!closed) toast(
                                    "Could not prepare copy: " + (message == null ?
                                            "Unsupported PDF" : message)); });
                        }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Prints the saved working copy; the page count reported to the print framework comes from the
     * model at call time.
     */
    void printFile(File source) {
        PrintManager manager = (PrintManager) activity.getSystemService(Activity.PRINT_SERVICE);
        if (manager == null) { source.delete(); toast("Printing unavailable on this device"); return; }
        final int pages = model.pages.size();
        try {
            manager.print("RABEX PDF working copy", new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes oldAttrs,
                                               PrintAttributes newAttrs, CancellationSignal cancel,
                                               LayoutResultCallback callback, Bundle metadata) {
                    if (cancel.isCanceled()) callback.onLayoutCancelled();
                    else callback.onLayoutFinished(new PrintDocumentInfo.Builder(
                                    "Rabex-working-copy.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages).build(), true);
                }
                // The temporary file lives until the print framework finishes with it.
                @Override public void onFinish() { source.delete(); }
                @Override public void onWrite(final PageRange[] requested,
                                              final ParcelFileDescriptor descriptor,
                                              CancellationSignal cancel,
                                              final WriteResultCallback callback) {
                    // The cancel signal is mirrored into a flag readable from the copy thread,
                    // starting from its current state.
                    final java.util.concurrent.atomic.AtomicBoolean canceled =
                            new java.util.concurrent.atomic.AtomicBoolean(cancel.isCanceled());
                    cancel.setOnCancelListener(() -> canceled.set(true));
                    // Writing runs on its own thread so onWrite returns promptly, and the callback
                    // reports cancel, finish or failure from there.
                    new Thread(() -> {
                        try (OutputStream out = new FileOutputStream(
                                descriptor.getFileDescriptor())) {
                            // Each requested PageRange becomes a start and end pair passed to
                            // PdfPrintCopy.
                            int[][] indexes = new int[requested.length][2];
                            for (int i = 0; i < requested.length; i++) {
                                indexes[i][0] = requested[i].getStart();
                                indexes[i][1] = requested[i].getEnd();
                            }
                            PdfPrintCopy.write(source, out, indexes, canceled);
                            if (canceled.get()) callback.onWriteCancelled();
                            else callback.onWriteFinished(requested);
                        } catch (Throwable e) {
                            if (canceled.get()) callback.onWriteCancelled();
                            else callback.onWriteFailed("Could not send PDF to print service");
                        }
                    }, "rabex-pdf-print").start();
                }
            }, null);
        } catch (Throwable e) {
            source.delete();
            toast("Printing unavailable on this device");
        }
    }

    /**
     * An empty undo history means no edits, so the dialog closes without asking.
     */
    void requestClose() {
        if (busy) { toast("Wait for the current PDF operation"); return; }
        if (model.undo.isEmpty()) { dialog.dismiss(); return; }
        PlainPopupCard.present(activity, activity.ab(), "Close PDF workspace?",
                "Any unsaved working-copy changes will be lost. Saved copies stay in Downloads.")
                .setPositiveButton("Close", (d, i) -> dialog.dismiss())
                .setNegativeButton("Keep editing", null).show();
    }

    /**
     * Safe to call more than once; marks the workspace closed first so queued callbacks see it.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (pendingMerge == this) pendingMerge = null;
        owner.pdfDialogs.remove(dialog);
        // Cleanup is queued behind pending tasks, and shutdown() still runs queued work while
        // rejecting new tasks.
        worker.execute(() -> {
            for (PdfRenderer renderer : renderers.values()) try { renderer.close(); } catch (Throwable ignored) {}
            for (File file : temporary) //noinspection ResultOfMethodCallIgnored
                file.delete();
        });
        worker.shutdown();
        thumbnails.evictAll();
        // The displayed page bitmap is released right away rather than waiting for detach.
        if (pageView != null && pageView.bitmap != null) {
            pageView.bitmap.recycle(); pageView.bitmap = null;
        }
    }

    /**
     * Draws the rendered page plus marks and selection highlights, all stored as fractions of the
     * unrotated page from 0 to 1, and turns touches into marks or text selections.
     */
    final class PageCanvas extends View {
        Bitmap bitmap;
        PdfWorkspaceModel.PageRef ref;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Flat x, y pairs of the stroke in progress, in page fractions.
         */
        final ArrayList<Float> points = new ArrayList<>();
        RectF selection; List<PdfTextCore.Glyph> glyphs = new ArrayList<>();

        PageCanvas() {
            super(activity); setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        }

        /**
         * For quarter turns the canvas is translated and rotated so the unrotated paper of size
         * paperW() by paperH() lands inside the view.
         */
        @Override protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            canvas.save();
            if (ref != null && ref.rotation == 90) {
                canvas.translate(getWidth(), 0); canvas.rotate(90);
            } else if (ref != null && ref.rotation == 180) {
                canvas.translate(getWidth(), getHeight()); canvas.rotate(180);
            } else if (ref != null && ref.rotation == 270) {
                canvas.translate(0, getHeight()); canvas.rotate(270);
            }
            // The bitmap is scaled into the paper rectangle, so a zoomed view stretches the
            // existing raster until the next render.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, paperW(), paperH()), paint);
            for (PdfWorkspaceModel.Mark mark : model.marks)
                if (ref != null && mark.page == ref.id) draw(canvas, mark);
            // A live preview needs at least two points.
            if (points.size() >= 4) {
                float[] preview = new float[points.size()];
                for (int i = 0; i < preview.length; i++) preview[i] = points.get(i);
                draw(canvas, new PdfWorkspaceModel.Mark(ref.id, tool, color, preview, ""));
            }
            if (selection != null) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(0x554fbeee);
                for (PdfTextCore.Glyph glyph : glyphs) if (intersects(glyph, selection))
                    canvas.drawRect(glyph.x * paperW(), glyph.y * paperH(),
                            (glyph.x + glyph.w) * paperW(),
                            (glyph.y + glyph.h) * paperH(), paint);
            }
            canvas.restore();
        }

        /**
         * Height follows the bitmap aspect, defaulting to 1.414 before one loads: 1080 wide with a
         * 1000x1414 bitmap gives 1527, or 763 when rotated a quarter turn.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            float ratio = bitmap == null ? 1.414f :
                    (float) bitmap.getHeight() / bitmap.getWidth();
            if (ref != null && ref.rotation % 180 != 0) ratio = 1 / ratio;
            setMeasuredDimension(width, (int) (width * ratio));
        }

        /**
         * For quarter turns the paper's width is the view's height and its height is the view's
         * width.
         */
        int paperW() { return ref != null && ref.rotation % 180 != 0 ? getHeight() : getWidth(); }
        int paperH() { return ref != null && ref.rotation % 180 != 0 ? getWidth() : getHeight(); }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (busy || bitmap == null) return false;
            if (selecting && mode == 0) {
                // Touches are clamped to the page even when the drag leaves the view.
                float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
                float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
                // Map the touch point back to unrotated page coordinates.
                float source = x, sourceY = y;
                // Inverts the display rotation: at 90 degrees a touch at view fractions (0.2, 0.7)
                // becomes page (0.7, 0.8).
                if (ref.rotation == 90) { x = sourceY; y = 1 - source; }
                else if (ref.rotation == 180) { x = 1 - source; y = 1 - sourceY; }
                else if (ref.rotation == 270) { x = 1 - sourceY; y = source; }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Stops the scroll parents from stealing the drag until release.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    selection = new RectF(x, y, x, y);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && selection != null) {
                    selection.right = x; selection.bottom = y;
                } else if (event.getAction() == MotionEvent.ACTION_UP && selection != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    StringBuilder copied = new StringBuilder();
                    for (PdfTextCore.Glyph glyph : glyphs)
                        if (intersects(glyph, selection)) copied.append(glyph.text);
                    // Clipboard copy re-checks canExport() when the button is pressed.
                    if (copied.length() > 0) {
                        final String selectedText = copied.toString();
                        PlainPopupCard.present(activity, activity.ab(), "Selected text",
                                selectedText)
                                .setPositiveButton("Copy", (d, i) -> { if (canExport()) ((android.content.ClipboardManager)
                                        activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(android.content.ClipData
                                                .newPlainText("PDF selection", selectedText));
                                }).setNegativeButton("Close", null).show();
                    } else toast("No glyphs selected. Try extracted text.");
                } else return true;
                invalidate(); return true;
            }
            if (mode != 1) return false;
            // Marks are stored in unrotated coordinates without any rotation mapping here, so
            // rotated pages refuse markup and consume the touch.
            if (ref.rotation != 0) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    toast("Undo this page rotation before marking it; rotate again after markup");
                return true;
            }
            float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
            float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                points.clear(); points.add(x); points.add(y);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Caps a stroke at 2000 floats, which is 1000 points.
                if (points.size() < 2000) {
                    // Highlight and underline keep only two corners: the first move adds the
                    // second point, and later moves overwrite it.
                    if ((tool == 2 || tool == 5) && points.size() >= 4) {
                        points.set(2, x); points.set(3, y);
                    } else { points.add(x); points.add(y); }
                }
                invalidate(); return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (tool == 3 || tool == 6) {
                    // The anchor is read before points are cleared below, since the dialog answers
                    // later.
                    float anchorX = points.get(0), anchorY = points.get(1);
                    EditText field = new EditText(activity);
                    field.setSingleLine(true);
                    field.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(100)});
                    activity.ab().setTitle(tool == 6 ? "Add PDF note" : "Add text overlay")
                            .setView(field)
                            .setPositiveButton("Add", (d, i) -> {
                                String message = field.getText().toString();
                                if (!message.trim().isEmpty()) try {
                                    // The text box extends 0.85 wide and 0.05 tall, clamped at the
                                    // page edge: an anchor at (0.3, 0.97) ends at (1, 1).
                                    model.add(new PdfWorkspaceModel.Mark(ref.id,
                                            tool == 6 ? 6 : 3, color,
                                            new float[]{anchorX, anchorY,
                                                    Math.min(1, anchorX + .85f),
                                                    Math.min(1, anchorY + .05f)}, message));
                                    invalidate();
                                } catch (Exception e) { toast(e.getMessage()); }
                            }).setNegativeButton("Cancel", null).show();
                } else {
                    // The release point is appended so a plain tap still records a segment.
                    points.add(x); points.add(y);
                    float[] values = new float[points.size()];
                    for (int i = 0; i < values.length; i++) values[i] = points.get(i);
                    try { model.add(new PdfWorkspaceModel.Mark(ref.id, tool, color, values, null)); }
                    catch (Exception e) { toast(e.getMessage()); }
                }
                points.clear(); invalidate(); return true;
            }
            // A cancelled gesture discards the stroke without adding a mark.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                points.clear(); invalidate();
            }
            return true;
        }

        /**
         * Uses min and max because a drag may go up or left; edges that only touch count as
         * intersecting.
         */
        boolean intersects(PdfTextCore.Glyph glyph, RectF rect) {
            return glyph.x + glyph.w >= Math.min(rect.left, rect.right) &&
                    glyph.x <= Math.max(rect.left, rect.right) &&
                    glyph.y + glyph.h >= Math.min(rect.top, rect.bottom) &&
                    glyph.y <= Math.max(rect.top, rect.bottom);
        }

        void draw(Canvas canvas, PdfWorkspaceModel.Mark mark) {
            paint.setColor(mark.color);
            paint.setStrokeWidth(activity.dp(2));
            paint.setStyle(Paint.Style.STROKE);
            if (mark.type == 2) {
                // Alpha 102 of 255 makes highlights about 40 percent opaque; it is reset
                // afterwards because the paint is shared.
                paint.setStyle(Paint.Style.FILL); paint.setAlpha(102);
                canvas.drawRect(Math.min(mark.xy[0], mark.xy[2]) * paperW(),
                        Math.min(mark.xy[1], mark.xy[3]) * paperH(),
                        Math.max(mark.xy[0], mark.xy[2]) * paperW(),
                        Math.max(mark.xy[1], mark.xy[3]) * paperH(), paint);
                paint.setAlpha(255);
            } else if (mark.type == 6) {
                // Note markers are a fixed 16 by 18 dp square at the anchor, whatever the zoom.
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffc857);
                canvas.drawRect(mark.xy[0] * paperW(), mark.xy[1] * paperH(),
                        mark.xy[0] * paperW() + activity.dp(16),
                        mark.xy[1] * paperH() + activity.dp(18), paint);
            } else if (mark.type == 3) {
                paint.setStyle(Paint.Style.FILL);
                // Width is the box width but at least 80 px, capped by the space right of the
                // anchor; every size scales from a 1400 px reference, so 700 px gives text size
                // 32, clip height 90 and baseline offset 46.
                float availableWidth = Math.min(paperW() - mark.xy[0] * paperW(),
                        Math.max(80, (mark.xy[2] - mark.xy[0]) * paperW()));
                paint.setTextSize(64f * availableWidth / 1400f);
                canvas.save();
                canvas.clipRect(mark.xy[0] * paperW(), mark.xy[1] * paperH(),
                        mark.xy[0] * paperW() + availableWidth,
                        mark.xy[1] * paperH() + 180f * availableWidth / 1400f);
                canvas.drawText(mark.text, mark.xy[0] * paperW() + 8f * availableWidth / 1400f,
                        mark.xy[1] * paperH() + 92f * availableWidth / 1400f, paint);
                canvas.restore();
            } else {
                // Draw, signature and underline marks become polylines through their points; an
                // underline has two points and draws one line.
                Path path = new Path();
                path.moveTo(mark.xy[0] * paperW(), mark.xy[1] * paperH());
                for (int i = 2; i < mark.xy.length; i += 2)
                    path.lineTo(mark.xy[i] * paperW(), mark.xy[i + 1] * paperH());
                canvas.drawPath(path, paint);
            }
            // Left in fill style for the selection rectangles drawn afterwards.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Adds pinch zoom in Read mode only and keeps other touches flowing to the scrollers and
     * canvas.
     */
    final class PdfPinchScroll extends HorizontalScrollView {
        boolean scaling;
        final ScaleGestureDetector pinch = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                        scaling = !selecting && mode == 0;
                        return scaling;
                    }
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        // Pinch zoom is clamped to 1 through 4 and resizes the canvas immediately;
                        // the bitmap is only stretched until the next render.
                        zoom = Math.max(1f, Math.min(4f, zoom * d.getScaleFactor()));
                        if (pageView != null) {
                            ViewGroup.LayoutParams params = pageView.getLayoutParams();
                            params.width = (int) ((body.getWidth() > 0 ? body.getWidth() :
                                    activity.getResources().getDisplayMetrics().widthPixels) * zoom);
                            pageView.setLayoutParams(params);
                        }
                        return true;
                    }
                });

        PdfPinchScroll() { super(activity); }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            pinch.onTouchEvent(event);
            // While two fingers are down or a pinch is active, Read mode swallows the events so
            // the scrollers do not pan during the gesture.
            if (event.getPointerCount() > 1 || scaling) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) scaling = false;
                if (mode == 0 && !selecting) return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            // In selection or Markup mode the scroller never intercepts, so drags reach the
            // canvas.
            return !selecting && mode != 1 && super.onInterceptTouchEvent(event);
        }
    }

    final class PdfVerticalScroll extends ScrollView {
        PdfVerticalScroll() { super(activity); }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            // Same interception rule as the horizontal scroller, so vertical drags also reach the
            // canvas while selecting or marking.
            return !selecting && mode != 1 && super.onInterceptTouchEvent(event);
        }
    }
}
