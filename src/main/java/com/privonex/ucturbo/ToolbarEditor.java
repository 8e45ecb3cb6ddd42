/*
 * Keeps the toolbar layout in SharedPreferences as an order string for the five middle ids,
 * encoded and normalized by ToolbarOrder, plus a tbVis_ boolean for each id. Until either kind of
 * key is saved, barItems returns a fixed default of tabs, home, tools and menu. After that it
 * returns back, then the visible middle ids in saved order, then tools and menu. show builds the
 * editor sheet, where switches and drags on the right-edge handle write preferences and call
 * rebuildToolbar.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Toolbar settings sheet: Back, My Tools and Menu are locked/always available; Tabs, Home, Forward, Reload and Share can be toggled and reordered. */
public class ToolbarEditor {
    static final String ORDER_KEY = "tbOrder";
    /**
     * untouched and reset go through these ids to find or clear every visibility key.
     */
    static final String[] MIDDLE = {"tabs","home","forward","reload","share"};

    /**
     * Any id not matched here, including "menu", falls through to "Menu".
     */
    static String label(String id) {
        if ("back".equals(id)) return "Back"; if ("forward".equals(id)) return "Forward";
        if ("reload".equals(id)) return "Reload"; if ("home".equals(id)) return "Home";
        if ("tabs".equals(id)) return "Tabs"; if ("tools".equals(id)) return "My Tools";
        if ("share".equals(id)) return "Share"; return "Menu";
    }

    /**
     * Ids that are not matched get the "lines" icon, which is also used for the menu.
     */
    static String icon(String id) {
        if ("back".equals(id)) return "back"; if ("forward".equals(id)) return "fwd";
        if ("reload".equals(id)) return "reload"; if ("home".equals(id)) return "home";
        if ("tabs".equals(id)) return "tabsq"; if ("tools".equals(id)) return "cube";
        if ("share".equals(id)) return "share"; return "lines";
    }

    static List<String> middleOrder(SharedPreferences prefs) {
        // A stored value of the wrong type counts as unsaved, so normalize receives null.
        String saved = null; try { saved = prefs.getString(ORDER_KEY, null); } catch (ClassCastException ignored) {}
        return ToolbarOrder.normalize(saved);
    }

    static boolean vis(SharedPreferences prefs, String id) {
        // Home and tabs default to visible and the others to hidden, and the same default applies
        // when the stored value has the wrong type.
        try { return prefs.getBoolean("tbVis_" + id, "home".equals(id) || "tabs".equals(id)); }
        catch (ClassCastException ignored) { return "home".equals(id) || "tabs".equals(id); }
    }

    /** True when neither the order nor any visibility setting has been saved yet. */
    static boolean untouched(SharedPreferences prefs) {
        if (prefs.contains(ORDER_KEY)) return false;
        for (String id : MIDDLE) if (prefs.contains("tbVis_" + id)) return false;
        return true;
    }

    public static List<String> barItems(SharedPreferences prefs) {
        List<String> ids = new ArrayList<>();
        // This default has no back button, so after the first toggle or drag the bar changes to
        // back plus the visible middle ids, with home and tabs visible by default.
        if (untouched(prefs)) { ids.add("tabs"); ids.add("home"); ids.add("tools"); ids.add("menu"); return ids; }
        ids.add("back");
        for (String id : middleOrder(prefs)) if (vis(prefs, id)) ids.add(id);
        ids.add("tools"); ids.add("menu"); return ids;
    }

    static void saveOrder(SharedPreferences prefs, List<String> order) {
        prefs.edit().putString(ORDER_KEY, ToolbarOrder.encode(order)).apply();
    }

    static void reset(SharedPreferences prefs) {
        // Removing every key this class writes makes untouched true again, which restores the
        // fixed default bar.
        SharedPreferences.Editor e = prefs.edit().remove(ORDER_KEY);
        for (String id : MIDDLE) e.remove("tbVis_" + id);
        e.apply();
    }

