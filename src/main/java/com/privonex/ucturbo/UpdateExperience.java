/*
 * Runs an in-app tour of release changes that are read from a bundled manifest asset. A home card
 * offers the tour, start() resets the session, and next() picks the first pending unseen change,
 * navigates to its screen and draws a bottom card over the current host, with a spotlight around a
 * bound target view when one is available. Screens register target views through bind() and report
 * screen and event signals through observe(), which can complete the active change or end the
 * tour. The routing flag is raised while next() and stop() navigate or dismiss dialogs. Dialogs
 * opened then become owned, and signals and detaches caused by the tour itself are ignored. All
 * progress goes through UpdateExperienceState, which is null when loading fails.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Controls the celebration and guided discovery of Rabex features. User progress is stored locally. */
final class UpdateExperience {
  final MainActivity a;
  final UpdateExperienceState state;
  /**
   * Dialogs shown while routing is set; next() and stop() dismiss them so a screen opened for one
   * change does not outlive it.
   */
  final List<Dialog> ownedDialogs = new ArrayList<>();
  /**
   * Maps a target name to the latest attached view registered through bind(); hosts keeps the view
   * group the overlay must join for that target.
   */
  final Map<String, View> targets = new HashMap<>();
  final Map<String, ViewGroup> hosts = new HashMap<>();
  /**
   * The tour overlay and the group it was added to; both are null when no card is shown.
   */
  FrameLayout overlay;
  ViewGroup overlayHost;
  /**
   * Home card built by homeEntry(), shown or hidden by refreshEntry().
   */
  View entry;
  /**
   * Change the current card describes; group holds it plus the other unseen pending changes of the
   * same group, all completed together.
   */
  ReleaseManifest.Change active;
  List<ReleaseManifest.Change> group = new ArrayList<>();
  /**
   * running marks an active tour; replay makes it walk every manifest change, including
   * experienced and low importance ones; routing is set while the tour itself navigates or
   * dismisses dialogs.
   */
  boolean running;
  boolean replay;
  boolean routing;
  /**
   * Keys completed during this tour, so next() does not revisit them even in a replay, where
   * stored progress is not filtered out.
   */
  final Set<String> sessionSeen = new HashSet<>();

