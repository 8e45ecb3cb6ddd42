package com.privonex.ucturbo;

import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Missions and the activity center. A mission is a watched page ("watches", see Tools13) with a
 * goal: any text change, a price drop, or a price at or below a target. The goal lives on the watch
 * record itself ("mission", "target", "paused"), so Tools13's checks feed every mission.
 */
public class Tools18 {

    final MainActivity activity;

    /** Labels and their stored "mission" values, in the same order. Records without one are "change". */
    static final String[] TYPES = {"Any change", "Price drop", "Price at or below target"};
    static final String[] KEYS = {"change", "drop", "target"};

    Tools18(MainActivity a) { activity = a; }

    void toast(String s) { RabexToast.show(activity, s, Toast.LENGTH_SHORT); }

    boolean privateNow() {
        if (!activity.privateWorldActive) return false;
        activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool.");
        return true;
    }

    static int type(JSONObject w) {
        String k = w.optString("mission", "change");
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return i;
        return 0;
    }

    /** Price text as found on the page ("1,299.00") as a number; NaN when empty or unreadable. */
    static double number(String s) {
        try { return s == null || s.isEmpty() ? Double.NaN : Double.parseDouble(s.replace(",", "").trim()); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    static String plain(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    /**
     * One line for a mission, also used by the home card. Comparisons with an unreadable price are
     * false, so such a price never counts as reached or dropped.
     */
    String status(JSONObject w) {
        if (w.optBoolean("paused")) return "Paused";
        String price = w.optString("price");
        JSONObject diff = w.optJSONObject("diff");
        switch (KEYS[type(w)]) {
            case "target": {
                double target = w.optDouble("target", Double.NaN), now = number(price);
                if (Double.isNaN(target)) return "No price target set";
                if (Double.isNaN(now)) return "Price not found · target " + plain(target);
                return (now <= target ? "Target reached: " : "Now ") + price + " · target " + plain(target);
            }
            case "drop":
                if (w.optBoolean("changed") && diff != null
                        && number(diff.optString("newPrice")) < number(diff.optString("oldPrice")))
                    return "Price dropped: " + diff.optString("oldPrice") + " -> " + diff.optString("newPrice");
                return price.isEmpty() ? "Price not found on the page" : "Watching price " + price;
            default:
                if (w.optBoolean("changed")) return "Changed" + (diff == null ? "" : " " + EventLogSheet.rel(diff.optLong("t")));
                long last = w.optLong("last");
                return last > 0 ? "No change · checked " + EventLogSheet.rel(last) : "Not checked yet";
        }
    }

    void missions() {
        if (privateNow()) return;
        JSONArray a = activity.arr("watches");
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Mission Center", body);
        body.addView(activity.tv("Every watched page is a mission. Choose what counts: any text change, a price "
                + "drop, or a price at or below your target. Pages are re-read only while Rabex Browser is open or "
                + "when you check now, without your login. Missions never buy, book or sign in for you.",
                13, activity.cSub()));
        body.addView(activity.mrow("Watch the current page", "Starts a new mission", () -> { d.dismiss(); activity.t13().watchCurrent(); }));
        body.addView(activity.mrow("Check all now", null, () -> { d.dismiss(); activity.t13().checkAll(false); }));
        body.addView(activity.msec("Missions"));
        for (int i = 0; i < a.length(); i++) {
            JSONObject w = a.optJSONObject(i);
            if (w == null) continue;
            // The position in the loaded array; every change reopens the page, so it never goes stale.
            int idx = i;
            body.addView(activity.mrow(w.optString("title"), TYPES[type(w)] + " · " + status(w), () -> mission(idx, d)));
        }
        if (a.length() == 0) body.addView(activity.tv("No missions yet. Watch a page to start one.", 13.5f, activity.cSub()));
        d.show();
    }

    /** Actions for the mission at idx in "watches". parent is the open Mission Center. */
    void mission(int idx, Dialog parent) {
        JSONArray a = activity.arr("watches");
        JSONObject w = a.optJSONObject(idx);
        if (w == null) return;
        boolean paused = w.optBoolean("paused");
        Runnable saved = () -> { activity.save("watches", a); parent.dismiss(); missions(); };
        activity.ab().setTitle(w.optString("title"))
            .setItems(new String[]{"Open page", "Mission type", "Price target", paused ? "Resume" : "Pause", "Check now"}, (x, y) -> {
                try {
                    if (y == 0) { parent.dismiss(); activity.openInNewTab(w.optString("url"), false); }
                    else if (y == 1) activity.ab().setTitle("Mission type").setSingleChoiceItems(TYPES, type(w), (di, t) -> {
                        try { w.put("mission", KEYS[t]); } catch (Exception ignored) { }
                        di.dismiss(); saved.run();
                    }).show();
                    else if (y == 2) {
                        EditText e = new EditText(activity);
                        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        e.setHint("Tell me at or below, e.g. 999");
                        if (w.has("target")) e.setText(plain(w.optDouble("target")));
                        activity.ab().setTitle("Price target").setView(e).setPositiveButton("Save", (di, b) -> {
                            // An empty field removes the target; an unreadable one saves nothing.
                            String s = e.getText().toString().trim();
                            double t = number(s);
                            try {
                                if (s.isEmpty()) w.remove("target");
                                else if (Double.isNaN(t)) { toast("Enter a number"); return; }
                                else w.put("target", t).put("mission", "target");
                            } catch (Exception ignored) { }
                            saved.run();
                        }).setNegativeButton("Cancel", null).show();
                    } else if (y == 3) { w.put("paused", !paused); saved.run(); }
                    else {
                        toast("Checking...");
                        new Thread(() -> {
                            boolean changed;
                            try { changed = activity.t13().check(w); }
                            catch (Exception e) { activity.runOnUiThread(() -> toast("Could not read the page")); return; }
                            // Saved even without a change so the new "last" time is kept. Private World
                            // started meanwhile drops the result, as Tools13 does.
                            // Only what check() wrote goes into the list as stored now, so a goal, pause or
                            // "Mark as seen" made meanwhile stays.
                            activity.runOnUiThread(() -> {
                                if (activity.privateWorldActive) return;
                                JSONObject f = activity.t13().saveCheck(w, changed);
                                if (f != null) toast(status(f));
                            });
                        }).start();
                    }
                } catch (Exception ignored) { }
            }).show();
    }

    static final String[] STATES = {"Waiting", "Downloading", "Paused", "", "", "Retrying"};

    /** What is running now: unfinished normal downloads and the missions being re-checked. */
    void activity() {
        if (privateNow()) return;
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Activity Center", body);
        body.addView(activity.tv("What Rabex Browser is working on right now. Private downloads are not listed.", 13, activity.cSub()));
        body.addView(activity.msec("Downloads"));
        DlEngine engine = DlEngine.get(activity);
        int shown = 0;
        for (DlCore.Item item : engine.all()) {
            if (item.priv || (item.status != DlCore.QUEUED && item.status != DlCore.DOWNLOADING
                    && item.status != DlCore.PAUSED && item.status != DlCore.RETRYING)) continue;
            shown++;
            // Same progress text as the home card: a percentage when the total is known, else bytes.
            String progress = item.total > 0 ? (int) (item.done.get() * 100 / item.total) + "%" : DlEngine.size(item.done.get());
            boolean paused = item.status == DlCore.PAUSED;
            body.addView(activity.mrow(item.name, STATES[item.status] + " · " + progress, () ->
                activity.ab().setTitle(item.name).setItems(new String[]{paused ? "Resume" : "Pause", "Cancel", "Open Download Manager"}, (x, y) -> {
                    d.dismiss();
                    if (y == 0) { if (paused) engine.resume(item.id); else engine.pause(item.id); activity(); }
                    else if (y == 1) { engine.cancel(item.id); activity(); }
                    else activity.showDownloads();
                }).show()));
        }
        if (shown == 0) body.addView(activity.tv("No download is running or waiting.", 13.5f, activity.cSub()));
        body.addView(activity.msec("Missions"));
        JSONArray a = activity.arr("watches");
        int on = 0;
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null && !a.optJSONObject(i).optBoolean("paused")) on++;
        body.addView(activity.mrow(on + (on == 1 ? " active mission" : " active missions"),
                activity.t13().loop ? "Re-checked about every 30 minutes while the app is open" : "Checked when you tap Check now",
                () -> { d.dismiss(); missions(); }));
        d.show();
    }
}
