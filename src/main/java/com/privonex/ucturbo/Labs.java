package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Rabex Browser Labs: experimental switches grouped by category, saved as "lab_" + name (the keys
 * BackupRules accepts) and on until turned off, plus Safe mode. In Safe mode every switch reads off.
 */
final class Labs {
    /** {category, name, title, description}. */
    static final String[][] FLAGS = {
        {"Assistant", "commandCenter", "Command Center", "Menu and My Tools entries that run plain-word commands"},
        {"Assistant", "research", "Research workspace", "Collect sources, quotes and notes on a topic"},
        {"Pages", "watchPage", "Watched page checks", "Checks watched pages about every 30 minutes while the app is open"}};
    final MainActivity a;
    Labs(MainActivity a) { this.a = a; }

    boolean on(String name) { return !a.sp.getBoolean("safeMode", false) && a.sp.getBoolean("lab_" + name, true); }

    void screen() {
        LinearLayout b = a.mbody(); Dialog d = a.mpage("Rabex Browser Labs", b);
        boolean safe = a.sp.getBoolean("safeMode", false);
        b.addView(a.tv("Experimental switches. Each changes only what it names; your data stays.", 13, a.cSub()));
        String cat = "";
        for (String[] f : FLAGS) {
            if (!f[0].equals(cat)) { cat = f[0]; b.addView(a.msec(cat)); }
            b.addView(a.mtog(f[2], safe ? "Off while Safe mode is on" : f[3], a.sp.getBoolean("lab_" + f[1], true),
                    (x, v) -> a.sp.edit().putBoolean("lab_" + f[1], v).apply()));
        }
        b.addView(a.msec("Safe mode"));
        // commit() is synchronous, so the restart only follows a saved change.
        b.addView(a.mrow(safe ? "Safe mode is ON" : "Safe mode is off", "Restart with experiments and animations off. Saved data is kept.", () ->
                PlainPopupCard.present(a, a.ab(), safe ? "Return to normal mode?" : "Restart in Safe mode?", "Changes only the Safe mode setting and restarts. Saved data is kept.")
                        .setPositiveButton("Restart", (x, y) -> {
                            if (a.sp.edit().putBoolean("safeMode", !safe).commit()) { d.dismiss(); a.t22().restart(); }
                            else RabexToast.show(a, "Could not save the change; no restart", Toast.LENGTH_SHORT); })
                        .setNegativeButton("Cancel", null).show()));
        d.show();
    }
}