  /**
   * Reads the asset in 4096-byte chunks and aborts past 256 KiB (262144 bytes). Any failure,
   * including parsing or the version lookup, leaves state null, and start() then refuses while the
   * home entry stays hidden.
   */
  UpdateExperience(MainActivity activity) {
    a = activity;
    UpdateExperienceState loaded = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream input = activity.getAssets().open("release-experience.json")) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
          if (out.size() + read > 256 * 1024) throw new IOException("Manifest too large");
          out.write(buffer, 0, read);
        }
      }
      int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
      loaded = new UpdateExperienceState(activity.sp, installed, new ReleaseManifest(out.toString("UTF-8")));
    } catch (Exception ignored) {}
    state = loaded;
  }

  /**
   * Any dialog shown while routing becomes owned by the tour. A back key release on it during a
   * tour ends the tour and defers it like Later; otherwise the key is left to the dialog.
   */
  void watch(Dialog dialog) {
    if (routing) ownedDialogs.add(dialog);
    dialog.setOnKeyListener((d, key, event) -> {
      if (key != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || !running) return false;
      stop(true); return true;
    });
  }

  void closeOwned() {
    // Iterates a copy so the list may change while dialogs are dismissed; a dismiss that throws
    // does not stop the rest.
    for (Dialog dialog : new ArrayList<>(ownedDialogs)) try { dialog.dismiss(); } catch (Exception ignored) {}
    ownedDialogs.clear();
  }

  /**
   * Registers the view under target at once and again on each attach.
   */
  void bind(String target, View view, ViewGroup host) {
    targets.put(target, view); hosts.put(target, host);
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) { targets.put(target, v); hosts.put(target, host); }
      @Override public void onViewDetachedFromWindow(View v) {
        // Drops the entry only if it still points at this view, so a newer view bound under the
        // same name survives the old one's detach.
        if (targets.get(target) == v) { targets.remove(target); hosts.remove(target); }
        // A host losing this view outside the tour's own navigation ends a tour drawn on it,
        // without deferring.
        if (running && !routing && overlayHost == host) stop(false);
      }
    });
  }

  /**
   * Walks the page stack from the last element down and returns the decor of the first dialog that
   * is showing with a visible decor; if none qualifies, the activity's decor hosts the card.
   */
  ViewGroup currentHost() {
    for (int i = a.pageStack.size() - 1; i >= 0; i--) {
      Dialog d = a.pageStack.get(i);
      if (d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE)
        return (ViewGroup) d.getWindow().getDecorView();
    }
    return (ViewGroup) a.getWindow().getDecorView();
  }

  View homeEntry() {
    LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(PopupGlass.surface(a)); card.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(12)); card.setElevation(a.dp(2));
    TextView title = a.tv("RABEX just got better", 14, a.cText()); title.setTypeface(Typeface.DEFAULT_BOLD); card.addView(title);
    card.addView(a.tv("See what changed, where to find it and how to use it.", 12, a.cSub()));
    LinearLayout actions = new LinearLayout(a); actions.setGravity(Gravity.END);
    // Later calls state.later(), which keeps the entry hidden until a higher version is installed.
    TextView later = button("Later", () -> { if (state != null) state.later(); refreshEntry(); });
    TextView open = button("Explore", () -> new WhatsNewPage(a).open());
    actions.addView(later); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.leftMargin = a.dp(4); actions.addView(open, p); card.addView(actions);
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.topMargin = a.dp(8); card.setLayoutParams(cardParams);
    entry = card; PopupGlass.tree(card, a); refreshEntry(); return card;
  }

  /**
   * Visible only with loaded state, unseen pending changes, no Later for this installed version
   * and no running tour.
   */
  void refreshEntry() { if (entry != null) entry.setVisibility(state != null && state.entryAvailable() && !running ? View.VISIBLE : View.GONE); }

  TextView button(String label, Runnable action) {
    // Keeps the touch target at least 44dp tall; the label doubles as the accessibility
    // description.
    TextView view = a.tv(label, 12.5f, 0xFF0878FF); view.setGravity(Gravity.CENTER); view.setMinimumHeight(a.dp(44)); view.setPadding(a.dp(12), 0, a.dp(12), 0); view.setContentDescription(label); view.setBackground(null); RabexMotion.press(view); view.setOnClickListener(v -> action.run()); return view;
  }

  void start(boolean manual) {
    // The tour does not start while motion is paused, the lock screen shows or the current tab is
    // incognito.
    if (a.motionPaused || a.lockShowing || a.tab().incognito) { RabexToast.show(a, "Explore updates outside private browsing", Toast.LENGTH_SHORT); return; }
    if (state == null) { RabexToast.show(a, "Update details are unavailable", Toast.LENGTH_SHORT); return; }
    // stop(false) first tears down any running tour and its overlay. Manual starts replay every
    // change, and sessionSeen is emptied so the replay shows each change once.
    stop(false); ownedDialogs.clear(); replay = manual; running = true; sessionSeen.clear(); state.start(manual); refreshEntry(); next();
  }

  void next() {
    // Each step begins with no card and none of the previous step's dialogs; closeOwned runs under
    // routing so the detaches it causes do not stop the tour.
    clearOverlay(); routing = true; try { closeOwned(); } finally { routing = false; } active = null; group.clear();
    if (!running || state == null) return;
    List<ReleaseManifest.Change> pending = state.pending(replay);
    ReleaseManifest.Change found = null;
    // Takes the first pending change not shown in this tour. Outside a replay LOW importance
    // changes are never picked, so when only they remain the tour finishes.
    for (ReleaseManifest.Change c : pending) if (!sessionSeen.contains(state.key(c)) && (replay || c.importance != ReleaseManifest.Importance.LOW)) { found = c; break; }
    // When nothing is left, a normal tour records the installed version as experienced, while a
    // replay leaves stored progress alone; the final card offers only Done.
    if (found == null) { if (!replay) state.finish(); refreshEntry(); showCard("You're all caught up", "RABEX is ready.", null, true); return; }
    active = found;
    // Unseen pending changes in the found change's group, found included, are shown and completed
    // together.
    for (ReleaseManifest.Change c : pending) if (c.group.equals(found.group) && !sessionSeen.contains(state.key(c))) group.add(c);
    // Navigation runs under routing, so dialogs it opens become owned and observe() ignores the
    // screen_opened signals it triggers. CONTEXTUAL changes skip navigation and are ready unless
    // the tab is incognito or the lock shows.
    state.active(found); routing = true; boolean ready; try { ready = !a.tab().incognito && !a.lockShowing; if (ready && found.mode != ReleaseManifest.Mode.CONTEXTUAL) switch (found.screen) {
      // Home and search are not navigated to; they count as ready only when the home view sits
      // directly in content and no page dialog is on top.
      case "home": case "search": ready = a.homeView != null && a.homeView.getParent() == a.content && currentHost() == a.getWindow().getDecorView(); break;
      case "downloads": a.showHub(0); break;
      case "settings": a.showSettings(); break;
      case "tabs": a.showTabsNow(); break;
      // Videos opens only when the media permission is already granted; otherwise the change is
      // described without navigating.
      case "videos": String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE; ready = a.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; if (ready) a.showVideos(); break;
      // Unknown screen names are not ready.
      default: ready = false; }
    } finally { routing = false; }
    // The spotlight needs a bound target that is still attached; otherwise the card shows without
    // one.
    View target = ready ? targets.get(found.target) : null; if (target != null && !target.isAttachedToWindow()) target = null;
    // Example: for a group of three, the text is the found description followed by the other two,
    // one per line.
    String text = found.description; for (ReleaseManifest.Change c : group) if (c != found) text += "\n" + c.description;
    if (!ready) text += "\nOpen this feature when you're ready. Your current screen stays unchanged.";
    // When a guided change's screen was opened here, every group member completed by screen_opened
    // is marked discovered, because observe() ignored that signal during routing.
    if (ready && found.mode == ReleaseManifest.Mode.GUIDED) for (ReleaseManifest.Change c : group) if (c.completion.equals("screen_opened")) state.discovered(c);
    showCard(found.title, text, target, false);
  }

  void showCard(String title, String text, View target, boolean last) {
    // Nothing is drawn while motion is paused, the lock shows or the activity is finishing or
    // destroyed; the tour stops instead.
    if (a.motionPaused || a.lockShowing || a.isFinishing() || a.isDestroyed()) { stop(false); return; }
    // With a target, the card joins the view group bound for it so the spotlight shares the
    // target's window.
    ViewGroup host = target == null ? currentHost() : hosts.get(active.target); if (host == null) host = (ViewGroup) a.getWindow().getDecorView();
    overlayHost = host; overlay = new FrameLayout(a); overlay.setClipChildren(false); overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (target != null) overlay.addView(new Spotlight(target), new FrameLayout.LayoutParams(-1, -1));
    // The listener returns false and the overlay is not clickable, so touches outside the card
    // reach the screen below, while the clickable card consumes its own.
    overlay.setOnTouchListener((v, e) -> false);
    LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(PopupGlass.surface(a)); card.setPadding(a.dp(16),a.dp(14),a.dp(16),a.dp(12)); card.setElevation(a.dp(6)); card.setClickable(true); card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    TextView t = a.tv(title,14,a.cText()); t.setTypeface(Typeface.DEFAULT_BOLD); t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); card.addView(t);
    TextView d=a.tv(text,12,a.cSub()); d.setPadding(0,a.dp(4),0,a.dp(4));
    final ScrollView textScroll=new ScrollView(a); textScroll.addView(d); card.addView(textScroll, new LinearLayout.LayoutParams(-1,-2)); textScroll.setFillViewport(false);
    // After the first layout the description area is capped at 140dp and scrolls beyond that; the
    // listener removes itself so this runs once.
    textScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){ @Override public void onGlobalLayout(){ if(textScroll.getHeight()>a.dp(140)) textScroll.setLayoutParams(new LinearLayout.LayoutParams(-1,a.dp(140))); textScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);} });
    LinearLayout actions=new LinearLayout(a); actions.setGravity(Gravity.END); TextView primary;
    // Done stops without deferring. Otherwise Skip marks the group dismissed and Got it marks it
    // discovered. Interactive changes wait for the user to perform the action, reported through
    // observe(), so their primary button defers the tour instead.
    if (last) primary=button("Done", () -> stop(false));
    else { actions.addView(button("Later", () -> { state.later(); stop(false); refreshEntry(); })); actions.addView(button("Skip", () -> complete(true))); primary=button(active.mode==ReleaseManifest.Mode.INTERACTIVE?"Show later":"Got it", () -> { if(active.mode==ReleaseManifest.Mode.INTERACTIVE){state.later(); stop(false);} else complete(false); }); }
    actions.addView(primary); card.addView(actions); PopupGlass.tree(card,a);
    // The card sits at the bottom with 12dp side and top margins and 24dp below, and the overlay
    // fills the host.
    FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); p.setMargins(a.dp(12),a.dp(12),a.dp(12),a.dp(24)); overlay.addView(card,p); host.addView(overlay,new ViewGroup.LayoutParams(-1,-1));
    // Only when motion is enabled, the card starts 14dp lower at 98% scale and settles in 240ms.
    if (RabexMotion.enabled(a)) { card.setTranslationY(a.dp(14)); card.setScaleX(0.98f); card.setScaleY(0.98f); card.animate().translationY(0).scaleX(1).scaleY(1).setDuration(240).setInterpolator(new DecelerateInterpolator()).start(); }
  }

  /**
   * Marks each group member as seen for this tour and stores it as dismissed when skipped, or
   * discovered otherwise, then advances. Does nothing when no change is active, such as after
   * stop().
   */
  void complete(boolean skipped) { if (active == null) return; for (ReleaseManifest.Change c : group) { sessionSeen.add(state.key(c)); if (skipped) state.dismissed(c); else state.discovered(c); } refreshEntry(); next(); }
  /**
   * Ignored during routing. Otherwise it records discoveries for every manifest change matching
   * screen and event. During a tour, a match on the active change's screen and completion
   * completes it, any other screen_opened ends the tour, and other events leave it running.
   */
  void observe(String screen, String event) { if (state != null && !routing) { state.observe(screen, event); refreshEntry(); if (running && active != null) { if (active.screen.equals(screen) && active.completion.equals(event)) complete(false); else if (event.equals("screen_opened")) stop(false); } } }
  void screenOpened(String screen) { observe(screen, "screen_opened"); }
  /**
   * Consumes back only during a tour, ending and deferring it.
   */
  boolean back() { if (!running) return false; stop(true); return true; }
  /**
   * With later set it also hides the home entry until a higher version is installed. Dismissal
   * runs under routing so teardown is not treated as user navigation.
   */
  void stop(boolean later) { if (later && state != null) state.later(); running = false; active = null; group.clear(); clearOverlay(); routing = true; try { closeOwned(); } finally { routing = false; } refreshEntry(); }
  /**
   * Leaves both overlay fields null, so it can be called when nothing is shown.
   */
  void clearOverlay() { if (overlay != null) { a.cancelTabDescendants(overlay); if(overlayHost!=null) overlayHost.removeView(overlay); } overlay = null; overlayHost = null; }
  /**
   * Writes the paused session state before stop(false), which keeps it because only later() and
   * the other state calls overwrite that key.
   */
  void paused() { if (running) { if (state != null) state.preferences.edit().putString("ux_session_state", "paused").apply(); stop(false); } }

  /**
   * Dims the host except for a rounded hole around the target. Subtracting this view's screen
   * position from the target's gives local coordinates, padded 3dp per side with 12dp corners. The
   * even-odd path leaves that inner rectangle unfilled, and a 2dp blue outline then traces it.
   * Nothing is drawn once the target detaches.
   */
  final class Spotlight extends View { final View target; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Spotlight(View t){super(a); target=t; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); setClickable(false);} @Override protected void onDraw(Canvas c){ if(!target.isAttachedToWindow()) return; int[] me=new int[2],tg=new int[2]; getLocationOnScreen(me); target.getLocationOnScreen(tg); RectF r=new RectF(tg[0]-me[0]-a.dp(3), tg[1]-me[1]-a.dp(3), tg[0]-me[0]+target.getWidth()+a.dp(3), tg[1]-me[1]+target.getHeight()+a.dp(3)); Path p=new Path(); p.setFillType(Path.FillType.EVEN_ODD); p.addRect(0,0,getWidth(),getHeight(),Path.Direction.CW); p.addRoundRect(r,a.dp(12),a.dp(12),Path.Direction.CW); paint.setStyle(Paint.Style.FILL); paint.setColor(0x22000000); c.drawPath(p,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(a.dp(2)); paint.setColor(0xFF0878FF); c.drawRoundRect(r,a.dp(12),a.dp(12),paint); } }
}
