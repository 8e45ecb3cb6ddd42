/*
 * Keeps an ordered, capped list of text-replacement edits, with undo removing the newest one. Each
 * Edit is a rectangle on a page in 0..1 coordinates, checked when it is constructed. snapshot
 * hands out an unmodifiable copy, so later add or undo calls do not change it.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PdfVisualEdits {
    static final int MAX = 100;
    final ArrayList<Edit> edits = new ArrayList<>();
    void add(Edit edit) {
        // The cap is MAX (100); adding a 101st edit throws.
        if (edits.size() >= MAX) throw new IllegalArgumentException(
                "Maximum" + MAX + " replacements");
        edits.add(edit);
    }
    /**
     * Removes the most recent edit; does nothing when the list is empty.
     */
    void undo() { if (!edits.isEmpty()) edits.remove(edits.size() - 1); }
    List<Edit> snapshot() { return Collections.unmodifiableList(new ArrayList<>(edits)); }
    static final class Edit {
        final int page, ink, background;
        final float left, top, right, bottom, size;
        final String text;
        Edit(int page, float left, float top, float right, float bottom,
             String text, float size, int ink, int background) {
            float[] values = {left, top, right, bottom, size};
            // Finiteness is checked first because NaN fails every comparison and would otherwise
            // slip past the range checks below.
            for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid edit");
            // The rectangle must lie within 0..1 with positive width and height, so left 0.2 with
            // right 0.2 is rejected. size must be in (0, 1], and text must be a single line of at
            // most 300 chars.
            if (page < 0 || left < 0 || top < 0 || right > 1 || bottom > 1 ||
                    left >= right || top >= bottom || size <= 0 || size > 1 ||
                    text == null || text.length() > 300 || text.indexOf('\n') >= 0)
                throw new IllegalArgumentException("Invalid edit");
            this.page = page; this.left = left; this.top = top; this.right = right;
            this.bottom = bottom; this.text = text; this.size = size; this.ink = ink;
            this.background = background;
        }
    }
}
