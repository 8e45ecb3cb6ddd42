/*
 * Keeps red dots and "check for update" rows in step with update state stored in the activity's
 * SharedPreferences under three keys: the available, seen and offered-attention codes. found
 * records the available code, offered flags it for attention, and seen marks it acknowledged. Each
 * of these writes preferences and then calls refresh, which re-evaluates every live dot and
 * tracked row. Views are held in weak-keyed collections, so the UI can drop them without
 * unregistering them here.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class UpdateBadges {
    final MainActivity activity;
    final UpdateRequestPolicy requests = new UpdateRequestPolicy();
    /**
     * Row titles are read back when each row is styled, both for the pending check and for the
     * content description.
     */
    final Map<LinearLayout, String> titles = new WeakHashMap<>();
    /**
     * Stores each row's background before its first restyle, so that hiding the highlight restores
     * it.
     */
    final Map<LinearLayout, Drawable> original = new WeakHashMap<>();
    final Set<View> dots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    final Set<LinearLayout> rows = Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

    UpdateBadges(MainActivity activity) {
        this.activity = activity;
    }

    int available() {
        return activity.sp.getInt("updateAvailableCode", 0);
    }

    boolean pending(String title) {
        // Only these titles can be badged; any other title returns false whatever the stored codes
        // are.
        boolean entry = title.equals("Settings") || title.equals("Updates")
                || title.toLowerCase(Locale.ROOT).startsWith("check for update");
        return entry && UpdateAvailablePolicy.pending(activity.verCode(), available(),
                activity.sp.getInt("updateAvailableSeenCode", 0),
                activity.sp.getInt("updateOfferedAttentionCode", 0));
    }

    void found(int code) {
        // Example: with installed 10, found(9) stores 0, which clears availability.
        int safe = UpdateAvailablePolicy.current(activity.verCode(), code);
        SharedPreferences.Editor editor = activity.sp.edit().putInt("updateAvailableCode", safe);
        // Removes an attention flag left for a different code, so a stale flag cannot keep the
        // badge showing.
        if (safe != activity.sp.getInt("updateOfferedAttentionCode", 0)) {
            editor.remove("updateOfferedAttentionCode");
        }
        editor.apply();
        refresh();
    }

    void offered(int code) {
        // Attention is recorded only for the currently stored code, and only when it is newer than
        // the installed one.
        if (code > activity.verCode() && code == available()) {
            activity.sp.edit().putInt("updateOfferedAttentionCode", code).apply();
        }
        refresh();
    }

    void seen(int code) {
        // A code of 0 or less skips the writes but still refreshes the views.
        if (code > 0) {
            SharedPreferences.Editor editor = activity.sp.edit().putInt("updateAvailableSeenCode",
                    UpdateAvailablePolicy.seen(activity.sp.getInt("updateAvailableSeenCode", 0), code));
            // Seeing the flagged code clears the flag, so pending falls back to comparing against
            // the seen code alone.
            if (code == activity.sp.getInt("updateOfferedAttentionCode", 0)) {
                editor.remove("updateOfferedAttentionCode");
            }
            editor.apply();
        }
        refresh();
    }

    void opened(String title) {
    }

    View dot(String title) {
        View dot = new View(activity);
        // The tag carries the title so that refresh can re-evaluate this dot later; only the
        // initial visibility is set here.
        dot.setTag(title);
        dot.setBackground(activity.circle(0xffE53935));
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        dot.setVisibility(pending(title) ? View.VISIBLE : View.GONE);
        dots.add(dot);
        return dot;
    }

    LinearLayout row(String title) {
        LinearLayout row = new LinearLayout(activity);
        // Rows with other titles are returned untracked. Styling waits for attachment because
        // style returns early on detached rows.
        if (title.toLowerCase(Locale.ROOT).startsWith("check for update")) {
            titles.put(row, title);
            rows.add(row);
            row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) { style(row); }
                @Override public void onViewDetachedFromWindow(View view) { }
            });
        }
        return row;
    }

    void style(LinearLayout row) {
        // Detached rows are skipped here and restyled by the listener when they attach again.
        if (!row.isAttachedToWindow()) return;
        boolean show = pending(titles.get(row));
        if (!original.containsKey(row)) original.put(row, row.getBackground());
        TextView label = null;
        // Finds an existing label by its tag, so repeated styling does not add duplicate labels.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView && "available-label".equals(child.getTag())) label = (TextView) child;
        }
        if (show && label == null) {
            label = activity.tv("Naya update available", 11, activity.dark() ? 0xff8EDDB9 : 0xff197B56);
            label.setTag("available-label");
            label.setPadding(activity.dp(6), 0, activity.dp(6), 0);
            row.addView(label);
        }
        // A label that was already added is kept and only hidden once the update is no longer
        // pending.
        if (label != null) label.setVisibility(show ? View.VISIBLE : View.GONE);
        Drawable base = original.get(row);
        // The restored base may be null if the row had no background when first styled.
        row.setBackground(show ? new RippleDrawable(ColorStateList.valueOf(activity.dark() ? 0x33ffffff : 0x18000000),
                activity.round(activity.dark() ? 0xff234C42 : 0xffE4F5EC, 12), null) : base);
        row.setContentDescription(titles.get(row) + (show ? ". Naya update available" : ""));
    }

    void refresh() {
        // Iterates over snapshots of the weak-keyed sets rather than the sets themselves.
        for (View dot : new ArrayList<>(dots)) dot.setVisibility(pending(String.valueOf(dot.getTag())) ? View.VISIBLE : View.GONE);
        for (LinearLayout row : new ArrayList<>(rows)) style(row);
    }
}
