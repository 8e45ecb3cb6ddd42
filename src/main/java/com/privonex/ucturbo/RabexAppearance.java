/*
 * Restyles alert dialogs and full-screen page dialogs, but only those whose title and calling
 * stack fit the tables filled once in the static block and only read afterwards. For an alert
 * dialog, applyDialog schedules styleDialog twice; styleDialog reads the platform title view,
 * checks it with dialogEligible and titleMatches, then restyles the window, header, message, list,
 * inputs and buttons. For a page, page and pageFinish take the current stack through captureRoute
 * and check pageEligible before changing the header and backgrounds.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Appearance pass for Rabex dialogs and pages, matched by calling route and title. */
final class RabexAppearance {
    /**
     * Keys are "Class.method" names and values are title patterns. A key applies when it occurs
     * anywhere in a captured route string. A pattern may hold bracketed placeholders such as
     * "[count]", each standing for one or more characters of the real title.
     */
    static final HashMap<String, String[]> DIALOGS = new HashMap<String, String[]>();
    /**
     * Exact, case-sensitive page titles that qualify for the page styling; punctuation such as the
     * apostrophe in "What's New" must match too.
     */
    static final HashSet<String> PAGES = new HashSet<String>();
    static final HashSet<String> PAGE_ROUTES = new HashSet<String>();

    /**
     * HashMap.put replaces any earlier entry, so a second call with the same method keeps only the
     * last title list.
     */
    static void route(String method, String... titles) { DIALOGS.put(method, titles); }

