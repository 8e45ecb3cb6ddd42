/*
 * Puts a rounded ripple on the foreground of clickable views and a ripple selector on list views,
 * walking a view tree recursively. watch does one pass and then repeats it after layout changes,
 * throttled, so views added later also get feedback. A weak map remembers the ripple each view
 * received, so repeated passes skip finished views without keeping removed views alive.
 */
package com.privonex.ucturbo;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.WeakHashMap;

// Adds ripple feedback only to views that are already clickable, so static
// labels stay plain.
final class TapFeedback {
    static final WeakHashMap<View, Drawable> installed = new WeakHashMap<>();

    static void apply(View v) {
        if (v == null || v instanceof WebView || v instanceof SurfaceView
                || v instanceof SeekBar || v instanceof EditText) return;
        Drawable current = v.getForeground();
        // A view whose foreground is still the ripple set here is skipped, so repeated scans don't
        // allocate new ripples.
        if (installed.get(v) == current && current != null) return;
        // A non-ripple foreground belongs to the view and is kept; a ripple set elsewhere is
        // replaced.
        if (current != null && !(current instanceof RippleDrawable)) return;
        boolean dark = PopupGlass.dark(v.getContext());
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        // The white mask only bounds the ripple; its 8 dp corners round the ripple shape.
        mask.setCornerRadius(8f * v.getResources().getDisplayMetrics().density);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(
                dark ? 0x558DCCFF : 0x440878CF), null, mask);
        v.setForeground(ripple);
        installed.put(v, ripple);
    }

    static void tree(View root) {
        if (root instanceof WebView || root instanceof SurfaceView) return;
        if (root.isClickable() || root.isLongClickable()) apply(root);
        if (root instanceof AbsListView) {
            AbsListView list = (AbsListView) root;
            // Lists already using a ripple selector keep it, so each list gets this selector only
            // once.
            if (!(list.getSelector() instanceof RippleDrawable)) {
                list.setSelector(new RippleDrawable(
                        ColorStateList.valueOf(0x440878CF), null, new ColorDrawable(0xFFFFFFFF)));
                list.setDrawSelectorOnTop(true);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i));
        }
    }

    static void watch(View root) {
        tree(root);
        final long[] last = {0L};
        final boolean[] pending = {false};
        // Re-scan on layout changes, at most once per 120 ms.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            long now = SystemClock.uptimeMillis();
            // Layout passes within 120 ms of the last scan are skipped. Views added in that window
            // are picked up by a deferred scan once the window ends.
            if (now - last[0] < 120) {
                if (!pending[0]) {
                    pending[0] = true;
                    root.postDelayed(() -> {
                        pending[0] = false;
                        last[0] = SystemClock.uptimeMillis();
                        tree(root);
                    }, 120 - (now - last[0]));
                }
                return;
            }
            last[0] = now;
            tree(root);
        });
    }

}
