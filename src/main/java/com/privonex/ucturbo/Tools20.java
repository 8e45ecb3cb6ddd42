/*
 * Screens a goal text against a list of phrases that must stay with the user. For accepted goals
 * it shows a plan dialog; on confirmation it stores a Research goal in the activity's "goals"
 * array and opens a search in a new tab. A second entry point builds a page with backup export and
 * restore actions next to rows for features that are not built, and does nothing unless the
 * activity reports an owner build. All stored state lives in the activity, which this class only
 * references.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tools that only do what is possible locally and state plainly what they do not do. */
public class Tools20 {

    final MainActivity activity;

    /** Actions the app must never do on your behalf. */
    static final String[] NEEDS_YOU = {"buy", "purchase", "pay ", "payment", "checkout",
            "order ", "password", "otp", "login", "log in", "send message", "send email",
            "delete", "captcha", "transfer", "book "};

    Tools20(MainActivity a) { activity = a; }

    /** Plain check of the goal text for things that must stay with the user. */
    boolean needsYou(String text) {
        // Padding with spaces lets an entry ending in a space match at the end of the text: "book"
        // becomes " book ", which contains "book ". Lowercasing with Locale.ROOT keeps the match
        // case-insensitive whatever the device locale.
        String t = " " + text.toLowerCase(Locale.ROOT) + " ";
        for (String w : NEEDS_YOU) if (t.contains(w)) return true;
        return false;
    }

    // ---------------------------------------------------------------
    // Goals with user-ticked steps
    // ---------------------------------------------------------------

    /** Shows the plan up front; on confirmation opens a web search in a new tab
     *  and creates a local Research goal with user-ticked steps. */
    void plan(String goal) {
        String g = goal.trim();
        if (g.isEmpty()) return;
        // The check runs before any dialog, so a blocked goal never reaches the plan or the stored
        // goals.
        if (needsYou(g)) {
            PlainPopupCard.present(activity, activity.ab(), "This needs you",
                    "The agent never buys, pays, logs in, enters codes, sends messages or deletes things. It can research and organise; you do the rest yourself.")
                .setPositiveButton("OK", null).show();
            return;
        }
        String plan = "I will:\n"
                + "1. Open a web search for \"" + g + "\" in a new tab.\n"
                + "2. Create a Research goal \"" + g + "\" with steps you tick yourself.\n\n"
                + "Then you open the pages you like. When you are ready, \"Save open tabs to this goal\" stores them as a workspace and DO \"compare tabs\" compares them. I do not click, fill forms, or bypass logins, paywalls or CAPTCHAs.";
        PlainPopupCard.present(activity, activity.ab(), "Plan", plan).setPositiveButton("Do it", (dd, ww) -> {
            try {
                JSONArray steps = new JSONArray();
                // Each step is split on '|' from the template string and stored as {"t": text,
                // "d": false}, so every new goal starts with all steps unticked.
                for (String s : Tools17.KINDS[1][1].split("\\|")) steps.put(new JSONObject().put("t", s).put("d", false));
                // The whole array is read, appended to and written back, so the new goal goes
                // after any existing ones.
                JSONArray gs = activity.arr("goals");
                gs.put(new JSONObject().put("name", g).put("kind", "Research").put("steps", steps)
                        .put("created", System.currentTimeMillis()));
                activity.save("goals", gs);
                // The tab opens only after the save; an exception anywhere in this block skips the
                // remaining steps silently, leaving no tab and no toast.
                activity.openInNewTab(activity.searchUrl(g), false);
                RabexToast.show(activity, "Started. Your goal is in Settings > Assistant and automation > Goals and journeys", Toast.LENGTH_LONG);
            } catch (Exception ignored) {}
        }).setNegativeButton("Cancel", null).show();
    }

    // ---------------------------------------------------------------
    // Page listing what works today and what does not
    // ---------------------------------------------------------------

    void foundation() {
        if (!activity.ownerBuild()) return;
        LinearLayout b = activity.mbody();
        Dialog d = activity.mpage("Devices, sync and plugins", b);
        b.addView(activity.tv("What exists today, stated plainly.", 13f, activity.cSub()));

        b.addView(activity.msec("Available now"));
        b.addView(activity.mrow("Encrypted backup export", "Password-protected file of your data. Restore it on another device.",
                () -> { d.dismiss(); activity.t14().exportEnc(); }));
        b.addView(activity.mrow("Restore from backup", "Pick a backup file",
                () -> { d.dismiss(); activity.t14().importEnc(); }));
        b.addView(activity.mrow("Data version", "Stored data is local JSON; backups carry the app version", null));

        b.addView(activity.msec("Not available (needs a server or a larger design)"));
        // These rows pass a null action and are wrapped by ComingSoonTag.marked.
        b.addView(ComingSoonTag.marked(activity.mrow("Live sync between devices",
                "Not built. Needs an account server. Nothing is uploaded today.", null)));
        b.addView(ComingSoonTag.marked(activity.mrow("Account sign-in",
                "Not built. Rabex Browser has no account system.", null)));
        b.addView(ComingSoonTag.marked(activity.mrow("Plugins / extension API",
                "Not built. No third-party code can run in the browser.", null)));
        d.show();
    }
}
