/*
 * Shows a popup counting non-private history records and completed non-private downloads from the
 * start of the chosen period up to now. The period index selects today, this week from Monday, or
 * this month, with the start taken from InsightsPeriod in the default time zone. Nothing is shown
 * while a private world, incognito tab, lock screen or motion pause is active. That check is
 * repeated before export, and the Period button reopens show with the index picked from a list.
 */
package com.privonex.ucturbo;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageWindow {
    static boolean normal(MainActivity a) { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }
    static void show(MainActivity a, int period) {
        // period must be 0, 1 or 2, because it indexes the three-entry label array.
        if (!normal(a)) return; long now = System.currentTimeMillis(); long start = InsightsPeriod.start(period,now,TimeZone.getDefault());
        JSONArray history = a.arr("history"); int normalHistory=0;
        // Null entries and records flagged incognito or private are skipped, and the timestamp
        // must lie between start and now inclusive.
        for(int i=0;i<history.length();i++){ JSONObject r=history.optJSONObject(i); if(r!=null&&!r.optBoolean("incognito")&&!r.optBoolean("private")&&r.optLong("t")>=start&&r.optLong("t")<=now) normalHistory++; }
        // Only items with status 3 that are not private and whose completion time falls in the
        // window are counted.
        int normalDownloads=0; for(DlCore.Item it : DlEngine.get(a).all()) if(!it.priv&&it.status==3&&it.completedAt>=start&&it.completedAt<=now) normalDownloads++;
        String label = new String[]{"Today","This week (Monday)","This month"}[period];
        String text = label+"\nFrom "+new java.util.Date(start)+"\nNormal history records: "+normalHistory+"\nNormal completed downloads: "+normalDownloads+"\nHistory may be disabled, cleared or deduplicated: record counts are not exact visits. No private/Vault/media content read.\nPeriod ads/tracker/time/playback/network/storage totals unavailable in existing schema; not invented. All-time normal counters remain separate. No cloud analytics.";
        PlainPopupCard c = new PlainPopupCard(a,"Recorded usage window", a.ab());
        c.row("clock","Period",label+"\nFrom "+new java.util.Date(start)).row("file","Normal history records",String.valueOf(normalHistory)).row("download","Normal completed downloads",String.valueOf(normalDownloads)).note("History may be disabled, cleared or deduplicated: record counts are not exact visits. No private/Vault/media content read.\nPeriod ads/tracker/time/playback/network/storage totals unavailable in existing schema; not invented. All-time normal counters remain separate. No cloud analytics.");
        // Export checks normal again because the browsing state can change while the popup is
        // open.
        c.builder.setPositiveButton("Close",null).setNeutralButton("Export text chooser",(d,w)->{ if(normal(a)) a.shareText("Recorded usage",text); }).setNegativeButton("Period",(d,w)->a.ab().setItems(new String[]{"Today","This week","This month"},(d2,n)->show(a,n)).show()); c.show();
    }
}
