/*
 * Builds a bottom-sheet dialog of switches and links for data-saver choices. show returns after a
 * toast in incognito, private, locked or paused states. Otherwise it adds rows for the current
 * host when one exists, then all-sites rows, a tracking-link switch and a session counter note.
 * Each switch writes at once through DataSaver, and the data-saver switches also set a shared
 * changed flag. When the sheet is dismissed, afterChange runs if that flag is set. head, link and
 * toggle build the rows, and dialog wraps them in a dimmed, scrollable sheet.
 */
package com.privonex.ucturbo;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class DataSaverSheet {
    interface Change {
        /**
         * Receives the switch's new checked state each time the user flips it.
         */
        void on(boolean checked);
    }

    /** Show per-site and all-sites data saver choices plus tracking-link cleaning. */
    static void show(final MainActivity m, final String pageUrl, final Runnable afterChange) {
        if (m.tab().incognito || m.privateWorldActive || m.lockShowing
                || m.motionPaused) {
            RabexToast.show(m, "Change saved site policies from normal browsing only",
                    Toast.LENGTH_SHORT);
            return;
        }
        // Empty when the page URL has no host; then only the all-sites section and the tracking
        // switch are offered.
        final String host = DataSaver.host(pageUrl);
        LinearLayout box = new LinearLayout(m);
        box.setOrientation(LinearLayout.VERTICAL);
        final RabexMenuDialog dlg = dialog(m, "Data saver", box);
        // A one-element array so the lambdas can set it; the dismiss listener reads it.
        final boolean[] changed = {false};

        box.addView(m.tv("Images and videos are what use most of your data. Choices here apply only "
                + "when you turn them on. Blocking images needs a page reload to take effect.",
                12, m.cSub()));
        // Pads the intro text just added, the last child of box.
        box.getChildAt(box.getChildCount() - 1).setPadding(
                m.dp(4), 0, m.dp(4), m.dp(8));

        if (host.isEmpty()) {
            box.addView(m.tv("Open a website to set choices for that site.", 13, m.cText()));
        } else {
            box.addView(head(m, "This site: " + host));
            box.addView(toggle(m, "Block images", "Skips picture downloads on this site",
                    DataSaver.site(m, host, DataSaver.K_IMG), on -> {
                        DataSaver.setSite(m, host, DataSaver.K_IMG, on);
                        changed[0] = true;
                    }));
            box.addView(toggle(m, "Stop autoplay video", "Videos start only when you tap them",
                    DataSaver.site(m, host, DataSaver.K_AUTO), on -> {
                        DataSaver.setSite(m, host, DataSaver.K_AUTO, on);
                        changed[0] = true;
                    }));
            box.addView(toggle(m, "Reduce preloading", "Best-effort hints; reload required",
                    DataSaver.site(m, host, DataSaver.K_PRELOAD), on -> {
                        DataSaver.setSite(m, host, DataSaver.K_PRELOAD, on);
                        changed[0] = true;
                    }));
            box.addView(toggle(m, "Pause background web media",
                    "Page visibility, best-effort; not RABEX Player",
                    DataSaver.site(m, host, DataSaver.K_BACKGROUND), on -> {
                        DataSaver.setSite(m, host, DataSaver.K_BACKGROUND, on);
                        changed[0] = true;
                    }));
            box.addView(link(m, "Inspect page resource estimate",
                    () -> DataUsageCenter.estimate(m, pageUrl)));
            // Uses MainActivity's own host lookup and siteSet rather than DataSaver. It stores the
            // picked index (0 Ask, 1 Allow, 2 Block) under "dlPerm".
            box.addView(link(m, "Downloads for this site",
                    () -> m.ab().setTitle("Downloads: " + host)
                            .setItems(new String[]{"Ask", "Allow", "Block"},
                                    (dialog, which) -> m.siteSet(m.hostOf(pageUrl),
                                            "dlPerm", which)).show()));
            box.addView(link(m, "Use all-sites default for this site", () -> {
                DataSaver.clearSite(m, host, DataSaver.K_IMG);
                DataSaver.clearSite(m, host, DataSaver.K_AUTO);
                DataSaver.clearSite(m, host, DataSaver.K_PRELOAD);
                DataSaver.clearSite(m, host, DataSaver.K_BACKGROUND);
                // changed is reset before dismiss so the dismiss listener does not run afterChange
                // again; it runs directly below, even if nothing had been stored.
                changed[0] = false;
                dlg.dismiss();
                if (afterChange != null) afterChange.run();
            }));
        }

        box.addView(head(m, "All sites (default)"));
        box.addView(toggle(m, "Block images", "Default for sites without their own choice",
                DataSaver.global(m, DataSaver.K_IMG), on -> {
                    DataSaver.setGlobal(m, DataSaver.K_IMG, on);
                    changed[0] = true;
                }));
        box.addView(toggle(m, "Stop autoplay video", "Default for sites without their own choice",
                DataSaver.global(m, DataSaver.K_AUTO), on -> {
                    DataSaver.setGlobal(m, DataSaver.K_AUTO, on);
                    changed[0] = true;
                }));
        box.addView(toggle(m, "Reduce preloading", "Default for sites without their own choice",
                DataSaver.global(m, DataSaver.K_PRELOAD), on -> {
                    DataSaver.setGlobal(m, DataSaver.K_PRELOAD, on);
                    changed[0] = true;
                }));
        box.addView(toggle(m, "Pause background web media",
                "Best-effort page visibility; reload to undo",
                DataSaver.global(m, DataSaver.K_BACKGROUND), on -> {
                    DataSaver.setGlobal(m, DataSaver.K_BACKGROUND, on);
                    changed[0] = true;
                }));
        box.addView(link(m, "Data Saver Center", () -> {
            dlg.dismiss();
            m.dataUsage().show();
        }));

        // Unlike the other switches, this one does not set changed, so flipping only this switch
        // does not trigger afterChange.
        box.addView(toggle(m, "Remove tracking from links",
                "Strips utm_*, fbclid, gclid and similar from links you open",
                DataSaver.stripEnabled(m),
                on -> DataSaver.setGlobal(m, DataSaver.K_STRIP, on)));

        // The counters are read once, when the sheet is built, and do not update while it stays
        // open.
        TextView note = m.tv("This session: " + DataSaver.blockedImages.get()
                + " images skipped, " + DataSaver.strippedLinks.get()
                + " links cleaned. Saved bytes are not measured. Hints already sent cannot "
                + "be recalled; scripts can override best-effort preload/background controls.", 11,
                m.cSub());
        note.setPadding(m.dp(4), m.dp(10), m.dp(4), m.dp(4));
        box.addView(note);

        dlg.setOnDismissListener(d -> {
            // Runs however the sheet closes, whether by a scrim tap, a link or the system.
            if (changed[0] && afterChange != null) afterChange.run();
        });
        dlg.show();
    }

    static View head(MainActivity m, String text) {
        TextView v = m.tv(text, 12, PopupGlass.accent(m));
        v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        v.setPadding(m.dp(4), m.dp(12), m.dp(4), m.dp(2));
        return v;
    }

    static View link(MainActivity m, String text, Runnable action) {
        TextView v = m.tv(text, 13, PopupGlass.accent(m));
        v.setPadding(m.dp(4), m.dp(10), m.dp(4), m.dp(10));
        v.setClickable(true);
        v.setOnClickListener(x -> action.run());
        // Click handling is set before TapFeedback is applied to the row.
        TapFeedback.apply(v);
        return v;
    }

    static View toggle(MainActivity m, String title, String summary, boolean checked, Change cb) {
        LinearLayout row = new LinearLayout(m);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(m.dp(4), m.dp(6), m.dp(4), m.dp(6));
        LinearLayout text = new LinearLayout(m);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(m.tv(title, 15, m.cText()));
        text.addView(m.tv(summary, 11, m.cSub()));
        // Width 0 with weight 1 lets the text take the space the switch leaves.
        row.addView(text, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(m);
        sw.setChecked(checked);
        sw.setContentDescription(title);
        // The listener is attached after setChecked, so setting the starting state does not fire
        // the callback or mark a change.
        sw.setOnCheckedChangeListener((v, on) -> cb.on(on));
        row.addView(sw);
        return row;
    }

    static RabexMenuDialog dialog(MainActivity m, String heading, LinearLayout content) {
        RabexMenuDialog dlg = new RabexMenuDialog(m);
        FrameLayout scrim = new FrameLayout(m);
        // The scrim is a translucent black layer filling the window. Tapping it dismisses the
        // sheet unless the dialog is already closing.
        scrim.setBackgroundColor(0x77000000);
        scrim.setOnClickListener(x -> {
            if (!dlg.closing) dlg.dismiss();
        });
        LinearLayout sheet = new LinearLayout(m);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(m.dp(16), m.dp(16), m.dp(16), m.dp(12));
        sheet.setBackground(PopupGlass.surfaceRounded(m));
        // Being clickable, the sheet consumes its own taps, so they never reach the scrim's
        // dismiss handler.
        sheet.setClickable(true);
        sheet.setElevation(m.dp(8));
        TextView title = m.tv(heading, 16, m.cText());
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setPadding(m.dp(4), 0, m.dp(4), m.dp(10));
        sheet.addView(title);
        ScrollView sc = new ScrollView(m);
        sc.addView(content);
        sheet.addView(sc, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(-1, -2,
                Gravity.BOTTOM);
        sheetLp.setMargins(m.dp(10), m.dp(10), m.dp(10), m.dp(10));
        scrim.addView(sheet, sheetLp);
        dlg.setContentView(scrim);
        android.view.Window window = dlg.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            // A transparent window background means only the scrim and sheet are drawn,
            // full-screen (-1 is MATCH_PARENT).
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }
        dlg.reveal(sheet);
        // The dialog is returned without being shown; callers add listeners and then call show().
        return dlg;
    }

}
