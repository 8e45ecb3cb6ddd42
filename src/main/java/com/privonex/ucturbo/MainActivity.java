package com.privonex.ucturbo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements RabexSmoothTabs.Actions, ReadAloudController.Host {
    /** One browser tab. A tab with an empty url shows Home; a sleeping tab has no WebView but keeps its saved state. */
    static class Tab {
        WebView wv;
        String url = "", title = "", group = "";
        boolean incognito, pinned, localDocument, privateWorld, pageCompleted, restoreScroll;
        int restoreX, restoreY;
        Bundle state;
        long permissionEpoch, lastActive = System.currentTimeMillis();
        final RedirectChain redirectChain = new RedirectChain();
        final NavigationRecovery recovery = new NavigationRecovery();
    }

    /** Preference keys that never go into a backup: run bookkeeping, crash records, held sessions and secrets. */
    static final Set<String> NOBK = new HashSet<>(Arrays.asList("p08Start", "p08Clean", "p08Pending", "p08JavaAt",
            "startAt", "crashAt", "crashLoop", "crashCount", "crashlog", "loopSafe", "safeSessionHeld", "safeTabsOriginal",
            "safeTabOriginalCur", "vPinH", "vPinS", "updateUrl"));
    SharedPreferences sp;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ArrayList<Tab> tabs = new ArrayList<>();
    int cur;
    Tab shownTab;
    JSONObject sites = new JSONObject();
    FrameLayout root, content, homeView;
    LinearLayout topBar, toolbar, topSuggBox;
    ScrollView topSuggSv;
    EditText urlEdit, homeSearch;
    GridLayout dial;
    Bitmap homeThumb;
    TriLine progress;
    TabDotsView dots;
    IconView siteIcon, reloadIcon;
    int inTop, suggSeq;
    boolean lockShowing, motionPaused = true, privateWorldActive, launch;
    String mobileUA = "";
    long privateSearchEpoch;
    final PrivateSession privateSession = new PrivateSession();
    PrivateWorldVault privateVault;
    SessionRecovery sessionRecovery;
    final ExternalWebQueue externalQueue = new ExternalWebQueue();
    Intent playerDl, lockedIntent;
    Dialog tabsDlg;
    TextView tabsHead;
    String tabFilter;
    volatile HttpURLConnection suggConn;
    Thread suggThread;
    View lockCover;
    final BroadcastReceiver screenOff = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // The private world locks whenever the screen goes off.
            if (privateWorldActive) leavePrivate();
            lockApp();
            if (loginManager != null) loginManager.screenOff();
            if (tools19 != null && tools19.vault != null) tools19.vault.lock();
            if (ocrUi != null) ocrUi.closePending();
        }
    };

    // ===== Lifecycle =====

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sp = getSharedPreferences("uct", MODE_PRIVATE);
        Crash.install(getApplicationContext());
        Crash.markStart(this);
        try { sites = new JSONObject(sp.getString("sites", "{}")); } catch (Exception e) { sites = new JSONObject(); }
        try { mobileUA = WebSettings.getDefaultUserAgent(this); } catch (Throwable ignored) {}
        if (sp.getBoolean("fullscreen", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Decided before tabs are restored or saved: a fresh install gets the welcome when the tour ends.
        Runnable welcome = sp.contains("tabs") || sp.contains("history") || sp.contains("theme") ? () -> t15().welcomeIfFresh() : () -> t15().welcome();
        safeStart();
        // A relaunch from Recents or a recreation repeats an old intent, which is not handled again.
        boolean fresh = saved == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
        // A start that carries its own request (a link, a share, a shortcut) restores silently instead of offering recovery.
        launch = fresh && external(getIntent());
        buildUi();
        sessionRecovery = new SessionRecovery(this);
        restoreTabs();
        launch = false;
        registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        if (fresh) handleIntent(getIntent());
        else PageMonitorLink.handle(this, null);
        Crash.showIfAny(this);
        if (!sp.getBoolean("onboarded", false)) new Onboard(this, welcome).show(root);
        else t15().welcomeIfFresh();
        lockApp();
        applySettingsAll();
        if (sp.contains("filterSrc") && System.currentTimeMillis() - sp.getLong("filterAutoCheck", 0) > 86400000L) updateFilters(true);
        // Watched pages are re-checked while the app is open (the labs switch decides).
        t13().startLoop();
        // Starts the engine so scheduled and queued downloads run while the app is open.
        DlEngine.get(this);
        OcrCore.register(new OcrTesseractEngine(this));
        // First reading of Android's traffic counters: the baseline for this session's data usage.
        updateData();
    }

    /** Safe mode holds the saved tabs aside so a page that crashed the app is not reopened; leaving safe mode puts them back. */
    void safeStart() {
        if (sp.getBoolean("safeMode", false)) {
            if (!sp.getBoolean("safeSessionHeld", false)) sp.edit().putString("safeTabsOriginal", sp.getString("tabs", "[]"))
                    .putInt("safeTabOriginalCur", sp.getInt("curTab", 0)).putBoolean("safeSessionHeld", true)
                    .putString("tabs", "[]").putInt("curTab", 0).commit();
            RabexToast.show(this, "Safe mode: your saved tabs are held until you leave Safe mode", Toast.LENGTH_LONG);
        } else if (sp.getBoolean("safeSessionHeld", false))
            sp.edit().putString("tabs", sp.getString("safeTabsOriginal", "[]")).putInt("curTab", sp.getInt("safeTabOriginalCur", 0))
                    .remove("safeTabsOriginal").remove("safeTabOriginalCur").remove("safeSessionHeld").commit();
    }

    @Override protected void onResume() {
        super.onResume();
        motionPaused = false;
        LogoSheen.resumed();
        t15().resumed();
        presentQueued();
        // Back from the player: the library that was left for it shows again at its old scroll.
        MediaLibrary.returnToLibrary(this);
        networkCenter().resume();
        dataUsage().resume();
        if (loginManager != null) loginManager.resumed();
        if (tools19 != null && tools19.vault != null) tools19.vault.resumed();
        if (updater != null) updater.resumed();
        // A newer release found while the offer could not show (locked, private) is offered now.
        if (betaAutoCheck != null) betaAutoCheck.offerPending();
    }

    @Override protected void onPause() {
        super.onPause();
        motionPaused = true;
        LogoSheen.paused();
        t15().paused();
        persistTabs();
        if (shieldStats != null) shieldStats.flush();
        // The settings search drops its query, closes and consumes pending history wipes while hidden.
        if (settingsHomeUi != null) settingsHomeUi.pause();
        if (scrollDiagnostics != null) scrollDiagnostics.stop("Stopped: app left");
        if (tapDiagnostics != null) tapDiagnostics.stop("Stopped: app left");
        if (netCenter != null) netCenter.pause();
        if (dataUsageCenter != null) dataUsageCenter.pause();
        updateData();
        if (loginManager != null) loginManager.background();
        // Automatic lock: a chosen import/export target is kept and finishes after the next unlock.
        if (tools19 != null && tools19.vault != null) tools19.vault.lock();
        // A running update download stops; its saved bytes are kept.
        if (updater != null) updater.pause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Private-world tab metadata is saved encrypted and locked whenever the app leaves the screen.
        if (privateWorldActive) leavePrivate();
        // The app lock shows again when the app comes back.
        lockApp();
        MediaLibrary.backgrounded(this);
        if (loginManager != null) loginManager.stopped();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (readAloudC != null) readAloudC.stop("Stopped");
        if (dlUi != null) dlUi.close();
        MediaLibrary.closeFor(this);
        if (tools19 != null && tools19.vault != null) tools19.vault.dispose();
        if (ocrUi != null) ocrUi.closePending();
        if (tools7 != null) tools7.closePdfs();
        try { unregisterReceiver(screenOff); } catch (Exception ignored) {}
        cancelSuggestionRequest();
        if (isFinishing() && sessionRecovery != null) sessionRecovery.cleanExit();
        for (Tab t : tabs) dropWebView(t);
        // Incognito tabs are never restored, so their profile session ends with the activity.
        privateSession.finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override protected void onActivityResult(int rq, int rs, Intent data) {
        super.onActivityResult(rq, rs, data);
        if (rq == 7701) { if (fileCb != null) fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(rs, data)); fileCb = null; return; }
        if (rq == 7710) { if (rs == RESULT_OK && data != null && data.getData() != null) exportBookmarks(data.getData()); return; }
        if (rq == 7711) { if (rs == RESULT_OK && data != null && data.getData() != null) importBookmarks(data.getData()); return; }
        if (rq == 7792) { if (rs == RESULT_OK) settingsHome().voice(data); return; }
        if (DownloadFileList.result(rq, rs, data)) return;
        if (rq == 7788) { exportStreamRecovery(rs, data); return; }
        if ((rq >= Tools7.RC_VIEW && rq <= Tools7.RC_VOICE) || rq == PdfWorkspace.MERGE) { t7().onResult(rq, rs, data); return; }
        // These handlers check for normal foreground browsing, which holds again once onResume has run.
        if (rq == 7750 || rq == ImageWorkspace.PICK_GALLERY || rq == ImageWorkspace.DELETE_LOCAL) { ui.post(() -> t10().onResult(rq, rs, data)); return; }
        if (rq == OcrUi.IMAGE || rq == OcrUi.PDF) { ocr().result(rq, rs, data); return; }
        if (rq == SCAN) { String s = rs == RESULT_OK && data != null ? data.getStringExtra("text") : null; if (s != null && !s.trim().isEmpty()) ui.post(() -> openUrl(s.trim())); return; }
        if (rq == LoginManager.EXPORT || rq == LoginAuth.REQUEST || rq == LoginManager.IMPORT) { logins().result(rq, rs, data); return; }
        if (rq >= RabexVaultUi.IMPORT && rq <= RabexVaultUi.PHONE) { if (tools19 != null && tools19.vault != null) tools19.vault.result(rq, rs, data); return; }
        if (rq == BACKUP_EXPORT) { if (rs == RESULT_OK && data != null && data.getData() != null) writeBackup(data.getData()); return; }
        if (rq == BACKUP_IMPORT) { if (rs == RESULT_OK && data != null && data.getData() != null) { Uri u = data.getData(); ui.post(() -> readBackup(u)); } return; }
        if (rq == 7760 || rq == 7761) { t14().onResult(rq, rs, data); return; }
    }

    @Override public void onRequestPermissionsResult(int rq, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rq, perms, res);
        if (pv().onPerm(rq, res)) return;
        // 21 video, 22 audio: asked by the library's "Allow access" button, which reloads its list.
        if (rq == 21 || rq == 22) { MediaLibrary.permissionsChanged(this); return; }
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // A password screen opening or closing over the browser moves the focus: the capture policy follows.
        if (watchingPasswords) applySecure();
        // Opted-in clipboard history reads the clipboard when the browser gets the focus back.
        if (has) t21().capture();
    }

    @Override public void onBackPressed() {
        if (lockShowing) { moveTaskToBack(true); return; }
        if (fsView != null) { exitFullscreen(); return; }
        if (topSuggSv != null && (topSuggSv.getVisibility() == View.VISIBLE || urlEdit.hasFocus())) { hideSugg(); urlEdit.clearFocus(); hideKb(); updateBar(); return; }
        Tab t = tab();
        // A page goes back in its history, then to Home; Home leaves the app.
        if (t != null && !t.url.isEmpty()) { goBack(); return; }
        super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && !tabs.isEmpty() && !lockShowing) {
            int k = BrowserKeys.action(e.getKeyCode(), e.isCtrlPressed(), e.isShiftPressed(), e.isAltPressed(), e.isMetaPressed());
            if (k != BrowserKeys.NONE && shortcut(k)) return true;
        }
        return super.dispatchKeyEvent(e);
    }

    boolean shortcut(int k) {
        Tab t = tab();
        switch (k) {
            case BrowserKeys.ADDRESS: urlEdit.requestFocus(); urlEdit.selectAll(); return true;
            case BrowserKeys.NEW: openNewTab(false); return true;
            case BrowserKeys.CLOSE: closeTab(cur); return true;
            case BrowserKeys.REOPEN: reopenClosed(0); return true;
            case BrowserKeys.FIND: if (t.wv == null) return false; t.wv.showFindDialog(null, true); return true;
            case BrowserKeys.RELOAD: reload(); return true;
            case BrowserKeys.NEXT: case BrowserKeys.PREV:
                if (tabs.size() < 2) return true;
                showTab((cur + (k == BrowserKeys.NEXT ? 1 : -1) + tabs.size()) % tabs.size()); return true;
        }
        return false;
    }

    /** Under memory pressure idle tabs sleep: their state is kept and the WebView freed. The current, pinned, private and local tabs stay awake. */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return;
        long idle = sp.getInt("hibMin", 0) * 60_000L, now = System.currentTimeMillis();
        for (Tab t : tabs) {
            if (t == tab() || t.pinned || t.incognito || t.privateWorld || t.localDocument || t.wv == null || now - t.lastActive < idle) continue;
            Bundle b = new Bundle();
            if (t.wv.saveState(b) != null) t.state = b;
            if (t.wv.getUrl() != null) t.url = t.wv.getUrl();
            dropWebView(t);
        }
    }

    // ===== Screen =====

    void buildUi() {
        float unit = getResources().getDisplayMetrics().density;
        root = new FrameLayout(this);
        root.setBackgroundColor(cBg());
        root.setOnApplyWindowInsetsListener((v, in) -> { inTop = in.getSystemWindowInsetTop(); return v.onApplyWindowInsets(in); });
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(8), dp(6), dp(6), dp(6));
        topBar.setBackground(new BrowserChromeFinish(dark(), false, unit, 0));
        siteIcon = new IconView(this, "web", cSub()).stroke(1.7f);
        siteIcon.setPadding(dp(4), dp(4), dp(4), dp(4));
        siteIcon.setOnClickListener(v -> { Tab t = tab(); if (t != null && t.url.startsWith("http")) showSiteSettings(hostOf(t.url)); });
        siteIcon.setOnLongClickListener(v -> { new Tools8(this).navHistory(); return true; });
        topBar.addView(siteIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        urlEdit = new EditText(this);
        urlEdit.setSingleLine(true);
        urlEdit.setTextSize(14);
        urlEdit.setTextColor(cText());
        urlEdit.setHintTextColor(cSub());
        urlEdit.setSelectAllOnFocus(true);
        urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlEdit.setPadding(dp(14), dp(8), dp(14), dp(8));
        urlEdit.setBackground(new BrowserChromeFinish.Address(dark(), unit));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, dp(40), 1);
        ep.leftMargin = ep.rightMargin = dp(4);
        topBar.addView(urlEdit, ep);
        reloadIcon = new IconView(this, "reload", cText()).stroke(1.7f);
        reloadIcon.setPadding(dp(7), dp(7), dp(7), dp(7));
        reloadIcon.setOnClickListener(v -> reload());
        rip(reloadIcon);
        topBar.addView(reloadIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        frame.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
        progress = new TriLine(this);
        frame.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        content = new FrameLayout(this);
        frame.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        dots = new TabDotsView(this);
        frame.addView(dots, new LinearLayout.LayoutParams(-1, dp(10)));
        // A horizontal fling across the bottom bar switches to the next or previous tab.
        GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                if (a == null || tabs.size() < 2 || Math.abs(b.getX() - a.getX()) < dp(60) || Math.abs(vx) < Math.abs(vy) * 1.5f) return false;
                showTab((cur + (b.getX() < a.getX() ? 1 : -1) + tabs.size()) % tabs.size()); return true;
            }
        });
        toolbar = new LinearLayout(this) {
            @Override public boolean dispatchTouchEvent(MotionEvent e) { swipe.onTouchEvent(e); return super.dispatchTouchEvent(e); }
        };
        toolbar.setBackground(new BrowserChromeFinish(dark(), false, unit, 0));
        frame.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(barSz() == 0 ? 46 : 56)));
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        topSuggBox = new LinearLayout(this);
        topSuggBox.setOrientation(LinearLayout.VERTICAL);
        topSuggSv = new ScrollView(this);
        topSuggSv.addView(topSuggBox);
        topSuggSv.setBackground(round(cCard(), 16));
        topSuggSv.setElevation(dp(8));
        topSuggSv.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp2 = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        sp2.leftMargin = sp2.rightMargin = dp(8);
        root.addView(topSuggSv, sp2);
        urlEdit.setOnEditorActionListener((v, id, e) -> { submit(urlEdit.getText().toString()); return true; });
        // Focus shows the copy/paste/share row; typing replaces it with suggestions.
        urlEdit.setOnFocusChangeListener((v, has) -> { if (has) AddressActions.show(this); else { hideSugg(); updateBar(); } });
        urlEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { if (urlEdit.hasFocus()) suggest(s.toString()); }
        });
        buildHome();
        rebuildToolbar();
        setContentView(root);
    }

    /** The bottom bar, from the ids ToolbarEditor keeps. */
    void rebuildToolbar() {
        if (toolbar == null) return;
        toolbar.getLayoutParams().height = dp(barSz() == 0 ? 46 : 56);
        toolbar.removeAllViews();
        for (String id : ToolbarEditor.barItems(sp)) {
            View b = RabexTabsDock.button(this, ToolbarEditor.icon(id), ToolbarEditor.label(id), v -> barAction(id));
            // Long-press on Back and Forward lists this tab's earlier or later pages.
            if (id.equals("back") || id.equals("forward")) b.setOnLongClickListener(v -> { t21().navList(id.equals("back") ? 1 : 2); return true; });
            toolbar.addView(b);
        }
    }

    void barAction(String id) {
        Tab t = tab();
        switch (id) {
            case "back": goBack(); break;
            case "forward": goForward(); break;
            case "reload": reload(); break;
            case "home": goHome(); break;
            case "tabs": showTabsNow(); break;
            case "share": if (t != null && t.url.startsWith("http")) shareText(t.title.isEmpty() ? hostOf(t.url) : t.title, t.url); else RabexToast.show(this, "Open a page first", Toast.LENGTH_SHORT); break;
            case "tools": showTools(); break;
            default: showMenu();
        }
    }

    /** Home: wallpaper, logo, search box with DO and voice, Speed Dial and the Home cards. */
    void buildHome() {
        if (homeView != null && homeView.getParent() != null) ((ViewGroup) homeView.getParent()).removeView(homeView);
        homeView = new FrameLayout(this);
        homeView.addView(wallpaper(), new FrameLayout.LayoutParams(-1, -1));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(18), dp(8), dp(18), dp(24));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (privateWorldActive) {
            TextView leave = tv("Leave Private Space", 13, 0xFFFFFFFF);
            leave.setPadding(dp(14), dp(8), dp(14), dp(8));
            leave.setBackground(round(0xFF5B3FC4, 18));
            leave.setOnClickListener(v -> leavePrivate());
            top.addView(leave);
        } else {
            IconView incog = new IconView(this, "incog", cText()).stroke(1.7f);
            incog.setPadding(dp(8), dp(8), dp(8), dp(8));
            incog.setOnClickListener(v -> openNewTab(true));
            rip(incog);
            top.addView(incog, new LinearLayout.LayoutParams(dp(42), dp(42)));
        }
        col.addView(top, new LinearLayout.LayoutParams(-1, -2));
        LogoSheen mark = new LogoSheen(this, R.drawable.rabex_clean_mark, false);
        col.addView(mark, new LinearLayout.LayoutParams(dp(72), dp(72)));
        WordmarkView word = new WordmarkView(this);
        int wall = WallpaperPolicy.resolve(sp.getInt("wall", 0));
        word.darkBg = dark() || privateWorldActive || wall > 101 || (wall != 0 && wall < 101 && Color.luminance(sp.getInt("wallColor", cBg())) < .4f);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(dp(220), -2);
        wp.topMargin = dp(6);
        col.addView(word, wp);
        LinearLayout search = new LinearLayout(this);
        search.setGravity(Gravity.CENTER_VERTICAL);
        RabexSearchSurface box = new RabexSearchSurface();
        box.setColor(cCard()); box.setCornerRadius(dp(26)); box.setStroke(Math.max(1, dp(1)), dark() ? 0xFF2A4055 : 0xFFDCE8F5);
        search.setBackground(box);
        search.setPadding(dp(14), 0, dp(6), 0);
        search.addView(new IconView(this, "search", cSub()).stroke(1.7f), new LinearLayout.LayoutParams(dp(20), dp(20)));
        homeSearch = new EditText(this);
        homeSearch.setHint(privateWorldActive ? "Search privately" : "Search or type web address");
        homeSearch.setSingleLine(true);
        homeSearch.setTextSize(15);
        homeSearch.setTextColor(cText());
        homeSearch.setHintTextColor(cSub());
        homeSearch.setBackgroundColor(0);
        homeSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        homeSearch.setImeOptions(EditorInfo.IME_ACTION_GO);
        homeSearch.setOnEditorActionListener((v, id, e) -> { String q = homeSearch.getText().toString(); homeSearch.setText(""); submit(q); return true; });
        search.addView(homeSearch, new LinearLayout.LayoutParams(0, dp(52), 1));
        IconView mic = new IconView(this, "mic", cSub()).stroke(1.7f);
        mic.setPadding(dp(8), dp(8), dp(8), dp(8));
        mic.setOnClickListener(v -> t7().voice());
        search.addView(mic, new LinearLayout.LayoutParams(dp(40), dp(40)));
        if (!privateWorldActive) {
            TextView go = tv("DO", 13, 0xFFFFFFFF);
            go.setTypeface(Typeface.DEFAULT_BOLD);
            go.setGravity(Gravity.CENTER);
            go.setBackground(round(0xFFFF9A00, 18));
            go.setContentDescription("Command Center");
            go.setOnClickListener(v -> commandCenter());
            search.addView(go, new LinearLayout.LayoutParams(dp(44), dp(36)));
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(54));
        bp.topMargin = dp(18);
        col.addView(search, bp);
        dial = new GridLayout(this);
        LinearLayout.LayoutParams dpl = new LinearLayout.LayoutParams(-1, -2);
        dpl.topMargin = dp(18);
        col.addView(dial, dpl);
        fillDial();
        LinearLayout cards = t15().box();
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.topMargin = dp(14);
        col.addView(cards, cl);
        col.addView(experience().homeEntry());
        t15().refresh();
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        homeView.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Private world: its own pattern. Otherwise pref "wall": 0 the wave backdrop, 101 and up a live skin (not in safe mode), any other choice the colour "wallColor". */
    View wallpaper() {
        View v;
        int w = WallpaperPolicy.resolve(sp.getInt("wall", 0));
        if (privateWorldActive) { v = new View(this); v.setBackground(new PrivatePattern(dark(), dp(18))); }
        else if (w == 0 || (w >= 101 && sp.getBoolean("safeMode", false))) { WaveBg bg = new WaveBg(this); bg.dark = dark(); v = bg; }
        else if (w >= 101) v = new LiveBg(this, w);
        else { v = new View(this); v.setBackgroundColor(sp.getInt("wallColor", cBg())); }
        return v;
    }

    /** Speed Dial from pref "dial" ({url,title}); "dialInit" records that the starter tiles were added once. */
    void fillDial() {
        if (dial == null) return;
        dial.removeAllViews();
        int cols = Math.max(3, Math.min(6, sp.getInt("dialCols", 4)));
        dial.setColumnCount(cols);
        JSONArray a = arr("dial");
        if (a.length() == 0 && !sp.getBoolean("dialInit", false)) {
            String[][] seed = {{"Google", "https://www.google.com"}, {"YouTube", "https://m.youtube.com"}, {"Wikipedia", "https://www.wikipedia.org"},
                    {"Amazon", "https://www.amazon.com"}, {"Instagram", "https://www.instagram.com"}, {"X", "https://x.com"}};
            try { for (String[] s : seed) a.put(new JSONObject().put("title", s[0]).put("url", s[1])); } catch (Exception ignored) {}
            save("dial", a);
            sp.edit().putBoolean("dialInit", true).apply();
        }
        int w = (getResources().getDisplayMetrics().widthPixels - dp(36)) / cols;
        for (int i = 0; i <= a.length(); i++) {
            JSONObject o = i < a.length() ? a.optJSONObject(i) : null;
            if (i < a.length() && o == null) continue;
            String url = o == null ? "" : o.optString("url"), title = o == null ? "Add" : o.optString("title", hostOf(url));
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(0, dp(8), 0, dp(8));
            String host = hostOf(url), icon = o == null ? "plus" : host.contains("instagram") ? "insta" : host.equals("x.com") || host.contains("twitter") ? "x"
                    : host.contains("amazon") ? "amazon" : host.contains("youtube") ? "play" : host.contains("wikipedia") ? "book" : null;
            View glyph;
            if (icon != null) { IconView iv = new IconView(this, icon, cText()).stroke(1.7f); iv.setPadding(dp(12), dp(12), dp(12), dp(12)); glyph = iv; }
            else { TextView l = tv(title.isEmpty() ? "?" : title.substring(0, 1).toUpperCase(), 18, cText()); l.setGravity(Gravity.CENTER); l.setTypeface(Typeface.DEFAULT_BOLD); glyph = l; }
            glyph.setBackground(round(cChip(), 24));
            tile.addView(glyph, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView name = tv(title, 11.5f, cText());
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            name.setPadding(dp(2), dp(4), dp(2), 0);
            tile.addView(name, new LinearLayout.LayoutParams(-1, -2));
            tile.setContentDescription(o == null ? "Add shortcut" : title);
            rip(tile);
            final int idx = i;
            if (o == null) tile.setOnClickListener(v -> editDial(-1));
            else {
                tile.setOnClickListener(v -> openUrl(url));
                tile.setOnLongClickListener(v -> { dialMenu(idx); return true; });
            }
            dial.addView(tile, new GridLayout.LayoutParams(new ViewGroup.LayoutParams(w, -2)));
        }
    }

    void dialMenu(int i) {
        JSONObject o = arr("dial").optJSONObject(i);
        if (o == null) return;
        ab().setTitle("Shortcut").setItems(new String[]{"Open in new tab", "Edit", "Remove"}, (d, w) -> {
            if (w == 0) openInNewTab(o.optString("url"), false);
            else if (w == 1) editDial(i);
            else { JSONArray a = arr("dial"), n = new JSONArray(); for (int k = 0; k < a.length(); k++) if (k != i) n.put(a.opt(k)); save("dial", n); fillDial(); }
        }).show();
    }

    void editDial(int i) {
        JSONObject o = i < 0 ? new JSONObject() : arr("dial").optJSONObject(i);
        if (o == null) return;
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = new EditText(this), addr = new EditText(this);
        name.setHint("Name"); addr.setHint("Web address");
        name.setSingleLine(true); addr.setSingleLine(true);
        name.setText(o.optString("title")); addr.setText(o.optString("url"));
        b.addView(name); b.addView(addr);
        ab().setTitle("Add or edit shortcut").setView(b).setPositiveButton("Save", (d, w) -> {
            String r = HomepageGate.resolve(addr.getText().toString()), u = r == null ? "" : ExternalUrl.valid(r);
            if (u.isEmpty()) { RabexToast.show(this, "Enter a web address", Toast.LENGTH_SHORT); return; }
            String t = name.getText().toString().trim();
            try {
                JSONArray a = arr("dial");
                JSONObject n = new JSONObject().put("title", t.isEmpty() ? hostOf(u) : t.length() > 40 ? t.substring(0, 40) : t).put("url", u);
                if (i < 0) a.put(n); else a.put(i, n);
                save("dial", a); fillDial();
            } catch (Exception ignored) {}
        }).setNegativeButton("Cancel", null).show();
    }

    /** Draws a view at half size for tab previews. */
    Bitmap capture(View v) {
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) return null;
        try {
            Bitmap b = RabexSnapshots.directHalf(v.getWidth(), v.getHeight());
            Canvas c = new Canvas(b);
            c.scale(b.getWidth() / (float) v.getWidth(), b.getHeight() / (float) v.getHeight());
            v.draw(c);
            return b;
        } catch (Throwable e) { return null; }
    }

    /** Keeps the preview of what the shown tab displays: its page, or Home. */
    void snapshotShown() {
        Tab t = shownTab;
        if (t == null) return;
        if (homeView.getParent() == content) { Bitmap b = capture(homeView); if (b != null) homeThumb = b; }
        else if (t.wv != null && t.wv.getParent() == content) RabexSnapshots.put(t, capture(t.wv));
    }

    // ===== Address bar =====

    /** Refreshes the bar for the shown tab: address, site icon, hint, progress and tab dots. Call it after the page's address or title changes. */
    void updateBar() {
        Tab t = tab();
        if (t == null || urlEdit == null) return;
        String u = t.wv != null && t.wv.getUrl() != null && !t.url.isEmpty() ? t.wv.getUrl() : t.url;
        String shown = t.localDocument ? t.title : u;
        if (!urlEdit.hasFocus() && !shown.equals(urlEdit.getText().toString())) urlEdit.setText(shown);
        urlEdit.setHint(privateWorldActive ? "Private Space" : t.incognito ? "Private browsing (incognito)" : "Search or type web address");
        // Private input asks the keyboard not to learn from it.
        urlEdit.setImeOptions(EditorInfo.IME_ACTION_GO | (t.incognito || privateWorldActive ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0));
        siteIcon.set(t.incognito || privateWorldActive ? "incog" : u.startsWith("https://") ? "lock" : "web", cSub());
        boolean loading = t.wv != null && !t.url.isEmpty() && t.wv.getProgress() < 100;
        reloadIcon.set(loading ? "close" : "reload", cText());
        reloadIcon.setContentDescription(loading ? "Stop" : "Reload");
        progress.loading(loading);
        if (loading) progress.setProgress(t.wv.getProgress());
        dots.setTabs(tabs.size(), cur, FeatureTheme.accent(this, 12), dark() ? 0x55FFFFFF : 0x33000000);
    }

    void submit(String text) {
        String q = text == null ? "" : text.trim();
        if (q.isEmpty()) return;
        hideSugg();
        if (new Tools8(this).command(q)) return;
        openUrl(q);
    }

    /** Typed text: an address loads as it is, anything else through the search engine. Only http(s) pages load. */
    void openUrl(String raw) {
        String r = HomepageGate.resolve(raw);
        if (r == null) return;
        String url = r.startsWith("search:") ? searchUrl(r.substring(7)) : r;
        if (!url.matches("(?i)^https?://.*")) { RabexToast.show(this, "Only web (http/https) addresses open here", Toast.LENGTH_SHORT); return; }
        if (tabs.isEmpty()) { tabs.add(newTabObject(false)); cur = 0; }
        Tab t = tab();
        hideSugg();
        if (urlEdit.hasFocus()) { urlEdit.clearFocus(); hideKb(); }
        t.url = url; t.permissionEpoch++; t.pageCompleted = false; t.state = null; t.localDocument = false;
        t.redirectChain.reset(); t.recovery.clear();
        if (t.wv == null) t.wv = makeWebView(t, t.incognito);
        t.wv.loadUrl(url);
        if (t == shownTab) present(t); else showTab(cur);
        sessionRecovery.queue();
    }

    String searchUrl(String q) {
        String u = new Tools8(this).searchUrl(q);
        return u != null ? u : "https://www.google.com/search?q=" + Uri.encode(q);
    }

    void suggest(String text) {
        suggSeq++;
        cancelSuggestionRequest();
        if (!urlEdit.hasFocus() || tabs.isEmpty()) { hideSugg(); return; }
        String q = text.trim();
        // An empty field shows the copy/paste/share row.
        if (q.isEmpty()) { AddressActions.show(this); return; }
        topSuggBox.removeAllViews();
        String r = HomepageGate.resolve(q);
        sRowAct(topSuggBox, (r != null && !r.startsWith("search:") ? "Go to  " : "Search  ") + q, () -> submit(q));
        t15().extraSugg(topSuggBox, q.toLowerCase());
        for (Index.Entry e : new Index(this).search(q, 4))
            if (!"Tab".equals(e.type) && e.open != null) sRowAct(topSuggBox, e.type + ":  " + (e.title.isEmpty() ? e.url : e.title), e.open);
        showSugg();
        Tab t = tab();
        if (sp.getBoolean("onlineSuggestions", false) && !t.incognito && !privateWorldActive && q.length() <= 120 && !q.startsWith("@")) fetchSugg(q, suggSeq);
    }

    /** Online suggestions from the default engine's provider; a newer keystroke (suggSeq) drops the answer. */
    void fetchSugg(String q, int seq) {
        String engine = new Tools8(this).defName();
        String base = engine.equals("DuckDuckGo") ? "https://duckduckgo.com/ac/?type=list&q=" : engine.equals("Bing") ? "https://www.bing.com/osjson.aspx?query="
                : "https://suggestqueries.google.com/complete/search?client=firefox&q=";
        Thread th = new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + Uri.encode(q)).openConnection();
                suggConn = c;
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > 65536) break; out.write(b, 0, n); } }
                JSONArray list = new JSONArray(out.toString("UTF-8")).getJSONArray(1);
                ArrayList<String> found = new ArrayList<>();
                for (int i = 0; i < list.length() && found.size() < 5; i++) if (!list.optString(i).isEmpty()) found.add(list.optString(i));
                ui.post(() -> {
                    if (seq != suggSeq || !urlEdit.hasFocus()) return;
                    for (String s : found) sRowAct(topSuggBox, "\uD83D\uDD0D  " + s, () -> submit(s));
                });
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }, "rabex-suggest");
        suggThread = th;
        th.start();
    }

    void cancelSuggestionRequest() {
        HttpURLConnection c = suggConn;
        suggConn = null;
        if (c != null) new Thread(c::disconnect).start();
        if (suggThread != null) { suggThread.interrupt(); suggThread = null; }
    }

    void showSugg() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) topSuggSv.getLayoutParams();
        p.topMargin = topBar.getBottom() + dp(4);
        topSuggSv.setLayoutParams(p);
        topSuggSv.setVisibility(View.VISIBLE);
    }

    void hideSugg() {
        if (topSuggSv == null) return;
        suggSeq++;
        cancelSuggestionRequest();
        topSuggSv.setVisibility(View.GONE);
        topSuggBox.removeAllViews();
    }

    // ===== Navigation =====

    void goBack() {
        Tab t = tab();
        if (t == null) return;
        if (t.wv != null && t.wv.canGoBack()) { t.wv.goBack(); return; }
        if (!t.url.isEmpty()) goHome();
    }

    void goForward() { Tab t = tab(); if (t != null && t.wv != null && t.wv.canGoForward()) t.wv.goForward(); }

    void reload() {
        Tab t = tab();
        if (t == null || t.wv == null || t.url.isEmpty()) return;
        if (t.wv.getProgress() < 100) t.wv.stopLoading(); else t.wv.reload();
        updateBar();
    }

    /** Shows Home in the current tab; the tab's page and its WebView are dropped. */
    void goHome() {
        Tab t = tab();
        if (t == null) return;
        dropWebView(t);
        t.url = ""; t.title = ""; t.state = null; t.localDocument = false; t.permissionEpoch++;
        present(t);
        sessionRecovery.queue();
    }

    /** The homepage pref for new tabs, when it is a loadable web address. */
    String homepage() {
        String r = HomepageGate.resolve(sp.getString("homepage", ""));
        return r == null || r.startsWith("search:") || !HomepageGate.loadable(r) ? null : r;
    }

    // ===== Intents =====

    boolean external(Intent in) {
        if (in == null) return false;
        String a = in.getAction();
        return (Intent.ACTION_VIEW.equals(a) && in.getData() != null) || Intent.ACTION_SEND.equals(a)
                || "uct.OPEN_DOWNLOADS".equals(a) || "com.privonex.ucturbo.PMON_UPDATE".equals(a);
    }

    void handleIntent(Intent in) {
        // Called for every intent: it also keeps the page monitor scheduled.
        if (PageMonitorLink.handle(this, in) || in == null) return;
        // The player's "download this" hands back a single-use token; it is opened once the screen is back.
        if (in.hasExtra("playerDownloadToken")) { playerDl = in; presentQueued(); return; }
        String a = in.getAction();
        // Downloads and shares open pages over the app: while the app lock shows they wait for the unlock.
        if (lockShowing && ("uct.OPEN_DOWNLOADS".equals(a) || Intent.ACTION_SEND.equals(a))) { lockedIntent = in; return; }
        if ("uct.OPEN_DOWNLOADS".equals(a)) showDownloads();
        else if (Intent.ACTION_SEND.equals(a)) t21().receiveShare(in);
        else if (Intent.ACTION_VIEW.equals(a) && in.getData() != null) {
            Uri u = in.getData();
            if (in.getBooleanExtra("pwa", false)) openWebApp(u.toString());
            else if ("content".equalsIgnoreCase(u.getScheme())) openLocal(u, in.getType());
            else openExternalUrl(u.toString());
        }
    }

    /** A link from outside: web addresses wait in the queue and open in new tabs once the screen is ready; other schemes go to another app after asking. */
    void openExternalUrl(String url) {
        String u = ExternalUrl.valid(url);
        if (u.isEmpty()) {
            Uri uri = Uri.parse(url == null ? "" : url.trim());
            if (!ExternalNavigation.target(uri.getScheme())) { RabexToast.show(this, "This link type is blocked", Toast.LENGTH_SHORT); return; }
            PlainPopupCard.present(this, ab(), "Open in another app?", uri.getScheme() + ": links are handled outside Rabex Browser.")
                    .setPositiveButton("Open", (d, w) -> {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
                        catch (Exception e) { RabexToast.show(this, "No app can open this link", Toast.LENGTH_SHORT); }
                    }).setNegativeButton("Cancel", null).show();
            return;
        }
        if (!externalQueue.receive(u)) { RabexToast.show(this, "Too many links are waiting to open", Toast.LENGTH_SHORT); return; }
        presentQueued();
    }

    void presentQueued() {
        if (motionPaused || lockShowing || tabs.isEmpty() || isFinishing()) return;
        Intent p = playerDl;
        playerDl = null;
        if (p != null) PlayerDownloadBridge.open(this, p.getStringExtra("playerDownloadToken"), p.getStringExtra("playerDownloadSource"), p.getStringExtra("playerDownloadTitle"));
        for (String u; (u = externalQueue.first()) != null; ) {
            if (privateWorldActive) leavePrivate();
            // A lone blank Home tab (a fresh start) takes the link itself.
            if (tabs.size() != 1 || !tab().url.isEmpty() || tab().incognito) newTab(false);
            openUrl(u);
            externalQueue.presented(u);
        }
    }

    /** A web-app shortcut opens in its own tab: the tab already on that site, else a new one. */
    void openWebApp(String url) {
        String u = ExternalUrl.valid(url);
        if (u.isEmpty()) return;
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            if (!t.incognito && !t.privateWorld && !t.url.isEmpty() && hostOf(t.url).equals(hostOf(u))) { showTab(i); return; }
        }
        newTab(false);
        openUrl(u);
    }

    /** content: documents from other apps; HTML opens as a local document tab, PDF in the PDF viewer. */
    void openLocal(Uri u, String type) {
        if (!AndroidInputPolicy.content(u.getScheme(), u.getAuthority(), getPackageName())) { RabexToast.show(this, "This file cannot be opened", Toast.LENGTH_SHORT); return; }
        String mime = type != null ? type : getContentResolver().getType(u);
        if ("application/pdf".equalsIgnoreCase(mime)) { t7().viewPdf(u); return; }
        if (!LocalHtml.mime(mime)) { RabexToast.show(this, "Only web pages (HTML) and PDF files open here", Toast.LENGTH_SHORT); return; }
        new Thread(() -> {
            try {
                String html = LocalHtml.read(getContentResolver().openInputStream(u));
                ui.post(() -> {
                    if (isDestroyed()) return;
                    Tab t = newTabObject(false);
                    t.localDocument = true; t.url = u.toString();
                    t.title = u.getLastPathSegment() == null ? "Local page" : u.getLastPathSegment();
                    t.wv = makeWebView(t, false);
                    t.wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    tabs.add(t);
                    showTab(tabs.size() - 1);
                });
            } catch (Exception e) { ui.post(() -> RabexToast.show(this, "Could not open this page: " + e.getMessage(), Toast.LENGTH_LONG)); }
        }, "rabex-local").start();
    }

    // ===== Tabs =====

    Tab tab() { return tabs.isEmpty() ? null : tabs.get(Math.max(0, Math.min(cur, tabs.size() - 1))); }

    Tab newTabObject(boolean incognito) { Tab t = new Tab(); t.incognito = incognito; t.privateWorld = privateWorldActive; return t; }

    /** Adds a tab at the end and shows it on Home. */
    Tab newTab(boolean incognito) {
        Tab t = newTabObject(incognito);
        tabs.add(t);
        showTab(tabs.size() - 1);
        return t;
    }

    /** A new tab asked for by the user: the homepage pref applies to normal new tabs. */
    void openNewTab(boolean incognito) {
        newTab(incognito);
        String hp = homepage();
        if (!incognito && hp != null) openUrl(hp);
    }

    void openInNewTab(String url, boolean background) {
        if (!background) { newTab(false); openUrl(url); return; }
        String r = HomepageGate.resolve(url);
        String u = r == null ? "" : r.startsWith("search:") ? searchUrl(r.substring(7)) : r;
        if (!u.matches("(?i)^https?://.*")) return;
        Tab t = newTabObject(false);
        t.url = u;
        tabs.add(t);
        RabexToast.show(this, "Opened in background", Toast.LENGTH_SHORT);
        refreshTabs();
    }

    void showTab(int i) {
        if (tabs.isEmpty()) return;
        i = Math.max(0, Math.min(i, tabs.size() - 1));
        Tab t = tabs.get(i), old = shownTab;
        if (old != null && old != t && tabs.contains(old)) snapshotShown();
        if (urlEdit.hasFocus()) { urlEdit.clearFocus(); hideKb(); }
        hideSugg();
        cur = i;
        t.lastActive = System.currentTimeMillis();
        present(t);
        ScreenshotPolicy.browserWindow(getWindow(), lockShowing || privateWorldActive || t.incognito || sp.getBoolean("secureWin", false));
        t15().activeTabChanged(t.incognito || privateWorldActive);
        sessionRecovery.queue();
        applyNight(t);
        if (scrollDiagnostics != null) scrollDiagnostics.stop("Stopped: page/tab changed");
        if (tapDiagnostics != null) tapDiagnostics.stop("Stopped: tab changed");
        // The button belongs to the page it was found on: hidden on every switch, and the shown tab's
        // finished page is collected again in the background.
        fab(false);
        if (t.pageCompleted) mediaQuality().collect(t, false);
    }

    /** Puts the tab's view in the content area: Home for an empty address, else its WebView (created or woken here). */
    void present(Tab t) {
        for (int k = content.getChildCount() - 1; k >= 0; k--) {
            View v = content.getChildAt(k);
            if (v == homeView || v instanceof WebView) content.removeViewAt(k);
        }
        shownTab = t;
        if (t.url.isEmpty()) {
            content.addView(homeView, 0, new FrameLayout.LayoutParams(-1, -1));
            fillDial();
            t15().refresh();
        } else {
            if (t.wv == null) {
                t.wv = makeWebView(t, t.incognito);
                // A sleeping or restored tab comes back from its saved state, else from its address.
                if (t.state == null || t.wv.restoreState(t.state) == null) t.wv.loadUrl(t.url);
                t.state = null;
            }
            if (t.wv.getParent() != null) ((ViewGroup) t.wv.getParent()).removeView(t.wv);
            content.addView(t.wv, 0, new FrameLayout.LayoutParams(-1, -1));
        }
        updateBar();
    }

    void dropWebView(Tab t) {
        if (t.wv == null) return;
        WebView w = t.wv;
        t.wv = null;
        if (w.getParent() != null) ((ViewGroup) w.getParent()).removeView(w);
        privateSession.destroy(w);
        w.destroy();
    }

    void closeTab(int i) {
        if (i < 0 || i >= tabs.size()) return;
        Tab t = tabs.remove(i);
        boolean current = t == shownTab;
        if (!t.incognito && !t.localDocument && !t.privateWorld && t.url.startsWith("http")) rememberClosed(t);
        if (current) shownTab = null;
        dropWebView(t);
        RabexSnapshots.remove(t);
        t.permissionEpoch++;
        t.state = null;
        if (t.incognito) {
            boolean more = false;
            for (Tab o : tabs) more |= o.incognito;
            // Closing the last incognito tab ends its profile session.
            if (!more) { privateSession.finish(); privateSearchEpoch++; }
        }
        if (tabs.isEmpty()) tabs.add(newTabObject(false));
        if (i < cur) cur--;
        if (cur >= tabs.size()) cur = tabs.size() - 1;
        if (current || shownTab == null) showTab(cur); else updateBar();
        sessionRecovery.queue();
    }

    void rememberClosed(Tab t) {
        try {
            JSONArray a = arr("closedTabs"), n = new JSONArray();
            // Newest last, at most 30.
            for (int k = Math.max(0, a.length() - 29); k < a.length(); k++) n.put(a.opt(k));
            n.put(new JSONObject().put("url", t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url).put("title", t.title).put("t", System.currentTimeMillis()));
            save("closedTabs", n);
        } catch (Exception ignored) {}
    }

    /** Reopens the n-th most recently closed tab. */
    void reopenClosed(int n) {
        JSONArray a = arr("closedTabs");
        int i = a.length() - 1 - n;
        JSONObject o = i >= 0 ? a.optJSONObject(i) : null;
        if (o == null) { RabexToast.show(this, "No recently closed tabs", Toast.LENGTH_SHORT); return; }
        if (privateWorldActive) return;
        JSONArray rest = new JSONArray();
        for (int k = 0; k < a.length(); k++) if (k != i) rest.put(a.opt(k));
        save("closedTabs", rest);
        newTab(false);
        openUrl(o.optString("url"));
    }

    void closedDlg() {
        if (privateWorldActive) { unavailableFeature("Recently closed", "Normal closed tabs are not shown in Private Space."); return; }
        JSONArray a = arr("closedTabs");
        if (a.length() == 0) { RabexToast.show(this, "No recently closed tabs", Toast.LENGTH_SHORT); return; }
        String[] items = new String[a.length()];
        for (int n = 0; n < items.length; n++) {
            JSONObject o = a.optJSONObject(a.length() - 1 - n);
            String u = o == null ? "" : o.optString("url");
            items[n] = (o == null || o.optString("title").isEmpty() ? hostOf(u) : o.optString("title")) + "\n" + hostOf(u);
        }
        ab().setTitle("Recently closed").setItems(items, (d, w) -> reopenClosed(w))
                .setNeutralButton("Clear list", (d, w) -> save("closedTabs", new JSONArray()))
                .setNegativeButton("Close", null).show();
    }

    boolean tabMotionAllowed() { return !lockShowing && !motionPaused && !isFinishing() && !isDestroyed(); }

    /** Stops everything still pending on a view tree that is being taken down: input, animations and focus. */
    void cancelTabDescendants(View v) {
        if (v == null) return;
        v.cancelPendingInputEvents();
        v.animate().cancel();
        v.clearAnimation();
        if (v.hasFocus()) v.clearFocus();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cancelTabDescendants(((ViewGroup) v).getChildAt(i));
    }

    /** The tab switcher: RabexSmoothTabs cards, group chips and the dock. */
    void showTabsNow() {
        if (!tabMotionAllowed() || tabs.isEmpty()) return;
        snapshotShown();
        if (tabsDlg != null) tabsDlg.dismiss();
        Dialog d = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        tabsDlg = d;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(cBg());
        TextView head = tv("", 17, cText());
        tabsHead = head;
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(dp(18), dp(14), dp(18), dp(6));
        col.addView(head);
        List<String> groups = groupNames();
        if (tabFilter != null && !groups.contains(tabFilter)) tabFilter = null;
        if (!groups.isEmpty()) {
            LinearLayout chips = new LinearLayout(this);
            chips.setPadding(dp(12), 0, dp(12), dp(6));
            ArrayList<String> names = new ArrayList<>(groups);
            names.add(0, null);
            for (String g : names) {
                TextView c = tv(g == null ? "All tabs" : t15().gdot(g) + g, 12.5f, cText());
                c.setPadding(dp(12), dp(6), dp(12), dp(6));
                c.setBackground(round(TextUtils.equals(g, tabFilter) ? (FeatureTheme.accent(this, 12) & 0xFFFFFF) | 0x55000000 : cChip(), 14));
                c.setOnClickListener(v -> { tabFilter = g; showTabsNow(); });
                if (g != null) c.setOnLongClickListener(v -> { groupMenu(g); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.rightMargin = dp(6);
                chips.addView(c, lp);
            }
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(chips);
            col.addView(hs);
        }
        ArrayList<Tab> shown = new ArrayList<>();
        for (Tab t : tabs) if (tabFilter == null || tabFilter.equals(t.group)) shown.add(t);
        RabexSmoothTabs list = new RabexSmoothTabs(this, shown, this);
        head.setText(countText(shown.size()));
        col.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout dock = new LinearLayout(this);
        dock.setBackground(new TabRackFinish(this, 0, 0));
        dock.setPadding(dp(8), dp(6), dp(8), dp(12));
        dock.addView(RabexTabsDock.button(this, "plus", "New tab", v -> { d.dismiss(); openNewTab(false); }));
        if (!privateWorldActive) dock.addView(RabexTabsDock.button(this, "incog", "Incognito", v -> { d.dismiss(); openNewTab(true); }));
        dock.addView(RabexTabsDock.button(this, "lines", "Manage", v -> TabManagerSheet.show(this)));
        if (!privateWorldActive) dock.addView(RabexTabsDock.button(this, "clock", "Closed", v -> closedDlg()));
        dock.addView(RabexTabsDock.button(this, "close", "Done", v -> d.dismiss()));
        col.addView(dock, new LinearLayout.LayoutParams(-1, dp(barSz() == 0 ? 62 : 72)));
        d.setContentView(col);
        getWindowColors(d);
        // regPage sets its own dismiss listener, so this one replaces it and repeats its bookkeeping.
        regPage(d);
        d.setOnDismissListener(x -> { pageStack.remove(d); pageShowListeners.remove(d); list.dispose(); cancelTabDescendants(col); if (tabsDlg == d) tabsDlg = null; });
        protectWorldDialog(d);
        for (Tab t : tabs) if (t.incognito) secureWindow(d.getWindow());
        d.show();
    }

    String countText(int n) { return (privateWorldActive ? "Private Space · " : "") + n + (n == 1 ? " tab" : " tabs") + (tabFilter == null ? "" : " · " + tabFilter); }

    /** Rebuilds the switcher if it is open. */
    void refreshTabs() { if (tabsDlg != null && tabsDlg.isShowing()) showTabsNow(); updateBar(); }

    @Override public void open(Tab t) {
        int i = tabs.indexOf(t);
        if (tabsDlg != null) tabsDlg.dismiss();
        if (i >= 0) showTab(i);
    }

    @Override public void close(Tab t) { int i = tabs.indexOf(t); if (i >= 0) closeTab(i); }

    @Override public void count(int active) {
        if (tabsDlg == null) return;
        if (active == 0) { tabsDlg.dismiss(); return; }
        tabsHead.setText(countText(active));
    }

    /** Long-press on a tab card: pin, duplicate, group, close others, manage. */
    @Override public void menu(Tab t) {
        if (!tabs.contains(t)) return;
        String[] items = {t.pinned ? "Unpin" : "Pin", "Duplicate", "Add to group", "Close other tabs", "Manage tabs"};
        ab().setTitle(t.title.isEmpty() ? (t.url.isEmpty() ? "Home" : hostOf(t.url)) : t.title).setItems(items, (d, w) -> {
            if (!tabs.contains(t)) return;
            if (w == 0) { t.pinned = !t.pinned; persistTabs(); refreshTabs(); }
            else if (w == 1) {
                Tab c = newTabObject(t.incognito);
                c.url = t.wv != null && t.wv.getUrl() != null && !t.url.isEmpty() ? t.wv.getUrl() : t.url;
                c.title = t.title; c.group = t.group; c.privateWorld = t.privateWorld;
                tabs.add(tabs.indexOf(t) + 1, c);
                if (tabs.indexOf(c) <= cur) cur++;
                persistTabs(); refreshTabs();
            } else if (w == 2) pickGroup(t);
            else if (w == 3) {
                // Pinned tabs stay open.
                for (int k = tabs.size() - 1; k >= 0; k--) if (tabs.get(k) != t && !tabs.get(k).pinned) closeTab(k);
                persistTabs(); refreshTabs();
            } else TabManagerSheet.show(this);
        }).show();
    }

    void pickGroup(Tab t) {
        if (t.incognito || t.localDocument || privateWorldActive) { RabexToast.show(this, "Private/local tabs cannot be saved to normal groups", Toast.LENGTH_SHORT); return; }
        List<String> g = groupNames();
        String[] items = new String[g.size() + 2];
        items[0] = "Remove from group";
        for (int k = 0; k < g.size(); k++) items[k + 1] = t15().gdot(g.get(k)) + g.get(k);
        items[items.length - 1] = "New group";
        ab().setTitle("Add to group").setItems(items, (d, w) -> {
            if (w == items.length - 1) askName("New group", "", n -> { t.group = n; persistTabs(); refreshTabs(); });
            else { t.group = w == 0 ? "" : g.get(w - 1); persistTabs(); refreshTabs(); }
        }).show();
    }

    interface NameThen { void name(String n); }

    void askName(String title, String seed, NameThen then) {
        EditText in = new EditText(this);
        in.setSingleLine(true); in.setText(seed); in.setHint("Group name"); in.setTextColor(cText());
        ab().setTitle(title).setView(in).setPositiveButton("Save", (d, w) -> {
            String n = in.getText().toString().trim().replaceAll("\\s+", " ");
            if (n.isEmpty() || n.length() > 40) RabexToast.show(this, "Enter a name up to 40 characters", Toast.LENGTH_SHORT); else then.name(n);
        }).setNegativeButton("Cancel", null).show();
    }

    /** Groups of the open normal tabs, then saved groups ("tgroups"), each once. */
    List<String> groupNames() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Tab t : tabs) if (!t.incognito && t.group != null && !t.group.isEmpty()) s.add(t.group);
        try { JSONObject o = new JSONObject(sp.getString("tgroups", "{}")); for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) s.add(it.next()); } catch (Exception ignored) {}
        return new ArrayList<>(s);
    }

    /** One group's menu: colour, rename, save, restore a saved copy, ungroup, close. */
    void groupMenu(String group) {
        ab().setTitle(group).setItems(new String[]{"Colour", "Rename group", "Save group", "Restore saved group", "Ungroup tabs", "Close group"}, (d, w) -> {
            JSONObject saved;
            try { saved = new JSONObject(sp.getString("tgroups", "{}")); } catch (Exception e) { RabexToast.show(this, "Saved groups unreadable; nothing changed", Toast.LENGTH_SHORT); return; }
            if (w == 0) t15().groupColour(group);
            else if (w == 1) askName("Rename group", group, n -> {
                for (Tab t : tabs) if (group.equals(t.group)) t.group = n;
                t15().moveColour(group, n);
                try { if (saved.has(group)) { saved.put(n, saved.get(group)); saved.remove(group); sp.edit().putString("tgroups", saved.toString()).apply(); } } catch (Exception ignored) {}
                if (group.equals(tabFilter)) tabFilter = n;
                persistTabs(); refreshTabs();
            });
            else if (w == 2) {
                JSONArray rows = new JSONArray();
                try {
                    for (Tab t : tabs) if (group.equals(t.group) && !t.incognito && t.url.startsWith("http")) rows.put(new JSONObject().put("url", t.url).put("title", t.title));
                    if (rows.length() == 0) { RabexToast.show(this, "No web tabs in this group", Toast.LENGTH_SHORT); return; }
                    sp.edit().putString("tgroups", saved.put(group, rows).toString()).apply();
                    RabexToast.show(this, "Group saved", Toast.LENGTH_SHORT);
                } catch (Exception ignored) {}
            } else if (w == 3) {
                JSONArray rows = saved.optJSONArray(group);
                if (rows == null || rows.length() == 0 || privateWorldActive) { RabexToast.show(this, "No saved copy of this group", Toast.LENGTH_SHORT); return; }
                for (int k = 0; k < rows.length(); k++) {
                    JSONObject o = rows.optJSONObject(k);
                    if (o == null || ExternalUrl.valid(o.optString("url")).isEmpty()) continue;
                    Tab t = newTabObject(false);
                    t.url = o.optString("url"); t.title = o.optString("title"); t.group = group;
                    tabs.add(t);
                }
                persistTabs(); refreshTabs();
            } else if (w == 4) { for (Tab t : tabs) if (group.equals(t.group)) t.group = ""; persistTabs(); refreshTabs(); }
            else {
                for (int k = tabs.size() - 1; k >= 0; k--) if (group.equals(tabs.get(k).group)) closeTab(k);
                persistTabs(); refreshTabs();
            }
        }).show();
    }

    /** Opens a Settings group by its name ("Home, tabs and toolbar", "Privacy tools", "Advanced"), matched against the Settings categories. */
    void showGroup(String name) {
        String want = name.toLowerCase().replace(" and ", " & ");
        for (int i = 0; i < SettingsDiscovery.NAMES.length; i++)
            if (SettingsDiscovery.NAMES[i].toLowerCase().startsWith(want)) { new SettingsDiscovery(this).open(i); return; }
        showSettings();
    }

    // ===== Sessions =====

    /** Saves the normal tabs to prefs ("tabs", "curTab") and the recovery snapshot; in the private world, to its encrypted vault. */
    void persistTabs() {
        if (sessionRecovery == null || !sessionRecovery.ready) return;
        if (privateWorldActive) { savePrivate(); return; }
        // An unresolved recovery offer keeps the stored session untouched.
        if (sessionRecovery.pending) return;
        JSONArray arr = new JSONArray();
        int mapped = 0;
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            if (t.incognito || t.localDocument || t.privateWorld) continue;
            if (i == cur) mapped = arr.length();
            String u = t.wv != null && t.wv.getUrl() != null && !t.url.isEmpty() ? t.wv.getUrl() : t.url;
            try {
                JSONObject j = new JSONObject().put("url", u == null ? "" : u).put("title", t.title).put("group", t.group)
                        .put("pin", t.pinned).put("last", t.lastActive);
                sessionRecovery.enrich(j, t);
                arr.put(j);
            } catch (Exception ignored) {}
        }
        SessionRecovery.bound(arr);
        sp.edit().putString("tabs", arr.toString()).putInt("curTab", mapped).apply();
        sessionRecovery.write(arr, mapped);
    }

    /** Rebuilds the tabs from prefs, unless SessionRecovery offers a choice first (it then shows a blank tab). */
    void restoreTabs() {
        if (sessionRecovery.offer(launch)) return;
        JSONArray arr;
        try { arr = new JSONArray(sp.getString("tabs", "[]")); } catch (Exception e) { arr = new JSONArray(); }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j == null || j.optBoolean("incognito") || j.optBoolean("localDocument")) continue;
            Tab t = new Tab();
            t.url = j.optString("url", ""); t.title = j.optString("title", ""); t.group = j.optString("group", "");
            t.pinned = j.optBoolean("pin"); t.lastActive = j.optLong("last", t.lastActive);
            sessionRecovery.hydrate(j, t);
            tabs.add(t);
        }
        if (tabs.isEmpty()) tabs.add(new Tab());
        showTab(sp.getInt("curTab", 0));
    }

    // ===== Private Space =====

    /** Opens the private world after device-credential authentication unlocks its encrypted tab list. */
    void enterPrivate() {
        if (privateWorldActive) { RabexToast.show(this, "Private Space is already open", Toast.LENGTH_SHORT); return; }
        if (Build.VERSION.SDK_INT < 30) { unavailableFeature("Private Space", "Private Space needs Android 11 or later."); return; }
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || !km.isDeviceSecure()) { RabexToast.show(this, "Set a phone PIN, pattern or password first", Toast.LENGTH_LONG); return; }
        PrivateWorldVault v = new PrivateWorldVault(this);
        Cipher c;
        try { c = v.authenticationCipher(); }
        catch (Exception e) { v.lock(); RabexToast.show(this, "Private Space is unavailable on this phone. Saved private data is kept.", Toast.LENGTH_LONG); return; }
        try { new BiometricPrompt.Builder(this).setTitle("Open Private Space").setSubtitle("Use your phone screen lock")
                .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                .authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        if (isFinishing() || isDestroyed()) { v.lock(); return; }
                        try { openWorld(v, v.unlock(r.getCryptoObject().getCipher())); }
                        catch (Exception e) { v.lock(); RabexToast.show(MainActivity.this, "Could not open Private Space. Encrypted data is kept.", Toast.LENGTH_LONG); }
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) { v.lock(); }
                }); }
        catch (RuntimeException e) { v.lock(); RabexToast.show(this, "Phone authentication is unavailable", Toast.LENGTH_LONG); }
    }

    // ===== App lock =====

    /** The app lock is the phone's own screen lock (the app keeps no PIN), so it needs one set, and Android 11 for the prompt. */
    boolean lockable() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return Build.VERSION.SDK_INT >= 30 && km != null && km.isDeviceSecure();
    }

    /** Phone authentication (with lockBio also a strong biometric); ok runs on success. */
    void lockAuth(String title, Runnable ok) {
        int how = BiometricManager.Authenticators.DEVICE_CREDENTIAL | (sp.getBoolean("lockBio", false) ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
        try { new BiometricPrompt.Builder(this).setTitle(title).setSubtitle("Use your phone screen lock").setAllowedAuthenticators(how).build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { if (!isFinishing() && !isDestroyed()) ok.run(); }
                }); }
        catch (RuntimeException e) { RabexToast.show(this, "Phone authentication is unavailable", Toast.LENGTH_LONG); }
    }

    /** With appLock on, a secure full-window cover hides the browser and its pages until unlocked.
     *  A stored appLock without a phone screen lock (removed since) opens uncovered: there is nothing to unlock with. */
    void lockApp() {
        if (lockCover != null || !sp.getBoolean("appLock", false) || !lockable()) return;
        lockShowing = true;
        secureWindow(getWindow());
        for (Dialog d : pageStack) d.hide();
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(cBg());
        c.setClickable(true);
        WordmarkView word = new WordmarkView(this);
        word.darkBg = dark();
        c.addView(word, new LinearLayout.LayoutParams(dp(220), -2));
        TextView b = pbtn("Unlock");
        b.setOnClickListener(v -> lockAuth("Unlock Rabex Browser", this::unlockApp));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(200), -2);
        bp.topMargin = dp(24);
        c.addView(b, bp);
        root.addView(c, new FrameLayout.LayoutParams(-1, -1));
        lockCover = c;
    }

    /** Removes the cover, then runs what waited for it: queued links, the player's download and the library left for the player. */
    void unlockApp() {
        if (lockCover == null) return;
        root.removeView(lockCover);
        lockCover = null;
        lockShowing = false;
        ScreenshotPolicy.browserWindow(getWindow(), privateWorldActive || tab().incognito || sp.getBoolean("secureWin", false));
        for (Dialog d : pageStack) d.show();
        presentQueued();
        MediaLibrary.returnToLibrary(this);
        Intent held = lockedIntent;
        lockedIntent = null;
        if (held != null) handleIntent(held);
    }

    void openWorld(PrivateWorldVault v, JSONObject state) {
        persistTabs();
        if (tabsDlg != null) tabsDlg.dismiss();
        for (Tab t : tabs) { dropWebView(t); RabexSnapshots.remove(t); }
        tabs.clear();
        shownTab = null;
        privateVault = v;
        privateWorldActive = true;
        privateSearchEpoch++;
        secureWindow(getWindow());
        JSONArray a = state.optJSONArray("tabs");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Tab t = newTabObject(false);
            t.url = ExternalUrl.valid(o.optString("url")); t.title = o.optString("title");
            tabs.add(t);
        }
        if (tabs.isEmpty()) tabs.add(newTabObject(false));
        buildHome();
        showTab(state.optInt("current", 0));
    }

    void savePrivate() {
        if (privateVault == null) return;
        try {
            JSONArray a = new JSONArray();
            int mapped = 0;
            for (int i = 0; i < tabs.size() && a.length() < 200; i++) {
                Tab t = tabs.get(i);
                if (!t.privateWorld || t.incognito) continue;
                if (i == cur) mapped = a.length();
                String u = t.wv != null && t.wv.getUrl() != null && !t.url.isEmpty() ? t.wv.getUrl() : t.url;
                a.put(new JSONObject().put("url", u).put("title", t.title));
            }
            privateVault.save(new JSONObject().put("schema", 1).put("tabs", a).put("current", mapped));
        } catch (Exception e) { RabexToast.show(this, "Private tabs could not be saved", Toast.LENGTH_SHORT); }
    }

    /** Saves and locks the private world, wipes its WebViews and previews, and brings the normal tabs back. */
    void leavePrivate() {
        if (!privateWorldActive) return;
        savePrivate();
        if (tabsDlg != null) tabsDlg.dismiss();
        for (Tab t : tabs) { dropWebView(t); RabexSnapshots.remove(t); t.permissionEpoch++; }
        tabs.clear();
        shownTab = null;
        if (privateVault != null) privateVault.lock();
        privateVault = null;
        privateWorldActive = false;
        privateSearchEpoch++;
        homeThumb = null;
        buildHome();
        restoreTabs();
    }

    // ===== UI kit: the page stack =====

    /**
     * Open page and alert dialogs, oldest first. FeatureTheme.family, PopupGlass.settingsRowRoute,
     * UpdateExperience.currentHost and WhatsNewPage read the top; regPage keeps it in step with
     * the windows.
     */
    final List<Dialog> pageStack = new ArrayList<>();
    /** Show listeners added through addOnShow, per page; dropped with the page. */
    final Map<Dialog, List<DialogInterface.OnShowListener>> pageShowListeners = new HashMap<>();

    /**
     * Puts d on the page stack now, so family and appearance lookups made while the page is being
     * built already see it. Dismissing takes it off again. Many callers replace the dismiss
     * listener with their own, so the window's attach state does the same bookkeeping: a closed
     * window leaves the stack and a re-shown one returns to the top.
     */
    void regPage(Dialog d) {
        if (!pageStack.contains(d)) pageStack.add(d);
        d.setOnDismissListener(x -> { pageStack.remove(d); pageShowListeners.remove(d); });
        d.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { if (!pageStack.contains(d)) pageStack.add(d); }
            @Override public void onViewDetachedFromWindow(View v) { pageStack.remove(d); pageShowListeners.remove(d); }
        });
    }

    /** Registers a full-screen or alert dialog like a page and hands it back. */
    <T extends Dialog> T regAlert(T d) { regPage(d); return d; }

    /** A dialog has one show listener; this keeps a list per dialog and runs all of them. */
    void addOnShow(Dialog d, DialogInterface.OnShowListener l) {
        List<DialogInterface.OnShowListener> all = pageShowListeners.get(d);
        if (all == null) {
            List<DialogInterface.OnShowListener> list = all = new ArrayList<>();
            pageShowListeners.put(d, list);
            d.setOnShowListener(x -> { for (DialogInterface.OnShowListener o : new ArrayList<>(list)) o.onShow(x); });
        }
        all.add(l);
    }

    // ===== UI kit: theme =====

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /** Pref "theme": 0 light, 1 dark, 2 (default) follows the system night mode. */
    boolean dark() {
        int t = sp.getInt("theme", 2);
        return t == 1 || t != 0 && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
    int cText() { return dark() ? 0xFFEAF0F6 : 0xFF17233D; }
    /** Secondary text; PopupGlass.themeText keeps exactly these two values muted. */
    int cSub() { return dark() ? 0xFFA9BBD2 : 0xFF566778; }
    /** The page backdrop, the base of RabexSurface. */
    int cBg() { return dark() ? 0xFF101A28 : 0xFFF3FAFF; }
    int cCard() { return dark() ? 0xFF1C2F43 : 0xFFF5F9FC; }
    int cChip() { return dark() ? 0xFF263B50 : 0xFFE3EDF5; }
    /** Opaque card over a page's pattern surface. */
    int pageCardC() { return dark() ? 0xFF162838 : 0xFFFFFFFF; }

    GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
    }
    GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(color); return g;
    }
    /** Press ripple over the view's own background; without one it is masked to a rounded rect. */
    void rip(View v) {
        Drawable bg = v.getBackground();
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(dark() ? 0x448DCBFF : 0x220878CF), bg,
            bg == null ? RabexAlertTheme.rippleMask(this) : null));
        v.setClickable(true);
    }

    /** Bar colours of a page window follow the theme; the hero pages apply optionB over this. */
    void getWindowColors(Dialog d) {
        Window w = d.getWindow();
        w.setStatusBarColor(cBg()); w.setNavigationBarColor(cBg());
        w.getDecorView().setSystemUiVisibility(dark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
    }

    /** Gloss skin (pref "gloss", 0 off) over a laid-out window; RabexAlertTheme calls it per dialog. */
    void glossHook(View root) {
        Gloss.mode = sp.getInt("gloss", 0);
        if (Gloss.mode == 0) return;
        DisplayMetrics m = getResources().getDisplayMetrics();
        Gloss.dark = dark(); Gloss.d = m.density; Gloss.sw = m.widthPixels; Gloss.sh = m.heightPixels;
        root.post(() -> Gloss.walk(root));
    }

    /** Pref "barSize": 0 compact, 1 normal. */
    int barSz() { return sp.getInt("barSize", 1); }
    /** Bottom system inset (navigation bar) of the browser window, in px. */
    int inBottomPad() {
        WindowInsets i = getWindow().getDecorView().getRootWindowInsets();
        return i == null ? 0 : i.getSystemWindowInsetBottom();
    }

    // ===== UI kit: protection =====

    /** FLAG_SECURE keeps the window out of screenshots, recordings and recent-app thumbnails. */
    static void secureWindow(Window w) { if (w != null) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE); }

    /**
     * Dialogs are separate windows and do not inherit the browser window's flags: in the private
     * world, or while the browser window itself is secured (password screens, secure-window
     * setting), the dialog is secured as well.
     */
    void protectWorldDialog(Dialog d) {
        if (privateWorldActive || (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
            secureWindow(d.getWindow());
    }

    /** Content URIs only, never this app's own providers (AndroidInputPolicy). */
    boolean safeDocumentUri(Uri u) { return u != null && AndroidInputPolicy.content(u.getScheme(), u.getAuthority(), getPackageName()); }

    /**
     * Work finished on another thread is shown on the UI thread, only while the browser can show
     * it; otherwise cleanup runs (for example deleting the temporary file the result needed).
     */
    void presentExternal(Runnable show, Runnable cleanup) {
        ui.post(() -> { if (isFinishing() || isDestroyed() || lockShowing || motionPaused) cleanup.run(); else show.run(); });
    }

    // ===== UI kit: text and rows =====

    TextView tv(CharSequence s, float size, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); return t;
    }
    /** Through UiText in the chosen language (pref "lang"). */
    String tr(String english) { return UiText.text(sp.getString("lang", "en"), english); }

    LinearLayout mbody() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(16), dp(8), dp(16), dp(24)); return b;
    }

    TextView msec(String title) {
        TextView t = tv(title, 13, PopupGlass.accent(this)); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), dp(18), dp(4), dp(6)); return t;
    }

    /** Row with a title (child 0 of the text column) and an optional sub line. */
    private LinearLayout rowBase(String title, String sub) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(tv(title, 15, cText()));
        if (sub != null && !sub.isEmpty()) { TextView s = tv(sub, 12.5f, cSub()); s.setPadding(0, dp(2), 0, 0); text.addView(s); }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        crow(row, (TextView) text.getChildAt(0));
        return row;
    }

    /** The list-row look: card background, padding, spacing and a medium title. */
    void crow(View row, TextView title) {
        row.setMinimumHeight(dp(52)); row.setPadding(dp(14), dp(10), dp(12), dp(10));
        row.setBackground(round(cCard(), 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(6); row.setLayoutParams(lp);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /** A tappable row when r is set (with a chevron), an information row when r is null. */
    View mrow(String title, String sub, Runnable r) {
        LinearLayout row = rowBase(title, sub);
        if (r != null) {
            IconView go = new IconView(this, "fwd", cSub()).stroke(1.7f);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(18), dp(18)); p.leftMargin = dp(8);
            row.addView(go, p);
            RabexMotion.press(row);
            row.setOnClickListener(v -> r.run());
        }
        return row;
    }

    /** Switch row; the whole row toggles. The listener sees user changes only. */
    View mtog(String title, String sub, boolean on, CompoundButton.OnCheckedChangeListener l) {
        LinearLayout row = rowBase(title, sub);
        Switch s = new Switch(this); s.setChecked(on); s.setOnCheckedChangeListener(l); PopupGlass.themeIndicator(s);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.leftMargin = dp(8); row.addView(s, p);
        RabexMotion.press(row);
        row.setOnClickListener(v -> s.toggle());
        return row;
    }

    /** Switch row bound to a boolean pref; a change is applied to the open pages at once. */
    View ptog(String title, String sub, String key, boolean def) {
        return mtog(title, sub, sp.getBoolean(key, def), (b, on) -> { sp.edit().putBoolean(key, on).apply(); applySettingsAll(); });
    }

    /** Filled accent button; tagged so the glass text pass keeps its white ink. */
    TextView pbtn(String label) {
        TextView b = tv(label, 15, 0xFFFFFFFF); b.setTag("rabexKeepInk");
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(46)); b.setPadding(dp(18), dp(10), dp(18), dp(10));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setBackground(round(PopupGlass.accent(this), 14)); rip(b); return b;
    }

    /** Outlined secondary button. */
    TextView sbtn(String label) {
        TextView b = tv(label, 15, PopupGlass.accent(this));
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(46)); b.setPadding(dp(18), dp(10), dp(18), dp(10));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable g = round(0, 14); g.setStroke(Math.max(1, dp(1)), cSub()); b.setBackground(g); rip(b); return b;
    }

    TextView empty(String message) {
        TextView t = tv(message, 14, cSub()); t.setGravity(Gravity.CENTER);
        t.setPadding(dp(16), dp(28), dp(16), dp(28)); return t;
    }

    /** Themed text field (used for search and for plain input). */
    EditText searchBox(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(14);
        e.setTextColor(cText()); e.setHintTextColor(cSub()); e.setBackground(round(cChip(), 14));
        e.setMinHeight(dp(48)); e.setPadding(dp(14), dp(10), dp(14), dp(10)); return e;
    }

    /** Action row in the address bar's suggestion box: closes the suggestions, then runs. */
    void sRowAct(LinearLayout box, String label, Runnable r) {
        TextView t = tv(label, 14, cText()); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER_VERTICAL); t.setMinHeight(dp(44)); t.setPadding(dp(14), 0, dp(14), 0); rip(t);
        t.setOnClickListener(v -> { hideSugg(); urlEdit.clearFocus(); hideKb(); r.run(); });
        box.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    // ===== UI kit: pages =====

    /** Back arrow that dismisses d. */
    View backBtn(Dialog d, int color) {
        IconView b = new IconView(this, "back", color);
        b.setPadding(dp(10), dp(10), dp(10), dp(10)); b.setContentDescription("Back");
        b.setOnClickListener(v -> d.dismiss()); TapFeedback.apply(b); return b;
    }

    /** Page header: child 0 the back button, child 1 the title. */
    FrameLayout compactHeader(Dialog d, String title) {
        FrameLayout h = new FrameLayout(this); h.setMinimumHeight(dp(52)); h.setPadding(dp(4), 0, dp(8), 0);
        h.addView(backBtn(d, cText()), new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView t = tv(title, 17, cText()); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL);
        lp.setMargins(dp(52), 0, dp(8), 0); h.addView(t, lp);
        return h;
    }

    /**
     * Full-screen page: header over the scrolling body, on the page stack. A title that
     * FeatureTheme knows registers its family. Callers add rows and call show().
     */
    Dialog mpage(String title, LinearLayout body) {
        return mpage(title, body, FeatureTheme.specific(title) ? FeatureTheme.family(title) : -1, false);
    }

    /** Page in the accent of a feature family; its accent header is kept as built. */
    Dialog mpage(String title, LinearLayout body, int accent) { return mpage(title, body, accent, true); }

    private Dialog mpage(String title, LinearLayout body, int family, boolean accent) {
        Dialog d = new Dialog(this, dark() ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        RabexMotion.page(d.getWindow());
        regPage(d);
        if (family >= 0) FeatureTheme.pages.put(d, family);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(FeatureTheme.surface(this, FeatureTheme.family(this), false));
        FrameLayout header = compactHeader(d, title);
        if (accent) {
            int ink = FeatureTheme.accent(this, family);
            ((IconView) header.getChildAt(0)).set("back", ink); ((TextView) header.getChildAt(1)).setTextColor(ink);
        }
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        d.setContentView(root);
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(cBg())); w.setLayout(-1, -1);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindowColors(d);
        protectWorldDialog(d);
        if (accent) RabexAppearance.pageFinish(this, d, title, body, header, root);
        else RabexAppearance.page(this, d, title, body, header, root);
        return d;
    }

    /** Page holding a selectable text report; reportAction adds its buttons. */
    Dialog reportPage(String title, String report) {
        LinearLayout b = mbody();
        TextView t = tv(report, 13, cText()); t.setTextIsSelectable(true); t.setLineSpacing(dp(2), 1f); b.addView(t);
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL);
        actions.setTag("reportActions"); actions.setPadding(0, dp(12), 0, 0); b.addView(actions);
        return mpage(title, b);
    }

    /** A button under the report. It closes the page first unless keepOpen; a null action only closes. */
    void reportAction(Dialog d, String label, Runnable r, boolean keepOpen) {
        LinearLayout actions = d.getWindow().getDecorView().findViewWithTag("reportActions");
        TextView b = r == null ? sbtn(label) : pbtn(label);
        b.setOnClickListener(v -> { if (!keepOpen) d.dismiss(); if (r != null) r.run(); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8); actions.addView(b, p);
    }

    // ===== UI kit: sheets and dialogs =====

    /** Themed alert builder (RabexFooter: footer styling, appearance pass, private-world protection). */
    AlertDialog.Builder ab() { return RabexFooter.builder(this, dark() ? R.style.UcDlgD : R.style.UcDlgL); }
    /** A fresh builder, the same as ab(). */
    AlertDialog.Builder newAb() { return ab(); }

    /** Builder for a list with an explanation: an alert cannot show a message and items together, so the text goes under the title. */
    AlertDialog.Builder abItems(String title, String message) {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL); h.setPadding(dp(20), dp(16), dp(20), dp(6));
        TextView t = tv(title, 17, cText()); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); h.addView(t);
        TextView m = tv(message, 13, cSub()); m.setPadding(0, dp(6), 0, 0); m.setLineSpacing(dp(2), 1f); h.addView(m);
        return ab().setCustomTitle(h);
    }

    /** Sheet heading: the icon on a tint of color, the title and an optional sub line. */
    View sheetHead(String icon, int color, String title, String sub) {
        LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(0, dp(4), 0, dp(10));
        IconView i = new IconView(this, icon, color).stroke(1.8f);
        i.setPadding(dp(9), dp(9), dp(9), dp(9)); i.setBackground(circle(color & 0x00FFFFFF | 0x24000000));
        h.addView(i, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(12), 0, 0, 0);
        TextView t = tv(title, 17, cText()); t.setTypeface(Typeface.DEFAULT_BOLD); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); text.addView(t);
        if (sub != null && !sub.isEmpty()) { TextView s = tv(sub, 12.5f, cSub()); s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END); text.addView(s); }
        h.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        return h;
    }

    /** Bottom sheet around content; callers set listeners and show it. */
    Dialog bsheet(View content) {
        Dialog d = new Dialog(this, dark() ? android.R.style.Theme_Material_Dialog_NoActionBar : android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(PopupGlass.surfaceSheet(this)); panel.setPadding(dp(20), dp(10), dp(20), dp(18));
        View grip = new View(this); grip.setBackground(round(cSub() & 0x00FFFFFF | 0x66000000, 2));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(36), dp(4)); gp.gravity = Gravity.CENTER_HORIZONTAL; gp.bottomMargin = dp(12);
        panel.addView(grip, gp);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        d.setContentView(panel); d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(0)); w.setGravity(Gravity.BOTTOM); w.setLayout(-1, -2);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(.38f);
        RabexMotion.sheet(w);
        protectWorldDialog(d);
        return d;
    }

    /** Choice sheet: picking a row closes the sheet, then reports the row's index. */
    void listSheet(String title, String sub, String[] labels, IntConsumer pick) {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        TextView t = tv(title, 17, cText()); t.setTypeface(Typeface.DEFAULT_BOLD); l.addView(t);
        if (sub != null && !sub.isEmpty()) { TextView s = tv(sub, 12.5f, cSub()); s.setPadding(0, dp(4), 0, dp(6)); s.setLineSpacing(dp(2), 1f); l.addView(s); }
        Dialog d = bsheet(l);
        for (int i = 0; i < labels.length; i++) {
            int at = i;
            TextView row = tv(labels[i], 15, cText()); row.setMinHeight(dp(48)); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(6), dp(8), dp(6), dp(8)); rip(row);
            row.setOnClickListener(v -> { d.dismiss(); pick.accept(at); });
            l.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        d.show();
    }

    /** Notice sheet with a heading, the message and OK. */
    void infoSheet(String icon, int color, String title, String message) {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        l.addView(sheetHead(icon, color, title, null));
        TextView m = tv(message, 14, cText()); m.setLineSpacing(dp(2), 1f); m.setTextIsSelectable(true); l.addView(m);
        TextView ok = pbtn("OK"); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(16); l.addView(ok, p);
        Dialog d = bsheet(l); ok.setOnClickListener(v -> d.dismiss()); d.show();
    }

    /** True while d is open and really in front of the user. */
    boolean updateDialogVisible(Dialog d) {
        return d != null && d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE && !lockShowing && !motionPaused;
    }

    void unavailableFeature(String title, String message) {
        PlainPopupCard.present(this, ab(), title, message).setPositiveButton("OK", null).show();
    }

    void shareText(String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        try { startActivity(Intent.createChooser(i, subject)); }
        catch (ActivityNotFoundException e) { RabexToast.show(this, "No app can share this", Toast.LENGTH_SHORT); }
    }

    void hideKb() {
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        for (Dialog d : pageStack) if (d.isShowing()) m.hideSoftInputFromWindow(d.getWindow().getDecorView().getWindowToken(), 0);
    }

    // ===== UI kit: values =====

    /** The host of an address, "" when there is none. */
    String hostOf(String url) {
        try { String h = Uri.parse(url).getHost(); return h == null ? "" : h.toLowerCase(Locale.ROOT); }
        catch (RuntimeException e) { return ""; }
    }

    /** JSON array kept under key in sp; empty when absent or unreadable. */
    JSONArray arr(String key) {
        try { return new JSONArray(sp.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    void save(String key, JSONArray a) { sp.edit().putString(key, a.toString()).apply(); }

    /** Bytes as megabytes (gigabytes from 1 GB). */
    static String mb(long bytes) {
        long b = Math.max(0, bytes);
        return b >= 1L << 30 ? String.format(Locale.US, "%.2f GB", b / 1073741824.0) : String.format(Locale.US, "%.1f MB", b / 1048576.0);
    }

    /** How long ago a time was, short form; older than a week gives the date. */
    String ago(long time) {
        long s = Math.max(0, System.currentTimeMillis() - time) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return s / 60 + " min ago";
        if (s < 86400) return s / 3600 + " h ago";
        if (s < 7 * 86400) return s / 86400 + (s < 2 * 86400 ? " day ago" : " days ago");
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /** Android reports a connected network (no throughput probe). */
    boolean online() {
        NetworkInfo n = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    String verName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }
    int verCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    /** Debuggable build: diagnostics, test lab and repair tools. */
    boolean developerBuild() { return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
    /** Not the public beta channel (UpdateChannelPolicy): full backup and the owner-only pages. */
    boolean ownerBuild() { return !UpdateChannelPolicy.publicBeta(developerBuild(), true); }

    // ===== Page pipeline: WebView, clients, blocking, site settings, reading, bookmarks and history =====
    int adsBlocked, trackersBlocked, pagesLoaded;
    Privacy privacy; SiteCompat siteCompat; ShieldStats shieldStats; SiteIcons siteIcons; DesktopSiteController desktopSites;
    ReadAloudController readAloudC; Tab readTab; WebView readView; long readEpoch; String readUrl; TextView readStatus;
    final NavigationIntent navIntent = new NavigationIntent();
    final HashMap<Integer, String> rawJs = new HashMap<>();
    final WeakHashMap<WebView, Object[]> docJs = new WeakHashMap<>();
    final WeakHashMap<WebView, Boolean> nightOn = new WeakHashMap<>();
    final HashSet<String> httpOk = new HashSet<>(), httpsTried = new HashSet<>();
    RequestClassifier.Snapshot shieldLists; int bundledAds; String overrideSrc, rulesSrc; DomainOverrides overrideRules = DomainOverrides.empty(); ResourceRules shieldRuleSet = ResourceRules.empty();
    View fsView; WebChromeClient.CustomViewCallback fsCb; ValueCallback<Uri[]> fileCb;
    static final String NIGHT_BG = "12181F", NIGHT_CARD = "1B232D", NIGHT_FG = "DDE5EE";

    Privacy pv() { if (privacy == null) privacy = new Privacy(this); return privacy; }
    SiteCompat siteCompat() { if (siteCompat == null) siteCompat = new SiteCompat(this); return siteCompat; }
    ShieldStats shieldStats() { if (shieldStats == null) shieldStats = new ShieldStats(sp); return shieldStats; }
    SiteIcons siteIcons() { if (siteIcons == null) siteIcons = new SiteIcons(this); return siteIcons; }
    DesktopSiteController desktopSites() { if (desktopSites == null) desktopSites = new DesktopSiteController(rawText(R.raw.desktop_viewport)); return desktopSites; }

    synchronized String rawText(int id) {
        String s = rawJs.get(id);
        if (s == null) {
            try (InputStream in = getResources().openRawResource(id)) { s = new String(readCapped(in, 1 << 20), StandardCharsets.UTF_8); } catch (IOException e) { s = ""; }
            rawJs.put(id, s);
        }
        return s;
    }
    static byte[] readCapped(InputStream in, int max) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) { if (o.size() + n > max) throw new IOException("File too large"); o.write(b, 0, n); }
        return o.toByteArray();
    }

    WebView makeWebView(Tab t, boolean incognito) {
        WebView w = new WebView(this);
        // The profile must be set before anything else touches the view.
        if (t.privateWorld) privateSession.attachWorld(w); else if (incognito) privateSession.attach(w);
        WebSettings s = w.getSettings();
        s.setDomStorageEnabled(true); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setSupportMultipleWindows(true); s.setGeolocationEnabled(true); s.setAllowFileAccess(false); s.setSafeBrowsingEnabled(true);
        // A private tab whose profile could not be isolated gets no network and no storage.
        if (privateSession.blocked(w)) s.setBlockNetworkLoads(true);
        applySite(t, w, t.url);
        docScripts(w);
        siteNotify().attach(w);
        w.setWebViewClient(new PageClient(t));
        w.setWebChromeClient(new PageChrome(t));
        w.setDownloadListener((u, ua, cd, mime, len) -> download(u, ua, cd, mime));
        w.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) navIntent.gesture(SystemClock.elapsedRealtime());
            else if (e.getActionMasked() == MotionEvent.ACTION_UP) tapDiag().touch(e.getX(), e.getY(), w);
            return false;
        });
        w.setOnLongClickListener(v -> showCtx(t, w));
        return w;
    }

    /** Settings that follow the page's host: JavaScript, zoom, user agent, desktop, pop-ups, cookies, images, autoplay. */
    void applySite(Tab t, WebView w, String url) {
        if (w == null) return;
        String u = url == null ? "" : url, h = hostOf(u);
        WebSettings s = w.getSettings();
        boolean sealed = privateSession.blocked(w), desk = siteBool(h, "desktop", sp.getBoolean("desktop", false));
        s.setJavaScriptEnabled(!sealed && siteBool(h, "js", sp.getBoolean("js", true)));
        s.setDomStorageEnabled(!sealed);
        s.setTextZoom(siteInt(h, "zoom", sp.getInt("textZoom", 90)));
        String ua = siteCompat().userAgent(h, t.privateWorld, desk ? SiteCompat.CHROME_DESKTOP : mobileUA);
        if (ua != null && !ua.equals(s.getUserAgentString())) s.setUserAgentString(ua);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(desk);
        desktopSites().apply(w, h, desk);
        s.setJavaScriptCanOpenWindowsAutomatically(!siteBool(h, "blockPopups", sp.getBoolean("blockPopups", true)));
        s.setMixedContentMode(sp.getBoolean("strictMixed", true) ? WebSettings.MIXED_CONTENT_NEVER_ALLOW : WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, !t.incognito && !sp.getBoolean("block3p", false));
        DataSaver.applySettings(this, w, u);
        s.setMediaPlaybackRequiresUserGesture(CompatPolicy.gesture(siteCompat().profile(h), s.getMediaPlaybackRequiresUserGesture()));
    }

    void applySiteEverywhere(String host) {
        for (Tab t : tabs) if (t.wv != null && hostOf(t.url == null ? "" : t.url).equals(host)) { applySite(t, t.wv, t.url); applyNight(t); }
    }

    void applySettingsAll() {
        CookieManager.getInstance().setAcceptCookie(!sp.getBoolean("blockAllCookies", false));
        for (Tab t : tabs) if (t.wv != null) { applySite(t, t.wv, t.url); docScripts(t.wv); applyNight(t); }
    }

    /** Anti-fingerprinting at document start where WebView supports it; pages started later get the current mode. */
    void docScripts(WebView w) {
        if (!docStartOk()) return;
        String js = pv().fpJs();
        Object[] prev = docJs.get(w);
        if (prev != null && Objects.equals(prev[0], js)) return;
        if (prev != null) ((ScriptHandler) prev[1]).remove();
        docJs.remove(w);
        if (js != null) try { docJs.put(w, new Object[]{js, WebViewCompat.addDocumentStartJavaScript(w, js, Collections.singleton("*"))}); } catch (RuntimeException ignored) {}
    }
    static boolean docStartOk() { try { return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT); } catch (Throwable e) { return false; } }

    // ----- per-site settings -----
    private final Object siteLock = new Object();
    int siteInt(String host, String key, int def) { synchronized (siteLock) { JSONObject o = sites.optJSONObject(host == null ? "" : host); return o != null && o.has(key) ? o.optInt(key, def) : def; } }
    boolean siteBool(String host, String key, boolean def) { synchronized (siteLock) { JSONObject o = sites.optJSONObject(host == null ? "" : host); return o != null && o.has(key) ? o.optBoolean(key, def) : def; } }
    void siteSet(String host, String key, boolean v) { sitePut(host, key, v); }
    void siteSet(String host, String key, int v) { sitePut(host, key, v); }
    void siteSet(String host, String key, String v) { sitePut(host, key, v); }
    void sitePut(String host, String key, Object v) {
        if (host == null || host.isEmpty()) return;
        synchronized (siteLock) { try { JSONObject o = sites.optJSONObject(host); if (o == null) { o = new JSONObject(); sites.put(host, o); } o.put(key, v); } catch (JSONException ignored) {} }
        sp.edit().putString("sites", sites.toString()).apply();
    }
    void siteReset(String host) { synchronized (siteLock) { sites.remove(host); } sp.edit().putString("sites", sites.toString()).apply(); applySiteEverywhere(host); }

    void clearSiteCookies(String host) {
        CookieManager cm = CookieManager.getInstance();
        for (String u : new String[]{"https://" + host, "https://www." + host, "http://" + host}) {
            String c = cm.getCookie(u); if (c == null) continue;
            for (String part : c.split(";")) {
                String n = part.trim().split("=")[0]; if (n.isEmpty()) continue;
                for (String dom : new String[]{"", "; Domain=" + host, "; Domain=." + host, "; Domain=www." + host}) cm.setCookie(u, n + "=; Max-Age=0; Path=/" + dom);
            }
        }
        cm.flush();
    }
    void clearSiteIcons() { siteIcons().clear(); }

    int shieldLevel(String host) { return ShieldLevel.valid(siteInt(host, "shieldLevel", sp.getInt("shieldLevel", 1))); }

    // ----- blocking -----
    synchronized RequestClassifier.Snapshot shields() {
        if (shieldLists == null) {
            StringBuilder ads = new StringBuilder(), trk = new StringBuilder(); StringBuilder into = ads;
            for (String line : rawText(R.raw.adhosts).split("\\r?\\n")) {
                String l = line.trim().toLowerCase(Locale.ROOT);
                if (l.equals("# ads")) into = ads; else if (l.equals("# trackers")) into = trk; else into.append(line).append('\n');
            }
            // An installed list (Ad Block > Update filter list) is one set: it replaces the bundled ad set; the bundled trackers stay.
            Set<String> bundled = shieldHosts(ads), inst = installedFilter(); bundledAds = bundled.size();
            shieldLists = new RequestClassifier.Snapshot(inst != null ? inst : bundled, shieldHosts(trk), 1);
        }
        return shieldLists;
    }
    File filterFile() { return new File(getFilesDir(), "filters/hosts.txt"); }
    /** The installed list after restoring an interrupted install, or null when there is none (or it no longer parses). */
    Set<String> installedFilter() {
        File f = filterFile();
        try { FilterSnapshotStore.recover(f); if (!f.exists()) return null; try (InputStream in = new FileInputStream(f)) { return FilterSnapshotStore.parse(in, 1); } } catch (IOException e) { return null; }
    }
    /** Fetches the list at pref filterSrc off the main thread (at least the bundled ad set's count, floor 5), installs it and reloads the host set. */
    void updateFilters(boolean quiet) {
        String src = sp.getString("filterSrc", null);
        new Thread(() -> {
            String msg;
            try {
                shields();
                FilterUpdater.Result r = FilterUpdater.fetch(src, Math.max(5, bundledAds), null);
                File f = filterFile(); f.getParentFile().mkdirs();
                FilterSnapshotStore.install(f, r.rules);
                sp.edit().putLong("filterAutoCheck", System.currentTimeMillis()).apply();
                synchronized (this) { shieldLists = null; }
                msg = "Filter list updated: " + r.rules.size() + " hosts";
            } catch (IOException e) { msg = e.getMessage(); }
            String m = msg;
            if (!quiet) ui.post(() -> RabexToast.show(this, m, Toast.LENGTH_LONG));
        }).start();
    }
    static Set<String> shieldHosts(CharSequence list) {
        try { return FilterSnapshotStore.parse(new ByteArrayInputStream(list.toString().getBytes(StandardCharsets.UTF_8)), 1); } catch (IOException e) { return Collections.emptySet(); }
    }
    synchronized DomainOverrides overrides() {
        String a = sp.getString("shieldAllow", ""), b = sp.getString("shieldBlock", "");
        if (!(a + "\u0000" + b).equals(overrideSrc)) {
            overrideSrc = a + "\u0000" + b;
            try { overrideRules = new DomainOverrides(DomainOverrides.parse(a), DomainOverrides.parse(b)); } catch (RuntimeException e) { overrideRules = DomainOverrides.empty(); }
        }
        return overrideRules;
    }
    synchronized ResourceRules shieldRules() {
        String r = sp.getString("shieldResourceRules", "");
        if (!r.equals(rulesSrc)) { rulesSrc = r; try { shieldRuleSet = new ResourceRules(r); } catch (RuntimeException e) { shieldRuleSet = ResourceRules.empty(); } }
        return shieldRuleSet;
    }

    /** Runs on WebView's network thread. Blocked subresources get an empty body; counting happens on the main thread. */
    WebResourceResponse shieldRequest(Tab t, WebResourceRequest r, String doc) {
        if (r.isForMainFrame()) return null;
        String u = r.getUrl().toString(), page = doc == null ? "" : doc, ph = hostOf(page);
        boolean site = siteBool(ph, "adblock", true), ads = siteBool(ph, "adblock", sp.getBoolean("adblock", true)), trk = site && sp.getBoolean("trackers", true);
        if (ads || trk) {
            String h = RequestClassifier.host(u), m = RequestClassifier.host(page);
            boolean third = !RequestClassifier.within(h, m) && !RequestClassifier.within(m, h);
            int o = overrides().match(u, page, false, third, true);
            if (o == 0) o = shieldRules().match(u, page, ResourceRules.type(u, r.getRequestHeaders()));
            RequestClassifier.Decision d = o != 0 ? RequestClassifier.PASS : RequestClassifier.classify(shields(), u, page, false, ads, trk, true);
            if (o < 0 || d.blocked()) {
                final int type = o < 0 ? 2 : d.kind == RequestClassifier.Kind.TRACKER ? 1 : 0;
                ui.post(() -> shieldCount(t, ph, u, type, type == 2 ? null : type == 1 ? "Tracker" : "Ad"));
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
        }
        return DataSaver.intercept(this, r, page);
    }

    /** type: 0 ad list, 1 tracker list, 2 your domain/resource rule, 3 ad navigation. */
    void shieldCount(Tab t, String pageHost, String url, int type, String category) {
        boolean priv = t.incognito || t.privateWorld || privateWorldActive;
        if (type == 1) trackersBlocked++; else adsBlocked++;
        shieldStats().event(type, priv);
        if (priv) return;
        if (type == 1) t15().insTrk++; else t15().insAds++;
        if (category != null) pv().logBlock(pageHost, url, category);
    }

    // ----- night, fullscreen, snapshots, top bar -----
    void applyNight(Tab t) {
        WebView w = t.wv;
        if (w == null || t.url == null || !t.url.startsWith("http")) return;
        String h = hostOf(t.url); JSONObject o = sites.optJSONObject(h);
        boolean rule = o != null && o.has("autoDark"), on = siteBool(h, "autoDark", dark() || nightHours());
        // A page that was never darkened needs no "off" pass.
        if (!on && !Boolean.TRUE.equals(nightOn.get(w))) return;
        nightOn.put(w, on);
        // The script compares against the page host without "www.".
        w.evaluateJavascript(PageNightStyle.script(on, NIGHT_BG, NIGHT_CARD, NIGHT_FG, rule ? h.replaceFirst("^www\\.", "") : ""), null);
    }

    /** The "Auto night mode" hours, in minutes of the day; the span may cross midnight. */
    boolean nightHours() {
        if (!sp.getBoolean("autoNight", false)) return false;
        Calendar c = Calendar.getInstance(); int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), from = sp.getInt("nightFrom", 1320), to = sp.getInt("nightTo", 420);
        return from <= to ? m >= from && m < to : m >= from || m < to;
    }

    void exitFullscreen() {
        if (fsView == null) return;
        ((ViewGroup) getWindow().getDecorView()).removeView(fsView);
        fsView = null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (fsCb != null) fsCb.onCustomViewHidden();
        fsCb = null;
    }

    void pageSnapshot(Tab t, WebView w) {
        if (t.wv != w || t != tab() || t.incognito || t.localDocument) return;
        Bitmap b = capture(w);
        if (b != null) RabexSnapshots.put(t, b);
    }

    // ----- navigation recovery and history -----
    void recoverNavigation(Tab t) {
        WebView w = t.wv;
        t.redirectChain.reset();
        if (w == null) return;
        WebBackForwardList l = w.copyBackForwardList(); int i = t.recovery.index;
        WebHistoryItem item = i >= 0 && i < l.getSize() ? l.getItemAtIndex(i) : null;
        int off = item == null ? 0 : t.recovery.offset(l.getCurrentIndex(), item.getUrl());
        String back = t.recovery.checkpoint;
        t.recovery.suspicious = false;
        if (off < 0 && w.canGoBackOrForward(off)) w.goBackOrForward(off);
        else if (!back.isEmpty()) w.loadUrl(back);
        else if (w.canGoBack()) w.goBack();
        else if (t == tab()) goHome();
    }

    void recordHistory(Tab t, String url, String title) {
        if (t.incognito || t.localDocument || t.privateWorld || privateWorldActive || url == null || !url.startsWith("http")
                || !BackupRules.validRowUrl(url) || !sp.getBoolean("saveHistory", true)) return;
        String name = title == null ? "" : title.length() > 500 ? title.substring(0, 500) : title;
        long now = System.currentTimeMillis();
        JSONArray h = arr("history");
        try {
            JSONObject last = h.optJSONObject(h.length() - 1);
            if (last != null && url.equals(last.optString("url"))) last.put("title", name).put("t", now);
            else h.put(new JSONObject().put("url", url).put("title", name).put("t", now));
            while (h.length() > 5000) h.remove(0);
        } catch (JSONException ignored) {}
        save("history", h);
        KnowledgeDb.get(this).indexAsync(KnowledgeDb.KIND_HISTORY, name, url, "", now);
    }

    // ----- WebViewClient -----
    class PageClient extends WebViewClient {
        final Tab t;
        volatile String doc = "";
        PageClient(Tab t) { this.t = t; doc = t.url == null ? "" : t.url; }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            String url = r.getUrl().toString(), scheme = r.getUrl().getScheme() == null ? "" : r.getUrl().getScheme().toLowerCase(Locale.ROOT);
            boolean main = r.isForMainFrame(), gesture = r.hasGesture(), web = scheme.equals("http") || scheme.equals("https");
            if (!web) {
                if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob") || scheme.equals("javascript")) return false;
                // Leaving the browser needs both a recent touch on the page and WebView's own gesture flag.
                if (!main) return true;
                if (ExternalNavigation.target(scheme) && ExternalNavigation.gesture(navIntent.recent(SystemClock.elapsedRealtime()), gesture)) {
                    tapDiag().nav("external", url, true, gesture); openExternalUrl(url);
                } else { tapDiag().nav("blocked-scheme", url, true, gesture); if (!t.incognito) t14().event("blocked-scheme", scheme); }
                return true;
            }
            if (!main) return false;
            String h = hostOf(url), page = view.getUrl() == null ? "" : view.getUrl(), ph = hostOf(page);
            if (t9().blocked(url)) { tapDiag().nav("blocked-site", url, true, gesture); RabexToast.show(MainActivity.this, h + " is blocked. Unblock it in Blocked sites.", Toast.LENGTH_LONG); return true; }
            // A server that redirects back to http is not upgraded again, so there is no loop.
            if (sp.getBoolean("httpsOnly", true) && scheme.equals("http") && !r.isRedirect() && !httpOk.contains(h)) {
                tapDiag().nav("https-upgrade", url, true, gesture); httpsTried.add(h); view.loadUrl("https" + url.substring(4)); return true;
            }
            String clean = DataSaver.cleanUrl(MainActivity.this, url);
            if (clean != null) { tapDiag().nav("clean", url, true, gesture); view.loadUrl(clean); return true; }
            boolean ads = siteBool(ph, "adblock", sp.getBoolean("adblock", true)), trk = siteBool(ph, "adblock", true) && sp.getBoolean("trackers", true);
            RequestClassifier.Decision d = NavigationPolicy.decide(shields(), url, page, t.localDocument, ads, sp.getBoolean("adblock", true),
                    !RequestClassifier.matching(RequestClassifier.host(url), overrides().allow).isEmpty(),
                    ShieldLevel.navigation(shieldLevel(ph), trk, ads), page.startsWith("http"));
            if (d.blocked()) { tapDiag().nav("blocked-ad", url, true, gesture); shieldCount(t, ph, url, 3, "Ad"); return true; }
            if (DownloadRoute.extension(url)) { tapDiag().nav("download", url, true, gesture); download(url, view.getSettings().getUserAgentString(), null, null); return true; }
            tapDiag().nav("allow", url, true, gesture);
            applySite(t, view, url);
            return false;
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
            if (r.isForMainFrame()) { doc = r.getUrl().toString(); return null; }
            return shieldRequest(t, r, doc);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!tabs.contains(t) || t.wv != view) return;
            doc = url;
            t.permissionEpoch++; t.pageCompleted = false;
            if (!t.localDocument) t.url = url;
            if (url.startsWith("http") && t9().blocked(url)) { view.stopLoading(); RabexToast.show(MainActivity.this, hostOf(url) + " is blocked. Unblock it in Blocked sites.", Toast.LENGTH_LONG); return; }
            t9().started(t, view, url);
            tapDiag().page(url);
            logins().started(view);
            networkCenter().start(t, view, url);
            t14().started(t);
            applySite(t, view, url);
            if (!docStartOk()) { String fp = pv().fpJs(); if (fp != null) view.evaluateJavascript(fp, null); }
            docScripts(view);
            String shims = siteCompat().scriptFor(view, url);
            if (shims != null) view.evaluateJavascript(shims, null);
            DataSaver.injectAutoplay(MainActivity.this, view, url);
            networkCenter().apply(t, view, url);
            applyNight(t);
            if (t == tab()) { fab(false); updateBar(); }
        }

        @Override public void onPageFinished(WebView view, String url) {
            if (!tabs.contains(t) || t.wv != view) return;
            t.pageCompleted = true;
            if (!t.localDocument) t.url = url;
            String title = view.getTitle(); if (title != null && !title.isEmpty()) t.title = title;
            if (url.startsWith("http")) {
                pagesLoaded++;
                if (!t.incognito && !t.privateWorld && !privateWorldActive) t15().insPages++;
                recordHistory(t, url, t.title);
                if (!t.recovery.suspicious && t.redirectChain.count < 2) t.recovery.capture(url, view.copyBackForwardList().getCurrentIndex());
                String h = hostOf(url);
                if (ShieldLevel.cosmetic(shieldLevel(h)) && siteBool(h, "adblock", sp.getBoolean("adblock", true))) view.evaluateJavascript(rawText(R.raw.cosmetic), null);
                desktopSites().finished(view, h, siteBool(h, "desktop", sp.getBoolean("desktop", false)));
                DataSaver.injectAutoplay(MainActivity.this, view, url);
                if (siteBool(h, "autoReader", false)) runReader(t, view, false);
                applyNight(t);
                logins().finished(t, view);
            }
            networkCenter().finish(t, view, url);
            t14().finished(t, url);
            if (t.restoreScroll) { t.restoreScroll = false; int x = t.restoreX, y = t.restoreY; view.postDelayed(() -> { if (t.wv == view) view.scrollTo(x, y); }, 300); }
            if (t == tab()) mediaQuality().collect(t, false);
            long e = t.permissionEpoch;
            view.postDelayed(() -> { if (t.permissionEpoch == e) pageSnapshot(t, view); }, 600);
            if (t == tab()) updateBar();
            sessionRecovery.queue();
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError err) {
            if (!r.isForMainFrame() || t.wv != view) return;
            networkCenter().failed(t, err.getErrorCode());
            if (!t.incognito) t14().event("neterr", String.valueOf(err.getErrorCode()));
            String url = r.getUrl().toString(), h = hostOf(url);
            // HTTPS-only: an address this tab upgraded failed, so offer the insecure one, never silently.
            if (t == tab() && url.startsWith("https://") && httpsTried.remove(h))
                PlainPopupCard.present(MainActivity.this, ab(), "Secure connection failed", h + " could not be opened over HTTPS. The insecure version can be read or changed by others on the network.")
                        .setPositiveButton("Stay safe", null)
                        .setNeutralButton("Open with HTTP", (d, w) -> { if (t.wv == view) { httpOk.add(h); view.loadUrl("http" + url.substring(5)); } }).show();
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            if (t == tab()) RabexToast.show(MainActivity.this, "Blocked a connection with an invalid certificate: " + hostOf(error.getUrl()), Toast.LENGTH_LONG);
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            CrashFacts.renderer(MainActivity.this, detail);
            if (t.wv == view) t14().renderGone(t, detail.didCrash());
            else { try { ViewGroup p = (ViewGroup) view.getParent(); if (p != null) p.removeView(view); view.destroy(); } catch (Throwable ignored) {} }
            return true;
        }
    }

    // ----- WebChromeClient -----
    class PageChrome extends WebChromeClient {
        final Tab t;
        PageChrome(Tab t) { this.t = t; }

        @Override public void onProgressChanged(WebView view, int p) { if (t.wv == view && t == tab()) updateBar(); }
        @Override public void onReceivedTitle(WebView view, String title) {
            if (t.wv != view || title == null) return;
            t.title = title;
            if (t.pageCompleted) recordHistory(t, view.getUrl(), title);
            if (t == tab()) updateBar();
        }
        @Override public void onReceivedIcon(WebView view, Bitmap icon) { if (!t.incognito && !t.privateWorld && !privateWorldActive) siteIcons().remember(view.getUrl(), icon); }
        @Override public void onPermissionRequest(PermissionRequest request) {
            WebView w = t.wv;
            if (w == null) { request.deny(); return; }
            pv().webPerm(request, t, w);
        }
        @Override public void onPermissionRequestCanceled(PermissionRequest request) { pv().cancel(request); }
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            WebView w = t.wv;
            if (w == null) { callback.invoke(origin, false, false); return; }
            pv().geo(origin, callback, t, w);
        }
        @Override public void onShowCustomView(View v, CustomViewCallback cb) {
            if (fsView != null) { cb.onCustomViewHidden(); return; }
            fsView = v; fsCb = cb; v.setBackgroundColor(0xff000000);
            ((ViewGroup) getWindow().getDecorView()).addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        @Override public void onHideCustomView() { exitFullscreen(); }
        @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message result) {
            String h = hostOf(view.getUrl() == null ? "" : view.getUrl());
            if (!userGesture && siteBool(h, "blockPopups", sp.getBoolean("blockPopups", true))) { RabexToast.show(MainActivity.this, "Pop-up blocked on " + h, Toast.LENGTH_SHORT); return false; }
            Tab n = newTab(t.incognito);
            n.wv = makeWebView(n, n.incognito);
            ((WebView.WebViewTransport) result.obj).setWebView(n.wv);
            result.sendToTarget();
            // The new window has no address of its own until its first page starts.
            n.url = "about:blank";
            present(n);
            return true;
        }
        @Override public void onCloseWindow(WebView window) { for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).wv == window) { closeTab(i); return; } }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            try { startActivityForResult(params.createIntent(), 7701); return true; } catch (Exception e) { fileCb = null; return false; }
        }
    }

    // ----- long-press menu -----
    boolean showCtx(Tab t, WebView w) {
        WebView.HitTestResult r = w.getHitTestResult();
        int type = r == null ? WebView.HitTestResult.UNKNOWN_TYPE : r.getType();
        String extra = r == null ? null : r.getExtra();
        if (extra == null || extra.isEmpty()) return false;
        String link = null, img = null;
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) link = extra;
        else if (type == WebView.HitTestResult.IMAGE_TYPE) img = extra;
        else if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            img = extra;
            Message m = ui.obtainMessage(); w.requestFocusNodeHref(m);
            link = m.getData().getString("url");
        } else return false;
        final String ua = w.getSettings().getUserAgentString(), page = w.getUrl(), l = link, im = img;
        java.util.ArrayList<String> labels = new java.util.ArrayList<>(); java.util.ArrayList<Runnable> acts = new java.util.ArrayList<>();
        if (l != null && !l.isEmpty()) {
            if (t.incognito) { labels.add("Open in new incognito tab"); acts.add(() -> { newTab(true); openUrl(l); }); }
            else {
                labels.add("Open in new tab"); acts.add(() -> openInNewTab(l, false));
                labels.add("Open in background tab"); acts.add(() -> openInNewTab(l, true));
                labels.add("Open in incognito tab"); acts.add(() -> { newTab(true); openUrl(l); });
            }
            labels.add("Copy link"); acts.add(() -> t9().copy(l));
            labels.add("Share link"); acts.add(() -> shareText("Link", l));
            labels.add("Download link"); acts.add(() -> download(l, ua, null, null));
            labels.add("Link QR code"); acts.add(() -> {
                try { ImageView iv = new ImageView(this); iv.setImageBitmap(qrBitmap(l, 700)); iv.setBackgroundColor(0xffffffff); iv.setPadding(dp(12), dp(12), dp(12), dp(12));
                    ab().setTitle("Link QR code").setView(iv).setPositiveButton("Close", null).show(); }
                catch (Throwable e) { RabexToast.show(this, "Could not make a QR code", Toast.LENGTH_SHORT); }
            });
        }
        if (im != null) {
            labels.add("Open image"); acts.add(() -> ImageWorkspace.open(this, im));
            if (im.startsWith("http")) { labels.add("Open image in new tab"); acts.add(() -> { if (t.incognito) { newTab(true); openUrl(im); } else openInNewTab(im, false); }); }
            labels.add("Download image"); acts.add(() -> download(im, ua, null, null));
            labels.add("Share image"); acts.add(() -> t21().shareImage(im, ua, page));
            labels.add("Share image link"); acts.add(() -> t21().shareImageUrl(im));
            labels.add("Read text in image"); acts.add(() -> ImageWorkspace.openAction(this, im, 6));
            labels.add("Image address"); acts.add(() -> t21().imageAddress(im));
        }
        String title = l != null && !l.isEmpty() ? l : im;
        ab().setTitle(title.length() > 120 ? title.substring(0, 120) + "…" : title)
                .setItems(labels.toArray(new String[0]), (d, i) -> { if (tabs.contains(t)) acts.get(i).run(); }).show();
        return true;
    }

    Bitmap qrBitmap(String text, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int w = m.getWidth(), h = m.getHeight(); int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    // ----- reading -----
    void readerMode() {
        Tab t = tab(); WebView w = t.wv;
        if (w == null || t.url == null || !t.url.startsWith("http")) { RabexToast.show(this, "Open an article first", Toast.LENGTH_SHORT); return; }
        runReader(t, w, true);
    }
    void runReader(Tab t, WebView w, boolean explicit) {
        long e = t.permissionEpoch;
        w.evaluateJavascript(rawText(R.raw.reader), r -> {
            if (t.wv != w || t.permissionEpoch != e) return;
            if ("false".equals(r)) { if (explicit) RabexToast.show(this, "No article found on this page", Toast.LENGTH_SHORT); }
            else applyNight(t);
        });
    }

    void readAloud() {
        Tab t = tab(); WebView w = t.wv;
        if (w == null || t.url == null || !t.url.startsWith("http")) { RabexToast.show(this, "Open a web page first", Toast.LENGTH_SHORT); return; }
        if (readAloudC == null) readAloudC = new ReadAloudController(this, ui, this);
        readTab = t; readView = w; readEpoch = t.permissionEpoch; readUrl = t.url;
        readStatus = tv("Preparing readable text...", 14, cText());
        readStatus.setPadding(dp(20), dp(12), dp(20), dp(4));
        AlertDialog d = ab().setTitle("Read aloud").setView(readStatus).setPositiveButton("Hide", null)
                .setNeutralButton("Pause / resume", null).setNegativeButton("Stop", (x, y) -> readAloudC.stop("Stopped")).show();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { if (readAloudC.paused) readAloudC.resume(); else readAloudC.pause(); });
        long token = readAloudC.extracting();
        w.evaluateJavascript("(function(){var b=document.body;return JSON.stringify([document.documentElement.lang||'',b?b.innerText:''])})()", r -> {
            String lang = "", text = null;
            try { JSONArray a = new JSONArray(new JSONArray("[" + r + "]").getString(0)); lang = a.optString(0); text = a.optString(1); } catch (Exception ignored) {}
            readAloudC.extracted(token, text, lang.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(lang));
        });
    }
    @Override public boolean current() {
        Tab t = readTab;
        return t != null && !isFinishing() && !isDestroyed() && tabs.contains(t) && tab() == t && t.wv == readView
                && t.permissionEpoch == readEpoch && Objects.equals(readUrl, t.url);
    }
    @Override public void changed(String status, boolean active) { if (readStatus != null) readStatus.setText(status); }

    static final String[][] TRANSLATE = {{"en", "English"}, {"hi", "Hindi"}, {"bn", "Bengali"}, {"mr", "Marathi"}, {"ta", "Tamil"}, {"te", "Telugu"},
            {"gu", "Gujarati"}, {"kn", "Kannada"}, {"ml", "Malayalam"}, {"pa", "Punjabi"}, {"or", "Odia"}, {"ur", "Urdu"}, {"ne", "Nepali"},
            {"es", "Spanish"}, {"fr", "French"}, {"de", "German"}, {"ar", "Arabic"}, {"ru", "Russian"}, {"pt", "Portuguese"}, {"zh-CN", "Chinese"}, {"ja", "Japanese"}};
    void translateMenu() {
        Tab t = tab(); String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        if (u == null || !u.startsWith("http")) { RabexToast.show(this, "Open a web page first", Toast.LENGTH_SHORT); return; }
        String[] names = new String[TRANSLATE.length];
        for (int i = 0; i < names.length; i++) names[i] = TRANSLATE[i][1];
        ab().setTitle("Translate this page to").setItems(names, (d, i) -> {
            try { openUrl("https://translate.google.com/translate?sl=auto&tl=" + TRANSLATE[i][0] + "&u=" + URLEncoder.encode(u, "UTF-8")); }
            catch (Exception ignored) {}
        }).setNegativeButton("Cancel", null).show();
    }

    // ----- bookmarks and library -----
    static int indexOfUrl(JSONArray a, String url) { for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && url.equals(o.optString("url"))) return i; } return -1; }

    void addBookmark() {
        if (privateWorldActive) { unavailableFeature("Bookmarks", "Bookmarks are saved from Normal Mode only."); return; }
        Tab t = tab(); String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        if (u == null || !u.startsWith("http") || !BackupRules.validRowUrl(u)) { RabexToast.show(this, "Open a web page first", Toast.LENGTH_SHORT); return; }
        JSONArray b = arr("bookmarks"); int at = indexOfUrl(b, u);
        if (at >= 0) { RabexToast.show(this, "Already bookmarked", Toast.LENGTH_SHORT); editBookmark(at, null); return; }
        String title = t.title == null || t.title.isEmpty() ? hostOf(u) : t.title;
        putBookmark(b, title, u);
        RabexToast.show(this, "Bookmark added", Toast.LENGTH_SHORT);
    }
    void putBookmark(JSONArray b, String title, String url) {
        long now = System.currentTimeMillis();
        try { b.put(new JSONObject().put("url", url).put("title", title.length() > 500 ? title.substring(0, 500) : title).put("t", now)); } catch (JSONException ignored) {}
        save("bookmarks", b);
        KnowledgeDb.get(this).indexAsync(KnowledgeDb.KIND_BOOKMARK, title, url, "", now);
    }
    LinearLayout bookmarkForm(EditText title, EditText url) {
        LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(20), dp(8), dp(20), 0);
        title.setHint("Title"); title.setSingleLine(true);
        url.setHint("https://"); url.setSingleLine(true); url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        f.addView(title); f.addView(url);
        return f;
    }
    void addBookmarkManual(Runnable after) {
        EditText title = new EditText(this), url = new EditText(this);
        ab().setTitle("Add bookmark").setView(bookmarkForm(title, url)).setPositiveButton("Save", (d, w) -> {
            String u = url.getText().toString().trim(); if (!u.isEmpty() && !u.contains("://")) u = "https://" + u;
            if (!u.startsWith("http") || !BackupRules.validRowUrl(u)) { RabexToast.show(this, "Enter a web address", Toast.LENGTH_SHORT); return; }
            JSONArray b = arr("bookmarks");
            if (indexOfUrl(b, u) < 0) putBookmark(b, title.getText().toString().trim().isEmpty() ? hostOf(u) : title.getText().toString().trim(), u);
            if (after != null) after.run();
        }).setNegativeButton("Cancel", null).show();
    }
    void editBookmark(int index, Runnable after) {
        JSONArray b = arr("bookmarks"); JSONObject o = b.optJSONObject(index); if (o == null) return;
        EditText title = new EditText(this), url = new EditText(this);
        title.setText(o.optString("title")); url.setText(o.optString("url"));
        ab().setTitle("Edit bookmark").setView(bookmarkForm(title, url)).setPositiveButton("Save", (d, w) -> {
            String u = url.getText().toString().trim();
            if (!u.startsWith("http") || !BackupRules.validRowUrl(u)) { RabexToast.show(this, "Enter a web address", Toast.LENGTH_SHORT); return; }
            String old = o.optString("url");
            try { o.put("title", title.getText().toString().trim()).put("url", u); } catch (JSONException ignored) {}
            save("bookmarks", b);
            if (!old.equals(u)) try { KnowledgeDb.get(this).remove(KnowledgeDb.KIND_BOOKMARK, old); } catch (RuntimeException ignored) {}
            KnowledgeDb.get(this).indexAsync(KnowledgeDb.KIND_BOOKMARK, o.optString("title"), u, "", o.optLong("t", System.currentTimeMillis()));
            if (after != null) after.run();
        }).setNeutralButton("Delete", (d, w) -> {
            b.remove(index); save("bookmarks", b);
            try { KnowledgeDb.get(this).remove(KnowledgeDb.KIND_BOOKMARK, o.optString("url")); } catch (RuntimeException ignored) {}
            RabexToast.show(this, "Bookmark deleted", Toast.LENGTH_SHORT);
            if (after != null) after.run();
        }).setNegativeButton("Cancel", null).show();
    }

    /** 0 history, 1 bookmarks. */
    void showLibrary(int which) {
        if (privateWorldActive) { unavailableFeature(which == 0 ? "History" : "Bookmarks", "Normal history and bookmarks are not shown in Private Mode."); return; }
        String key = which == 0 ? "history" : "bookmarks";
        LinearLayout b = mbody();
        Dialog d = mpage(which == 0 ? "History" : "Bookmarks", b);
        Runnable again = () -> { d.dismiss(); showLibrary(which); };
        b.addView(mrow(which == 0 ? "Bookmarks" : "History", which == 0 ? "Pages you saved" : "Pages you visited", () -> { d.dismiss(); showLibrary(1 - which); }));
        if (which == 1) {
            b.addView(mrow("Add bookmark", "Title and address", () -> addBookmarkManual(again)));
            b.addView(mrow("Export bookmarks", "HTML file for Chrome, Firefox and Edge", () -> t10().exportCenter()));
            b.addView(mrow("Import bookmarks", "HTML file from another browser", () -> t10().importCenter()));
        } else b.addView(mrow("Clear browsing data", "History, cookies, cache", () -> { d.dismiss(); t12().clearCenter(); }));
        b.addView(msec(which == 0 ? "Recent pages" : "Saved pages"));
        JSONArray a = arr(key); int shown = 0;
        for (int i = a.length() - 1; i >= 0 && shown < 300; i--) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            String u = o.optString("url"), title = o.optString("title"); long when = o.optLong("t", 0); final int at = i;
            if (u.isEmpty()) continue;
            shown++;
            View row = mrow(title.isEmpty() ? u : title, (which == 0 && when > 0 ? ago(when) + "  ·  " : "") + hostOf(u), () -> { d.dismiss(); openUrl(u); });
            row.setOnLongClickListener(v -> {
                String[] items = which == 1 ? new String[]{"Open in new tab", "Copy link", "Edit or delete"} : new String[]{"Open in new tab", "Copy link", "Delete from history"};
                ab().setTitle(title.isEmpty() ? hostOf(u) : title).setItems(items, (x, k) -> {
                    if (k == 0) { d.dismiss(); openInNewTab(u, false); }
                    else if (k == 1) t9().copy(u);
                    else if (which == 1) editBookmark(at, again);
                    else { JSONArray h = arr("history"); if (at < h.length() && u.equals(h.optJSONObject(at) == null ? null : h.optJSONObject(at).optString("url"))) { h.remove(at); save("history", h); } again.run(); }
                }).show();
                return true;
            });
            b.addView(row);
        }
        if (shown == 0) b.addView(empty(which == 0 ? "No history yet" : "No bookmarks yet"));
        d.show();
    }

    void exportBookmarks(Uri to) {
        if (!BackupPreview.normal(this)) return;
        JSONArray b = arr("bookmarks");
        StringBuilder s = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
        for (int i = 0; i < b.length(); i++) {
            JSONObject o = b.optJSONObject(i); if (o == null || o.optString("url").isEmpty()) continue;
            s.append("    <DT><A HREF=\"").append(TextUtils.htmlEncode(o.optString("url"))).append("\" ADD_DATE=\"").append(o.optLong("t", 0) / 1000)
                    .append("\">").append(TextUtils.htmlEncode(o.optString("title"))).append("</A>\n");
        }
        s.append("</DL><p>\n");
        try (OutputStream out = getContentResolver().openOutputStream(to)) {
            out.write(s.toString().getBytes(StandardCharsets.UTF_8));
            RabexToast.show(this, "Bookmarks exported", Toast.LENGTH_SHORT);
        } catch (Exception e) { RabexToast.show(this, "Export failed", Toast.LENGTH_SHORT); }
    }

    void importBookmarks(Uri from) {
        if (!BackupPreview.normal(this)) return;
        String html;
        try (InputStream in = getContentResolver().openInputStream(from)) { html = new String(readCapped(in, 8 << 20), StandardCharsets.UTF_8); }
        catch (Exception e) { RabexToast.show(this, "Could not read this file", Toast.LENGTH_SHORT); return; }
        JSONArray b = arr("bookmarks"); int added = 0;
        Matcher m = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*\"([^\"]*)\"([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        Pattern date = Pattern.compile("add_date\\s*=\\s*\"(\\d{1,12})\"", Pattern.CASE_INSENSITIVE);
        while (m.find() && b.length() < 100000) {
            String u = Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim();
            if (!u.startsWith("http") || !BackupRules.validRowUrl(u) || indexOfUrl(b, u) >= 0) continue;
            String title = Html.fromHtml(m.group(3), Html.FROM_HTML_MODE_LEGACY).toString().trim();
            Matcher dm = date.matcher(m.group(2));
            long t = dm.find() ? Long.parseLong(dm.group(1)) * 1000 : System.currentTimeMillis();
            try { b.put(new JSONObject().put("url", u).put("title", title.length() > 500 ? title.substring(0, 500) : title).put("t", t)); added++; } catch (JSONException ignored) {}
        }
        if (added > 0) save("bookmarks", b);
        RabexToast.show(this, added == 0 ? "No new bookmarks in this file" : "Imported " + added + " bookmark" + (added == 1 ? "" : "s"), Toast.LENGTH_SHORT);
    }

    // ----- site settings and privacy pages -----
    void showSiteSettings(String host) {
        if (host == null || host.isEmpty()) { RabexToast.show(this, "Open a website first", Toast.LENGTH_SHORT); return; }
        LinearLayout b = mbody();
        Dialog d = mpage("Site settings: " + host, b);
        Runnable again = () -> { d.dismiss(); showSiteSettings(host); };
        b.addView(msec("Content"));
        siteTog(b, host, "JavaScript", null, "js", sp.getBoolean("js", true));
        siteTog(b, host, "Images", null, "images", sp.getBoolean("images", true));
        siteTog(b, host, "Ad and tracker blocking", "Off means nothing is blocked on this site", "adblock", sp.getBoolean("adblock", true));
        siteTog(b, host, "Block pop-ups", null, "blockPopups", sp.getBoolean("blockPopups", true));
        siteTog(b, host, "Block autoplay", "Videos wait for a tap", "noAutoplay", sp.getBoolean("noAutoplay", false));
        siteTog(b, host, "Desktop site", null, "desktop", sp.getBoolean("desktop", false));
        siteTog(b, host, "Dark page", null, "autoDark", dark());
        siteTog(b, host, "Open in reader mode", "When the page has an article", "autoReader", false);
        siteTog(b, host, "Compatibility shims", null, "compatShims", sp.getBoolean("compatShims", true));
        siteTog(b, host, "Blocked site", "Stops pages of this site from loading", "blockedSite", false);
        int zoom = siteInt(host, "zoom", sp.getInt("textZoom", 90));
        b.addView(mrow("Text size", zoom + "%", () -> {
            String[] sizes = {"50%", "75%", "90%", "100%", "115%", "130%", "150%", "175%", "200%"};
            ab().setTitle("Text size").setItems(sizes, (x, i) -> { siteSet(host, "zoom", Integer.parseInt(sizes[i].replace("%", ""))); applySiteEverywhere(host); again.run(); }).show();
        }));
        b.addView(mrow("Protection level", ShieldLevel.NAMES[shieldLevel(host)], () -> ab().setTitle("Protection level")
                .setSingleChoiceItems(ShieldLevel.NAMES, shieldLevel(host), (x, i) -> { siteSet(host, "shieldLevel", i); x.dismiss(); again.run(); }).show()));
        b.addView(msec("Compatibility"));
        b.addView(mrow("User agent", SiteCompat.MODES[Math.max(0, Math.min(4, siteCompat().mode(host)))], () -> siteCompat().uaDialog(host, () -> { applySiteEverywhere(host); again.run(); })));
        b.addView(mrow("Compatibility profile", CompatPolicy.NAMES[siteCompat().profile(host)], () -> siteCompat().profileDialog(host)));
        b.addView(msec("Permissions and data"));
        b.addView(mrow("Camera, microphone, location, downloads", "Exact-origin permissions", () -> { d.dismiss(); t12().perms(WebOrigin.normalize("https://" + host)); }));
        b.addView(mrow("Data saver", "Images, autoplay and preloading for this site", () -> DataSaverSheet.show(this, "https://" + host, () -> applySiteEverywhere(host))));
        b.addView(mrow("Clear cookies", "Signs you out of " + host, () -> { clearSiteCookies(host); RabexToast.show(this, "Cookies cleared for " + host, Toast.LENGTH_SHORT); }));
        if (!tabs.isEmpty() && host.equals(hostOf(tab().url == null ? "" : tab().url))) b.addView(mrow("Page info", "Address, certificate and link checks", () -> t9().pageInfo()));
        b.addView(mrow("Reset all for this site", null, () -> PlainPopupCard.present(this, ab(), "", "Remove every custom setting for " + host + "?")
                .setPositiveButton("Reset", (x, w) -> { siteReset(host); again.run(); }).setNegativeButton("Cancel", null).show()));
        d.show();
    }
    void siteTog(LinearLayout b, String host, String title, String sub, String key, boolean def) {
        b.addView(mtog(title, sub, siteBool(host, key, def), (x, on) -> { siteSet(host, key, on); applySiteEverywhere(host); }));
    }

    void showPrivacy() {
        LinearLayout b = mbody();
        Dialog d = mpage("Privacy and blocking", b);
        b.addView(msec("Blocking"));
        b.addView(ptog("Ad blocking", adsBlocked + " blocked this session", "adblock", true));
        b.addView(ptog("Tracker blocking", trackersBlocked + " blocked this session", "trackers", true));
        b.addView(ptog("Block pop-ups", "Pop-ups opened without a tap", "blockPopups", true));
        b.addView(mrow("Why was this blocked?", "Recent blocked requests", () -> pv().blocked()));
        b.addView(msec("Connections and cookies"));
        b.addView(ptog("HTTPS-only mode", "Upgrades sites to https and warns when a secure page fails", "httpsOnly", true));
        b.addView(ptog("Block insecure content on secure pages", null, "strictMixed", true));
        b.addView(ptog("Block third-party cookies", "Always on in incognito tabs", "block3p", false));
        b.addView(ptog("Block all cookies", "Sites cannot save logins or settings", "blockAllCookies", false));
        b.addView(msec("Privacy tools"));
        b.addView(mrow("Privacy Center", "Score, permission firewall, website memory", () -> { d.dismiss(); pv().center(); }));
        b.addView(mrow("Anti-fingerprinting", new String[]{"Off", "Compatibility", "Balanced", "Strict"}[Math.max(0, Math.min(3, sp.getInt("fpMode", 0)))], () -> pv().fpDlg()));
        b.addView(mrow("Permission firewall", "Camera, microphone, location", () -> { d.dismiss(); pv().firewall(); }));
        b.addView(mrow("Clear browsing data", null, () -> t12().clearCenter()));
        d.show();
    }

    // ---- Single instances, built on first use ----
    ToolsUi toolsUi; Tools7 tools7; Tools9 tools9; Tools10 tools10; Tools12 tools12; Tools13 tools13; Tools14 tools14;
    Tools15 tools15; Tools16 tools16; Tools17 tools17; Tools18 tools18; Tools20 tools20; Tools21 tools21; Tools22 tools22;
    Studio studio; PlayHist playHist; OcrUi ocrUi; LoginManager loginManager; NetworkCenter netCenter; UpdateBadges updateBadges;
    UpdateExperience updateExperience; SettingsHome settingsHomeUi; ScrollDiagnostics scrollDiagnostics; TapDiagnostics tapDiagnostics;
    Labs labsUi; Cmd cmdCenter;
    ToolsUi tl() { return toolsUi != null ? toolsUi : (toolsUi = new ToolsUi(this)); }
    Tools7 t7() { return tools7 != null ? tools7 : (tools7 = new Tools7(this)); }
    Tools9 t9() { return tools9 != null ? tools9 : (tools9 = new Tools9(this)); }
    Tools10 t10() { return tools10 != null ? tools10 : (tools10 = new Tools10(this)); }
    Tools12 t12() { return tools12 != null ? tools12 : (tools12 = new Tools12(this)); }
    Tools13 t13() { return tools13 != null ? tools13 : (tools13 = new Tools13(this)); }
    Tools14 t14() { return tools14 != null ? tools14 : (tools14 = new Tools14(this)); }
    Tools15 t15() { return tools15 != null ? tools15 : (tools15 = new Tools15(this)); }
    Tools16 t16() { return tools16 != null ? tools16 : (tools16 = new Tools16(this)); }
    Tools17 t17() { return tools17 != null ? tools17 : (tools17 = new Tools17(this)); }
    Tools18 t18() { return tools18 != null ? tools18 : (tools18 = new Tools18(this)); }
    Tools20 t20() { return tools20 != null ? tools20 : (tools20 = new Tools20(this)); }
    Tools21 t21() { return tools21 != null ? tools21 : (tools21 = new Tools21(this)); }
    Tools22 t22() { return tools22 != null ? tools22 : (tools22 = new Tools22(this)); }
    Studio st() { return studio != null ? studio : (studio = new Studio(this)); }
    PlayHist ph() { return playHist != null ? playHist : (playHist = new PlayHist(this)); }
    OcrUi ocr() { return ocrUi != null ? ocrUi : (ocrUi = new OcrUi(this)); }
    LoginManager logins() { return loginManager != null ? loginManager : (loginManager = new LoginManager(this)); }
    NetworkCenter networkCenter() { return netCenter != null ? netCenter : (netCenter = new NetworkCenter(this)); }
    /** The one DataUsageCenter, kept in dataUsageCenter so NetworkCenter can hand it network transitions. */
    DataUsageCenter dataUsage() { return dataUsageCenter != null ? dataUsageCenter : (dataUsageCenter = new DataUsageCenter(this)); }
    UpdateBadges badges() { return updateBadges != null ? updateBadges : (updateBadges = new UpdateBadges(this)); }
    UpdateExperience experience() { return updateExperience != null ? updateExperience : (updateExperience = new UpdateExperience(this)); }
    SettingsHome settingsHome() { return settingsHomeUi != null ? settingsHomeUi : (settingsHomeUi = new SettingsHome(this)); }
    ScrollDiagnostics scrollDiag() { return scrollDiagnostics != null ? scrollDiagnostics : (scrollDiagnostics = new ScrollDiagnostics(this)); }
    TapDiagnostics tapDiag() { return tapDiagnostics != null ? tapDiagnostics : (tapDiagnostics = new TapDiagnostics(this)); }
    Labs labs() { return labsUi != null ? labsUi : (labsUi = new Labs(this)); }
    /** One Command Center, so its search index is built once and reused. */
    void commandCenter() { (cmdCenter != null ? cmdCenter : (cmdCenter = new Cmd(this))).center(); }

    // ---- Menus ----
    /** The menu sheet shown last; WhatsNewPage highlights inside it while it shows. */
    RabexMenuDialog menuDlg;

    boolean onWebPage() { Tab t = tab(); return t.wv != null && t.url != null && t.url.startsWith("http"); }
    void menuItem(ArrayList<Object[]> m, String icon, String label, Runnable run) { m.add(new Object[]{icon, label, run}); }

    /** Main menu: the library row, then browser, appearance and app entries. */
    void showMenu() {
        ArrayList<Object[]> m = new ArrayList<>();
        menuItem(m, "historyLibrary", "History &\nBookmarks", () -> showHub(2));
        menuItem(m, "download", "Downloads", () -> showHub(0));
        menuItem(m, "videosLibrary", "RABEX Player", () -> showHub(1));
        menuItem(m, "incog", "Incognito", () -> newTab(true));
        menuItem(m, "star", "Add Bookmark", this::addBookmark);
        menuItem(m, "data", "Data Usage", () -> dataUsage().show());
        menuItem(m, "themePalette", "Themes", this::showPersonalize);
        if (dark()) menuItem(m, "sun", "Day", () -> themeTo(0)); else menuItem(m, "moon", "Night", () -> themeTo(1));
        menuItem(m, "reload", "Refresh", () -> { if (tab().wv != null) tab().wv.reload(); });
        menuItem(m, "share", "Share", () -> { Tab s = tab(); if (s.url != null && !s.url.isEmpty()) shareText(s.title == null || s.title.isEmpty() ? "Link" : s.title, s.url); });
        menuItem(m, "cube", "My Tools", this::showTools);
        menuItem(m, "sliders", "Data saver", () -> DataSaverSheet.show(this, onWebPage() ? tab().url : null, null));
        if (labs().on("commandCenter")) menuItem(m, "lines", "Command Center", this::commandCenter);
        menuItem(m, "lock", "Private Space", this::enterPrivate);
        menuItem(m, "web", "Set as default browser", this::defaultBrowser);
        if (onWebPage()) menuItem(m, "dots", "Page options", this::showPageMenu);
        menuItem(m, "gear", "Settings", this::showSettings);
        menuItem(m, "power", "Exit", this::finish);
        menuSheet(m);
    }

    /** Actions on the page in the current tab; without a web page the main menu opens instead. */
    void showPageMenu() {
        if (!onWebPage()) { showMenu(); return; }
        Tab t = tab(); String h = hostOf(t.url); ArrayList<Object[]> m = new ArrayList<>();
        menuItem(m, "find", "Find in page", this::findInPage);
        menuItem(m, "book", "Reader mode", this::readerMode);
        menuItem(m, "translate", "Translate", this::translateMenu);
        boolean desk = siteBool(h, "desktop", sp.getBoolean("desktop", false));
        menuItem(m, "web", desk ? "Mobile site" : "Desktop site", this::toggleDesktop);
        menuItem(m, "vol", "Read aloud", this::readAloud);
        menuItem(m, "info", "Page info", () -> t9().pageInfo());
        menuItem(m, "image", "Screenshot", () -> st().screenshotMenu());
        menuItem(m, "edit", "Add note", () -> st().noteFromPage());
        menuItem(m, "file", "Notes", () -> st().notes());
        menuItem(m, "doc", "Save as PDF", this::savePdf);
        menuItem(m, "archive", "Print", this::printPage);
        menuItem(m, "reload", "Hard reload", () -> { WebView w = tab().wv; if (w != null) { w.clearCache(false); w.reload(); } });
        menuItem(m, "addhome", "Add to home", () -> t10().installApp());
        menuItem(m, "link", "Copy link", () -> copyLink(tab().url));
        menuItem(m, "ext", "Open in app", () -> openExternalUrl(tab().url));
        if (t.wv.canGoForward()) menuItem(m, "fwdarrow", "Forward", () -> { if (tab().wv != null) tab().wv.goForward(); });
        menuItem(m, "clock", "Back / history", () -> new Tools8(this).navHistory());
        menuItem(m, "adShield", "Site settings", () -> showSiteSettings(hostOf(tab().url)));
        menuItem(m, "key", "Permissions", () -> t12().sitePerms());
        if (labs().on("watchPage")) menuItem(m, "monitor", "Watch page", () -> t13().watchCurrent());
        if (labs().on("research")) menuItem(m, "book", "Research", () -> t13().research());
        menuItem(m, "tabsq", "Compare tabs", () -> t13().compareTabs());
        menuItem(m, "search", "Product info", () -> t13().productInfo());
        menuItem(m, "tabs", "Workspaces", () -> WorkspaceSheet.show(this));
        menuItem(m, "apps", "Split view", () -> unavailableFeature("Split view", "Unavailable while main-browser privacy, filtering, security and download policies are integrated."));
        menuItem(m, "mic", "Voice commands", () -> t7().voice());
        if (labs().on("commandCenter")) menuItem(m, "lines", "Command Center", this::commandCenter);
        menuItem(m, "menu", "Menu", this::showMenu);
        menuSheet(m);
    }

    /** Bottom sheet with four tiles a row over a scrim; a tap outside or on the handle closes it. */
    void menuSheet(ArrayList<Object[]> items) {
        if (menuDlg != null && menuDlg.isShowing()) menuDlg.closeNow();
        RabexMenuDialog d = new RabexMenuDialog(this); menuDlg = d;
        FrameLayout scrim = new FrameLayout(this); scrim.setBackgroundColor(0x77000000);
        scrim.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setClickable(true);
        sheet.setPadding(dp(8), dp(4), dp(8), dp(10)); sheet.setBackground(PopupGlass.surfaceRounded(this)); sheet.setElevation(dp(8));
        IconView close = new IconView(this, "down", cSub()); close.setContentDescription("Close menu"); close.setOnClickListener(v -> d.dismiss());
        sheet.addView(close, new LinearLayout.LayoutParams(-1, dp(30)));
        menuTiles(sheet, items, d::dismiss);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8) + inBottomPad()); scrim.addView(sheet, lp);
        d.setContentView(scrim);
        d.getWindow().setLayout(-1, -1); d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        if (privateWorldActive || tab().incognito) secureWindow(d.getWindow());
        protectWorldDialog(d); d.reveal(sheet); d.show();
    }

    /** Rows of four tiles; close runs before a tile's action. */
    void menuTiles(LinearLayout into, ArrayList<Object[]> items, Runnable close) {
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % 4 == 0) { row = new LinearLayout(this); into.addView(row); }
            row.addView(menuTile(items.get(i), close), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Spacers keep the last row's tiles as wide as the others.
        for (int i = items.size() % 4; i != 0 && i < 4; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    }

    View menuTile(Object[] item, Runnable close) {
        String label = tr((String) item[1]); Runnable run = (Runnable) item[2];
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(dp(2), dp(10), dp(2), dp(8)); c.setMinimumHeight(dp(74));
        FrameLayout f = new FrameLayout(this);
        f.addView(new IconView(this, (String) item[0], cText()).stroke(1.7f), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        // The Settings tile carries the update badge dot.
        if ("Settings".equals(item[1])) f.addView(badges().dot("Settings"), new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.END));
        c.addView(f, new LinearLayout.LayoutParams(dp(34), dp(30)));
        TextView l = tv(label, 11, cText()); l.setGravity(Gravity.CENTER); l.setMaxLines(2); l.setPadding(0, dp(4), 0, 0); c.addView(l);
        c.setContentDescription(label.replace('\n', ' ')); c.setFocusable(true);
        c.setOnClickListener(v -> { if (close != null) close.run(); run.run(); }); RabexMotion.press(c);
        return c;
    }

    /** My Tools: the app's own tools as tiles. */
    void showTools() {
        LinearLayout b = mbody(); Dialog d = mpage("My Tools", b); FeatureTheme.pages.put(d, FeatureTheme.MYTOOLS);
        ArrayList<Object[]> m = new ArrayList<>();
        menuItem(m, "download", "Video Downloader", () -> vdPaste().entry());
        menuItem(m, "speed", "Network Speed Test", this::toolSpeed);
        menuItem(m, "qr", "QR Code Generator", this::qrTool);
        menuItem(m, "scan", "Scan QR code", this::scanQr);
        menuItem(m, "doc", "PDF studio", () -> t7().studio());
        menuItem(m, "scan", "Read text (OCR)", () -> ocr().open());
        menuItem(m, "image", "Screenshot", () -> st().screenshotMenu());
        menuItem(m, "edit", "Notes", () -> st().notes());
        menuItem(m, "search", "Search everything", () -> tl().search());
        menuItem(m, "data", "Data Usage", () -> dataUsage().show());
        menuItem(m, "wifi", "Network Center", () -> networkCenter().show());
        menuItem(m, "archive", "Storage", () -> tl().storage());
        menuItem(m, "file", "Offline files", () -> OfflineCenter.show(this));
        menuItem(m, "clock", "Time Machine", () -> t16().timeMachine(0, 0));
        if (labs().on("research")) menuItem(m, "book", "Research", () -> t13().research());
        menuItem(m, "monitor", "Watched pages", () -> t13().watches());
        menuItem(m, "monitor", "Page monitor", () -> PageMonitorUi.show(this));
        menuItem(m, "link", "Clipboard history", () -> t21().clipboard());
        menuItem(m, "mic", "Voice commands", () -> t7().voice());
        menuItem(m, "apps", "Web apps", () -> t10().apps());
        menuItem(m, "tabsq", "Workspaces", () -> WorkspaceSheet.show(this));
        menuItem(m, "lock", "RABEX Vault", () -> t19().openVault());
        menuItem(m, "key", "Passwords", () -> logins().open());
        menuItem(m, "star", "Goals and journeys", () -> t17().goals());
        menuItem(m, "monitor", "Mission Center", () -> t18().missions());
        if (labs().on("commandCenter")) menuItem(m, "lines", "Command Center", this::commandCenter);
        menuTiles(b, m, null);
        d.show();
    }

    /**
     * 0 downloads, 1 RABEX Player, 2 history, 3 bookmarks: the library row of the main menu.
     */
    void showHub(int tab) {
        switch (tab) { case 1: showVideos(); break; case 2: showLibrary(0); break; case 3: showLibrary(1); break; default: showDownloads(); }
    }

    void themeTo(int theme) { if (sp.getInt("theme", 2) == theme) return; sp.edit().putInt("theme", theme).apply(); persistTabs(); recreate(); }
    void defaultBrowser() {
        try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
        catch (RuntimeException e) { RabexToast.show(this, "Open Android Settings > Apps > Default apps", Toast.LENGTH_LONG); }
    }
    void copyLink(String s) {
        if (s == null || s.isEmpty()) return;
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", s));
        RabexToast.show(this, "Copied", Toast.LENGTH_SHORT);
    }
    void toggleDesktop() {
        Tab t = tab(); String h = hostOf(t.url); boolean on = !siteBool(h, "desktop", sp.getBoolean("desktop", false));
        siteSet(h, "desktop", on); applySiteEverywhere(h); if (t.wv != null) t.wv.reload();
    }
    void printPage() {
        WebView w = tab().wv; if (w == null) return;
        String title = tab().title == null || tab().title.isEmpty() ? "Rabex Browser page" : tab().title;
        ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(title, w.createPrintDocumentAdapter(title), null);
    }
    /** Find bar over the page: matches update while typing, Next and Previous step through them. */
    void findInPage() {
        WebView w = tab().wv; if (w == null) return;
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(8), dp(20), 0);
        EditText q = new EditText(this); q.setSingleLine(true); q.setHint(tr("Find in page")); l.addView(q);
        TextView n = tv("", 12, cSub()); l.addView(n);
        w.setFindListener((at, count, done) -> { if (done) n.setText(count == 0 ? "No matches" : (at + 1) + " of " + count); });
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int x, int y, int z) {} public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(Editable s) { w.findAllAsync(s.toString()); } });
        AlertDialog d = ab().setTitle(tr("Find in page")).setView(l).setPositiveButton("Next", null).setNeutralButton("Previous", null).setNegativeButton("Close", null).create();
        d.setOnDismissListener(x -> { w.clearMatches(); w.setFindListener(null); });
        d.show(); d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); d.getWindow().setGravity(Gravity.TOP);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> w.findNext(true));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> w.findNext(false));
    }
    /** Draws a QR code for the typed text, prefilled with the current page address. */
    void qrTool() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(8), dp(20), 0);
        EditText e = new EditText(this); e.setHint("Text or link"); if (onWebPage()) e.setText(tab().url); l.addView(e);
        ImageView iv = new ImageView(this); iv.setBackgroundColor(0xffffffff); iv.setVisibility(View.GONE); l.addView(iv, new LinearLayout.LayoutParams(-1, dp(260)));
        AlertDialog d = ab().setTitle("QR Code Generator").setView(l).setPositiveButton("Make QR", null).setNegativeButton("Close", null).create();
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String s = e.getText().toString().trim(); if (s.isEmpty()) return;
            try { iv.setImageBitmap(qrBitmap(s, 700)); iv.setVisibility(View.VISIBLE); hideKb(); }
            catch (Throwable th) { RabexToast.show(this, "Could not make a QR code", Toast.LENGTH_SHORT); }
        });
    }

    // ---- Settings ----
    /** Settings search topics; SettingsHome lays them out three to a row, parallel to its icons. */
    static final String[] SETTINGS_CATEGORIES = {"Appearance", "Network & Connectivity", "Privacy & Security", "Browser & Tabs",
            "Downloads & Files", "Sound & Accessibility", "Advanced & System"};

    /** A settings page; it counts as the settings presentation while it is the top family page. */
    Dialog sPage(String title, LinearLayout b) { Dialog d = mpage(title, b); FeatureTheme.pages.putIfAbsent(d, FeatureTheme.family(title)); return d; }
    /** Closes the page and builds it again, so changed values show. */
    Runnable sAgain(Dialog d, Runnable page) { return () -> { d.dismiss(); page.run(); }; }
    void sPick(String title, String[] labels, int sel, IntConsumer pick) {
        ab().setTitle(title).setSingleChoiceItems(labels, sel, (x, w) -> { x.dismiss(); pick.accept(w); }).setNegativeButton("Cancel", null).show();
    }
    void sInt(String title, String key, String[] labels, int def, Runnable after) {
        int cur = sp.getInt(key, def); sPick(title, labels, cur >= 0 && cur < labels.length ? cur : def, w -> { sp.edit().putInt(key, w).apply(); if (after != null) after.run(); });
    }
    String sLabel(String[] labels, int v) { return v >= 0 && v < labels.length ? labels[v] : labels[0]; }
    static String sClock(int minutes) { return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60); }
    static final String[] S_THEMES = {"Light", "Dark", "System"}, S_PALETTES = {"RABEX", "Midnight", "Sky", "Violet", "Forest"},
            S_GLOSS = {"Off", "Bright", "Soft"}, S_MOTION = {"Off", "Low", "Normal", "High"}, S_BAR = {"Compact", "Normal"};

    /** Opens the control a settings label names (SettingsRoutePolicy gives the route). */
    void sRoute(String label) {
        switch (SettingsRoutePolicy.target(label)) {
            case "Homepage": homepageDlg(null); break;
            case "Night starts": nightDlg(null); break;
            case "Wi-Fi only": rabexCategory(4); break;
            case "Theme & appearance": showThemes(); break;
            case "Text size": textSizeDlg(null); break;
        }
    }
    void homepageDlg(Runnable after) {
        LinearLayout l = new LinearLayout(this); l.setPadding(dp(20), dp(8), dp(20), 0);
        EditText e = new EditText(this); e.setSingleLine(true); e.setHint("Empty: RABEX Home"); e.setText(sp.getString("homepage", "")); l.addView(e, new LinearLayout.LayoutParams(-1, -2));
        ab().setTitle("Homepage for new tabs").setView(l).setPositiveButton("Save", (x, y) -> {
            String s = e.getText().toString().trim();
            if (!HomepageGate.importable(s)) { RabexToast.show(this, "Enter a web address or search words", Toast.LENGTH_SHORT); return; }
            sp.edit().putString("homepage", s).apply(); if (after != null) after.run();
        }).setNegativeButton("Cancel", null).show();
    }
    /** Night hours as minutes of the day: start, then end. */
    void nightDlg(Runnable after) {
        int from = sp.getInt("nightFrom", 1320), to = sp.getInt("nightTo", 420);
        TimePickerDialog start = new TimePickerDialog(this, (v, h, m) -> {
            sp.edit().putInt("nightFrom", h * 60 + m).apply();
            TimePickerDialog end = new TimePickerDialog(this, (v2, h2, m2) -> { sp.edit().putInt("nightTo", h2 * 60 + m2).apply(); applySettingsAll(); if (after != null) after.run(); }, to / 60, to % 60, true);
            end.setTitle("Night ends"); end.show();
        }, from / 60, from % 60, true);
        start.setTitle("Night starts"); start.show();
    }
    void textSizeDlg(Runnable after) {
        int[] v = SettingsRoutePolicy.textZoomValues(); int cur = sp.getInt("textZoom", 90), sel = 2;
        for (int i = 0; i < v.length; i++) if (v[i] == cur) sel = i;
        sPick(tr("Text size"), SettingsRoutePolicy.textZoomLabels(), sel, w -> { sp.edit().putInt("textZoom", v[w]).apply(); applySettingsAll(); if (after != null) after.run(); });
    }
    String zoomLabel() { int[] v = SettingsRoutePolicy.textZoomValues(); int z = sp.getInt("textZoom", 90); for (int i = 0; i < v.length; i++) if (v[i] == z) return SettingsRoutePolicy.textZoomLabels()[i]; return z + "%"; }
    String langName() { IndianLanguageCatalog.Entry e = IndianLanguageCatalog.find(sp.getString("lang", "en")); return e == null ? "English" : e.name; }
    String engineLabel() { return new Tools8(this).defName(); }

    /** Settings home: search, the entries update guidance names, then SettingsDiscovery's sections. */
    void showSettings() {
        LinearLayout b = mbody(); Dialog d = sPage(tr("Settings"), b);
        b.addView(msec("Quick access"));
        b.addView(mrow(tr("General"), "Browser preferences, search engine, language, updates", this::rabexGeneral));
        b.addView(mrow("Ad Block & Tracking Protection", "RABEX Ad Shield, allow and block lists", this::showAdSettings));
        b.addView(mrow("Passwords", "RABEX Passwords, phone-only", () -> logins().open()));
        b.addView(mrow(tr("Tabs"), "Search engine, site and tab controls", this::showBrowserTabs));
        b.addView(mrow("Download Manager", null, () -> showHub(0)));
        b.addView(mrow("RABEX Player", null, () -> showHub(1)));
        b.addView(mrow("What's New", null, () -> new WhatsNewPage(this).open()));
        new SettingsDiscovery(this).populate(b);
        t15().settingsSearch(b);
        d.show();
    }

    /** One of SETTINGS_CATEGORIES; Appearance, Privacy, Browser and Advanced are their own pages. */
    void rabexCategory(int i) {
        switch (i) { case 0: showPersonalize(); return; case 2: showPrivacySecurity(); return; case 3: showBrowserTabs(); return; case 6: showAdvancedSystem(); return; }
        LinearLayout b = mbody(); Dialog d = sPage(SETTINGS_CATEGORIES[i], b);
        if (i == 1) {
            b.addView(ptog("Load images", "Off saves data; pages show without pictures", "images", true));
            b.addView(mrow(tr("Data saver"), sp.getBoolean("dataSaver", false) ? "On" : "Off", () -> DataSaverSheet.show(this, onWebPage() ? tab().url : null, sAgain(d, () -> rabexCategory(1)))));
            b.addView(ptog("Wi-Fi only downloads", "Downloads wait for Wi-Fi", "wifiOnly", false));
            b.addView(mrow("Data Usage", "App traffic today and this week", () -> dataUsage().show()));
            b.addView(mrow("Network Center", "Connection, evidence and adaptive loading", () -> networkCenter().show()));
            b.addView(mrow("Speed Test", "Manual download and response test; uses data", this::toolSpeed));
        } else if (i == 4) {
            b.addView(mrow("Download Manager", "Progress, pause, resume, retry", () -> showHub(0)));
            b.addView(mrow("Download settings", "Simultaneous downloads, connections, speed limit", () -> dl().settings()));
            b.addView(ptog("Wi-Fi only downloads", "Downloads wait for Wi-Fi", "wifiOnly", false));
            b.addView(ptog("Pause on mobile data", "Large downloads pause when mobile data starts", "dlPauseMobile", false));
            b.addView(ptog("Download notifications", "Progress and finished downloads", "dlNotif", true));
            b.addView(mrow("Automation rules", "Wi-Fi, charging, battery and storage rules", () -> tl().automation()));
            b.addView(msec("Files and storage"));
            b.addView(mrow("Storage", "What uses space", () -> tl().storage()));
            b.addView(mrow("Storage cleanup", "Large and duplicate downloads", () -> tl().cleanup()));
            b.addView(mrow("Storage Center", "Read-only inventory", () -> new StorageCenter(this).show()));
            b.addView(mrow("Offline files", "Completed downloads on this phone", () -> OfflineCenter.show(this)));
            b.addView(mrow("Site storage", "Storage by website", () -> new Tools8(this).storage()));
        } else if (i == 5) {
            b.addView(ptog("Haptic feedback", "Short vibration on taps", "haptics", true));
            b.addView(mrow("Voice commands", "Speak a search or command", () -> t7().voice()));
            b.addView(mrow("Read aloud", "Reads the open page", this::readAloud));
            b.addView(mrow(tr("Text size"), zoomLabel(), () -> textSizeDlg(sAgain(d, () -> rabexCategory(5)))));
            b.addView(mrow("Motion strength", sLabel(S_MOTION, sp.getInt("motionSpeed", 2)), () -> sInt("Motion strength", "motionSpeed", S_MOTION, 2, sAgain(d, () -> rabexCategory(5)))));
            b.addView(ptog("Reduce animations", "Pages and sheets open without motion", "reduceAnim", false));
        }
        d.show();
    }

    /** General: the main preferences and the pages Tools23 and BetaUpdater place under it. */
    void rabexGeneral() {
        LinearLayout b = mbody(); Dialog d = sPage(tr("General"), b);
        b.addView(mrow("Browser preferences", "Homepage, night hours, text size, page content", this::showGeneral));
        b.addView(mrow(tr("Search engine"), engineLabel(), () -> new Tools8(this).engineMgr()));
        b.addView(mrow(tr("Language"), langName(), this::showLanguage));
        b.addView(mrow("Download manager settings", "Simultaneous downloads, connections, speed limit", () -> dl().settings()));
        b.addView(mrow("Automation rules", "Wi-Fi, charging, battery and storage rules", () -> tl().automation()));
        b.addView(mrow("Storage and cleanup", "Large and duplicate downloads", () -> tl().storage()));
        if (UpdateChannelPolicy.publicBeta()) b.addView(ptog(tr("Automatic update checks"), tr("Checks rabex.in while the app is open, at most once every hour. No automatic download or installation."), "autoUpd", true));
        b.addView(mrow(tr("Set as default browser"), null, this::defaultBrowser));
        d.show();
    }

    /** Browser preferences: homepage, night hours, text size and what pages may load. */
    void showGeneral() {
        LinearLayout b = mbody(); Dialog d = sPage("Browser preferences", b); Runnable again = sAgain(d, this::showGeneral);
        String home = sp.getString("homepage", "");
        b.addView(mrow("Homepage for new tabs", home.isEmpty() ? "RABEX Home" : home, () -> homepageDlg(again)));
        b.addView(mrow(tr("Search engine"), engineLabel(), () -> new Tools8(this).engineMgr()));
        b.addView(ptog("Search suggestions", "Typed words go to your search engine's suggestion service", "onlineSuggestions", false));
        b.addView(msec(tr("Night")));
        b.addView(ptog(tr("Auto night mode"), "Dark pages during the night hours", "autoNight", false));
        b.addView(mrow("Night starts", sClock(sp.getInt("nightFrom", 1320)), () -> nightDlg(again)));
        b.addView(mrow("Night ends", sClock(sp.getInt("nightTo", 420)), () -> nightDlg(again)));
        b.addView(msec("Page content"));
        b.addView(mrow(tr("Text size"), zoomLabel(), () -> textSizeDlg(again)));
        b.addView(ptog("Load images", "Off saves data", "images", true));
        b.addView(ptog("JavaScript", "Most sites need it", "js", true));
        b.addView(mrow("PDF studio", "Read PDFs, images to PDF, merge, extract", () -> t7().studio()));
        d.show();
    }

    /** Personalize RABEX: theme, wallpaper, bars, text size, language and motion. */
    void showPersonalize() {
        LinearLayout b = mbody(); Dialog d = sPage("Personalize RABEX", b); Runnable again = sAgain(d, this::showPersonalize);
        b.addView(mrow("Theme & appearance", sLabel(S_THEMES, sp.getInt("theme", 2)) + " · " + sLabel(S_PALETTES, sp.getInt("rabexColor", 0)), this::showThemes));
        b.addView(mrow(tr("Wallpaper"), wallLabel(sp.getInt("wall", 0)), this::showWallpaper));
        b.addView(mrow(tr("Text size"), zoomLabel(), () -> textSizeDlg(again)));
        b.addView(mrow(tr("Language"), langName(), this::showLanguage));
        b.addView(msec("Bars"));
        b.addView(mrow(tr("Toolbar"), "Buttons and their order", this::showToolbarSettings));
        b.addView(mrow("Bottom bar size", sLabel(S_BAR, sp.getInt("barSize", 1)), () -> sInt("Bottom bar size", "barSize", S_BAR, 1, () -> { rebuildToolbar(); again.run(); })));
        b.addView(mtog("Full screen", "Hide the status bar", sp.getBoolean("fullscreen", false), (x, on) -> { sp.edit().putBoolean("fullscreen", on).apply(); persistTabs(); recreate(); }));
        b.addView(msec("Motion"));
        b.addView(mrow("Motion strength", sLabel(S_MOTION, sp.getInt("motionSpeed", 2)), () -> sInt("Motion strength", "motionSpeed", S_MOTION, 2, again)));
        b.addView(ptog("Reduce animations", "Pages and sheets open without motion", "reduceAnim", false));
        d.show();
    }

    /** Theme & appearance: Light, Dark or System, colour palette and gloss; a change rebuilds the screen. */
    void showThemes() {
        LinearLayout b = mbody(); Dialog d = sPage("Theme & appearance", b);
        b.addView(tv("Changing the theme restarts the screen. Your tabs stay open.", 12, cSub()));
        b.addView(msec(tr("Theme")));
        int theme = sp.getInt("theme", 2);
        for (int i = 0; i < S_THEMES.length; i++) { int k = i; b.addView(mrow(S_THEMES[i], i == theme ? "Selected" : null, () -> { d.dismiss(); themeTo(k); })); }
        b.addView(msec("Colour palette"));
        int pal = sp.getInt("rabexColor", 0);
        for (int i = 0; i < S_PALETTES.length; i++) { int k = i; b.addView(mrow(S_PALETTES[i], i == pal ? "Selected" : null, () -> { d.dismiss(); if (k != pal) { sp.edit().putInt("rabexColor", k).apply(); persistTabs(); recreate(); } })); }
        b.addView(mrow("Gloss", sLabel(S_GLOSS, sp.getInt("gloss", 0)), () -> sInt("Gloss", "gloss", S_GLOSS, 0, () -> { d.dismiss(); persistTabs(); recreate(); })));
        d.show();
    }

    /** Home wallpaper ("wall"): 0 the RABEX backdrop, 101 and 102 the live day and night art, other values the custom colour "wallColor". */
    String wallLabel(int w) { return w == 0 ? "RABEX backdrop" : w == 101 ? "Live wallpaper · Day" : w > 101 ? "Live wallpaper · Night" : "Custom colour"; }
    void showWallpaper() {
        LinearLayout b = mbody(); Dialog d = sPage("Wallpapers", b); int cur = sp.getInt("wall", 0);
        for (int w : new int[]{0, 101, 102}) b.addView(mrow(wallLabel(w), w == cur ? "Selected" : null, () -> { d.dismiss(); setWall(w); }));
        b.addView(mrow("Custom colour", cur > 0 && cur < 101 ? "Selected" : null, () -> { d.dismiss(); pickWallColor(); }));
        d.show();
    }
    void setWall(int w) { if (sp.getInt("wall", 0) == w) return; sp.edit().putInt("wall", w).apply(); persistTabs(); recreate(); }
    void pickWallColor() {
        int[] colors = {0xFF0B2545, 0xFF13315C, 0xFF1D3557, 0xFF2A9D8F, 0xFF264653, 0xFF6D597A, 0xFFB56576, 0xFFE76F51, 0xFF3A0CA3, 0xFF111111};
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(8), dp(20), 0);
        AlertDialog[] d = new AlertDialog[1]; LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % 5 == 0) { row = new LinearLayout(this); l.addView(row); }
            int c = colors[i]; View sw = new View(this); sw.setBackground(circle(c)); sw.setContentDescription("Colour " + (i + 1));
            sw.setOnClickListener(v -> { sp.edit().putInt("wall", 1).putInt("wallColor", c).apply(); d[0].dismiss(); persistTabs(); recreate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.setMargins(dp(4), dp(4), dp(4), dp(4)); row.addView(sw, lp);
        }
        d[0] = ab().setTitle("Custom colour").setView(l).setNegativeButton("Cancel", null).show();
    }

    /** Languages of IndianLanguageCatalog; the ones UiText can show are selectable, the rest are marked Coming Soon. */
    void showLanguage() {
        LinearLayout b = mbody(); Dialog d = sPage(tr("Language"), b); String cur = sp.getString("lang", "en");
        IndianLanguageCatalog.Group g = null;
        for (IndianLanguageCatalog.Entry e : IndianLanguageCatalog.entries()) {
            if (e.group != g) { g = e.group; b.addView(msec(g == IndianLanguageCatalog.Group.BASE ? "Base" : g == IndianLanguageCatalog.Group.SCHEDULED ? "Scheduled languages" : "Regional languages")); }
            if (e.selectable()) b.addView(mrow(e.name, e.key.equals(cur) ? "Selected" : null, () -> { d.dismiss(); if (!e.key.equals(cur)) { sp.edit().putString("lang", e.key).apply(); persistTabs(); recreate(); } }));
            else b.addView(ComingSoonTag.marked(mrow(e.name, null, null)));
        }
        d.show();
    }

    /** Browser & Tabs: search engine, site content switches, site settings and tabs. */
    void showBrowserTabs() {
        LinearLayout b = mbody(); Dialog d = sPage("Browser & Tabs", b);
        b.addView(mrow(tr("Search engine"), engineLabel(), () -> new Tools8(this).engineMgr()));
        b.addView(mrow("Homepage for new tabs", sp.getString("homepage", "").isEmpty() ? "RABEX Home" : sp.getString("homepage", ""), () -> homepageDlg(sAgain(d, this::showBrowserTabs))));
        b.addView(msec("Sites"));
        b.addView(ptog("JavaScript", "Most sites need it", "js", true));
        b.addView(ptog("Block pop-ups", "Sites cannot open new windows on their own", "blockPopups", true));
        b.addView(ptog(tr("Desktop site") + " for all sites", "Per site in Menu > Desktop site", "desktop", false));
        b.addView(ptog("Block media autoplay", "Videos wait for your tap", "noAutoplay", false));
        b.addView(ptog("Site compatibility fixes", "Small fixes for sites that break in WebView", "compatShims", true));
        if (onWebPage()) b.addView(mrow(tr("Site settings"), hostOf(tab().url), () -> showSiteSettings(hostOf(tab().url))));
        b.addView(mrow("Permissions", "Camera, microphone, location and more for this site", () -> t12().sitePerms()));
        b.addView(msec(tr("Tabs")));
        b.addView(mrow(tr("Tabs"), "All open tabs", this::showTabsNow));
        int[] idle = {0, 15, 30, 60}; String[] sleep = {"Any idle tab", "Idle 15 minutes", "Idle 30 minutes", "Idle 1 hour"};
        int at = 0; for (int i = 0; i < idle.length; i++) if (idle[i] == sp.getInt("hibMin", 0)) at = i; int cur = at;
        b.addView(mrow("Tab sleeping", "When Android is short of memory: " + sleep[cur], () -> sPick("Tab sleeping", sleep, cur, w -> { sp.edit().putInt("hibMin", idle[w]).apply(); sAgain(d, this::showBrowserTabs).run(); })));
        b.addView(mrow("Manage tabs", "Groups, sorting, closing several tabs", () -> TabManagerSheet.show(this)));
        b.addView(mrow("Home, tabs and toolbar", "Toolbar, Speed Dial, workspaces", this::showHomeTabsToolbar));
        d.show();
    }

    /** Home, tabs and toolbar. */
    void showHomeTabsToolbar() {
        LinearLayout b = mbody(); Dialog d = sPage("Home, tabs and toolbar", b); Runnable again = sAgain(d, this::showHomeTabsToolbar);
        b.addView(mrow(tr("Toolbar"), "Buttons and their order", this::showToolbarSettings));
        b.addView(mrow("Bottom bar size", sLabel(S_BAR, sp.getInt("barSize", 1)), () -> sInt("Bottom bar size", "barSize", S_BAR, 1, () -> { rebuildToolbar(); again.run(); })));
        String[] cols = {"3", "4", "5", "6"};
        b.addView(mrow("Speed Dial columns", String.valueOf(sp.getInt("dialCols", 4)), () -> sPick("Speed Dial columns", cols, Math.max(0, Math.min(3, sp.getInt("dialCols", 4) - 3)), w -> { sp.edit().putInt("dialCols", w + 3).apply(); again.run(); })));
        b.addView(mrow("Home sections", "Cards under Speed Dial", () -> t15().settings()));
        b.addView(mrow("Workspaces", "Saved sets of tabs", () -> WorkspaceSheet.show(this)));
        b.addView(mrow("Web apps", "Sites added with Install web app", () -> t10().apps()));
        b.addView(mrow("Manage tabs", "Groups, sorting, closing several tabs", () -> TabManagerSheet.show(this)));
        d.show();
    }

    /** Privacy & Security: protection switches, history and data, passwords, private browsing. */
    void showPrivacySecurity() {
        LinearLayout b = mbody(); Dialog d = sPage("Privacy & Security", b);
        b.addView(mrow("Privacy preferences", "Ads, trackers, HTTPS, cookies, anti-fingerprinting", this::showPrivacy));
        b.addView(msec("Protection"));
        b.addView(ptog("HTTPS-only mode", "Upgrades sites to https and warns when a secure page fails", "httpsOnly", true));
        b.addView(ptog("Block third-party cookies", "Always on in incognito tabs", "block3p", false));
        // App lock turns on only after the phone lock is passed once; it can't without a phone screen lock.
        b.addView(mtog("App lock", "Asks for your phone screen lock when the app opens or comes back", sp.getBoolean("appLock", false), (x, on) -> {
            if (on == sp.getBoolean("appLock", false)) return;
            if (!on) { sp.edit().putBoolean("appLock", false).apply(); return; }
            x.setChecked(false);
            if (!lockable()) { RabexToast.show(this, Build.VERSION.SDK_INT < 30 ? "App lock needs Android 11 or later" : "Set a phone PIN, pattern or password first", Toast.LENGTH_LONG); return; }
            lockAuth("Turn on app lock", () -> { sp.edit().putBoolean("appLock", true).apply(); x.setChecked(true); });
        }));
        b.addView(ptog("Biometric lock", "Fingerprint or face can also unlock the app", "lockBio", false));
        b.addView(mtog("Block screenshots", "Screens of this app stay out of screenshots and recents", sp.getBoolean("secureWin", false), (x, on) -> { sp.edit().putBoolean("secureWin", on).apply(); applySecure(); }));
        b.addView(msec("History and data"));
        b.addView(ptog("Save browsing history", "Incognito is never saved", "saveHistory", true));
        b.addView(ptog("Clear browsing data on exit", "Tabs reopen without their pages' saved state", "clearExit", false));
        b.addView(mrow(tr("Clear browsing data"), "Quick and advanced clearing", () -> t12().clearCenter()));
        b.addView(msec("Passwords and private browsing"));
        b.addView(mrow("Passwords", "RABEX Passwords, phone-only", () -> logins().open()));
        b.addView(mrow("Private Space", "Separate saved private tabs, unlocked with your phone lock", this::enterPrivate));
        d.show();
    }

    /** Privacy tools: Ad Block, centers, vault and site data tools. */
    void showPrivacyTools() {
        LinearLayout b = mbody(); Dialog d = sPage("Privacy tools", b);
        b.addView(mrow(tr("Ad Block"), sp.getBoolean("adblock", true) ? "On" : "Off", this::showAdSettings));
        b.addView(mrow("Privacy Center", "Permission firewall, anti-fingerprinting, blocked log", () -> pv().center()));
        b.addView(mrow("Security center", "Safe Browsing, blocked sites, autofill", () -> new Tools11(this).center()));
        b.addView(mrow("Security Guardian", "Findings for the current page and downloads", () -> t19().guardian()));
        b.addView(mrow("RABEX Vault", "Encrypted notes and files", () -> t19().openVault()));
        b.addView(mrow("Passwords", "RABEX Passwords, phone-only", () -> logins().open()));
        b.addView(msec("Website data"));
        b.addView(mrow("Cookies", "See and clear cookies by site", () -> new Tools8(this).cookies()));
        b.addView(mrow("Site storage", "Storage by website", () -> new Tools8(this).storage()));
        b.addView(mrow("Website data inspector", "Cookies, storage and caches of the current site", () -> t21().inspector()));
        b.addView(mrow("Permission audit", "App and site permissions", () -> t21().permAudit()));
        b.addView(mrow("Clipboard history", "Off by default, local only", () -> t21().clipboard()));
        d.show();
    }

    /** Ad Block & Tracking Protection: the shield switches, level, domain lists and resource rules. */
    void showAdSettings() {
        LinearLayout b = mbody(); Dialog d = sPage("Ad Block & Tracking Protection", b); Runnable again = sAgain(d, this::showAdSettings);
        b.addView(new AdShieldHero(this, dark()), new LinearLayout.LayoutParams(-1, dp(120)));
        // Today's counts by kind, then everything blocked on each of the last seven days.
        long[] today = shieldStats().values(), week = new long[7]; String[] days = new String[7];
        for (int k = 0; k < 4; k++) { long[] w = shieldStats().week(k); for (int i = 0; i < 7; i++) week[i] += w[i]; }
        for (int i = 0; i < 7; i++) days[i] = new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(System.currentTimeMillis() - (6 - i) * 86400000L));
        b.addView(tv("Blocked today: " + today[0] + " ads, " + today[1] + " trackers, " + today[2] + " by your rules, " + today[3] + " ad pages", 13, cSub()));
        WeekBarsView bars = new WeekBarsView(this); bars.palette(cText(), cSub()); bars.setData(week, days); b.addView(bars);
        b.addView(ptog("Ad blocking", "Blocks known ad hosts on every page", "adblock", true));
        b.addView(ptog("Tracker blocking", "Blocks known tracker hosts", "trackers", true));
        int level = ShieldLevel.valid(sp.getInt("shieldLevel", 1));
        b.addView(mrow("RABEX Ad Shield", "Protection level: " + ShieldLevel.NAMES[level], () -> sPick("Protection level", ShieldLevel.NAMES, level, w -> { sp.edit().putInt("shieldLevel", w).apply(); applySettingsAll(); again.run(); })));
        b.addView(msec("Your rules"));
        b.addView(mrow("Domain allowlist", ruleLines(sp.getString("shieldAllow", "")) + " domains never blocked", () -> domainRules("shieldAllow", "Domain allowlist", again)));
        b.addView(mrow("Domain blocklist", ruleLines(sp.getString("shieldBlock", "")) + " domains always blocked", () -> domainRules("shieldBlock", "Domain blocklist", again)));
        b.addView(mrow("URL / resource rules", ruleLines(sp.getString("shieldResourceRules", "")) + " rules", () -> resourceRules(again)));
        b.addView(mrow("Why was this blocked?", "Blocked request log", () -> pv().blocked()));
        b.addView(msec("Filter list"));
        long checked = sp.getLong("filterAutoCheck", 0);
        b.addView(mrow("Filter list source", sp.getString("filterSrc", "Bundled list only; checked daily when set"), () -> filterSource(again)));
        b.addView(mrow("Update filter list", checked == 0 ? "Never updated" : "Updated " + ago(checked), () -> updateFilters(false)));
        d.show();
    }
    /** The https address of a hosts list, as FilterUpdater.source accepts it; an empty box removes the source. */
    void filterSource(Runnable after) {
        EditText e = rulesBox(sp.getString("filterSrc", ""), "https://example.com/hosts.txt"); e.setMinLines(1);
        LinearLayout l = new LinearLayout(this); l.setPadding(dp(20), dp(8), dp(20), 0); l.addView(e, new LinearLayout.LayoutParams(-1, -2));
        ab().setTitle("Filter list source").setView(l).setPositiveButton("Save", (x, y) -> {
            String v = e.getText().toString().trim();
            try { if (v.isEmpty()) sp.edit().remove("filterSrc").apply(); else sp.edit().putString("filterSrc", FilterUpdater.source(v).toString()).apply(); after.run(); }
            catch (IOException ex) { RabexToast.show(this, ex.getMessage() + ". Nothing was saved.", Toast.LENGTH_LONG); }
        }).setNegativeButton("Cancel", null).show();
    }
    /** Rule lines in saved text: blank and # lines do not count. */
    static int ruleLines(String text) { int n = 0; for (String line : text.split("\\r?\\n")) if (!line.trim().isEmpty() && !line.trim().startsWith("#")) n++; return n; }
    EditText rulesBox(String text, String hint) {
        EditText e = new EditText(this); e.setText(text); e.setHint(hint); e.setMinLines(5); e.setGravity(Gravity.TOP);
        e.setTextSize(13); e.setHorizontallyScrolling(false); return e;
    }
    /** One plain domain a line; allow and block lists share DomainOverrides' limit. */
    void domainRules(String key, String title, Runnable after) {
        EditText e = rulesBox(sp.getString(key, ""), "example.com");
        LinearLayout l = new LinearLayout(this); l.setPadding(dp(20), dp(8), dp(20), 0); l.addView(e, new LinearLayout.LayoutParams(-1, -2));
        ab().setTitle(title).setView(l).setPositiveButton("Save", (x, y) -> {
            try {
                java.util.List<String> list = DomainOverrides.parse(e.getText().toString());
                boolean allow = key.equals("shieldAllow");
                new DomainOverrides(allow ? list : DomainOverrides.parse(sp.getString("shieldAllow", "")), allow ? DomainOverrides.parse(sp.getString("shieldBlock", "")) : list);
                sp.edit().putString(key, DomainOverrides.text(new LinkedHashSet<>(list))).apply(); applySettingsAll(); after.run();
            } catch (IllegalArgumentException ex) { RabexToast.show(this, ex.getMessage() + ". Nothing was saved.", Toast.LENGTH_LONG); }
        }).setNegativeButton("Cancel", null).show();
    }
    /** Lines of "allow|block host /path type any|cross-host"; an invalid line keeps the saved rules. */
    void resourceRules(Runnable after) {
        EditText e = rulesBox(sp.getString("shieldResourceRules", ""), "block example.com /ads/ script cross-host");
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(8), dp(20), 0);
        l.addView(tv("One rule a line: allow or block, host, path prefix, type (any, script, style, image, media, font), scope (any or cross-host).", 12, cSub()));
        l.addView(e, new LinearLayout.LayoutParams(-1, -2));
        ab().setTitle("URL / resource rules").setView(l).setPositiveButton("Save", (x, y) -> {
            try { sp.edit().putString("shieldResourceRules", new ResourceRules(e.getText().toString()).source).apply(); applySettingsAll(); after.run(); }
            catch (IllegalArgumentException ex) { RabexToast.show(this, ex.getMessage() + ". Nothing was saved.", Toast.LENGTH_LONG); }
        }).setNegativeButton("Cancel", null).show();
    }

    /** Media & Smart Tools: player, library, documents and OCR. */
    void showMediaPreferences() {
        LinearLayout b = mbody(); Dialog d = sPage("Media & Smart Tools", b);
        b.addView(mrow("Video Player", "RABEX Player and your videos", this::showVideos));
        b.addView(mrow("Continue watching", null, this::showContinue));
        b.addView(mrow("Playlists", null, this::showPlaylists));
        b.addView(ptog("Media button", "Shows the download button when a page has video", "mediaFab", true));
        b.addView(ptog("Basic player mode", "A simple player for files the main player cannot start", "plSafe", false));
        b.addView(ptog("Block media autoplay", "Videos wait for your tap", "noAutoplay", false));
        b.addView(msec("Smart tools"));
        b.addView(mrow("Video Downloader", null, () -> vdPaste().entry()));
        b.addView(mrow("PDF studio", "Read PDFs, images to PDF, merge, extract", () -> t7().studio()));
        b.addView(mrow("Read text (OCR)", "Text from an image or PDF page, offline", () -> ocr().open()));
        b.addView(mrow("Screenshot", "Visible or full page, edit and share", () -> st().screenshotMenu()));
        d.show();
    }

    /** Notifications: Android channels, website notifications, downloads and the event list. */
    void showNotificationsSettings() {
        LinearLayout b = mbody(); Dialog d = sPage("Notifications", b);
        b.addView(mrow("Notification center", "Android notification channels", () -> NotificationCenter.show(this)));
        b.addView(mrow("Website notifications", "Per-site allow or block", () -> siteNotify().showSettings()));
        b.addView(ptog("Download notifications", "Progress and finished downloads", "dlNotif", true));
        b.addView(mrow("Watched pages", "What changed on each watched page", () -> t13().watches()));
        b.addView(mrow("Event list", "Recorded local events", () -> new EventLogSheet(this).show()));
        d.show();
    }

    /** Advanced & System: assistant and automation tools, maintenance, labs. */
    void showAdvancedSystem() {
        LinearLayout b = mbody(); Dialog d = sPage("Advanced & System", b);
        b.addView(msec("Assistant and automation"));
        if (labs().on("commandCenter")) b.addView(mrow("Command Center", "Plain-word commands, rule-based", this::commandCenter));
        b.addView(mrow("Automation permissions", "What the Command Center may do", () -> t14().automation()));
        b.addView(mrow("Automation rules", "Wi-Fi, charging, battery and storage rules", () -> tl().automation()));
        b.addView(mrow("Time Machine", "History by day", () -> t16().timeMachine(0, 0)));
        b.addView(mrow("Knowledge index", "What search and DO may find", () -> t16().knowledge()));
        b.addView(mrow("Clipboard history", "Off by default, local only", () -> t21().clipboard()));
        b.addView(mrow("Personal memory", "Preferences you add yourself", () -> t17().memory()));
        b.addView(mrow("Goals and journeys", "Steps you tick yourself", () -> t17().goals()));
        if (labs().on("research")) b.addView(mrow("Research", "Sources, quotes and notes on a topic", () -> t13().research()));
        b.addView(mrow("Mission Center", "Watch a page for changes or a price", () -> t18().missions()));
        b.addView(mrow("Watched pages", "What changed on each watched page", () -> t13().watches()));
        b.addView(mrow("Activity Center", "Downloads and missions", () -> t18().activity()));
        b.addView(mrow("Usage insights", "Local counts, never incognito", () -> t15().insights()));
        b.addView(mrow("Browser memory", "Frequent sites", () -> t14().memory()));
        b.addView(msec("Maintenance"));
        b.addView(mrow("Rabex Browser Labs and Safe mode", "Experimental switches", () -> labs().screen()));
        if (developerBuild()) {
            b.addView(mrow("Diagnostics center", "Load times, crash counts, event log, self-check", () -> t14().center()));
            b.addView(mrow("Browser Test Lab", "Real WebView, storage and network tests", () -> t22().lab()));
            b.addView(mrow("Maintenance and repair", "Invalid saved entries, Safe Start", () -> t22().maintenance()));
        }
        b.addView(mrow("Health Center", "Saved data, downloads, player and migration state", () -> HealthCenter.show(this)));
        b.addView(mrow("Welcome tour", "Theme, search engine and Home cards", () -> t15().welcome()));
        d.show();
    }

    /** Backup & Data Control: backups in owner builds, the export and import centers everywhere. */
    void showBackupCategory() {
        LinearLayout b = mbody(); Dialog d = sPage("Backup & Data Control", b);
        if (ownerBuild()) {
            b.addView(mrow("Back up settings", "Saved settings and lists to a file", this::exportBackup));
            b.addView(mrow("Restore settings", "Preview, then restore from a backup file", this::importBackup));
            b.addView(mrow("Encrypted backup", "Password-protected (AES-256-GCM)", () -> t14().exportEnc()));
            b.addView(mrow("Restore encrypted backup", null, () -> t14().importEnc()));
            b.addView(mrow("Devices, sync and plugins", null, () -> t20().foundation()));
        } else b.addView(tv("Full preference backup is disabled in this beta.", 13, cSub()));
        b.addView(mrow("Export center", "Bookmarks as HTML, everything else as JSON", () -> t10().exportCenter()));
        b.addView(mrow("Import center", "Bookmarks HTML from other browsers", () -> t10().importCenter()));
        b.addView(mrow(tr("Clear browsing data"), "Quick and advanced clearing", () -> t12().clearCenter()));
        d.show();
    }

    /** About: version, updates, what's new, the feature list and sharing. */
    void showAbout() {
        LinearLayout b = mbody(); Dialog d = sPage("About", b);
        b.addView(tv("Rabex Browser " + verName() + " (" + verCode() + ")", 15, cText()));
        if (UpdateChannelPolicy.publicBeta()) {
            // The host row lets UpdateBadges mark an available update.
            LinearLayout u = badges().row("Check for updates");
            u.addView(mrow("Check for updates", null, () -> betaUpdater().open()), new LinearLayout.LayoutParams(0, -2, 1));
            b.addView(u);
        }
        b.addView(mrow("What's New", null, () -> new WhatsNewPage(this).open()));
        b.addView(mrow("What Rabex Browser can do", "Features, where they are and their limits", () -> new Tools23(this).show()));
        b.addView(mrow(tr("Set as default browser"), null, this::defaultBrowser));
        AppShare.rows(this, b);
        d.show();
    }

    /** Shows a Security center dialog with its window kept out of screenshots and recents. */
    void showSecureDialog(Dialog d) { secureWindow(d.getWindow()); protectWorldDialog(d); d.show(); }

    /** True while the device lock is showing, so settings guides and voice stay closed. */
    boolean externalLocked() { KeyguardManager k = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE); return k == null || k.isKeyguardLocked(); }
    /** True while the topmost page with a family is a settings page. */
    boolean settingsPresentationActive() {
        for (int i = pageStack.size() - 1; i >= 0; i--) { Integer f = FeatureTheme.pages.get(pageStack.get(i)); if (f != null) return f == FeatureTheme.SETTINGS; }
        return false;
    }

    // ---- Settings search ----
    /** Settings index, parallel to the runnables: {section, name, keywords}. sIdx holds pages, sIdxX settings inside them. */
    final ArrayList<String[]> sIdx = new ArrayList<>(), sIdxX = new ArrayList<>();
    final ArrayList<Runnable> sRun = new ArrayList<>(), sRunX = new ArrayList<>();
    void sAdd(boolean inner, String sec, String name, String words, Runnable r) { (inner ? sIdxX : sIdx).add(new String[]{sec, name, words}); (inner ? sRunX : sRun).add(r); }
    void sIndex() {
        if (!sIdx.isEmpty()) return;
        sAdd(false, "Settings", "General", "browser preferences updates", this::rabexGeneral);
        for (int i = 0; i < SettingsDiscovery.NAMES.length; i++) { int k = i; sAdd(false, "Settings", SettingsDiscovery.NAMES[i], SettingsDiscovery.DESCS[i], () -> new SettingsDiscovery(this).open(k)); }
        for (int i = 0; i < SETTINGS_CATEGORIES.length; i++) { int k = i; sAdd(false, "Topics", SETTINGS_CATEGORIES[i], "", () -> rabexCategory(k)); }
        sAdd(false, "Settings", "Ad block", "ad shield trackers allowlist blocklist resource rules", this::showAdSettings);
        sAdd(false, "Settings", "Language", "hindi english bhasha", this::showLanguage);
        sAdd(false, "Settings", "Toolbar", "bottom bar buttons order", this::showToolbarSettings);
        sAdd(false, "Settings", "About", "version check for updates what's new feature list share", this::showAbout);
        sAdd(true, "Personalize RABEX", "Theme", "dark light system colour palette gloss appearance", () -> sRoute("Theme"));
        sAdd(true, "Personalize RABEX", "Wallpaper", "background colour live home", this::showWallpaper);
        sAdd(true, "Personalize RABEX", "Text size", "font size zoom page text", () -> sRoute("Page text size"));
        sAdd(true, "Personalize RABEX", "Motion", "animations reduce motion strength", this::showPersonalize);
        sAdd(true, "Personalize RABEX", "Bottom bar size", "compact toolbar full screen", this::showPersonalize);
        sAdd(true, "Browser preferences", "Homepage", "homepage for new tabs start page", () -> sRoute("Homepage for new tabs"));
        sAdd(true, "Browser preferences", "Night", "night start and end times auto night mode dark pages", () -> sRoute("Night start and end times"));
        sAdd(true, "Browser preferences", "Search engine", "google bing duckduckgo yahoo add engine", () -> new Tools8(this).engineMgr());
        sAdd(true, "Browser preferences", "Images", "load images data", this::showGeneral);
        sAdd(true, "Browser & Tabs", "JavaScript", "scripts sites", this::showBrowserTabs);
        sAdd(true, "Browser & Tabs", "Pop-ups", "block popups windows", this::showBrowserTabs);
        sAdd(true, "Browser & Tabs", "Desktop site", "desktop mode all sites", this::showBrowserTabs);
        sAdd(true, "Browser & Tabs", "Autoplay", "media video autoplay", this::showBrowserTabs);
        sAdd(true, "Browser & Tabs", "Site settings", "this site permissions desktop", this::showBrowserTabs);
        sAdd(true, "Browser & Tabs", "Permissions", "camera microphone location site", () -> t12().sitePerms());
        sAdd(true, "Browser & Tabs", "Tabs", "manage tabs groups", this::showBrowserTabs);
        sAdd(true, "Home, tabs and toolbar", "Speed Dial columns", "home shortcuts tiles", this::showHomeTabsToolbar);
        sAdd(true, "Home, tabs and toolbar", "Home sections", "continue browsing cards", () -> t15().settings());
        sAdd(true, "Home, tabs and toolbar", "Workspaces", "saved tabs", () -> WorkspaceSheet.show(this));
        sAdd(true, "Home, tabs and toolbar", "Web apps", "install web app shortcuts", () -> t10().apps());
        sAdd(true, "Privacy & Security", "Privacy", "privacy preferences ads trackers fingerprinting", this::showPrivacy);
        sAdd(true, "Privacy & Security", "HTTPS-only mode", "secure https third-party cookies", this::showPrivacySecurity);
        sAdd(true, "Privacy & Security", "Clear browsing data", "history cache cookies delete", () -> t12().clearCenter());
        sAdd(true, "Privacy & Security", "Passwords", "logins autofill password manager", () -> logins().open());
        sAdd(true, "Privacy & Security", "Private space", "private mode incognito", this::enterPrivate);
        sAdd(true, "Privacy & Security", "Block screenshots", "secure window recents", this::showPrivacySecurity);
        sAdd(true, "Privacy & Security", "History", "save history clear on exit", this::showPrivacySecurity);
        sAdd(true, "Privacy tools", "Cookies", "third-party cookies clear by site", () -> new Tools8(this).cookies());
        sAdd(true, "Privacy tools", "Storage", "site storage website data", () -> new Tools8(this).storage());
        sAdd(true, "Privacy tools", "Privacy Center", "firewall fingerprinting blocked log", () -> pv().center());
        sAdd(true, "Privacy tools", "Security center", "safe browsing blocked sites", () -> new Tools11(this).center());
        sAdd(true, "Privacy tools", "RABEX Vault", "vault encrypted notes files pin", () -> t19().openVault());
        sAdd(true, "Network & Connectivity", "Data saver", "save data images", () -> DataSaverSheet.show(this, onWebPage() ? tab().url : null, null));
        sAdd(true, "Network & Connectivity", "Speed", "speed test network", this::toolSpeed);
        sAdd(true, "Network & Connectivity", "Data Usage", "traffic mobile data", () -> dataUsage().show());
        sAdd(true, "Downloads & Files", "Downloads", "download manager", () -> showHub(0));
        sAdd(true, "Downloads & Files", "Wi-Fi only downloads", "wifi mobile data", () -> sRoute("Wi-Fi only downloads"));
        sAdd(true, "Downloads & Files", "Download settings", "simultaneous connections speed limit", () -> dl().settings());
        sAdd(true, "Downloads & Files", "Storage cleanup", "large duplicate files", () -> tl().cleanup());
        sAdd(true, "Media & Smart Tools", "RABEX Player", "video player music", this::showVideos);
        sAdd(true, "Media & Smart Tools", "PDF studio", "pdf merge extract images", () -> t7().studio());
        sAdd(true, "Media & Smart Tools", "OCR", "read text image", () -> ocr().open());
        sAdd(true, "Sound & Accessibility", "Haptics", "vibration voice read aloud motion", () -> rabexCategory(5));
        sAdd(true, "Notifications", "Notifications", "website notifications channels", this::showNotificationsSettings);
        sAdd(true, "Advanced & System", "Labs", "safe mode experiments", () -> labs().screen());
        sAdd(true, "Advanced & System", "Command Center", "do commands automation permissions", this::showAdvancedSystem);
        sAdd(true, "Advanced & System", "Time Machine", "history by day", () -> t16().timeMachine(0, 0));
        sAdd(true, "Advanced & System", "Welcome tour", "intro", () -> t15().welcome());
        sAdd(true, "Backup & Data Control", "Backup", "export import restore", this::showBackupCategory);
        sAdd(true, "About", "Default browser", "set as default", this::defaultBrowser);
        sAdd(true, "About", "What's New", "release changes", () -> new WhatsNewPage(this).open());
        sAdd(true, "Library", "Bookmarks", "saved pages", () -> showLibrary(1));
        sAdd(true, "Library", "History", "visited pages", () -> showLibrary(0));
    }
    /** Settings search page; voice results come back through request 7792. */
    void showSettingsSearch() {
        sIndex(); Dialog d = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.page(d.getWindow()); protectWorldDialog(d); regPage(d); settingsHome().show(d);
    }

    // ---- Toolbar editor ----
    void showToolbarSettings() { ToolbarEditor.show(this); }

    DlUi dlUi;
    /** Retained stream recovery set waiting for the 7788 save-document result (VdPreviewRecoveryUi). */
    File pendingStreamRecoveryExport;

    /** The one download UI, built on first use. */
    DlUi dl() { if (dlUi == null) dlUi = new DlUi(this); return dlUi; }

    void showDownloads() { dl().show(); }

    /**
     * A download the page (WebView DownloadListener), a command or the image workspace asked for.
     * The site's dlPerm (0 Ask, 1 Allow, 2 Block; unset counts as Allow but is not remembered)
     * decides through DownloadIntentPolicy whether the user is asked first; then the New download dialog.
     */
    void download(String url, String ua, String disposition, String mime) {
        if (url == null || !url.matches("(?is)https?://.+")) { RabexToast.show(this, "Only http and https links can be downloaded", Toast.LENGTH_LONG); return; }
        Tab t = tab();
        String page = t == null || t.url == null ? "" : t.url;
        boolean incognito = t != null && t.incognito;
        String h = hostOf(page.startsWith("http") ? page : url);
        int stored = siteInt(h, "dlPerm", -1);
        if (stored == 2) { RabexToast.show(this, "Downloads are blocked for " + h + ". Change it in Site permissions.", Toast.LENGTH_LONG); return; }
        String agent = ua != null ? ua : new SessionRequest(this).ua;
        Runnable go = () -> dl().newDownloadPlan(url, agent, disposition, mime, page, incognito);
        if (!DownloadIntentPolicy.ask(stored < 0 ? 1 : stored, stored >= 0)) { go.run(); return; }
        PlainPopupCard.present(this, ab(), "Download from " + h + "?", DownloadType.name(null, url, disposition, mime, null))
                .setPositiveButton("Download", (x, w) -> go.run())
                .setNeutralButton("Always allow", (x, w) -> { siteSet(h, "dlPerm", 1); go.run(); })
                .setNegativeButton("Cancel", null).show();
    }

    /** Writes the retained set chosen in VdPreviewRecoveryUi as a zip to the picked document; a failed copy is deleted. */
    void exportStreamRecovery(int rs, Intent data) {
        File set = pendingStreamRecoveryExport;
        pendingStreamRecoveryExport = null;
        if (set == null || rs != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        new Thread(() -> {
            String message;
            try (OutputStream out = getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException("Destination unavailable");
                StreamRecovery.export(set, out);
                message = "Recovery copy exported. The retained files stay in Stream recovery.";
            } catch (Exception x) {
                try { DocumentsContract.deleteDocument(getContentResolver(), target); } catch (Exception ignored) {}
                message = "Export failed: " + x.getMessage();
            }
            String shown = message;
            ui.post(() -> RabexToast.show(this, shown, 1));
        }, "recovery-export").start();
    }

    // ===== Media: player start, library, continue watching, playlists =====

    void playMedia(String[] uris, String[] names, int index, String ua, String referer) { playMedia(uris, names, index, ua, referer, null); }

    /**
     * Plays the queue in RABEX Player (PlayerActivity), opening the player tool named by tool
     * ("Equalizer", "Sleep timer", "Playback and gestures") once it plays. ua and referer are the
     * page's when the media came from a page; such a source gets a PlayerDownloadBridge token so the
     * player's download button can reopen it in the quality sheet. Media from a private tab or the
     * private world plays as a private source. Basic player mode, a failed start, or a main-player
     * start that never got ready (plOpening still set after a crash) go to BasicPlayerActivity.
     */
    void playMedia(String[] uris, String[] names, int index, String ua, String referer, String tool) {
        Tab t = tabs.isEmpty() ? null : tab();
        boolean priv = privateWorldActive || t != null && t.incognito;
        String token = referer == null ? "" : PlayerDownloadBridge.bind(this, t, referer, ua, uris);
        Intent in = new Intent(this, PlayerActivity.class).putExtra("uris", uris).putExtra("names", names).putExtra("index", index)
                .putExtra("ua", ua).putExtra("referer", referer).putExtra("mediaSourceToken", token).putExtra("privateSource", priv);
        if (tool != null) in.putExtra("tool", tool);
        MediaLibrary.leavingForPlayer(this);
        // A player screen still alive in this process is only slow to get ready, not crashed.
        boolean crashed = sp.getBoolean("plOpening", false) && PlayerActivity.front == null;
        if (!sp.getBoolean("plSafe", false) && !crashed) {
            try { startActivity(in); return; } catch (RuntimeException e) { if (!priv) Crash.record(this, "player-open", e); }
        } else if (crashed) RabexToast.show(this, "The player did not start last time, so the basic player opens this once", Toast.LENGTH_LONG);
        try { startActivity(in.setClass(this, BasicPlayerActivity.class)); }
        catch (RuntimeException e) { MediaLibrary.returnToLibrary(this); RabexToast.show(this, priv ? "Private player failed" : "Player failed: " + e, Toast.LENGTH_LONG); }
    }

    /** One video from the device's media (tools search). */
    void playVideo(Uri u, String name) { playMedia(new String[]{u.toString()}, new String[]{name == null ? "Media" : name}, 0, null, null); }

    /** Video access: READ_MEDIA_VIDEO from Android 13, storage before. */
    boolean hasMediaPerm() {
        return checkSelfPermission(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** RABEX Player's library: opens on the section last chosen in normal mode (videos or music); its Home holds Audius. */
    void showVideos() {
        MediaLibrary m = new MediaLibrary(this);
        m.open(m.normal() && sp.getBoolean("mediaLibraryAudio", false), false);
    }

    /** Continue watching: the resume history (PlayHist), newest first. Tap plays from the saved point, hold removes an entry. */
    void showContinue() {
        if (privateWorldActive) { RabexToast.show(this, "History is unavailable in the private world", Toast.LENGTH_SHORT); return; }
        LinearLayout b = mbody(); Dialog d = mpage("Continue watching", b);
        java.util.List<JSONObject> list = ph().list();
        if (list.isEmpty()) b.addView(empty("Nothing to continue yet. Media you play in RABEX Player shows here."));
        for (JSONObject o : list) {
            String key = o.optString("key"), name = o.optString("name", "Media");
            long pos = o.optLong("pos"), dur = o.optLong("dur");
            View row = mrow(PlayerActivity.displayName(name), (PlayerPositionState.complete(pos, dur) ? "Watched"
                    : PlayHist.time(pos) + " of " + PlayHist.time(dur)) + " · " + ago(o.optLong("t")),
                    () -> playMedia(new String[]{key}, new String[]{name}, 0, null, null));
            row.setOnLongClickListener(v -> { ph().remove(key); b.removeView(v); return true; });
            b.addView(row);
        }
        if (!list.isEmpty()) {
            TextView clear = sbtn("Clear history");
            clear.setOnClickListener(v -> ab().setTitle("Clear watch history?").setMessage("Saved resume points are removed.")
                    .setPositiveButton("Clear", (x, w) -> { ph().clear(); d.dismiss(); }).setNegativeButton("Cancel", null).show());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(12); b.addView(clear, p);
        }
        d.show();
    }

    /** Playlists made in the player ("Add to playlist"); a playlist plays as one queue. */
    void showPlaylists() {
        LinearLayout b = mbody(); Dialog d = mpage("Playlists", b);
        JSONArray pls = ph().playlists();
        if (pls.length() == 0) b.addView(empty("No playlists yet. Add media with the playlist button in RABEX Player."));
        for (int i = 0; i < pls.length(); i++) {
            JSONObject p = pls.optJSONObject(i); if (p == null) continue;
            JSONArray items = p.optJSONArray("items"); int n = items == null ? 0 : items.length(), at = i;
            b.addView(mrow(p.optString("name", "Playlist"), n + (n == 1 ? " item" : " items"), () -> showPlaylist(at, d)));
        }
        d.show();
    }

    /** One playlist: Play all, its items (a tap plays the playlist from that item), and Delete. */
    void showPlaylist(int at, Dialog list) {
        JSONArray pls = ph().playlists(); JSONObject p = pls.optJSONObject(at); if (p == null) return;
        JSONArray items = p.optJSONArray("items"); if (items == null) items = new JSONArray();
        ArrayList<String> u = new ArrayList<>(), n = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) { JSONObject o = items.optJSONObject(i);
            if (o != null && !o.optString("uri").isEmpty()) { u.add(o.optString("uri")); n.add(o.optString("name", "Media")); } }
        String[] uris = u.toArray(new String[0]), names = n.toArray(new String[0]);
        String title = p.optString("name", "Playlist");
        LinearLayout b = mbody(); Dialog d = mpage(title, b);
        if (uris.length == 0) b.addView(empty("This playlist is empty."));
        else { TextView all = pbtn("Play all"); all.setOnClickListener(v -> playMedia(uris, names, 0, null, null)); b.addView(all, new LinearLayout.LayoutParams(-1, -2)); }
        for (int i = 0; i < uris.length; i++) { int from = i; b.addView(mrow(PlayerActivity.displayName(names[i]), null, () -> playMedia(uris, names, from, null, null))); }
        TextView del = sbtn("Delete playlist");
        del.setOnClickListener(v -> ab().setTitle("Delete " + title + "?").setMessage("The media files stay on the device.")
                .setPositiveButton("Delete", (x, w) -> { JSONArray now = ph().playlists(); now.remove(at); ph().savePlaylists(now);
                    d.dismiss(); list.dismiss(); showPlaylists(); }).setNegativeButton("Cancel", null).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(12); b.addView(del, lp);
        d.show();
    }

    // ===== PDF and scanning =====

    /** ScanActivity's request; its decoded text comes back in the extra "text". */
    static final int SCAN = 7716;

    /**
     * Saves the current page as a PDF through WebView's print adapter: Android's print screen
     * offers "Save as PDF" and where to keep it, and the page's text stays text.
     */
    void savePdf() {
        Tab t = tab(); WebView w = t == null ? null : t.wv;
        if (w == null || !t.url.startsWith("http")) { RabexToast.show(this, "Open a web page first", Toast.LENGTH_SHORT); return; }
        String name = (t.title.isEmpty() ? hostOf(t.url) : t.title).replaceAll("[\\\\/:*?\"<>|]", "_");
        ((PrintManager) getSystemService(PRINT_SERVICE)).print(name, w.createPrintDocumentAdapter(name), null);
        RabexToast.show(this, "Choose \"Save as PDF\" as the printer", Toast.LENGTH_LONG);
    }

    /** Scans a QR or bar code; the text opens as an address or is searched (openUrl decides). */
    void scanQr() {
        try { startActivityForResult(new Intent(this, ScanActivity.class), SCAN); }
        catch (Exception e) { RabexToast.show(this, "Scanner unavailable", Toast.LENGTH_SHORT); }
    }

    // ===== Vault and passwords =====

    Tools19 tools19;
    /** Set by the first applySecure() (a password screen asked for it): from then on every focus change re-applies it. */
    boolean watchingPasswords;

    Tools19 t19() { return tools19 != null ? tools19 : (tools19 = new Tools19(this)); }

    /** The Vault asks once, when it is built: the policy applies now and follows its screens opening and closing. */
    void watchPasswordScreen() { applySecure(); }

    /**
     * The browser window's capture policy: secure in the private world, on incognito tabs, with
     * the secure-window setting, and while a password screen (the password manager's page or
     * any Vault screen) shows; ordinary pages stay capturable otherwise.
     */
    void applySecure() {
        watchingPasswords = true;
        Tab t = tab();
        ScreenshotPolicy.browserWindow(getWindow(), privateWorldActive || (t != null && t.incognito)
                || sp.getBoolean("secureWin", false) || passwordScreen());
    }

    boolean passwordScreen() {
        RabexVaultUi v = tools19 == null ? null : tools19.vault;
        return (v != null && !v.dialogs.isEmpty()) || (loginManager != null && loginManager.page != null && loginManager.page.isShowing());
    }

    /** Pressing Home ends the password session (LoginManager.left). */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (loginManager != null) loginManager.left();
    }

    // ===== Backup and updates =====

    static final int BACKUP_EXPORT = 7712, BACKUP_IMPORT = 7713;
    /** Set by PageMonitorLink when a newer release is found; offers it once in the foreground. */
    BetaAutoCheck betaAutoCheck;

    BetaUpdater updater;
    /** The one update sheet (About's "Check for updates" and the update offer open it). */
    BetaUpdater betaUpdater() { return updater != null ? updater : (updater = new BetaUpdater(this)); }

    /** Asks where to save a backup of the settings and lists; the result (7712) writes it. */
    void exportBackup() {
        if (!BackupPreview.normal(this)) return;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "rabex-backup.json");
        try { startActivityForResult(i, BACKUP_EXPORT); } catch (Exception e) { RabexToast.show(this, "No file manager found", Toast.LENGTH_SHORT); }
    }

    /** The same document as the encrypted backup's content: every kept preference as {"t","v"}, NOBK and private keys left out. */
    void writeBackup(Uri u) {
        try (OutputStream o = getContentResolver().openOutputStream(u)) {
            o.write(t14().backupJson().getBytes(StandardCharsets.UTF_8));
            RabexToast.show(this, "Backup saved", Toast.LENGTH_SHORT);
        } catch (Exception e) { RabexToast.show(this, "Backup did not finish. Check file permission and free storage, then retry.", Toast.LENGTH_LONG); }
    }

    /** Picks a backup file; the result (7713) reads it and shows the key preview. */
    void importBackup() {
        if (!BackupPreview.normal(this)) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { startActivityForResult(i, BACKUP_IMPORT); } catch (Exception e) { RabexToast.show(this, "No file manager found", Toast.LENGTH_SHORT); }
    }

    void readBackup(Uri u) {
        if (!BackupPreview.normal(this)) return;
        if (!safeDocumentUri(u)) { RabexToast.show(this, "This document source is not allowed", Toast.LENGTH_SHORT); return; }
        JSONObject root;
        try (InputStream in = getContentResolver().openInputStream(u)) { root = new JSONObject(new String(BackupIO.read(in), StandardCharsets.UTF_8)); }
        catch (IOException e) { RabexToast.show(this, e.getMessage() != null ? e.getMessage() : "Backup file could not be read", Toast.LENGTH_LONG); return; }
        catch (Exception e) { RabexToast.show(this, "This is not a Rabex Browser backup; nothing restored", Toast.LENGTH_LONG); return; }
        JSONObject data = root.optJSONObject("data");
        if (!"Rabex Browser".equals(root.optString("app")) || root.optInt("version", -1) != 1 || data == null) {
            RabexToast.show(this, "Unsupported backup identity or format; nothing restored", Toast.LENGTH_LONG); return;
        }
        BackupPreview.show(this, data, false);
    }

    /**
     * Restores the chosen entries ({"t": type, "v": value} per key). Every entry is normalized and
     * validated against the current value before anything is written, so one bad entry restores
     * nothing; the writes then go in one commit. Merge keeps existing scalars and adds missing
     * array, group and set entries; replace overwrites the selected keys. Per-site settings only
     * gain hosts and keys (additive merge). Changes to security settings are first listed item by
     * item (reviewed: that list was answered). Open tabs stay. Site scripts come back only from an
     * authenticated (encrypted) backup.
     */
    void applyBackup(JSONObject chosen, boolean replace, boolean encrypted, boolean reviewed) {
        if (!BackupPreview.normal(this)) return;
        Map<String, ?> now = sp.getAll();
        JSONObject staged = new JSONObject();
        ArrayList<String[]> rows = new ArrayList<>();
        int skipped = 0;
        try {
            for (Iterator<String> it = chosen.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!BackupPreview.exportable(k) || k.equals("tabs") || k.equals("curTab")) continue;
                if (BackupRules.restoreSkipped(k, encrypted)) { skipped++; continue; }
                JSONObject e = new JSONObject(chosen.getJSONObject(k).toString());
                if (!BackupGuard.normalizeEntry(k, e)) throw new Exception("Invalid list in " + k);
                Object cur = now.get(k);
                BackupGuard.validate(k, e, cur);
                Object v = restoredValue(k, e, cur, replace);
                if (v == null) continue;
                e.put("v", v);
                BackupGuard.validate(k, e, cur);
                staged.put(k, e);
                if (!reviewed) rows.addAll(BackupGuard.securityChangeRows(k, e, cur));
            }
        } catch (Exception ex) { RabexToast.show(this, "Nothing restored: " + ex.getMessage(), Toast.LENGTH_LONG); return; }
        if (!rows.isEmpty()) { reviewBackup(staged, rows, encrypted); return; }
        SharedPreferences.Editor ed = sp.edit();
        try {
            for (Iterator<String> it = staged.keys(); it.hasNext(); ) {
                String k = it.next(); JSONObject e = staged.getJSONObject(k); Object v = e.get("v");
                switch (e.getString("t")) {
                    case "b": ed.putBoolean(k, (Boolean) v); break;
                    case "i": ed.putInt(k, ((Number) v).intValue()); break;
                    case "l": ed.putLong(k, ((Number) v).longValue()); break;
                    case "f": ed.putFloat(k, ((Number) v).floatValue()); break;
                    case "ss": ed.putStringSet(k, stringSet(v)); break;
                    default: ed.putString(k, (String) v);
                }
            }
        } catch (Exception ex) { RabexToast.show(this, "Nothing restored: " + ex.getMessage(), Toast.LENGTH_LONG); return; }
        if (!ed.commit()) { RabexToast.show(this, "Storage failed while restoring; some settings may not be restored", Toast.LENGTH_LONG); return; }
        try { JSONObject s = new JSONObject(sp.getString("sites", "{}")); synchronized (siteLock) { sites = s; } } catch (Exception ignored) {}
        applySettingsAll(); rebuildToolbar(); fillDial();
        RabexToast.show(this, "Restored " + staged.length() + " settings" + (skipped > 0 ? "; site scripts skipped (plain backup)" : ""), Toast.LENGTH_LONG);
    }

    /** The value a restore writes for one entry, or null when the key keeps what it has. */
    Object restoredValue(String k, JSONObject e, Object cur, boolean replace) throws Exception {
        String t = e.getString("t"); Object v = e.get("v");
        if (cur == null) return v;
        if ("sites".equals(k)) v = BackupGuard.additiveSitesMerge(new JSONObject(String.valueOf(cur)), new JSONObject((String) v)).toString();
        else if (!replace) {
            if ("ss".equals(t)) { Set<String> s = stringSet(cur); s.addAll(stringSet(v)); v = new JSONArray(s).toString(); }
            else if (!"s".equals(t)) return null;
            else v = mergeText(String.valueOf(cur), (String) v);
        }
        boolean same = "ss".equals(t) ? cur instanceof Set && cur.equals(stringSet(v)) : BackupGuard.numStr(cur).equals(BackupGuard.numStr(v));
        return same ? null : v;
    }

    /** A string set stored as a Set or as JSON array text. */
    static Set<String> stringSet(Object v) throws Exception {
        Set<String> s = new HashSet<>();
        if (v instanceof Set) { for (Object o : (Set<?>) v) s.add(String.valueOf(o)); return s; }
        JSONArray a = new JSONArray(String.valueOf(v));
        for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
        return s;
    }

    /** Merged text: a JSON array gains the incoming entries it lacks (by address when entries have one), a JSON object the keys it lacks; other text stays. */
    static String mergeText(String have, String add) throws Exception {
        String h = have.trim();
        if (h.isEmpty()) return add;
        if (h.startsWith("[")) {
            JSONArray a = new JSONArray(have), b = new JSONArray(add); Set<String> seen = new HashSet<>();
            for (int i = 0; i < a.length(); i++) seen.add(entryKey(a.get(i)));
            for (int i = 0; i < b.length(); i++) if (seen.add(entryKey(b.get(i)))) a.put(b.get(i));
            return a.toString();
        }
        if (h.startsWith("{")) {
            JSONObject a = new JSONObject(have), b = new JSONObject(add);
            for (Iterator<String> it = b.keys(); it.hasNext(); ) { String k = it.next(); if (!a.has(k)) a.put(k, b.get(k)); }
            return a.toString();
        }
        return have;
    }

    static String entryKey(Object o) { return o instanceof JSONObject && ((JSONObject) o).has("url") ? "url:" + ((JSONObject) o).optString("url") : String.valueOf(o); }

    /** Itemized review of the security changes a restore would make: only checked rows change, the others keep their current values. */
    void reviewBackup(JSONObject staged, List<String[]> rows, boolean encrypted) {
        String[] labels = new String[rows.size()]; boolean[] on = new boolean[rows.size()];
        for (int i = 0; i < labels.length; i++) { String[] r = rows.get(i); labels[i] = r[4] + ": " + r[5] + " \u2192 " + r[6]; }
        RabexFooter.securityConfirmBuilder(this, dark() ? R.style.UcDlgD : R.style.UcDlgL).setTitle("Review security changes (" + labels.length + ")")
                .setMultiChoiceItems(labels, on, (d, w, c) -> on[w] = c)
                .setPositiveButton("Restore with checked changes", (d, w) -> {
                    if (!BackupPreview.normal(this)) return;
                    try {
                        JSONObject curSites = new JSONObject(sp.getString("sites", "{}"));
                        for (int i = 0; i < on.length; i++) {
                            String[] r = rows.get(i); JSONObject e = staged.optJSONObject(r[0]);
                            if (on[i] || e == null) continue;
                            if ("sites".equals(r[0])) {
                                JSONObject s = new JSONObject(e.getString("v")), h = s.optJSONObject(r[1]), ch = curSites.optJSONObject(r[1]);
                                Object cv = ch == null ? null : ch.opt(r[2]);
                                if (h != null) { if (cv == null) h.remove(r[2]); else h.put(r[2], cv); if (h.length() == 0 && ch == null) s.remove(r[1]); }
                                e.put("v", s.toString());
                            } else if (BackupGuard.lineListSecurity(r[0])) {
                                LinkedHashSet<String> l = BackupGuard.lines(e.getString("v"));
                                if ("(absent)".equals(r[5])) l.remove(r[3]); else l.add(r[3]);
                                e.put("v", TextUtils.join("\n", l));
                            } else staged.remove(r[0]);
                        }
                    } catch (Exception ex) { RabexToast.show(this, "Nothing restored: " + ex.getMessage(), Toast.LENGTH_LONG); return; }
                    applyBackup(staged, true, encrypted, true);
                }).setNegativeButton("Cancel", null).show();
    }

    // ===== Network, data usage, site notifications =====

    /** The running speed test, one per activity (RoundTwoUi sets and clears it). */
    SpeedProbe currentSpeedProbe;
    DataUsageCenter dataUsageCenter;
    /** rx+tx when this session's counting began; negative until the first updateData(). The usage page's reset sets 0. */
    long sessionBase = -1;
    /** Android's byte counters for this app at the last updateData(); -1 before the first reading. */
    long seenRx = -1, seenTx = -1;
    SiteNotifyShim siteNotifyShim;

    void toolSpeed() { new RoundTwoUi(this).speed(); }

    /** Adds this app's traffic since the last reading to the totals ("rx", "tx") and to today's counter. */
    void updateData() {
        long r = TrafficStats.getUidRxBytes(android.os.Process.myUid()), w = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        if (r < 0 || w < 0) return;
        if (seenRx >= 0 && r >= seenRx && w >= seenTx) {
            String day = dayKey(System.currentTimeMillis());
            sp.edit().putLong("rx", sp.getLong("rx", 0) + r - seenRx).putLong("tx", sp.getLong("tx", 0) + w - seenTx)
                    .putLong(day, sp.getLong(day, 0) + (r - seenRx) + (w - seenTx)).apply();
        }
        seenRx = r; seenTx = w;
        if (sessionBase < 0) sessionBase = sp.getLong("rx", 0) + sp.getLong("tx", 0);
    }

    /** Preference key of one local day's byte count: "d_" and the date as yyyyMMdd. */
    String dayKey(long time) { return "d_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time)); }

    SiteNotifyShim siteNotify() { return siteNotifyShim != null ? siteNotifyShim : (siteNotifyShim = new SiteNotifyShim(this)); }

    VdPasteUi vdPasteUi; MediaQualityUi mediaQualityUi; View mediaFabView;

    VdPasteUi vdPaste() { if (vdPasteUi == null) vdPasteUi = new VdPasteUi(this); return vdPasteUi; }
    MediaQualityUi mediaQuality() { if (mediaQualityUi == null) mediaQualityUi = new MediaQualityUi(this); return mediaQualityUi; }

    /**
     * Shows or hides the floating media button over the page area (the "mediaFab" preference, on by
     * default, turns it off). Tapping it runs the explicit collect on the current tab.
     */
    void fab(boolean show) {
        if (!show || !sp.getBoolean("mediaFab", true)) { if (mediaFabView != null) mediaFabView.setVisibility(View.GONE); return; }
        if (mediaFabView == null) {
            FrameLayout b = new FrameLayout(this); b.setBackground(circle(0xff0878ff)); b.setElevation(dp(6));
            IconView icon = new IconView(this, "download", 0xffffffff).stroke(1.8f);
            b.addView(icon, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            b.setContentDescription("Media on this page"); TapFeedback.apply(b);
            b.setOnClickListener(v -> { if (tabs.isEmpty()) { fab(false); return; } mediaQuality().collect(tab(), true); });
            // Added over the page area; present() only swaps the page views beneath it.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.BOTTOM | Gravity.END);
            p.rightMargin = p.bottomMargin = dp(16);
            content.addView(b, p); mediaFabView = b;
        }
        mediaFabView.setVisibility(View.VISIBLE); mediaFabView.bringToFront();
    }
}
