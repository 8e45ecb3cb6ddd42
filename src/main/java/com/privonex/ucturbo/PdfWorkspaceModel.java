/*
 * Models a working document as an ordered list of page references, each pointing at a page index
 * in a source file with a stable id and a rotation, plus a list of marks. Every change that passes
 * its checks first pushes a snapshot of pages and marks, keeping the newest 40, and undo restores
 * the latest one. Page count is held to 1..2000 and mark count to 500. pdf converts normalized
 * view coordinates into PDF user space.
 */
package com.privonex.ucturbo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;

final class PdfWorkspaceModel {
    static final int MAX_PAGES = 2_000, MAX_MARKS = 500;
    final ArrayList<PageRef> pages = new ArrayList<>();
    final ArrayList<Mark> marks = new ArrayList<>();
    final ArrayDeque<State> undo = new ArrayDeque<>();
    /**
     * The counter grows for every page created, including appended ones, so ids stay unique;
     * rotate and remove select pages by these ids, not by position.
     */
    int nextId;
    PdfWorkspaceModel(String initialFile, int pageCount) {
        if (pageCount < 1 || pageCount > MAX_PAGES) throw new IllegalArgumentException(
                "Maximum 2000 pages");
        for (int page = 0; page < pageCount; page++) pages.add(
                new PageRef(initialFile, page, nextId++));
    }

    void checkpoint() {
        // The newest state goes on the front, and the loop drops the oldest from the back beyond
        // 40.
        undo.push(new State(this));
        while (undo.size() > 40) undo.removeLast();
    }

    void add(Mark mark) {
        if (marks.size() >= MAX_MARKS) throw new IllegalArgumentException(
                "Maximum 500 marks");
        checkpoint(); marks.add(mark);
    }

    /**
     * Out-of-range or equal indices change nothing and record no undo state.
     */
    void move(int from, int to) {
        if (from < 0 || to < 0 || from >= pages.size() ||
                to >= pages.size() || from == to) return;
        // The page is removed and then reinserted at the target index; for example, move(0, 2) on
        // [A, B, C] gives [B, C, A].
        checkpoint(); PageRef page = pages.remove(from); pages.add(to, page);
    }

    void rotate(Set<Integer> ids) {
        if (ids.isEmpty()) return; checkpoint();
        for (PageRef page : pages)
            if (ids.contains(page.id)) page.rotation = (page.rotation + 90) % 360;
    }

    void remove(Set<Integer> ids) {
        int kept = 0;
        for (PageRef page : pages) if (!ids.contains(page.id)) kept++;
        // Validation runs before the checkpoint, so a rejected removal leaves the undo stack
        // untouched. Ids that match no page are ignored.
        if (kept < 1) throw new IllegalArgumentException("Keep at least one page");
        checkpoint(); pages.removeIf(page -> ids.contains(page.id));
    }

    void insert(String file, int pageCount, int position) {
        if (position < 0 || position > pages.size()) throw new IllegalArgumentException(
                "Insert position");
        // append validates the count and records the single checkpoint; the new refs are then
        // moved from the end to position, so one undo reverts the whole insert. For example, [A,
        // B] with 2 pages inserted at 1 gives [A, X0, X1, B].
        int oldSize = pages.size(); append(file, pageCount);
        ArrayList<PageRef> appended = new ArrayList<>(pages.subList(oldSize, pages.size()));
        pages.subList(oldSize, pages.size()).clear(); pages.addAll(position, appended);
    }

    void append(String file, int pageCount) {
        if (pageCount < 1 || pages.size() + pageCount > MAX_PAGES) throw new
                IllegalArgumentException("Maximum 2000 pages");
        checkpoint();
        for (int i = 0; i < pageCount; i++) pages.add(
                new PageRef(file, i, nextId++));
    }

    boolean undo() {
        // Returns false when there is nothing to undo. Pages are restored as fresh copies, while
        // marks are re-added as the same objects.
        if (undo.isEmpty()) return false; State old = undo.pop(); pages.clear();
        for (PageRef page : old.pages) pages.add(page.copy());
        marks.clear(); marks.addAll(old.marks); return true;
    }

    // Maps normalized view coordinates to PDF user space for the given rotation
    static float[] pdf(float x, float y, int visualRotation,
                       float pageX, float pageY, float width, float height) {
        // x and y are fractions with y measured down from the top of the view. Example at rotation
        // 0, origin (0, 0), 600x800: (0.25, 0.1) maps to (150, 720). At rotation 90 the same point
        // maps to (60, 200).
        switch (((visualRotation % 360) + 360) % 360) {
            case 90 -> { return new float[] {pageX + y * width, pageY + x * height}; }
            case 180 -> { return new float[] {pageX + (1 - x) * width, pageY + y * height}; }
            case 270 -> { return new float[] {pageX + (1 - y) * width, pageY + (1 - x) * height}; }
            default -> { return new float[] {pageX + x * width, pageY + (1 - y) * height}; }
        }
    }

    static final class PageRef {
        final String file; final int index, id; int rotation;
        PageRef(String file, int index, int id) {
            this.file = file; this.index = index; this.id = id;
        }
        /**
         * The copy keeps both id and rotation, so restored pages match their earlier identity and
         * orientation.
         */
        PageRef copy() { PageRef copy = new PageRef(file, index, id); copy.rotation = rotation; return copy; }
    }
    static final class Mark {
        final int page, type, color; final float[] xy; final String text;
        Mark(int page, int type, int color, float[] xy, String text) {
            // xy holds x,y pairs, from 2 to 2,000 points, each value finite and within 0..1. The
            // array is cloned, so later changes by the caller do not reach the mark.
            if (xy == null || xy.length < 4 || xy.length > 4000 || xy.length % 2 != 0)
                throw new IllegalArgumentException("Invalid mark");
            for (float value : xy) if (!Float.isFinite(value) || value < 0 || value > 1)
                throw new IllegalArgumentException("Invalid coordinates");
            if (text != null && text.length() > 300) throw new IllegalArgumentException("Text limit");
            this.page = page; this.type = type; this.color = color;
            this.xy = xy.clone(); this.text = text;
        }
    }
    static final class State {
        final ArrayList<PageRef> pages = new ArrayList<>();
        final ArrayList<Mark> marks;
        /**
         * PageRefs are copied because their rotation is mutable; marks are copied only at the list
         * level.
         */
        State(PdfWorkspaceModel owner) {
            for (PageRef page : owner.pages) pages.add(page.copy());
            marks = new ArrayList<>(owner.marks);
        }
    }
}
