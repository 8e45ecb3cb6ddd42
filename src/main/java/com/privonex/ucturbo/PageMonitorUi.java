package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Page monitor page: the public pages that PageMonitorWorker checks in the background, how
 * often it runs, and a check on demand. Every change reschedules the worker.
 */
final class PageMonitorUi {
    static void show(MainActivity a) {
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        SharedPreferences p = a.sp;
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Page monitor", body);
        Runnable again = a.sAgain(d, () -> show(a));
        body.addView(a.tv("Android checks these public pages in the background, without your login, and "
                + "notifies you when one changes. Android may delay checks to save battery or wait for a network.",
                13, a.cSub()));
        body.addView(a.mrow("Add page", "Starts with the current page's address", () -> edit(a, again, null, a.tab().url)));
        body.addView(a.mrow("Check every", PageMonitorStore.interval(p) + " minutes", () -> fill(a, again)));
        long ran = p.getLong("pmon_run_finished", 0);
        body.addView(a.mrow("Check now", ran == 0 ? "Not run yet" : "Last run: " + p.getString("pmon_run_state", "") + " " + when(a, ran), () -> {
            PageMonitorScheduler.runNow(a, false);
            RabexToast.show(a, "Checking in the background", Toast.LENGTH_SHORT);
        }));
        JSONArray pages = PageMonitorStore.array(p);
        for (int i = 0; i < pages.length(); i++) {
            JSONObject o = pages.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty() || o.optString("url").isEmpty()) continue;
            String id = o.optString("id"), url = o.optString("url");
            String title = o.optString("title").isEmpty() ? PageMonitorStore.host(url) : o.optString("title");
            String sub = PageMonitorStore.host(url) + " - checked " + when(a, o.optLong("checked"))
                    + " - changed " + when(a, o.optLong("changed"))
                    + (o.optString("error").isEmpty() ? "" : " - " + o.optString("error"));
            body.addView(a.mrow(title, sub, () -> a.ab().setTitle(title)
                    .setItems(new String[]{"Edit address", "Remove"}, (x, w) -> {
                        if (w == 0) { edit(a, again, id, url); return; }
                        PageMonitorStore.remove(p, id);
                        PageMonitorScheduler.ensure(a, true);
                        again.run();
                    }).show()));
        }
        d.show();
    }

    /** Adds a page (id null) or gives the page with this id a new address. */
    static void edit(MainActivity a, Runnable again, String id, String url) {
        EditText e = new EditText(a);
        e.setSingleLine(true);
        e.setHint("https://");
        e.setText(url == null ? "" : url);
        a.ab().setTitle("Add page or edit address").setView(e).setPositiveButton("Save", (x, w) -> {
            String u = ExternalUrl.valid(e.getText().toString());
            if (u.isEmpty()) {
                RabexToast.show(a, "Only http and https pages can be monitored", Toast.LENGTH_LONG);
                return;
            }
            PageMonitorStore.put(a.sp, id == null ? UUID.randomUUID().toString() : id, u);
            PageMonitorScheduler.ensure(a, true);
            again.run();
        }).setNegativeButton("Cancel", null).show();
    }

    /** The period in minutes; WorkManager runs periodic work at most every 15 minutes. */
    static void fill(MainActivity a, Runnable again) {
        EditText e = new EditText(a);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setHint("Minutes");
        e.setText(String.valueOf(PageMonitorStore.interval(a.sp)));
        a.ab().setTitle("Check every").setView(e).setPositiveButton("Save", (x, w) -> {
            int m;
            try { m = Integer.parseInt(e.getText().toString().trim()); } catch (NumberFormatException ex) { m = 0; }
            if (m <= 0) {
                RabexToast.show(a, "Enter a number of minutes", Toast.LENGTH_SHORT);
                return;
            }
            a.sp.edit().putInt(PageMonitorStore.INTERVAL, m).apply();
            PageMonitorScheduler.ensure(a, true);
            again.run();
        }).setNegativeButton("Cancel", null).show();
    }

    static String when(MainActivity a, long t) { return t <= 0 ? "never" : a.ago(t); }
}
