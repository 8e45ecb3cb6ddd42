/*
 * Builds and shows a bottom sheet for one detected media item. In it the user picks a source in an
 * audio list or a three-per-row video grid, may rename the file, and passes the chosen option to
 * the owner for analysis or download. The listeners share state through one-element arrays
 * captured by the lambdas: the selected index into item.options, the audio-mode flag and the
 * refresh runnable. Refresh redraws the option tiles and the action states from that state. The
 * tab, edit, save, tile and analyze handlers first call owner.current with the tab, view, id and
 * key; when that fails they dismiss the sheet and call owner.stale.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

final class VdPreviewUi {

    /**
     * Wraps VdTheme.text, resets the minimum height to zero so the label takes the size its layout
     * params give it (the drag handle is only 3dp high), and sets a bold typeface when strong is
     * true.
     */
    static android.widget.TextView label(MainActivity a, String text, int sp, boolean strong) {
        android.widget.TextView v = VdTheme.text(a, text, sp);
        v.setMinHeight(0);
        if (strong) {
            v.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return v;
    }

    /**
     * Rounded 14dp card background used for tabs, tiles and the badge. A selected card gets a 2dp
     * accent stroke and a tinted fill, an unselected one a 1dp neutral stroke, and a.dark()
     * chooses between the dark and light palettes.
     */
    static GradientDrawable surface(MainActivity a, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        boolean dark = a.dark();
        d.setColor(selected
                ? (dark ? 0xFF452B3C : 0xFFF3E7EE)
                : (dark ? 0xFF1B2A3D : 0xFFFFFFFF));
        d.setCornerRadius(a.dp(14));
        d.setStroke(a.dp(selected ? 2 : 1), selected
                ? 0xFF8E3A60
                : (a.dark() ? 0xFF2A3A50 : 0xFFDCE4EB));
        return d;
    }

    static void show(MediaQualityUi owner, DetectedMedia.Item item,
                     MainActivity.Tab tab, WebView view, long id,
                     String key, String pageUrl, boolean gif) {
        MainActivity a = owner.a;
        // Stops before building anything when the tab, view, id and key this item belongs to are
        // no longer current.
        if (!owner.current(tab, view, id, key)) {
            owner.stale();
            return;
        }
        // An item with no sources gets a toast instead of a sheet.
        if (item.options.isEmpty()) {
            RabexToast.show(a, "No exposed media sources", Toast.LENGTH_LONG);
            return;
        }
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.sheet(d.getWindow());
        LinearLayout w = new LinearLayout(a);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(16));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(a.dark() ? 0xFF1B2A3D : 0xFFFFFFFF);
        float r = a.dp(22);
        // The radii are four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top corners are rounded and the sheet meets the bottom edge
        // flat.
        panel.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        w.setBackground(panel);
        // An empty label sized 40x3dp by hp below acts as the drag handle.
        android.widget.TextView handle = label(a, "", 1, false);
        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setColor(a.dark() ? 0xFF68778B : 0xFFCBD5DF);
        handleDrawable.setCornerRadius(a.dp(3));
        handle.setBackground(handleDrawable);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                a.dp(40), a.dp(3));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = a.dp(12);
        w.addView(handle, hp);
        LinearLayout identity = new LinearLayout(a);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.TextView box = label(a, "VD", 16, true);
        box.setGravity(Gravity.CENTER);
        box.setBackground(surface(a, true));
        identity.addView(box, new LinearLayout.LayoutParams(
                a.dp(48), a.dp(48)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        android.widget.TextView title = label(a, item.title, 14, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        android.widget.TextView sub = label(a,
                "Edit name before saving", 11, false);
        text.addView(sub);
        identity.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.TextView edit = label(a, "Edit", 12, false);
        VdTheme.tint(edit, 0xFF8E3A60);
        identity.addView(edit);
        w.addView(identity);
        // Selected starts at 0, and the first refresh moves it to the first visible option of the
        // current mode, or to -1 when there is none.
        int[] selected = {0};
        // The sheet opens in audio mode when no video option is visible; for example, an item that
        // exposes only audio sources opens on the audio list.
        boolean[] audio = {VdSheetOptions.visible(item, false).isEmpty()};
        edit.setOnClickListener(v -> {
            if (!owner.current(tab, view, id, key)) {
                d.dismiss();
                owner.stale();
                return;
            }
            // Math.max maps the -1 "nothing selected" value to option 0, so a name can still be
            // guessed from the first source.
            DetectedMedia.Option option =
                    item.options.get(Math.max(0, selected[0]));
            EditText input = a.searchBox("File name");
            input.setSingleLine(true);
            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(180)});
            // A name saved earlier wins. Otherwise DlEngine.guessName works from the URL and the
            // reported MIME type, and uses the detected mime when the reported one is empty.
            input.setText(item.downloadName.isEmpty()
                    ? DlEngine.guessName(option.url, null, option.reportedMime
                    .isEmpty() ? option.mime : option.reportedMime)
                    : item.downloadName);
            AlertDialog ask = a.newAb()
                    .setTitle("File name")
                    .setView(input)
                    .setPositiveButton("Save", (x, y) -> {
                        // Checked again because the name dialog can be answered after the page has
                        // changed.
                        if (!owner.current(tab, view, id, key)) {
                            d.dismiss();
                            owner.stale();
                            return;
                        }
                        // The cleaned name is stored on the item itself, so later openings of the
                        // sheet and the download read it; the subtitle shows it in place of the
                        // hint.
                        item.downloadName = DlEngine.clean(
                                input.getText().toString());
                        sub.setText(item.downloadName);
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
            a.regAlert(ask);
            ask.show();
            VdTheme.dialog(a, ask);
        });
        LinearLayout formatTabs = new LinearLayout(a);
        formatTabs.setPadding(0, a.dp(12), 0, a.dp(12));
        android.widget.TextView audioTab = label(a,
                "Audio only", 14, true);
        android.widget.TextView videoTab = label(a,
                "Video", 14, true);
        for (android.widget.TextView tabView : new android.widget.TextView[]{
                audioTab, videoTab}) {
            tabView.setGravity(Gravity.CENTER);
            formatTabs.addView(tabView, new LinearLayout.LayoutParams(
                    0, a.dp(48), 1));
        }
        w.addView(formatTabs);
        android.widget.TextView heading =
                label(a, "QUALITY", 11, true);
        w.addView(heading);
        LinearLayout options = new LinearLayout(a);
        options.setOrientation(LinearLayout.VERTICAL);
        w.addView(options);
        android.widget.TextView container =
                label(a, "", 13, false);
        w.addView(container);
        w.addView(label(a,
                "Audio track                 Source default", 13, false));
        android.widget.TextView captions =
                label(a, "Captions                         Not available",
                        13, false);
        captions.setEnabled(false);
        w.addView(captions);
        android.widget.TextView location =
                label(a, "Save to                     RABEX Browser", 13, false);
        w.addView(location);
        location.setOnClickListener(v -> a.infoSheet("folder",
                0xFF0878FF, "Save location", "Public downloads use Download/RABEX Browser. Private storage can be selected in the final download confirmation. A custom folder picker is not connected. Nothing queued."));
        android.widget.TextView quick =
                label(a, "Quick download               Not available",
                13, false);
        quick.setEnabled(false);
        w.addView(quick);
        // Both actions are created with empty callbacks; their click listeners are attached with
        // setOnClickListener further down, once refresh exists.
        android.widget.TextView analyze = VdTheme.action(a,
                "Analyze selected source", false, () -> {
                });
        w.addView(analyze);
        android.widget.TextView download = VdTheme.action(a,
                "Review download - size unknown", true, () -> {
                });
        w.addView(download);
        w.addView(label(a,
                "Network and final confirmation remain required.", 11, false));
        // Rebuilds the option list and action states for the current mode and selection.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            audioTab.setBackground(surface(a, audio[0]));
            videoTab.setBackground(surface(a, !audio[0]));
            heading.setText(audio[0] ? "FORMAT" : "QUALITY");
            // The option area is cleared and rebuilt from scratch on every refresh, so tiles never
            // pile up across mode switches.
            options.removeAllViews();
            List<Integer> index = VdSheetOptions
                    .visible(item, audio[0]);
            // When the selection is not among the options visible in this mode, it moves to the
            // first visible one. For example, with video at indices 0 and 2 and audio at 1,
            // switching to audio while 0 is selected selects 1.
            if (!index.contains(selected[0])) {
                selected[0] = index.isEmpty() ? -1 : index.get(0);
            }
            if (index.isEmpty()) {
                options.addView(label(a, audio[0]
                        ? "No audio source exposed. No conversion is simulated."
                        : "No video source exposed.", 13, false));
            }
            // Row holds the current video row. The position i in the visible list, not pos,
            // decides where a row starts, so rows begin at i = 0, 3, 6, and the first tile always
            // creates a row before any tile is added to it.
            LinearLayout row = null;
            for (int i = 0; i < index.size(); i++) {
                int pos = index.get(i);
                DetectedMedia.Option option = item.options.get(pos);
                android.widget.TextView tile = label(a,
                        (audio[0]
                                ? VdSheetOptions.format(option)
                                : VdSheetOptions.quality(option)) + "\n"
                                + VdSheetOptions.size(option), 13, true);
                tile.setGravity(Gravity.CENTER_VERTICAL);
                // Pos is an index into item.options, the same space selected[0] uses, so the
                // highlight matches the stored selection.
                tile.setBackground(surface(a, pos == selected[0]));
                tile.setMinHeight(a.dp(64));
                tile.setContentDescription(option.description());
                tile.setOnClickListener(v -> {
                    if (!owner.current(tab, view, id, key)) {
                        d.dismiss();
                        owner.stale();
                        return;
                    }
                    selected[0] = pos;
                    refresh[0].run();
                });
                if (audio[0]) {
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = a.dp(8);
                    options.addView(tile, lp);
                } else {
                    // Video qualities are laid out three per row.
                    if (i % 3 == 0) {
                        row = new LinearLayout(a);
                        LinearLayout.LayoutParams rp =
                                new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        rp.bottomMargin = a.dp(8);
                        options.addView(row, rp);
                    }
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    lp.rightMargin = a.dp(5);
                    row.addView(tile, lp);
                }
            }
            if (audio[0]) {
                android.widget.TextView mp3 = label(a,
                        "MP3 conversion                         Not available",
                        13, false);
                mp3.setEnabled(false);
                options.addView(mp3);
            }
            // Shows the format of the selected option, or "Original only" when the selection is
            // -1; the row is hidden in audio mode.
            container.setText("Container                         "
                    + (selected[0] >= 0
                    ? VdSheetOptions.format(item.options.get(selected[0]))
                    : "Original only"));
            container.setVisibility(audio[0] ? View.GONE : View.VISIBLE);
            // A selection of -1 disables both actions and dims the download button to half
            // opacity, and the download text reads the size only when an option exists.
            boolean enabled = selected[0] >= 0;
            download.setEnabled(enabled);
            analyze.setEnabled(enabled);
            download.setAlpha(enabled ? 1f : .5f);
            download.setText(enabled
                    ? "Review download - "
                    + VdSheetOptions.size(item.options.get(selected[0]))
                    : "No source available");
            // Applies VdTheme across the whole panel after each rebuild, so newly created tiles
            // are themed too.
            VdTheme.tree(a, w);
        };
        audioTab.setOnClickListener(v -> {
            if (!owner.current(tab, view, id, key)) {
                d.dismiss();
                owner.stale();
                return;
            }
            audio[0] = true;
            refresh[0].run();
        });
        videoTab.setOnClickListener(v -> {
            if (!owner.current(tab, view, id, key)) {
                d.dismiss();
                owner.stale();
                return;
            }
            audio[0] = false;
            refresh[0].run();
        });
        analyze.setOnClickListener(v -> {
            if (!owner.current(tab, view, id, key)) {
                d.dismiss();
                owner.stale();
                return;
            }
            if (selected[0] >= 0) {
                // Hands refresh to owner.analyze together with the page context and the selected
                // option.
                owner.analyze(item.options.get(selected[0]), tab, view, id,
                        key, pageUrl, gif, refresh[0]);
            }
        });
        // The sheet dialog is passed to startDownload along with the selected option.
        download.setOnClickListener(v -> {
            if (selected[0] >= 0) {
                owner.startDownload(item, item.options.get(selected[0]), tab,
                        view, id, key, pageUrl, gif, d);
            }
        });
        // The panel scrolls inside the window, whose height is capped below.
        ScrollView scroller = new ScrollView(a);
        scroller.setFillViewport(false);
        scroller.addView(w);
        d.setContentView(scroller);
        a.regAlert(d);
        a.protectWorldDialog(d);
        // The first refresh fills the option list and the action states before the sheet is shown.
        refresh[0].run();
        d.show();
        Window win = d.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        win.setGravity(Gravity.BOTTOM);
        win.setDimAmount(.35f);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The sheet wraps its content but never exceeds 88% of the screen height.
        int maximum = (int) (a.getResources().getDisplayMetrics().heightPixels * .88f);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // Measures the panel at exactly the screen width and at most the cap. For example, a
        // 2000px-high screen gives a cap of 1760px; content measuring 1200px yields a 1200px
        // window, and taller content is held at 1760px and scrolls.
        w.measure(View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maximum,
                        View.MeasureSpec.AT_MOST));
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(maximum, w.getMeasuredHeight()));
        // The keyboard starts hidden, and the window resizes when the rename field brings it up.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
