/*
 * Keeps user-entered memory entries and goal checklists for the normal world, stored as the JSON
 * arrays "pmem" and "goals" through host.arr and host.save. The memory screen lists entries and
 * opens edit to add or rewrite one, pref reads enabled entries back, and rememberFromText offers a
 * one-tap note; each of these new or edited texts first passes the sensitive blocklist. Goal
 * screens build step lists from the KINDS templates, tick steps, add notes and save tabs through
 * Tools16.saveWorkspace. After a structural change a screen is dismissed and rebuilt by calling
 * itself, because its rows capture indexes into the array loaded when it opened.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normal-world memory, goals and their companion workflow screens. */
public class Tools17 {
    /**
     * Source of all views, dialogs, preferences and storage used below.
     */
    final MainActivity host;

    Tools17(MainActivity host) { this.host = host; }

    /**
     * Matched as lowercase substrings; "pin " needs a following space so a word such as "pink"
     * passes, while "token" also blocks text like "tokenizer".
     */
    static final String[] BLOCK = {
        "password", "passcode", "pin ", "otp", "cvv", "card number", "credit card",
        "debit card", "account number", "aadhaar", "ssn", "secret", "token", "api key"
    };

    boolean sensitive(String s) {
        // The appended space lets a "pin" at the very end of the text still match "pin ".
        String x = (s + " ").toLowerCase(Locale.ROOT);
        // Any single hit blocks; "My API key is 42" lowercases to contain "api key" and returns
        // true.
        for (String b : BLOCK) if (x.contains(b)) return true;
        return false;
    }

    /** Short confirmation toast. */
    void toast(String s) { RabexToast.show(host, s, android.widget.Toast.LENGTH_SHORT); }

    // ===== PERSONAL MEMORY — explicit, editable, device-local =====================

