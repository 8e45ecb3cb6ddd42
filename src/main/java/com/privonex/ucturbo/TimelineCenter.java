/*
 * Builds a dialog that lists saved records from Index, filtered by record type, a calendar period
 * from TimelineRange and an exact host. It also offers a flow for inspecting saved session
 * snapshots from SessionStore and reopening chosen URLs as extra tabs. In show, the period, type
 * and domain controls share single-element arrays for the current choices, and they all drive one
 * refresh runnable. sessions lists the snapshots, and inspect passes a snapshot's tabs through
 * safe before offering an additive open or a URL-set comparison. Entry points and callbacks check
 * normal again before acting.
 */
package com.privonex.ucturbo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class TimelineCenter {

    /**
     * True only when private world, incognito on the current tab, the lock screen and motion pause
     * are all off; callbacks repeat the check because any of these can change while a dialog is
     * open.
     */
    static boolean normal(MainActivity a) { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }

    static void show(final MainActivity a, final int initialPeriod, final long initialDate) {
        if (!normal(a)) return;
        LinearLayout body = a.mbody(); Dialog d = a.mpage("Time Machine", body);
        body.addView(a.tv("Actual normal saved records only, honoring Knowledge pause/type exclusions. Dates mean recorded timestamp, not complete activity history. Unknown dates excluded by date filters. Week starts Monday. No incognito/Vault, no reconstructed sessions. Saved snapshots are only those already in Workspaces.", 12f, a.cSub()));
        final EditText domain = a.searchBox("Exact domain filter (optional)"); body.addView(domain);
        // One-element arrays let the click lambdas below change the current type, period and date,
        // which refresh then reads.
        final String[] typeSelection = { "All" };
        final int[] period = { initialPeriod }; final long[] selectedDate = { initialDate };
        final TextView meta = a.tv("", 12f, a.cSub()); body.addView(meta);
        final LinearLayout results = new LinearLayout(a); results.setOrientation(LinearLayout.VERTICAL);
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            if (!normal(a)) return; results.removeAllViews();
            long[] range = TimelineRange.range(period[0], System.currentTimeMillis(), selectedDate[0], TimeZone.getDefault());
            String domainQuery = domain.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The index is rebuilt and sorted newest first on every refresh, so the 300 cap keeps
            // the newest 300 matches.
            java.util.List<Index.Entry> entries = new Index(a).build();
            Collections.sort(entries, (one, two) -> Long.compare(two.date, one.date));
            int shown = 0;
            for (Index.Entry record : entries) {
                if (shown >= 300) break;
                if (!typeSelection[0].equals("All") && !record.type.equals(typeSelection[0])) continue;
                // Undated records (date of zero or less) survive only period 4, "All incl unknown
                // dates".
                if (record.date <= 0 && period[0] != 4) continue;
                // Dated records must fall in the half-open range [from, to); for period 4 that
                // range is 0 to Long.MAX_VALUE, so every positive date passes.
                if (record.date > 0 && (record.date < range[0] || record.date >= range[1])) continue;
                if (!domainQuery.isEmpty() && !domainQuery.equals(a.hostOf(record.url).toLowerCase(Locale.ROOT))) continue;
                results.addView(a.mrow(record.type + ": " + (record.title.isEmpty() ? record.url : record.title) + "\n" + (record.date <= 0 ? "Date unavailable" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(record.date))),
                        "Inspect/reopen existing record", () -> {
                    if (!normal(a)) return;
                    PlainPopupCard card = new PlainPopupCard(a, record.type, a.ab());
                    card.row("file", "Title", record.title).row("link", "URL", PlainPopupCard.shortValue(record.url, 100)).row("archive", "Source collection", record.source).note("Only recorded fields available, not an archived page/session.");
                    // The main row shows at most 100 characters through shortValue, so longer URLs
                    // get a "more" entry with the full text.
                    if (record.url.length() > 100) card.more("Full URL", full -> full.row("link", "URL", record.url));
                    // The Time Machine dialog is dismissed before the record's open action runs; a
                    // record whose open is null makes this button do nothing.
                    card.builder.setPositiveButton("Open existing item", (x,y) -> { if (normal(a) && record.open != null) { d.dismiss(); record.open.run(); } }).setNegativeButton("Close", null); card.show();
                })); shown++;
            }
            meta.setText(new String[]{"Today","Yesterday","This week (Monday)","This month","All incl unknown dates","Selected date"}[period[0]] + " | " + typeSelection[0] + " | displayed " + shown + " (max300)");
        };
        // Choice indexes 0 to 4 map straight to period codes, while 5 opens a date picker.
        body.addView(a.mrow("Period","Calendar day/week/month",()->a.ab().setItems(new String[]{"Today","Yesterday","This week","This month","All","Pick date"}, (x,w)->{
            // The picker starts on today; clearing the Calendar before set leaves local midnight
            // of the chosen day, and period switches to 5 only once a date is picked.
            if (w==5) { Calendar c=Calendar.getInstance(); new DatePickerDialog(a,(p,y,m,day)->{ Calendar chosen=Calendar.getInstance(); chosen.clear(); chosen.set(y,m,day); selectedDate[0]=chosen.getTimeInMillis(); period[0]=5; refresh[0].run(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show(); }
            else { period[0]=w; refresh[0].run(); }
        }).show()));
        // "All" is put in front of Index.TYPES, so the clicked index w maps directly into types.
        body.addView(a.mrow("Type","Tabs, workspace, download, note, research, mission and history",()->{ String[] types=new String[Index.TYPES.length+1]; types[0]="All"; System.arraycopy(Index.TYPES,0,types,1,Index.TYPES.length); a.ab().setItems(types, (x,w)->{ typeSelection[0]=types[w]; refresh[0].run(); }).show(); }));
        // Typing in the domain box does not refresh on its own; the filter is applied by this row
        // or by the next refresh.
        body.addView(a.mrow("Apply domain filter",null,refresh[0]));
        body.addView(a.mrow("Saved session inspect / selected restore","Existing Workspaces snapshots only; additive, never replaces open tabs",()->sessions(a)));
        // Running refresh after show fills the list for the initial period and date.
        body.addView(results); d.show(); refresh[0].run();
    }

    static void sessions(final MainActivity a) {
        if (!normal(a)) return; java.util.ArrayList<JSONObject> snapshots = SessionStore.list(a.sp);
        // With no snapshots, a toast is shown and no dialog opens.
        if (snapshots.isEmpty()) { RabexToast.show(a, "No saved session snapshots; cannot invent past state", Toast.LENGTH_SHORT); return; }
        String[] names = new String[snapshots.size()]; for (int i=0;i<names.length;i++) names[i]=snapshots.get(i).optString("name");
        a.ab().setTitle("Actual saved session snapshots").setItems(names,(x,w)->inspect(a,snapshots.get(w))).show();
    }

    /**
     * Rejects null, any of the four private-style flags, and any item whose URL ExternalUrl.valid
     * turns into an empty string.
     */
    static boolean safe(JSONObject item) { return item != null && !item.optBoolean("incognito") && !item.optBoolean("privateWorld") && !item.optBoolean("private") && !item.optBoolean("priv") && !ExternalUrl.valid(item.optString("url")).isEmpty(); }

    static void inspect(final MainActivity a, final JSONObject session) {
        if (!normal(a)) return; JSONArray tabs = session.optJSONArray("tabs"); if (tabs==null) return;
        // Collects at most 200 safe tabs; unsafe tabs are skipped and not counted toward the cap.
        java.util.ArrayList<JSONObject> safeTabs = new java.util.ArrayList<>(); for (int i=0;i<tabs.length()&&safeTabs.size()<200;i++) { JSONObject candidate=tabs.optJSONObject(i); if (safe(candidate)) safeTabs.add(candidate); }
        // labels and selected are parallel to safeTabs, so a checked index w refers to
        // safeTabs.get(w).
        String[] labels = new String[safeTabs.size()]; for(int i=0;i<labels.length;i++) labels[i]=safeTabs.get(i).optString("title")+"\n"+safeTabs.get(i).optString("url"); final boolean[] selected=new boolean[labels.length];
        // Preview gathers the checked URLs, does nothing if none are checked, and opens each one
        // again only if it is still valid, as a new tab next to the current ones. Compare builds
        // ordered sets of saved URLs and current non-incognito valid tab URLs and shows the
        // difference both ways. The timestamp reads "updated" with "t" as fallback, and 0 shows as
        // Unavailable.
        a.ab().setTitle(session.optString("name")+" (select normal URLs)").setMultiChoiceItems(labels,selected,(x,w,c)->selected[w]=c)
         .setPositiveButton("Preview additive restore",(x,w)->{ if(!normal(a)) return; java.util.ArrayList<String> chosen=new java.util.ArrayList<>(); for(int i=0;i<selected.length;i++) if(selected[i]) chosen.add(safeTabs.get(i).optString("url")); if(chosen.isEmpty()) return; String list=TextUtils.join("\n",chosen); PlainPopupCard.present(a,a.ab(),"Open "+chosen.size()+" selected normal URLs?","Adds new tabs, does not replace current tabs, does not restore cookies/page bodies or historical state.\n"+list).setPositiveButton("Open selected",(y,z)->{ if(!normal(a)) return; for(String url:chosen) if(!ExternalUrl.valid(url).isEmpty()) a.openInNewTab(url,false); }).setNegativeButton("Cancel",null).show(); })
         .setNeutralButton("Compare URLs with current",(x,w)->{ if(!normal(a)) return; Set<String> past=new LinkedHashSet<>(), now=new LinkedHashSet<>(); for(JSONObject tab:safeTabs) past.add(tab.optString("url")); for(MainActivity.Tab tab:a.tabs) if(!tab.incognito && !ExternalUrl.valid(tab.url).isEmpty()) now.add(tab.url); Set<String> onlyPast=new LinkedHashSet<>(past); Set<String> onlyNow=new LinkedHashSet<>(now); onlyPast.removeAll(now); onlyNow.removeAll(past); PlainPopupCard card=new PlainPopupCard(a,"Actual URL-set comparison",a.ab()); card.row("clock","Saved timestamp",session.optLong("updated",session.optLong("t"))==0?"Unavailable":new Date(session.optLong("updated",session.optLong("t"))).toString()).row("link","Saved-only URLs",TextUtils.join("\n",onlyPast)).row("tabsq","Current-only URLs",TextUtils.join("\n",onlyNow)).note("No page-content/scroll/cookie/state comparison available."); card.builder.setPositiveButton("Close",null); card.show(); })
         .setNegativeButton("Close",null).show();
    }
}
