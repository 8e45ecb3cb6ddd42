/*
 * Lets the user choose which top-level keys of a parsed backup to restore, then confirm a merge or
 * a replace through applyBackup. Only keys that pass exportable are listed, sorted and unchecked.
 * normal is checked again before every step, so a private, incognito, locked or paused state that
 * begins while a dialog is open stops the flow. The chosen entries are deep-copied into a new
 * object before the confirmation card appears.
 */
package com.privonex.ucturbo;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class BackupPreview {
    /**
     * True only on an owner build with no private world, no incognito tab, no lock screen and no
     * motion pause.
     */
    static boolean normal(MainActivity a) { return a.ownerBuild() && !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }
    /**
     * A key is rejected if it is in NOBK, starts with one of the listed prefixes or equals
     * clipHLast, and it must also be a key BackupRules accepts against the declared set.
     */
    static boolean exportable(String k) { return !MainActivity.NOBK.contains(k) && !k.startsWith("recovery_") && !k.startsWith("broken_") && !k.startsWith("private") && !k.startsWith("vault") && !k.startsWith("change_seen_") && !k.equals("clipHLast") && BackupRules.knownKey(k, BackupGuard.DECLARED.keySet()); }
    static void show(MainActivity a, JSONObject old, boolean encrypted) {
        if (!normal(a)) return;
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> it = old.keys(); it.hasNext();) { String k = it.next(); if (exportable(k)) keys.add(k); }
        Collections.sort(keys);
        // More than 500 listed keys aborts before any dialog is built.
        if (keys.size() > 500) { RabexToast.show(a, "Too many keys to preview safely; nothing restored", Toast.LENGTH_SHORT); return; }
        String[] labels = new String[keys.size()]; boolean[] checked = new boolean[keys.size()];
        // Each label shows the key, whether sp already holds it, and the entry's "t" field, or
        // "invalid entry" when the value is not a JSON object.
        for (int i = 0; i < labels.length; i++) { String k = keys.get(i); JSONObject e = old.optJSONObject(k); labels[i] = k + " | " + (a.sp.contains(k) ? "existing value / conflict" : "new key") + " | " + (e == null ? "invalid entry" : e.optString("t")); checked[i] = false; }
        a.abItems("Select backup keys to restore", "Nothing selected by default. " + (encrypted ? "Authenticated encrypted UCB1" : "Plain JSON, not authenticated") + ". Vault, unlock secrets, private stores and signing keys excluded. Existing validators and separate security review still apply. This is key-level, not per-record selection.")
            .setMultiChoiceItems(labels, checked, (d, w, c) -> checked[w] = c)
            .setPositiveButton("Preview selected strategy", (d, w) -> {
                if (!normal(a)) return;
                JSONObject chosen = new JSONObject();
                // Each value is copied by re-parsing its text, so later changes never touch old; a
                // non-object value makes getJSONObject throw and cancels the whole selection.
                try { for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.put(keys.get(i), new JSONObject(old.getJSONObject(keys.get(i)).toString())); }
                catch (Exception ex) { RabexToast.show(a, "Invalid selection; nothing restored", Toast.LENGTH_SHORT); return; }
                // With nothing checked, the dialog just closes and nothing is restored.
                if (chosen.length() == 0) return;
                String summary = TextUtils.join("\n", chosenKeys(chosen));
                PlainPopupCard.present(a, a.ab(), "Restore only these " + chosen.length() + " keys?", summary + "\nMerge keeps existing scalars and adds missing array/group entries. Replace overwrites selected matching keys. Open tabs stay; security fields have another itemized review. Unreadable selected input stops the existing staged commit; no automatic rollback guarantee after storage failure.")
                    .setPositiveButton("Merge", (x, y) -> { if (normal(a)) a.applyBackup(chosen, false, encrypted, false); })
                    .setNeutralButton("Replace selected", (x, y) -> { if (normal(a)) a.applyBackup(chosen, true, encrypted, false); })
                    .setNegativeButton("Cancel", null).show();
            }).setNegativeButton("Cancel", null).show();
    }
    static List<String> chosenKeys(JSONObject chosen) { ArrayList<String> out = new ArrayList<>(); for (Iterator<String> it = chosen.keys(); it.hasNext(); ) out.add(it.next()); Collections.sort(out); return out; }
}