    void memory() {
        // Memory is normal-world data, so private mode shows a notice instead.
        if (host.privateWorldActive) {
            host.unavailableFeature(
                "Normal saved activity",
                "Return to Normal Mode to use this normal-world tool."
            );
            return;
        }
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("Personal memory", body);
        body.addView(host.tv("Things you chose to remember, for example preferred "
            + "language or player. Nothing is added automatically. Passwords, OTPs, "
            + "payment details and incognito activity cannot be stored.", 13, host.cSub()));
        // Turning this off leaves entries here and editable; pref then returns its fallback.
        body.addView(host.mtog("Personal memory", "Off: saved items stay but are not used or added",
            host.sp.getBoolean("pmOn", true),
            (b, on) -> host.sp.edit().putBoolean("pmOn", on).apply()));
        body.addView(host.msec("Saved"));
        // Loaded once per screen; each row keeps this array, its entry object and its index.
        final JSONArray arr = host.arr("pmem");
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            final int idx = i;
            body.addView(host.mrow(o.optString("k"),
                o.optString("v") + (o.optBoolean("off") ? "  (disabled)" : ""),
                () -> host.ab().setTitle(o.optString("k"))
                    .setItems(new String[]{"Edit", o.optBoolean("off") ? "Enable" : "Disable","Delete"},
                        (di, w) -> {
                            // 0 opens the editor; 1 flips "off" and 2 removes the entry, both
                            // followed by save, close and rebuild so row indexes match again; JSON
                            // errors are ignored.
                            try {
                                if (w == 0) edit(o.optString("k"), o.optString("v"), idx, d);
                                else { if (w == 1) o.put("off", !o.optBoolean("off"));
                                    else arr.remove(idx);
                                    host.save("pmem", arr); d.dismiss(); memory(); }
                            } catch (Exception e) { }
                        }).show()));
        }
        // Checked after the loop, so it shows only when the stored array is empty.
        if (arr.length() == 0) body.addView(host.tv("Nothing saved yet.", 13.5f, host.cSub()));
        // Index -1 tells edit to append a new entry.
        body.addView(host.mrow("Add memory", "e.g. Preferred language: Hindi",
            () -> edit("", "", -1, d)));
        d.show();
    }

    /**
     * With idx -1 a new entry is appended; otherwise the entry at idx in a freshly loaded array
     * gets new "k" and "v" and keeps its "off" flag.
     */
    void edit(String k, String v, int idx, Dialog parent) {
        LinearLayout dv = new LinearLayout(host); dv.setOrientation(LinearLayout.VERTICAL);
        dv.setPadding(host.dp(20), host.dp(8), host.dp(20), 0);
        final EditText ek = new EditText(host); ek.setHint("What (e.g. Preferred language)"); ek.setText(k);
        final EditText ev = new EditText(host); ev.setHint("Value (e.g. Hindi)"); ev.setText(v);
        dv.addView(ek); dv.addView(ev);
        host.ab().setTitle(idx < 0 ? "Add memory" : "Edit memory").setView(dv)
            .setPositiveButton("Save", (di, w) -> {
                try {
                    String nk = ek.getText().toString().trim();
                    String nv = ev.getText().toString().trim();
                    // Either field blank saves nothing, and the dialog closes anyway.
                    if (nk.isEmpty() || nv.isEmpty()) return;
                    // Key and value are checked together, so a key "Bank" with value "card number
                    // 1234" is refused.
                    if (sensitive(nk + " " + nv)) {
                        toast("Not saved: looks like a password, code or payment detail");
                        return;
                    }
                    JSONArray arr = host.arr("pmem");
                    // If idx no longer points to an object, o is null, put throws, and the
                    // swallowed exception means nothing is saved.
                    JSONObject o = idx >= 0 ? arr.optJSONObject(idx) : new JSONObject();
                    o.put("k", nk).put("v", nv);
                    if (idx < 0) arr.put(o);
                    host.save("pmem", arr);
                    // The list screen is closed and rebuilt to show the change.
                    parent.dismiss();
                    memory();
                } catch (Exception e) { }
            }).setNegativeButton("Cancel", null).show();
    }

    /** Enabled value for a named preference, or the caller's fallback. */
    String pref(String key, String fallback) {
        // With memory turned off the fallback is returned whatever is stored.
        if (!host.sp.getBoolean("pmOn", true)) return fallback;
        JSONArray arr = host.arr("pmem");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // The first enabled entry whose key matches ignoring case wins, so asking for
            // "preferred language" finds "Preferred language: Hindi"; a disabled duplicate is
            // skipped in favour of a later enabled one.
            if (o != null && !o.optBoolean("off") && o.optString("k").equalsIgnoreCase(key))
                return o.optString("v");
        }
        return fallback;
    }

    /** Asks before storing the given text as a memory note; sensitive text is rejected. */
    void rememberFromText(String raw) {
        // Same normal-world guard as the memory screen.
        if (host.privateWorldActive) {
            host.unavailableFeature(
                "Normal saved activity",
                "Return to Normal Mode to use this normal-world tool."
            );
            return;
        }
        String text = raw.trim();
        if (text.isEmpty()) return;
        // Checked before the confirmation card, so blocked text never reaches the prompt.
        if (sensitive(text)) { toast("Cannot remember passwords, codes or payment details"); return; }
        String clause = text;
        PlainPopupCard.present(host, host.ab(), "Remember this?", clause)
            .setPositiveButton("Remember", (d,w) -> {
                try {
                    JSONArray arr = host.arr("pmem");
                    // Every entry made here uses the key "Note", so pref("Note", …) returns only
                    // the first enabled one.
                    arr.put(new JSONObject().put("k", "Note").put("v", clause));
                    host.save("pmem", arr);
                    toast("Saved in Personal memory");
                } catch (Exception e) { }
            })
            .setNegativeButton("No", null).show();
    }

    // ===== GOAL NAVIGATOR — persistent checklists for bounded journeys =============

    static final String[][] KINDS = {
        {"Shopping", "Define need|Collect options|Compare options|Decide|Buy"},
        {"Research", "Find sources|Read sources|Take notes|Compare|Final summary"},
        {"Learning", "Pick material|Study|Practice|Review"},
        {"Travel", "Choose place|Check costs|Book|Prepare"},
        {"Application", "Check requirements|Prepare documents|Submit|Track status"},
        {"Project", "Plan|Work|Review|Finish"},
        {"Reading", "Collect articles|Read|Summarise"},
        {"Custom", ""}
    };

    void goals() {
        if (host.privateWorldActive) {
            host.unavailableFeature(
                "Normal saved activity",
                "Return to Normal Mode to use this normal-world tool."
            );
            return;
        }
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("Goals and journeys", body);
        // Each row's progress is the count of steps flagged "d" over the step count.
        body.addView(host.tv("A goal groups steps, tabs and notes. A step is done "
            + "only when you tick it. Progress is just ticked steps divided by all steps.",
            13, host.cSub()));
        JSONArray arr = host.arr("goals");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i); if (g == null) continue;
            JSONArray steps = g.optJSONArray("steps");
            // A goal without a steps array shows 0/0.
            int total = steps == null ? 0 : steps.length(), done = 0;
            for (int j = 0; j < total; j++) if (steps.optJSONObject(j).optBoolean("d")) done++;
            final int idx = i;
            // Tapping closes the list and opens the detail screen by array index.
            body.addView(host.mrow(g.optString("name"), g.optString("kind") + " journey  -  " +
                done + "/" + total + " steps", () -> { d.dismiss(); goal(idx); }));
        }
        if (arr.length() == 0) body.addView(host.tv("No goals yet.", 13.5f, host.cSub()));
        body.addView(host.mrow("New goal", "Pick a journey type", () -> {
            final EditText en = new EditText(host); en.setHint("Goal, e.g. Buy a new phone");
            host.ab().setTitle("New goal").setView(en)
                .setPositiveButton("Next", (di, w) -> {
                    // A blank goal name stops here and the type picker never opens.
                    String n = en.getText().toString().trim(); if (n.isEmpty()) return;
                    // The picker labels are the first column of KINDS, so its indexes match KINDS
                    // rows.
                    String[] labels = new String[KINDS.length];
                    for (int i = 0; i < labels.length; i++) labels[i] = KINDS[i][0];
                    host.ab().setTitle("Journey type").setItems(labels, (di2, idx) -> {
                        try {
                            JSONArray steps = new JSONArray();
                            // split takes a regex, so the pipe is escaped; "Custom" has an empty
                            // template that splits to [""], which the isEmpty check drops, leaving
                            // no steps.
                            for (String s : KINDS[idx][1].split("\\|"))
                                if (!s.isEmpty()) steps.put(new JSONObject().put("t", s).put("d", false));
                            JSONArray g2 = host.arr("goals");
                            g2.put(new JSONObject().put("name", n).put("kind", KINDS[idx][0])
                                .put("steps", steps).put("created", System.currentTimeMillis()));
                            // The list is closed and rebuilt so the new goal appears with 0/N
                            // steps.
                            host.save("goals", g2); d.dismiss(); goals();
                        } catch (Exception e) { }
                    }).show();
                }).setNegativeButton("Cancel", null).show();
        }));
        d.show();
    }

    void goal(int idx) {
        // Loaded fresh; idx comes from the goals list row that was tapped.
        JSONArray arr = host.arr("goals");
        // A goal missing at idx returns without opening anything.
        JSONObject g = arr.optJSONObject(idx); if (g == null) return;
        JSONArray steps = g.optJSONArray("steps");
        LinearLayout body = host.mbody();
        Dialog d = host.mpage(g.optString("name"), body);
        body.addView(host.msec(g.optString("kind").toUpperCase(Locale.ROOT) + " JOURNEY"));
        for (int i = 0; i < steps.length(); i++) {
            final JSONObject s = steps.optJSONObject(i);
            body.addView(host.mtog(s.optString("t"), null, s.optBoolean("d"), (b, on) -> {
                // The step object lives inside arr, so changing it and saving the whole array
                // stores the tick; the toggle already shows the state, so no rebuild is needed.
                try { s.put("d", on); host.save("goals", arr); } catch (Exception e) { }
            }));
        }
        body.addView(host.mrow("Add step", null, () -> {
            final EditText e = new EditText(host);
            host.ab().setTitle("New step").setView(e).setPositiveButton("Add", (a, b) -> {
                try { String t = e.getText().toString().trim();
                    if (t.isEmpty()) return;
                    steps.put(new JSONObject().put("t", t).put("d", false));
                    // Rebuilt so the new step appears as a toggle.
                    host.save("goals", arr); d.dismiss(); goal(idx);
                } catch (Exception ex) { }
            }).setNegativeButton("Cancel", null).show();
        }));
        // The workspace is named "Goal: " plus the goal name; false also covers private mode and a
        // thrown error.
        body.addView(host.mrow("Save open tabs to this goal", "Creates a workspace named after it", () ->
            toast(host.t16().saveWorkspace("Goal: " + g.optString("name"))
                ? "Saved as workspace" : "No web tabs to save")));
        body.addView(host.mrow("Add a note", "Saved in notes with the goal name", () -> {
            final EditText en = new EditText(host);
            host.ab().setTitle("Note").setView(en).setPositiveButton("Save", (a, b) -> {
                try { String t = en.getText().toString().trim(); if (t.isEmpty()) return;
                    JSONArray n = host.arr("notes");
                    // The note's title is the goal name, which ties it to the goal.
                    n.put(new JSONObject().put("title", g.optString("name")).put("text", t)
                        .put("t", System.currentTimeMillis()));
                    host.save("notes", n); toast("Note saved");
                } catch (Exception e) { }
            }).setNegativeButton("Cancel", null).show();
        }));
        body.addView(host.mrow("Delete goal", null, () ->
            PlainPopupCard.present(host, host.ab(), "Delete goal?", "Steps are removed. Workspaces and notes stay.")
                .setPositiveButton("Delete", (di, w) -> {
                    // Removes by index and reopens the list; notes and workspaces made from this
                    // goal are kept.
                    arr.remove(idx); host.save("goals", arr); d.dismiss(); goals();
                }).setNegativeButton("Cancel", null).show()));
        d.show();
    }
}
