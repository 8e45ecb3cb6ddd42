/*
 * Builds the "Manage tabs" dialog over the activity's tab list, with a search box, group and sort
 * view choices, multi-select with bulk actions, and drag-to-reorder. render() discards and
 * rebuilds every row from activity.tabs whenever view state changes. Actions that change tabs
 * write to activity.tabs, recompute activity.cur from the previously current tab object, persist,
 * and render again. The fields selected, collapsed, order and dragged live as long as the sheet
 * and carry state across renders; reordering goes through TabOrderOps.move.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class TabManagerSheet {
    final MainActivity activity;
    final Dialog dialog;
    final LinearLayout body;
    final LinearLayout tools;
    final LinearLayout rows;
    /**
     * Selected tabs; render prunes tabs that are no longer open, and picked() returns them in
     * tab-list order rather than the order they were ticked.
     */
    final LinkedHashSet<MainActivity.Tab> selected = new LinkedHashSet<>();
    /**
     * Names of collapsed group headers, keyed by the displayed group name, so a group stays
     * collapsed across renders.
     */
    final HashSet<String> collapsed = new HashSet<>();
    /**
     * First-seen sequence of group names; render appends new names, moveGroup swaps entries, and
     * choosing a grouping mode clears it.
     */
    final ArrayList<String> order = new ArrayList<>();
    /**
     * Lowercased with Locale.ROOT; the empty string matches every tab because contains("") is
     * true.
     */
    String query = "";
    boolean selecting;
    /**
     * Index into the groups array in render (0 manual, 1 domain, 2 last-active day); sorting
     * indexes the sorts array the same way.
     */
    int grouping;
    int sorting;
    /**
     * Tab whose grip started the current drag; a drop is only accepted when its local state is
     * this same object, and it is cleared on drop, drag end and dismiss.
     */
    MainActivity.Tab dragged;

    TabManagerSheet(final MainActivity activity) {
        this.activity = activity;
        body = activity.mbody();
        dialog = activity.mpage("Manage tabs", body, 12);
        activity.protectWorldDialog(dialog);
        // Checked only when the sheet is built: if any tab is private, the dialog window is
        // secured.
        for (MainActivity.Tab t : activity.tabs) if (t.incognito) MainActivity.secureWindow(dialog.getWindow());
        EditText search = new EditText(activity);
        search.setTextColor(activity.cText()); search.setHintTextColor(activity.cSub());
        search.setHint("Search title or address"); search.setSingleLine(true); body.addView(search);
        tools = new LinearLayout(activity); tools.setGravity(Gravity.CENTER_VERTICAL); body.addView(tools);
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); body.addView(rows);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-renders the list; the haystack in render is lowercased with
                // the same locale, so matching ignores case.
                query = s.toString().toLowerCase(Locale.ROOT); render();
            }
            public void afterTextChanged(Editable s) {}
        });
        // Dismissal drops any drag in progress and the selection.
        dialog.setOnDismissListener(d -> { dragged = null; selected.clear(); });
        render(); dialog.show();
    }

    static void show(MainActivity activity) {
        if (!activity.tabMotionAllowed()) return;
        new TabManagerSheet(activity);
    }

    TextView action(String text, Runnable run) {
        TextView tv = activity.tv(text, 12, 0xff7a98ff);
        tv.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
        tv.setOnClickListener(v -> run.run());
        return tv;
    }

    /**
     * Prefers the live WebView's address over the stored one, and maps null to "" so callers can
     * use isEmpty and contains safely.
     */
    String url(MainActivity.Tab t) { String u = t.wv == null ? t.url : t.wv.getUrl(); return u == null ? "" : u; }
    String title(MainActivity.Tab t) {
        // Falls back from the page title to "Home" for a tab with no address, then to the
        // address's host.
        return t.title != null && !t.title.isEmpty() ? t.title : url(t).isEmpty() ? "Home" : activity.hostOf(url(t));
    }
    /**
     * A normal tab with no WebView but saved state counts as sleeping; private tabs never do.
     */
    boolean sleeping(MainActivity.Tab t) { return !t.incognito && t.wv == null && t.state != null; }
    /**
     * Private and sleeping tabs get fixed bucket names whatever the grouping mode. In mode 2, two
     * tabs active on the same calendar day, as formatted in the default locale, share a bucket.
     */
    String key(MainActivity.Tab t) {
        if (t.incognito) return "Private tabs";
        if (sleeping(t)) return "Sleeping tabs";
        if (grouping == 1) { String h = activity.hostOf(url(t)); return h.isEmpty() ? "Home / local" : h; }
        if (grouping == 2) return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(t.lastActive));
        return t.group == null || t.group.isEmpty() ? "Ungrouped" : t.group;
    }

    void render() {
        // Dialog callbacks can still arrive after the activity is gone, so nothing is built then.
        if (activity.isDestroyed()) return;
        // Drops tabs closed elsewhere so the count and the bulk actions never refer to them.
        selected.retainAll(activity.tabs);
        tools.removeAllViews(); rows.removeAllViews();
        final String[] groups = {"Manual", "Domain", "Last-active day"};
        tools.addView(action("Group: " + groups[grouping] + " ▾",
                () -> activity.ab().setTitle("Group view").setItems(groups, (d, i) -> { grouping = i; order.clear(); render(); }).show()));
        final String[] sorts = {"Tab order", "Title", "Recently active"};
        tools.addView(action("Sort: " + sorts[sorting] + " ▾",
                () -> activity.ab().setTitle("Sort view").setItems(sorts, (d, i) -> { sorting = i; render(); }).show()));
        // Toggling select mode in either direction clears the selection.
        tools.addView(action(selecting ? "Done" : "Select", () -> { selecting = !selecting; selected.clear(); render(); }));
        if (selecting) {
            LinearLayout bar = new LinearLayout(activity);
            bar.addView(activity.tv(selected.size() + " selected", 13, activity.cText()), new LinearLayout.LayoutParams(0, -2, 1));
            bar.addView(action("Actions", this::actions));
            rows.addView(bar);
        }
        ArrayList<MainActivity.Tab> visible = new ArrayList<>();
        for (MainActivity.Tab t : activity.tabs)
            if ((title(t) + " " + url(t)).toLowerCase(Locale.ROOT).contains(query)) visible.add(t);
        // Sort 0 keeps tab-list order. Collections.sort is stable, so tabs with equal titles keep
        // their tab-list order.
        if (sorting == 1) Collections.sort(visible, (a, b) -> title(a).compareToIgnoreCase(title(b)));
        else if (sorting == 2) Collections.sort(visible, (a, b) -> Long.compare(b.lastActive, a.lastActive));
        // LinkedHashMap keeps buckets in the order their first tab appears in the sorted visible
        // list.
        LinkedHashMap<String, ArrayList<MainActivity.Tab>> bucket = new LinkedHashMap<>();
        for (MainActivity.Tab t : visible) { String name = key(t); if (!bucket.containsKey(name)) bucket.put(name, new ArrayList<>()); bucket.get(name).add(t); }
        // Names are only ever added, so a group hidden by the search keeps its place; the null
        // check below skips it.
        for (String g : bucket.keySet()) if (!order.contains(g)) order.add(g);
        ArrayList<String> displayOrder = new ArrayList<>(order);
        // Sleeping and private buckets always come last, in that order. For example, order
        // [Private tabs, Work, Ungrouped] displays Work, Ungrouped, Sleeping tabs, Private tabs.
        displayOrder.removeAll(Arrays.asList("Sleeping tabs", "Private tabs"));
        displayOrder.add("Sleeping tabs"); displayOrder.add("Private tabs");
        for (String group : displayOrder) {
            ArrayList<MainActivity.Tab> members = bucket.get(group); if (members == null) continue;
            LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = activity.tv((collapsed.contains(group) ? "▸ " : "▾ ") + group + " · " + members.size(), 13, activity.cText());
            label.setTypeface(Typeface.DEFAULT_BOLD); label.setPadding(0, activity.dp(10), 0, activity.dp(8));
            // Set.add returns false when the name is already present, so one tap toggles the
            // collapse state.
            label.setOnClickListener(v -> { if (!collapsed.add(group)) collapsed.remove(group); render(); });
            head.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // Group move and menu buttons appear only in manual grouping and only for ordinary
            // buckets, which is what moveGroup's key matching expects.
            if (grouping == 0 && !group.equals("Private tabs") && !group.equals("Sleeping tabs")) {
                head.addView(action("↑", () -> moveGroup(group, -1)));
                head.addView(action("↓", () -> moveGroup(group, 1)));
                head.addView(action("•••", () -> groupActions(group, members)));
            }
            rows.addView(head);
            if (!collapsed.contains(group)) for (MainActivity.Tab t : members) rows.addView(card(t));
        }
        // Shown when the search filters out every tab.
        if (visible.isEmpty()) rows.addView(activity.tv("No matching tabs", 13, activity.cSub()));
        LinearLayout recovery = new LinearLayout(activity);
        // Recovery links are omitted while the private world is active.
        if (!activity.privateWorldActive) {
            recovery.addView(action("Recently closed", activity::closedDlg));
            recovery.addView(action("Workspaces", () -> WorkspaceSheet.show(activity)));
        }
        rows.addView(recovery);
        rows.addView(activity.tv("Drag the ≡ handle onto another tab to move before it. Group/sort choices change this view only; explicit moves change tab order.", 11, activity.cSub()));
    }

    View card(MainActivity.Tab t) {
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
        card.setBackground(activity.round(activity.cCard(), 12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = activity.dp(8); card.setLayoutParams(cp);
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox cb = new CheckBox(activity); cb.setButtonTintList(ColorStateList.valueOf(0xff7a98ff));
        // The checked state is set before the listener is attached, so rebuilding the card does
        // not fire the listener.
        cb.setChecked(selected.contains(t)); cb.setContentDescription("Select " + title(t));
        // Ticking a box enters select mode even if the Select button was not used.
        cb.setOnCheckedChangeListener((b, checked) -> {
            selecting = true; if (checked) selected.add(t); else selected.remove(t); render();
        });
        head.addView(cb, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(36)));
        TextView name = activity.tv((t.pinned ? "📌 " : "") + title(t), 12.5f, activity.cText());
        name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        head.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView grip = action("≡", () -> toast("Hold and drag to move this tab"));
        grip.setContentDescription("Drag to reorder " + title(t));
        grip.setOnLongClickListener(v -> {
            // Long-press starts a drag that carries the tab object as local state; drop handling
            // reads only that state, not the clip text.
            RabexHaptics.tick(v); dragged = t;
            v.startDragAndDrop(ClipData.newPlainText("Tab move", ""), new View.DragShadowBuilder(v), t, 0); return true;
        });
        head.addView(grip); card.addView(head);
        if (t.incognito) { TextView hidden = activity.tv("Preview hidden", 12, activity.cSub());
            hidden.setGravity(Gravity.CENTER); card.addView(hidden, new LinearLayout.LayoutParams(-1, activity.dp(82))); }
        else {
            ImageView thumb = new ImageView(activity); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Local documents never show a snapshot. A tab with no address falls back to the home
            // thumbnail; otherwise the image stays empty and the description says so.
            if (!t.localDocument && RabexSnapshots.get(t) != null) thumb.setImageBitmap(RabexSnapshots.get(t));
            else if (url(t).isEmpty() && activity.homeThumb != null) thumb.setImageBitmap(activity.homeThumb);
            thumb.setContentDescription(thumb.getDrawable() == null ? "Page preview unavailable" : "Page preview");
            card.addView(thumb, new LinearLayout.LayoutParams(-1, activity.dp(96)));
        }
        card.addView(activity.tv(activity.hostOf(url(t)), 10.5f, activity.cSub()));
        card.setOnClickListener(v -> {
            // In select mode a tap toggles membership. Otherwise it switches to the tab by its
            // current index and does nothing if the tab has been removed (index -1).
            if (selecting) { if (!selected.add(t)) selected.remove(t); render(); }
            else { int i = activity.tabs.indexOf(t); if (i >= 0) { activity.showTab(i); dialog.dismiss(); } }
        });
        card.setOnDragListener((v, event) -> {
            // Cards accept only drags whose local state is a Tab, so unrelated drags are refused
            // for their whole duration.
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return event.getLocalState() instanceof MainActivity.Tab;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Object state = event.getLocalState();
                // Dropping a card onto itself changes nothing, because TabOrderOps.move rejects an
                // anchor that is part of the moving set.
                if (state instanceof MainActivity.Tab && state == dragged) {
                    move(Collections.singletonList((MainActivity.Tab) state), t); dragged = null; return true;
                }
            }
            // Every other event returns true so the card keeps receiving the rest of the drag.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) dragged = null; return true;
        });
        return card;
    }

    void toast(String m) { RabexToast.show(activity, m, Toast.LENGTH_SHORT); }
    /**
     * False while the private world is active or if any tab is private or a local document; an
     * empty collection passes otherwise.
     */
    boolean normal(Collection<MainActivity.Tab> tabs) {
        if (activity.privateWorldActive) return false;
        for (MainActivity.Tab t : tabs) if (t.incognito || t.localDocument) return false;
        return true;
    }
    /**
     * Returns selected tabs that are still open, in their tab-list order.
     */
    ArrayList<MainActivity.Tab> picked() {
        ArrayList<MainActivity.Tab> out = new ArrayList<>();
        for (MainActivity.Tab t : activity.tabs) if (selected.contains(t)) out.add(t);
        return out;
    }
    void move(Collection<MainActivity.Tab> moving, MainActivity.Tab before) {
        // The move is aborted with a toast if any moving tab differs in privacy from the anchor;
        // moving to the end (null anchor) skips this check.
        for (MainActivity.Tab t : moving) if (before != null && t.incognito != before.incognito) {
            toast("Private and normal tabs cannot be moved into each other"); return;
        }
        // The current tab object is remembered so cur can be recomputed after the reorder. If
        // TabOrderOps rejects the move, nothing is persisted.
        MainActivity.Tab current = activity.tab();
        if (!TabOrderOps.move(activity.tabs, moving, before)) return;
        activity.cur = activity.tabs.indexOf(current); activity.persistTabs(); render();
    }
    void moveGroup(String group, int direction) {
        // The target index steps over private and sleeping entries. For example, moving A down in
        // [A, Sleeping tabs, B] skips index 1 and swaps with B at index 2.
        int from = order.indexOf(group), to = from + direction;
        while (to >= 0 && to < order.size() && (order.get(to).equals("Private tabs") || order.get(to).equals("Sleeping tabs"))) to += direction;
        if (from < 0 || to < 0 || to >= order.size()) return;
        String neighbour = order.get(to);
        if (neighbour.equals("Private tabs") || neighbour.equals("Sleeping tabs")) return;
        ArrayList<MainActivity.Tab> moving = new ArrayList<>(), anchors = new ArrayList<>();
        // Only normal, non-sleeping tabs are collected, split into the group being moved and its
        // neighbour's anchor tabs.
        for (MainActivity.Tab t : activity.tabs) if (!t.incognito && !sleeping(t)) {
            if (key(t).equals(group)) moving.add(t);
            if (key(t).equals(neighbour)) anchors.add(t);
        }
        // A neighbour with no open tabs gives no position to insert at, so nothing moves.
        if (anchors.isEmpty()) return;
        // Moving up places the group before the neighbour's first tab. Moving down is resolved
        // just below, and stays null (end of list) if no tab follows.
        MainActivity.Tab before = direction < 0 ? anchors.get(0) : null;
        // Moving down: insert before the first tab after the neighbouring group, or at the end if none.
        if (direction > 0) for (int i = activity.tabs.indexOf(anchors.get(anchors.size() - 1)) + 1; i < activity.tabs.size(); i++)
            if (!moving.contains(activity.tabs.get(i))) { before = activity.tabs.get(i); break; }
        MainActivity.Tab current = activity.tab();
        TabOrderOps.move(activity.tabs, moving, before); activity.cur = activity.tabs.indexOf(current);
        // Swapping the group names keeps the header sequence matching the new tab order.
        Collections.swap(order, from, to); activity.persistTabs(); render();
    }
    void groupActions(final String group, final ArrayList<MainActivity.Tab> members) {
        activity.ab().setTitle(group).setItems(new String[]{"Select group", "Existing group options"}, (d, i) -> {
            // "Select group" adds the group's members to any existing selection rather than
            // replacing it.
            if (i == 0) { selecting = true; selected.addAll(members); render(); }
            else if (group.equals("Ungrouped")) toast("Select tabs, then add to a group");
            else activity.groupMenu(group);
        }).show();
    }
    void actions() {
        final ArrayList<MainActivity.Tab> tabs = picked();
        if (tabs.isEmpty()) { toast("Select at least one tab"); return; }
        activity.ab().setTitle("Selection actions").setItems(new String[]{"Move before… / move to end", "Add to group… / new group",
                "Pin", "Unpin", "Save selected as workspace", "Close selected…"}, (d, i) -> {
            // Pin and Unpin share one branch, where i == 2 means pin. Tabs closed since selection
            // are skipped.
            if (i == 0) movePick(tabs); else if (i == 1) groupPick(tabs);
            else if (i == 2 || i == 3) { for (MainActivity.Tab t : tabs) if (activity.tabs.contains(t)) t.pinned = i == 2; activity.persistTabs(); render(); }
            else if (i == 4) save(tabs); else close(tabs);
        }).show();
    }
    void movePick(final ArrayList<MainActivity.Tab> tabs) {
        ArrayList<MainActivity.Tab> before = new ArrayList<>();
        // Targets are unselected tabs with the same privacy as the first selected tab; the final
        // entry maps to a null anchor, meaning the end of the list.
        for (MainActivity.Tab t : activity.tabs) if (!tabs.contains(t) && t.incognito == tabs.get(0).incognito) before.add(t);
        String[] names = new String[before.size() + 1];
        for (int i = 0; i < before.size(); i++) names[i] = "Before " + title(before.get(i));
        names[names.length - 1] = "Move to end";
        activity.ab().setTitle("Move selected tabs").setItems(names, (d, i) -> {
            boolean world = tabs.get(0).incognito;
            // Privacy is checked again when the user picks; a mixed selection is refused.
            for (MainActivity.Tab t : tabs) if (t.incognito != world) { toast("Select only normal or only private tabs to move"); return; }
            // An index equal to before.size() is the "Move to end" entry.
            move(tabs, i == before.size() ? null : before.get(i));
        }).show();
    }
    void groupPick(final ArrayList<MainActivity.Tab> tabs) {
        if (!normal(tabs)) { toast("Private/local tabs cannot be saved to normal groups"); return; }
        List<String> existing = activity.groupNames();
        // Layout is remove, then the existing names, then "New group". For example, with [Work,
        // News], i == 2 resolves to existing.get(1), "News". The empty string assigned by "Remove
        // from group" is shown as "Ungrouped" by key.
        String[] choices = new String[existing.size() + 2]; choices[0] = "Remove from group";
        for (int i = 0; i < existing.size(); i++) choices[i + 1] = existing.get(i);
        choices[choices.length - 1] = "New group";
        activity.ab().setTitle("Add to group").setItems(choices, (d, i) -> {
            if (i == choices.length - 1) {
                final EditText input = new EditText(activity); input.setTextColor(activity.cText()); input.setHint("Group name");
                activity.ab().setTitle("New group").setView(input).setPositiveButton("Create", (d2, w) -> {
                            String name = input.getText().toString().trim();
                            // The name is trimmed and empty names are rejected here; names over 40
                            // characters are dropped by assign without a message.
                            if (name.isEmpty()) toast("Enter a group name"); else assign(tabs, name);
                        })
                        .setNegativeButton("Cancel", null).show();
            } else assign(tabs, i == 0 ? "" : existing.get(i - 1));
        }).show();
    }
    void assign(ArrayList<MainActivity.Tab> tabs, String group) {
        // Repeats the normal-tab check and enforces the 40-character cap; on failure it returns
        // without changing anything.
        if (!normal(tabs) || group.length() > 40) return;
        for (MainActivity.Tab t : tabs) if (activity.tabs.contains(t)) t.group = group;
        activity.persistTabs(); render();
    }
    void save(final ArrayList<MainActivity.Tab> tabs) {
        if (!normal(tabs)) { toast("Only normal web tabs can be saved to a workspace"); return; }
        final EditText input = new EditText(activity); input.setTextColor(activity.cText()); input.setHint("Workspace name");
        activity.ab().setTitle("Save selected as workspace").setView(input).setPositiveButton("Save", (d, i) -> {
            // validName returns null for an unusable name, and an existing workspace name is
            // refused instead of being overwritten.
            String name = SessionStore.validName(input.getText().toString());
            String msg;
            if (name == null) msg = "Enter a name up to 40 characters";
            else if (SessionStore.find(activity.sp, name) != null) msg = "That workspace exists; choose a new name";
            else {
                ArrayList<MainActivity.Tab> valid = new ArrayList<>();
                for (MainActivity.Tab t : tabs) if (activity.tabs.contains(t)) valid.add(t);
                // The saved current index is the active tab's position within the kept tabs, or 0
                // when the active tab is not among them (indexOf gives -1).
                JSONObject snap = SessionStore.snapshot(valid, Math.max(0, valid.indexOf(activity.tab())));
                // A zero result from SessionStore.save is reported as a failure.
                msg = SessionStore.save(activity.sp, name, snap.optJSONArray("tabs"), snap.optInt("cur")) == 0
                        ? "Could not save workspace" : "Workspace saved";
            }
            toast(msg);
        }).setNegativeButton("Cancel", null).show();
    }
    void close(final ArrayList<MainActivity.Tab> tabs) {
        PlainPopupCard.present(activity, activity.ab(), "Close " + tabs.size() + " selected tabs?", "Private tabs are not added to Recently closed.")
                .setPositiveButton("Close selected", (d, i) -> {
                    // Iterating from the end means closing index k never shifts the indices of
                    // tabs still to be examined.
                    for (int k = activity.tabs.size() - 1; k >= 0; k--) if (tabs.contains(activity.tabs.get(k))) activity.closeTab(k);
                    selected.clear(); activity.persistTabs(); render();
                }).setNegativeButton("Cancel", null).show();
    }
}