    static {
        route("Cmd.center", "Command Center");
        route("Cmd.showResults", "[count] results");
        route("DataUsageCenter.show", "Observed traffic threshold");
        route("DlUi.bandwidthWindow", "Timed bandwidth cap");
        route("DlUi.batch", "Batch download");
        route("DlUi.build", "Add download");
        route("DlUi.bulkResume", "[count] downloads need restart confirmation");
        route("DlUi.chooser", "[count] links");
        route("DlUi.menu", "Priority");
        route("DlUi.limitDlg", "Speed limit for this download");
        route("DlUi.newDownloadPlan", "New download");
        route("DlUi.rename", "Rename");
        // One key can carry several titles; a dialog opened from this route qualifies if its title
        // fits any one of them.
        route("DlUi.settings", "Simultaneous downloads", "Max connections per file",
            "Global speed limit", "Pause when battery is below");
        route("ImageWorkspace.menu", "Image actions");
        route("KnowledgeSearchUi.show", "Type");
        route("MainActivity.addBookmarkManual", "Add bookmark");
        route("MainActivity.closedDlg", "Recently closed");
        route("MainActivity.editBookmark", "Edit bookmark");
        route("MainActivity.dialMenu", "Shortcut");
        route("MainActivity.editDial", "Add or edit shortcut");
        route("MainActivity.groupMenu", "[name]", "Rename group");
        route("MainActivity.groupPick", "New group");
        route("MainActivity.hubDownloadsOld", "Add download");
        route("MainActivity.pickWallColor", "Custom colour");
        route("MainActivity.playlistMenu", "[name]", "Tap a video", "Rename");
        route("MainActivity.readAloud", "Read aloud");
        route("MainActivity.share", "Share");
        route("MainActivity.showAppearance", "Bottom bar size");
        route("MainActivity.showCtx", "[title]", "Link QR code");
        route("MainActivity.showGeneralCategory", "Homepage for new tabs");
        route("MainActivity.showOpenSourceLicenses", "Open-source licenses");
        route("MainActivity.showPlaylists", "New playlist");
        route("MainActivity.showSettings", "Speed Dial columns");
        route("MainActivity.showSettingsLegacy", "Homepage for new tabs");
        route("MainActivity.showToolbarSettings", "Toolbar Style");
        route("MainActivity.showVideosLegacy", "RABEX Player");
        route("MainActivity.toggleAuto", "Auto-scroll speed");
        route("MainActivity.translateMenu", "Translate this page to");
        route("MediaLibrary.render", "[media name]");
        route("OcrUi.external", "Send text to Google Translate or web search?");
        route("OcrUi.pdfFile", "OCR PDF page (1-[count])");
        route("PageMonitorUi.edit", "Add page or edit address");
        route("PageMonitorUi.fill", "Check every");
        route("PdfVisualEditor.replace", "Preview replacement");
        route("PdfWorkspace.colors", "Ink color");
        route("PdfWorkspace.insertPages", "Insert PDF pages");
        route("PdfWorkspace.jump", "Go to page");
        route("PdfWorkspace.menu", "PDF workspace");
        route("PdfWorkspace.onTouchEvent", "Add PDF note or text overlay");
        route("PdfWorkspace.search", "Text matches", "Find text");
        route("PlayerActivity.addToPlaylist", "Add to playlist", "New playlist");
        route("PlayerActivity.equalizerDlg", "Device presets", "[count]-band Equalizer");
        route("PlayerActivity.errorOptions", "Playback options");
        route("PlayerActivity.maybeGestureHint", "Gestures");
        route("PlayerActivity.playerSettings", "Media Player settings", "Controls timeout",
            "Default aspect ratio");
        route("PlayerActivity.playlistSelected", "New playlist");
        route("PlayerActivity.queueDlg", "Playback queue ([count])");
        route("PlayerActivity.sleepDlg", "Sleep timer");
        route("PlayerActivity.speedDlg", "Playback speed");
        route("PlayerActivity.subDlg", "Subtitle timing");
        route("PlayerActivity.upcomingMediaOptions", "Upcoming media options");
        route("RabexVaultUi.move", "Move to folder");
        route("ResearchTools.field", "Choose source for comparison field", "User-entered source field");
        route("ResearchTools.metadata", "Source labels");
        route("SessionRecovery.choose", "Choose tabs to restore");
        route("SiteCompat.customDialog", "Custom user agent - [host]");
        route("SiteCompat.uaDialog", "User agent - [host]");
        route("SiteNotifyShim.showSettings", "[host]");
        route("Studio.editNote", "New or edit note");
        route("Studio.editor", "Screenshot export");
        route("Studio.onTouchEvent", "Text");
        route("Studio.screenshotMenu", "Screenshot");
        route("TabManagerSheet.groupPick", "Add to group", "New group");
        route("TabManagerSheet.render", "Group view", "Sort view");
        route("TabManagerSheet.save", "Save selected as workspace");
        route("Tools10.apps", "[name]", "Rename list entry");
        route("Tools10.info", "Image information");
        route("Tools10.workspaces", "[name]", "New workspace");
        route("Tools12.perms", "Downloads", "Pop-ups", "Autoplay of media");
        route("Tools13.compareTabs", "Compare which tabs?");
        route("Tools13.research", "New research");
        route("Tools13.topic", "My note");
        route("Tools15.groupColour", "Colour for [group]");
        route("Tools15.settings", "[home section]");
        route("Tools15.welcome0", "Welcome to Rabex Browser");
        route("Tools17.edit", "Add or edit memory");
        route("Tools17.goal", "New step", "Note");
        route("Tools17.goals", "Journey type", "New goal");
        route("Tools18.activity", "[file name]");
        route("Tools18.mission", "[title]", "Mission type", "Price target");
        route("Tools19.askPin", "[title]");
        route("Tools7.extract", "Pages to keep");
        route("Tools7.studio", "PDF workspace");
        route("Tools8.edit", "Add or edit engine");
        route("Tools8.engineMgr", "[name]");
        route("Tools9.pageInfo", "QR code");
        route("VdPasteUi.paste", "Paste video or page link");
        route("WorkspaceDetails.edit", "Explicit workspace metadata");
        route("WorkspaceDetails.menu", "Workspace details: [workspace]", "Duplicate workspace");
        PAGE_ROUTES.add("Tools13.topic"); PAGE_ROUTES.add("Tools17.goal");
        PAGES.addAll(Arrays.asList("About", "Activity Center", "Appearance", "Automation", "Back from Video Downloader", "Basic video player", "Before the download", "Browser Test Lab", "Could not open visual editor (max10pages)", "Data Usage", "Diagnostics center", "Download Manager", "Download settings", "Drag a bigger area first", "General", "Goals and journeys", "Home sections", "Home, tabs and toolbar", "Loading image...", "Media Player", "Mission Center", "My Tools", "Network check", "New workspace", "Notes", "OCR result", "Page monitor", "Rabex Browser Labs", "Research", "Scroll diagnostics", "Scroll test result", "Search engines", "Search settings", "Security center", "Settings", "Sound", "Split view", "Storage", "Tabs", "Tap capture result", "Tap diagnostics", "Theme & appearance", "Themes", "Toolbar", "Video", "Video Downloader", "Wallpaper setting", "Wallpapers", "Watched pages", "What Rabex Browser can do", "What's New", "Workspaces"));
    }