    static LinearLayout rowShell(MainActivity a) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10)); row.setMinimumHeight(a.dp(52));
        return row;
    }

    static View lockRow(MainActivity a, String id) {
        LinearLayout r = rowShell(a);
        r.addView(new IconView(a, icon(id), a.cText()).stroke(1.7f), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView l = a.tv(label(id), 13.5f, a.cText()); l.setPadding(a.dp(12), 0, 0, 0);
        r.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(a.tv("Always on", 11.5f, a.cSub()));
        IconView lock = new IconView(a, "lock", a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(16), a.dp(16)); lp.leftMargin = a.dp(6);
        lock.setContentDescription(label(id) + " always available in custom toolbar");
        r.addView(lock, lp); return r;
    }

    static View midRow(MainActivity a, final String id) {
        LinearLayout r = rowShell(a);
        r.addView(new IconView(a, icon(id), a.cText()).stroke(1.7f), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView l = a.tv(label(id), 13.5f, a.cText()); l.setPadding(a.dp(12), 0, 0, 0);
        r.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(a); toggle.setContentDescription(label(id) + " toolbar visibility"); toggle.setChecked(vis(a.sp, id));
        toggle.setOnCheckedChangeListener((b, isOn) -> { a.sp.edit().putBoolean("tbVis_" + id, isOn).apply(); a.rebuildToolbar(); });
        r.addView(toggle);
        IconView handle = new IconView(a, "lines", a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18)); lp.leftMargin = a.dp(8);
        handle.setContentDescription("Drag " + label(id) + " to reorder");
        r.addView(handle, lp); return r;
    }

    /**
     * Body child 0 is the back row and children 1 to middleCount are the middle rows, so child i
     * maps to order index i-1; a y inside child 3 returns 2, and any other y returns -1.
     */
    static int rowAt(LinearLayout body, float y, int middleCount) {
        for (int i = 1; i <= middleCount; i++) {
            View child = body.getChildAt(i);
            if (child != null && y >= child.getTop() && y < child.getBottom()) return i - 1;
        }
        return -1;
    }

    public static void show(final MainActivity a) {
        final LinearLayout body = a.mbody(); Dialog d = a.mpage(a.tr("Toolbar"), body);
        final int[] drag = {-1}; final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // The touch listener set below rearranges this list in place; each refresh rebuilds
            // the rows and sets a new listener bound to a fresh list.
            body.removeAllViews(); final List<String> order = middleOrder(a.sp);
            body.addView(lockRow(a, "back"));
            for (String id : order) body.addView(midRow(a, id));
            body.addView(lockRow(a, "tools")); body.addView(lockRow(a, "menu"));
            TextView reset = a.tv("Reset to default", 13.5f, 0xFF3F5BFF); reset.setGravity(Gravity.CENTER);
            reset.setPadding(0, a.dp(12), 0, a.dp(8));
            // After the keys are cleared, refresh rebuilds the rows from the default order and
            // visibility.
            reset.setOnClickListener(v -> { reset(a.sp); refresh[0].run(); a.rebuildToolbar(); RabexToast.show(a, "Toolbar reset", Toast.LENGTH_SHORT); });
            body.addView(reset);
            body.setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A drag starts only from the rightmost 52dp, where the handle sits, and
                        // over a middle row; the parent is then asked not to intercept the touch
                        // so a scrolling container keeps sending events here.
                        drag[0] = e.getX() > body.getWidth() - a.dp(52) ? rowAt(body, e.getY(), order.size()) : -1;
                        if (drag[0] >= 0 && body.getParent() != null) body.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning true on down is what keeps move events coming to this
                        // listener.
                        return drag[0] >= 0;
                    case MotionEvent.ACTION_MOVE:
                        if (drag[0] >= 0) {
                            int target = rowAt(body, e.getY(), order.size());
                            if (target >= 0 && target != drag[0]) {
                                // The order is saved on each row crossed, and the row view moves
                                // from drag+1 to target+1 to match. drag then becomes target, so
                                // the next move is measured from the row's new place.
                                String moved = order.remove(drag[0]); order.add(target, moved); saveOrder(a.sp, order);
                                View child = body.getChildAt(drag[0] + 1); body.removeView(child); body.addView(child, target + 1); drag[0] = target; a.rebuildToolbar();
                            }
                        }
                        return false;
                    // Ending or cancelling the gesture clears the drag so a later touch must start
                    // on a handle again.
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: drag[0] = -1; return false;
                }
                return false;
            });
        };
        refresh[0].run(); d.show();
    }
}