    /**
     * Builds a newline-separated list of "Class.method" entries from the current stack, innermost
     * call first. Only frames from this app's package are kept. The package and any inner-class
     * suffix are stripped, so a frame in "com.privonex.ucturbo.MainActivity$3.onClick" becomes
     * "MainActivity.onClick". The result is empty when no app frame is on the stack.
     */
    static String captureRoute() {
        StringBuilder sb = new StringBuilder();
        // A fresh Throwable lists frames innermost first; this runs on every page and pageFinish
        // call.
        for (StackTraceElement f : new Throwable().getStackTrace()) {
            String c = f.getClassName();
            // Framework and library frames are dropped, but this class shares the package, so its
            // own frames stay. Example: a route might read
            // "RabexAppearance.captureRoute\nRabexAppearance.page\nMainActivity.showSettings\n".
            if (!c.startsWith("com.privonex.ucturbo.")) continue;
            String s = c.substring(c.lastIndexOf('.') + 1);
            int $ = s.indexOf('$');
            if ($ >= 0) s = s.substring(0, $);
            // Each entry ends in a newline, so the result is one string that callers search with
            // indexOf rather than a list.
            sb.append(s).append('.').append(f.getMethodName()).append('\n');
        }
        return sb.toString();
    }
    /**
     * Returns true as soon as any key occurs in the route and one of its patterns fits the title;
     * a null route or title gives false. HashMap iteration order does not change the boolean
     * result.
     */
    static boolean dialogEligible(String route, String title) {
        if (route == null || title == null) return false;
        for (Map.Entry<String, String[]> e : DIALOGS.entrySet()) {
            // Plain substring search: the key "MainActivity.share" also hits a frame named
            // "MainActivity.shareLink".
            if (route.indexOf(e.getKey()) < 0) continue;
            for (String p : e.getValue()) if (titleMatches(p, title)) return true;
        }
        return false;
    }
    /**
     * A title in PAGES qualifies from any caller. A route containing either of the two named
     * methods qualifies with any title at all.
     */
    static boolean pageEligible(String title, String route) {
        return (title != null && PAGES.contains(title)) || (route != null && (route.indexOf("Tools13.topic") >= 0 || route.indexOf("Tools17.goal") >= 0));
    }
    /**
     * An exact match wins first. Otherwise the pattern becomes a regex: literal pieces are quoted
     * and each bracketed placeholder becomes a lazy ".+?". String.matches needs the whole title to
     * fit. Example: "[count] results" matches "12 results" but not "results", since the
     * placeholder needs one or more characters.
     */
    static boolean titleMatches(String pattern, String actual) {
        if (pattern.equals(actual)) return true;
        // The class "[^]]" means any character except "]", so "[]" is not a placeholder. The
        // pattern is compiled again on every call.
        Matcher m = Pattern.compile("\\[[^]]+\\]").matcher(pattern);
        StringBuffer r = new StringBuffer(); int at = 0; boolean any = false;
        while (m.find()) { any = true; r.append(Pattern.quote(pattern.substring(at, m.start()))).append(".+?"); at = m.end(); }
        // A pattern with no placeholder that was not exactly equal cannot match.
        if (!any) return false;
        return actual.matches(r.append(Pattern.quote(pattern.substring(at))).toString());
    }
    /**
     * Styling runs once on the next pass of the decor view's queue and again 80 ms later.
     * styleDialog returns early while the dialog is not showing or has no title text, so the
     * second run covers those cases. The header tag stops the second run from adding a second
     * header.
     */
    static void applyDialog(final AlertDialog dialog, final String route) {
        if (dialog == null) return;
        // No window or decor view means nothing is scheduled.
        View decor = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        if (decor == null) return;
        decor.post(new Runnable() { public void run() { styleDialog(dialog, route); } });
        decor.postDelayed(new Runnable() { public void run() { styleDialog(dialog, route); } }, 80L);
    }
    static void styleDialog(AlertDialog dialog, String route) {
        if (!dialog.isShowing() || dialog.getWindow() == null) return;
        Context ctx = dialog.getContext();
        // The platform title view is found by its name, because it is not in the public id list. A
        // result of 0 means it was not found, and the dialog is left alone.
        int id = ctx.getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = id == 0 ? null : dialog.findViewById(id);
        // A dialog with no title view or no title text is not styled.
        if (alertTitle == null || alertTitle.getText() == null) return;
        String actual = alertTitle.getText().toString();
        if (!dialogEligible(route, actual)) return;
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(PopupGlass.surface(ctx));
        window.setDimAmount(.38f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Width is the screen width minus 24dp, capped at 430dp. At density 3 on a 1080 px screen:
        // 1080 − 72 = 1008, below the 1290 cap, so 1008. At density 2 on a 1600 px screen: 1552 is
        // capped to 860.
        int max = dp(ctx, 430), width = Math.min(ctx.getResources().getDisplayMetrics()
            .widthPixels - dp(ctx, 24), max);
        // On a screen narrower than the 24dp margin the width is not positive, so the layout is
        // left as it was; the current height is always kept.
        if (width > 0) window.setLayout(width, window.getAttributes().height);
        installHeader(dialog, actual);
        styleMessage(dialog);
        ListView list = dialog.getListView();
        if (list != null) styleList(list);
        styleInputs(window.getDecorView());
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL};
        // Each of the three standard buttons that exists gets the footer style; missing buttons
        // are skipped.
        for (int b : buttons) {
            Button button = dialog.getButton(b);
            if (button != null) PopupGlass.approvedFooter(button);
        }
    }
    /**
     * Hides every existing child of the platform "topPanel" and appends a row holding a bold,
     * single-line, ellipsized title and a 44dp "×" close control. The title is the text
     * styleDialog read, so placeholders already hold real values.
     */
    static void installHeader(final AlertDialog dialog, String title) {
        Context ctx = dialog.getContext();
        int id = ctx.getResources().getIdentifier("topPanel", "id", "android");
        ViewGroup topPanel = id == 0 ? null : dialog.findViewById(id);
        // The tag marks a panel that already has the custom header. The delayed styling pass
        // returns here instead of adding it twice.
        if (topPanel == null || "rabex332Header".equals(topPanel.getTag())) return;
        for (int i = 0; i < topPanel.getChildCount(); i++) topPanel.getChildAt(i).setVisibility(View.GONE);
        topPanel.setTag("rabex332Header");
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(ctx, 20), dp(ctx, 12), dp(ctx, 8), dp(ctx, 8));
        TextView text = new TextView(ctx);
        text.setText(title); text.setTextColor(PopupGlass.text(ctx)); text.setTextSize(16);
        text.setTypeface(Typeface.DEFAULT_BOLD); text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the space left after the fixed close
        // control.
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(ctx); close.setText("\u00d7"); close.setTextSize(24);
        close.setTextColor(PopupGlass.muted(ctx)); close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close"); close.setOnClickListener(new View.OnClickListener() {
            // cancel() rather than dismiss(), so the dialog's cancel listener runs as it would for
            // a back press.
            public void onClick(View v) { dialog.cancel(); }
        });
        header.addView(close, new LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)));
        topPanel.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Dialogs without a message view are skipped.
     */
    static void styleMessage(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        if (message == null) return;
        message.setTextColor(PopupGlass.muted(dialog.getContext()));
        // Adds 2dp of extra line spacing and keeps the multiplier at 1.
        message.setTextSize(13); message.setLineSpacing(dp(dialog.getContext(), 2), 1);
    }
    static void styleList(final ListView list) {
        Context ctx = list.getContext();
        list.setDivider(new ColorDrawable(PopupGlass.dark(ctx) ? 0xFF344657 : 0xFFDFE8ED));
        // The divider is at least one pixel. 0.7dp rounds to 1 px at density 1.5 and to 2 px at
        // density 3.
        list.setDividerHeight(Math.max(1, dp(ctx, .7f)));
        list.setPadding(0, dp(ctx, 2), 0, dp(ctx, 8));
        styleListRows(list);
        // Rows are styled again after every layout pass, because the list creates and reuses row
        // views as it scrolls. The styling itself requests a layout, so a row is styled once for
        // each text it shows (the text is kept as its tag).
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() { styleListRows(list); }
        });
    }
    /**
     * Walks the view tree and styles every TextView that is not a Button. A row is restyled only
     * when its text differs from its tag. Any tag the view already had is overwritten.
     */
    static void styleListRows(View view) {
        if (view instanceof TextView && !(view instanceof Button)) {
            TextView t = (TextView) view; CharSequence raw = t.getText();
            if (raw != null && raw.length() > 0 && !raw.toString().equals(t.getTag())) {
                t.setTag(raw.toString()); t.setTextColor(PopupGlass.text(t.getContext())); t.setTextSize(14);
                t.setMinHeight(dp(t.getContext(), 42)); t.setGravity(Gravity.CENTER_VERTICAL);
                t.setPadding(dp(t.getContext(), 20), 0, dp(t.getContext(), 18), 0);
                t.setCompoundDrawablePadding(dp(t.getContext(), 12));
                // The icon goes at the start edge, so it follows right-to-left layouts. A null
                // icon from optionIcon leaves the row with no start drawable.
                t.setCompoundDrawablesRelativeWithIntrinsicBounds(optionIcon(t.getContext(), raw.toString()),
                    null, null, null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleListRows(group.getChildAt(i));
        }
    }
    /**
     * The first matching rule wins on the lower-cased text: "low" gives "down", "normal" gives
     * "lines", and "high" or "highest" gives "up". Text containing "kb/s", "mb/s" or "limit" gives
     * "speed". A ".txt" ending or "license" gives "doc". Anything else goes to PopupGlass.glyph
     * with the original text. Example: "500 KB/s" becomes "500 kb/s", which gives "speed".
     */
    static Drawable optionIcon(Context ctx, String raw) {
        String key = raw.toLowerCase(Locale.ROOT), icon = key.equals("low") ? "down" :
            key.equals("normal") ? "lines" : (key.equals("high") || key.equals("highest")) ? "up" :
            (key.contains("kb/s") || key.contains("mb/s") || key.contains("limit")) ? "speed" :
            (key.endsWith(".txt") || key.contains("license")) ? "doc" : PopupGlass.glyph(raw);
        // A glyph name of "info" means no icon at all.
        return "info".equals(icon) ? null : new PopupGlass.Glyph(ctx, icon,
            PopupGlass.accent(ctx));
    }
    /**
     * Builds a rounded fill with a border, plus a top-to-bottom highlight fading to transparent,
     * as two layers. The search variant returns only that pair with a different border colour.
     * Otherwise the result adds a focused state with its own layer instances and a focus border.
     */
    static Drawable inputGlass(Context ctx, boolean search) {
        boolean dark = PopupGlass.dark(ctx);
        GradientDrawable fill = new GradientDrawable(); fill.setColor(dark ? 0x24FFFFFF : 0x5CFFFFFF);
        fill.setCornerRadius(dp(ctx, 14)); fill.setStroke(Math.max(1, dp(ctx, 1)),
            search ? (dark ? 0xE6FF9D96 : 0xE6B33149) : (dark ? 0x807CB2D1 : 0x664A7091));
        GradientDrawable shine = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { dark ? 0x24FFFFFF : 0x4EFFFFFF, 0x00FFFFFF });
        shine.setCornerRadius(dp(ctx, 14));
        LayerDrawable normal = new LayerDrawable(new Drawable[] { fill, shine });
        if (search) return normal;
        GradientDrawable fillF = new GradientDrawable(); fillF.setColor(dark ? 0x24FFFFFF : 0x5CFFFFFF);
        fillF.setCornerRadius(dp(ctx, 14)); fillF.setStroke(Math.max(1, dp(ctx, 1)),
            dark ? 0xF267CFFF : 0xF20066B8);
        GradientDrawable shineF = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { dark ? 0x24FFFFFF : 0x4EFFFFFF, 0x00FFFFFF });
        shineF.setCornerRadius(dp(ctx, 14));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused },
            new LayerDrawable(new Drawable[] { fillF, shineF }));
        // A StateListDrawable picks the first state that fits, so the empty default state must be
        // added last or it would hide the focused one.
        states.addState(new int[0], normal); return states;
    }
    /**
     * Recurses through the whole tree. An EditText tagged "rabexNewDownloadField" gets the layered
     * glass background. Every other EditText gets a plain rounded box. Both get 14dp side padding
     * and keep their vertical padding. Compound buttons are handed to PopupGlass.themeIndicator.
     */
    static void styleInputs(View view) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view; Context ctx = edit.getContext();
            Drawable bg;
            if ("rabexNewDownloadField".equals(edit.getTag())) {
                bg = inputGlass(ctx, false);
            } else {
                GradientDrawable plain = new GradientDrawable();
                bg = plain;
                plain.setColor(PopupGlass.dark(ctx) ? 0xFF182838 : 0xFFF4F7F9);
                plain.setCornerRadius(dp(ctx, 10)); plain.setStroke(Math.max(1, dp(ctx, .8f)),
                    PopupGlass.dark(ctx) ? 0xFF33485D : 0xFFD6E1E8);
            }
            edit.setBackground(bg); edit.setTextColor(PopupGlass.text(ctx));
            edit.setHintTextColor(PopupGlass.muted(ctx));
            edit.setPadding(dp(ctx, 14), edit.getPaddingTop(), dp(ctx, 14), edit.getPaddingBottom());
        }
        if (view instanceof CompoundButton) PopupGlass.themeIndicator((CompoundButton) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleInputs(group.getChildAt(i));
        }
    }
    /**
     * page and pageFinish do nothing unless all six references are non-null.
     */
    static boolean safePage(MainActivity activity, Dialog dialog, String title, LinearLayout body,
        FrameLayout header, LinearLayout root) {
        return activity != null && dialog != null && title != null && body != null &&
            header != null && root != null;
    }
    /**
     * captureRoute is called from inside this method, so its frames and the caller's are in the
     * route. When settingsRowRoute is false, the header is rebuilt: a back button on the left, a
     * bold centred title, and a right-side close control that dismisses. "Settings" hides the
     * header instead, and "What's New" gets no close control. Root and body backgrounds are set in
     * both cases.
     */
    static void page(final MainActivity activity, final Dialog dialog, String title, final LinearLayout body,
        FrameLayout header, LinearLayout root) {
        if (!safePage(activity, dialog, title, body, header, root)) return;
        if (!pageEligible(title, captureRoute())) return;
        // The header tag is set whether or not the header is rebuilt.
        boolean settings = PopupGlass.settingsRowRoute(activity); header.setTag("rabex332PageHeader");
        if (!settings) {
            header.removeAllViews(); header.setPadding(activity.dp(16), 0, activity.dp(8), 0);
            header.setMinimumHeight(activity.dp(58));
            header.setBackgroundColor(activity.dark() ? 0xFF172B3E : 0xFFF8FAFB);
            header.addView(activity.backBtn(dialog, activity.cText()), new FrameLayout.LayoutParams(
                activity.dp(44), activity.dp(44), Gravity.CENTER_VERTICAL | Gravity.LEFT));
            TextView tv = activity.tv(title, 17, activity.cText()); tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 76dp and 56dp margins keep the
            // centred title clear of the 44dp back and close controls.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
            lp.setMargins(activity.dp(76), 0, activity.dp(56), 0); header.addView(tv, lp);
            if ("Settings".equals(title)) { header.setVisibility(View.GONE); header.setMinimumHeight(0); }
            else if (!"What's New".equals(title)) { TextView close = activity.tv("\u00d7", 25, activity.cSub()); close.setGravity(Gravity.CENTER); close.setContentDescription("Close"); close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } }); header.addView(close, new FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.CENTER_VERTICAL | Gravity.RIGHT)); }
        }
        root.setBackground(new RabexSurface(activity.dark()));
        body.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(20));
        body.setBackground(FeatureTheme.surface(activity, FeatureTheme.family(activity), true));
        // Clips the body's children to the body's outline.
        body.setClipToOutline(true);
        // PopupGlass.tree is given the body inside the show listener rather than now, so it covers
        // rows added to the body before the dialog is shown.
        activity.addOnShow(dialog, new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface i) { PopupGlass.tree(body, activity); }
        });
    }

    /**
     * Uses the same gates as page but only reapplies the root background and the body padding,
     * background and clipping. It leaves the header and the show hook alone.
     */
    static void pageFinish(MainActivity activity, Dialog dialog, String title, LinearLayout body,
        FrameLayout header, LinearLayout root) {
        if (!safePage(activity, dialog, title, body, header, root)) return;
        if (!pageEligible(title, captureRoute())) return;
        root.setBackground(new RabexSurface(activity.dark()));
        body.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(20));
        body.setBackground(FeatureTheme.surface(activity, FeatureTheme.family(activity), true));
        body.setClipToOutline(true);
    }
    /**
     * Rounds to the nearest pixel: 24dp at density 2.625 is 63 px, and 0.7dp there is 2 px.
     */
    static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
