package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupMenu;

/**
 * Shared motion primitives: springs (SpringAnimation/SpringForce), eases,
 * alpha fades and push transitions. Nothing animates when reduce-animations
 * or safe mode is on, when motion strength is off, or when the system
 * animator duration scale is 0.
 */
final class RabexMotion {

  // ---- Families: one tuned spec each.
  static final Spec PRESS = new Spec(
      180L,
      new DecelerateInterpolator());
  static final Spec ENTER = new Spec(
      220L, new DecelerateInterpolator());
  static final Spec REVEAL = new Spec(
      140L,
      new DecelerateInterpolator());

  static final class Spec {
    final long duration;
    final android.animation.TimeInterpolator interpolator;
    Spec(long duration, android.animation.TimeInterpolator interpolator) {
      this.duration = duration;
      this.interpolator = interpolator;
    }
  }

  /**
   * False when reduceAnim or safeMode is set, when motionSpeed is 0, when animators are disabled
   * (API 26+), or when the duration scale is 0.
   */
  static boolean enabled(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences("uct", Context.MODE_PRIVATE);
    if (sp.getBoolean("reduceAnim", false)
        || sp.getBoolean("safeMode", false)) {
      return false;
    }
    // Motion strength = 0 (None) turns the engine off.
    if (sp.getInt("motionSpeed", 2) == 0) {
      return false;
    }
    // If reading the system setting throws, this falls through to true and motion stays on.
    try {
      if (Build.VERSION.SDK_INT >= 26
          && !android.animation.ValueAnimator.areAnimatorsEnabled()) {
        return false;
      }
      return Settings.Global.getFloat(context.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    } catch (Exception ignored) {
    }
    return true;
  }

  /** The single reset point: back at the resting state, listeners removed. */
  static void rest(View v) {
    if (v == null) return;
    // Clearing the listener before cancel() stops the earlier caller's listener from hearing this
    // cancel.
    v.animate().setListener(null);
    v.animate().cancel();
    v.setAlpha(1f);
    v.setScaleX(1f);
    v.setScaleY(1f);
    v.setTranslationX(0f);
    v.setTranslationY(0f);
  }

  /** Enter a surface: rise a few dp and settle, nothing more. */
  static void enter(View v) {
    if (v == null) return;
    // Resetting first means an interrupted animation leaves no partial state, and the disabled
    // path below ends at rest.
    rest(v);
    Context c = v.getContext();
    if (!enabled(c)) return;
    float dp = v.getResources().getDisplayMetrics().density;
    v.setAlpha(0.35f);
    // Starts 8dp low, e.g. 24px at density 3.
    v.setTranslationY(8f * dp);
    v.animate().alpha(1f).translationY(0f)
        .setStartDelay(0L)
        .setDuration(ENTER.duration)
        .setInterpolator(ENTER.interpolator)
        .start();
  }

  /** Reveal in place: a soft fade. */
  static void reveal(View v) {
    if (v == null) return;
    rest(v);
    Context c = v.getContext();
    if (!enabled(c)) return;
    v.setAlpha(0f);
    v.animate().alpha(1f)
        .setStartDelay(0L)
        .setDuration(REVEAL.duration)
        .setInterpolator(REVEAL.interpolator)
        .start();
  }

  /**
   * Press feedback for anything tappable: 0.97 scale and 0.88 alpha on
   * touch, back to rest on release.
   */
  static void press(View v) {
    TapFeedback.apply(v);
    // Replaces any touch listener already set on v.
    v.setOnTouchListener((view, event) -> {
      int a = event.getActionMasked();
      if (a == MotionEvent.ACTION_DOWN) {
        if (!enabled(view.getContext())) return false;
        // Cancels first so a running release animation does not fight the press.
        view.animate().cancel();
        view.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.88f)
            .setStartDelay(0L)
            .setDuration(PRESS.duration)
            .setInterpolator(PRESS.interpolator)
            .start();
      } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
        view.animate().cancel();
        // Motion may have been switched off since the press began, so the view is snapped back
        // rather than left pressed.
        if (!enabled(view.getContext())) {
          rest(view);
          return false;
        }
        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setStartDelay(0L)
            .setDuration(PRESS.duration)
            .setInterpolator(PRESS.interpolator)
            .start();
      }
      return false; // never consume: the click behaviour must survive
    });
  }

  // ---- Windows: themed window animations, or none when motion is off.

  /** Full page: the page window animation. */
  static void page(Window w) {
    // This runs before the null check, so it is also called for a null window.
    ScreenshotPolicy.publicWindow(w);
    if (w == null) return;
    w.setWindowAnimations(enabled(w.getContext())
        ? R.style.PageAnim : 0);
  }

  /** Opaque sheet: the sheet window animation. */
  static void sheet(Window w) {
    ScreenshotPolicy.publicWindow(w);
    if (w == null) return;
    w.setWindowAnimations(enabled(w.getContext())
        ? R.style.SheetOpaqueAnim : 0);
  }

  /** Dialog card: the dialog window animation. */
  static void dialog(Window w) {
    ScreenshotPolicy.publicWindow(w);
    if (w == null) return;
    w.setWindowAnimations(enabled(w.getContext())
        ? R.style.DlgAnim : 0);
  }

  /** Running toast entry animators, so an exit can stop them. */
  private static final java.util.WeakHashMap<View, android.animation.ValueAnimator>
      toastEntry = new java.util.WeakHashMap<>();

  /** Toast card: rises, fades in and scales up on a spring curve. */
  static void toastIn(View v) {
    if (v == null) return;
    v.animate().cancel();
    android.animation.ValueAnimator prev = toastEntry.remove(v);
    if (prev != null) prev.cancel();
    float base = v.getResources().getDisplayMetrics().density;
    final float rise = 36f * base;
    // famOn covers both the toasts level and the global switches.
    if (!famOn(v.getContext(), "toasts")) {
      v.setAlpha(1f);
      v.setScaleX(1f);
      v.setScaleY(1f);
      v.setTranslationY(0f);
      return;
    }
    int lvl = level(v.getContext(), "toasts");
    SpringSpec spec =
        fam(v.getContext(), "toasts", TOAST, 230f, 0.70f, 180f, 0.68f);
    // Level 1 takes 360ms, level 3 takes 560ms, and anything else takes 460ms.
    long millis = lvl == 1 ? 360L : lvl == 3 ? 560L : 460L;
    v.setAlpha(0f);
    v.setScaleX(0.94f);
    v.setScaleY(0.94f);
    v.setTranslationY(rise);
    android.animation.ValueAnimator a =
        android.animation.ValueAnimator.ofFloat(0f, 1f);
    a.setDuration(millis);
    // The spring curve overshoots 1. Alpha is capped at 1, while scale goes slightly above 1 and
    // translation slightly negative before settling.
    a.setInterpolator(new SpringInterpolator(spec.stiffness, spec.damping));
    a.addUpdateListener(anim -> {
      float t = (Float) anim.getAnimatedValue();
      v.setAlpha(Math.min(1f, t));
      // Scale runs from 0.94 at t=0 to 1.0 at t=1.
      float s = 0.94f + 0.06f * t;
      v.setScaleX(s);
      v.setScaleY(s);
      v.setTranslationY(rise * (1f - t));
    });
    a.addListener(new android.animation.AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(android.animation.Animator x) {
        if (toastEntry.get(v) == x) toastEntry.remove(v);
      }
    });
    toastEntry.put(v, a);
    a.start();
  }

  /** Toast exit: fades and drops on a spring, then runs onEnd. */
  static void toastOut(View v, Runnable onEnd) {
    if (v == null) {
      if (onEnd != null) onEnd.run();
      return;
    }
    v.animate().cancel();
    android.animation.ValueAnimator entry = toastEntry.remove(v);
    if (entry != null) entry.cancel();
    // Only the global switches are checked here. A toasts override of 0 still springs out, using
    // the 230/0.70 spec that fam returns for level 0.
    if (!enabled(v.getContext())) {
      if (onEnd != null) onEnd.run();
      return;
    }
    float base = v.getResources().getDisplayMetrics().density;
    final float rise = 36f * base;
    Progress p = new Progress(
        fam(v.getContext(), "toasts", TOAST, 230f, 0.70f, 180f, 0.68f),
        val -> {
          v.setAlpha(1f - val);
          v.setTranslationY(rise * val);
        },
        val -> {
          // Runs only when the spring finishes uncancelled, or right away if it cannot start.
          if (onEnd != null) onEnd.run();
        });
    p.to(1f, 0f);
  }

  // ---- Swipe gestures: a dragged page either snaps back or slides off.

  /** Snaps a dragged page back to its resting position. */
  static void gestureReset(View v) {
    if (v == null) return;
    v.animate().cancel();
    if (!enabled(v.getContext())) {
      rest(v);
      return;
    }
    v.animate().translationX(0f).translationY(0f).alpha(1f)
        .setDuration(PRESS.duration)
        .setInterpolator(PRESS.interpolator)
        .withLayer()
        .start();
  }

  /**
   * Commit: the page slides off along the gesture, then is reset and the
   * action runs. {@code exitX} is where it leaves to.
   */
  static void gestureCommit(View v, float exitX, Runnable action) {
    if (v == null) {
      if (action != null) action.run();
      return;
    }
    v.animate().cancel();
    // With motion off, the action runs synchronously before this method returns.
    if (!enabled(v.getContext())) {
      rest(v);
      if (action != null) action.run();
      return;
    }
    v.animate().translationX(exitX).alpha(0.82f)
        .setDuration(ENTER.duration)
        .setInterpolator(ENTER.interpolator)
        .withLayer()
        .withEndAction(() -> {
          rest(v);
          if (action != null) action.run();
        })
        .start();
  }

  // ---- Popups: a menu growing from its top edge.

  /** Show a dropdown, then fade and scale its list in when popovers move. */
  static void popupMenu(PopupMenu menu, View anchor) {
    // The popup is shown first so its list exists before the posted lookup runs.
    menu.show();
    if (anchor == null) return;
    Context c = anchor.getContext();
    if (!famOn(c, "popovers")) return;
    // Posted so the list has been laid out and its width is known for the pivot.
    anchor.post(new Runnable() {
      @Override
      public void run() {
        // Any reflection failure is swallowed, and the menu then shows without the list animation.
        try {
          // Reach the popup's ListView through the hidden helper.
          java.lang.reflect.Field f =
              PopupMenu.class.getDeclaredField("mPopup");
          f.setAccessible(true);
          Object helper = f.get(menu);
          if (helper == null) return;
          java.lang.reflect.Method getPopup =
              helper.getClass().getMethod("getPopup");
          getPopup.setAccessible(true);
          Object popup = getPopup.invoke(helper);
          if (popup == null) return;
          java.lang.reflect.Method getListView =
              popup.getClass().getMethod("getListView");
          getListView.setAccessible(true);
          Object listObj = getListView.invoke(popup);
          if (!(listObj instanceof View)) return;
          View list = (View) listObj;
          int lvl = level(c, "popovers");
          long millis = lvl == 1 ? 160L : lvl == 3 ? 300L : 220L;
          list.setPivotX(list.getWidth() / 2f);
          // Pivot at the top edge, so the list grows downward from the anchor.
          list.setPivotY(0f);
          list.setAlpha(0f);
          list.setScaleX(0.94f);
          list.setScaleY(0.94f);
          list.animate().alpha(1f).scaleX(1f).scaleY(1f)
              .setDuration(millis)
              .setInterpolator(new OvershootInterpolator(1.05f))
              .start();
        } catch (Throwable ignored) {
        }
      }
    });
  }

  // ---- Motion strength: one shared level (0-3, default 2) with optional
  // per-family overrides.

  static int level(Context c, String family) {
    SharedPreferences sp =
        c.getSharedPreferences("uct", Context.MODE_PRIVATE);
    int u = sp.getInt("motionSpeed", 2);
    // An out-of-range stored level is treated as the default, 2.
    if (u < 0 || u > 3) u = 2;
    if (u == 0) return 0; // explicit OFF is absolute, even over overrides
    if (family == null) return u;
    int f = sp.getInt("motionSpeed_" + family, -1);
    // A negative override (the default is -1) means "use the shared level". Overrides above 3
    // clamp to 3, so motionSpeed_toasts=5 acts as 3. An override of 0 turns just that family off.
    return f >= 0 ? Math.min(f, 3) : u;
  }

  /**
   * True only if this family's level is above 0 and the global checks in enabled() pass.
   */
  static boolean famOn(Context c, String family) {
    return level(c, family) > 0 && enabled(c);
  }

  /**
   * Level 1 returns the family's preset, level 3 returns (dk, dd), and levels 0 and 2 return (sk,
   * sd).
   */
  static SpringSpec fam(Context c, String family,
      SpringSpec subtle, float sk, float sd, float dk, float dd) {
    int l = level(c, family);
    if (l == 1) return subtle;
    if (l == 3) return new SpringSpec(dk, dd);
    return new SpringSpec(sk, sd);
  }

  // ---- Springs: every spring snaps to its target when motion is off.

  static final class SpringSpec {
    final float stiffness;
    final float damping;
    SpringSpec(float stiffness, float damping) {
      this.stiffness = stiffness;
      this.damping = damping;
    }
  }

  /** Analytic damped-spring curve as a plain interpolator for a ValueAnimator. */
  static final class SpringInterpolator
      implements android.animation.TimeInterpolator {
    final float k, d, w0, wd;
    /**
     * Closed-form damped-spring step with unit mass: w0 = sqrt(stiffness), wd = w0*sqrt(1 - d^2).
     * The 0.01 floor keeps wd above zero when damping is 1 or more, so d*w0/wd never divides by
     * zero. Example: 230, 0.70 gives w0 ≈ 15.17 and wd ≈ 10.83.
     */
    SpringInterpolator(float stiffness, float damping) {
      k = stiffness; d = damping;
      w0 = (float) Math.sqrt(stiffness);
      wd = w0 * (float) Math.sqrt(Math.max(0.01f, 1f - d * d));
    }
    /**
     * t is the animator's 0..1 fraction, not seconds. It starts at 0 and overshoots past 1
     * whenever damping is below 1.
     */
    @Override public float getInterpolation(float t) {
      // Forces the curve to land exactly on 1 at the end.
      if (t >= 1f) return 1f;
      return 1f - (float) Math.exp(-d * w0 * t)
          * ((float) Math.cos(wd * t)
              + (d * w0 / wd) * (float) Math.sin(wd * t));
    }
  }

  static final class Progress {
    interface Update { void onUpdate(float value); }
    interface End { void onEnd(float value); }
    private final SpringSpec spec;
    private final Update update;
    private final End end;
    private final androidx.dynamicanimation.animation.FloatValueHolder holder =
        new androidx.dynamicanimation.animation.FloatValueHolder(0f);
    private androidx.dynamicanimation.animation.SpringAnimation anim;
    float value;

    Progress(SpringSpec spec, Update update, End end) {
      this.spec = spec;
      this.update = update;
      this.end = end;
    }

    void set(float v) { // no animation: immediate
      cancel();
      value = v;
      holder.setValue(v);
      update.onUpdate(v);
    }

    /**
     * Starts from the last reached value, so retargeting mid-flight continues smoothly instead of
     * jumping back to 0.
     */
    void to(float target, float startVelocity) {
      cancel();
      holder.setValue(value);
      androidx.dynamicanimation.animation.SpringAnimation sa =
          new androidx.dynamicanimation.animation.SpringAnimation(holder);
      androidx.dynamicanimation.animation.SpringForce f =
          new androidx.dynamicanimation.animation.SpringForce(target);
      f.setStiffness(spec.stiffness);
      f.setDampingRatio(spec.damping);
      sa.setSpring(f);
      sa.setStartVelocity(startVelocity);
      // Progress runs over roughly 0..1, so a 0.001 step is the visible threshold, not a pixel.
      sa.setMinimumVisibleChange(0.001f);
      sa.addUpdateListener((a, v, vel) -> {
        value = v;
        update.onUpdate(v);
      });
      // end runs only on a natural finish. cancel() and set() never trigger it.
      sa.addEndListener((a, canceled, v, vel) -> {
        if (!canceled) {
          value = target;
          update.onUpdate(target);
          if (end != null) end.onEnd(target);
        }
      });
      anim = sa;
      // SpringAnimation.start throws when it is not called on the main thread. The catch then
      // applies the target at once and still reports the end.
      try {
        sa.start();
      } catch (Throwable t) {
        // If the spring cannot start, jump straight to the target.
        anim = null;
        value = target;
        holder.setValue(target);
        update.onUpdate(target);
        if (end != null) end.onEnd(target);
      }
    }

    void cancel() {
      if (anim != null) {
        anim.cancel();
        anim = null;
      }
    }
  }

  static final SpringSpec SCREEN =
      new SpringSpec(190f, .91f);
  static final SpringSpec SHEET =
      new SpringSpec(250f, .85f);
  static final SpringSpec DIALOG =
      new SpringSpec(330f, .61f);
  static final SpringSpec TOAST =
      new SpringSpec(320f, .67f);

  static final SpringSpec POPOVER =
      new SpringSpec(420f, .63f);

  static final SpringSpec DLBAR =
      new SpringSpec(120f, .91f);
  static final SpringSpec PRESS_SPRING =
      new SpringSpec(10000f, .7f);
  static final SpringSpec PTR_SPRING =
      new SpringSpec(220f, .74f);

  /** Spring animation of a view property to a target, honoring reduce/anim-off. */
  static androidx.dynamicanimation.animation.SpringAnimation springTo(
      View v, androidx.dynamicanimation.animation.DynamicAnimation.ViewProperty
          prop, float target, SpringSpec spec, float velocity,
      Runnable end) {
    // Returns null both for a null view and when motion is off. In the latter case the value is
    // set directly and end runs synchronously.
    if (v == null) return null;
    if (!enabled(v.getContext())) {
      prop.setValue(v, target);
      if (end != null) end.run();
      return null;
    }
    androidx.dynamicanimation.animation.SpringAnimation sa =
        new androidx.dynamicanimation.animation.SpringAnimation(v, prop);
    androidx.dynamicanimation.animation.SpringForce f =
        new androidx.dynamicanimation.animation.SpringForce(target);
    f.setStiffness(spec.stiffness);
    f.setDampingRatio(spec.damping);
    sa.setSpring(f);
    sa.setStartVelocity(velocity);
    // Whole-pixel snap jumps on small moves; alpha/scale need far finer.
    sa.setMinimumVisibleChange(
        prop == androidx.dynamicanimation.animation.DynamicAnimation.ALPHA
            ? androidx.dynamicanimation.animation.DynamicAnimation
                .MIN_VISIBLE_CHANGE_ALPHA
            : prop
                    == androidx.dynamicanimation.animation.DynamicAnimation
                        .SCALE_X
                || prop
                    == androidx.dynamicanimation.animation.DynamicAnimation
                        .SCALE_Y
                ? androidx.dynamicanimation.animation.DynamicAnimation
                    .MIN_VISIBLE_CHANGE_SCALE
                : androidx.dynamicanimation.animation.DynamicAnimation
                    .MIN_VISIBLE_CHANGE_PIXELS);
    if (end != null) {
      // end runs only on a natural finish, not on cancel.
      sa.addEndListener((a, canceled, v1, vel) -> {
        if (!canceled) end.run();
      });
    }
    sa.start();
    return sa;
  }

  /** Row removal: runs the end action directly, without animation. */
  static void rowRemove(View v, Runnable end) {
    if (end != null) end.run();
  }

  /**
   * Keys are held weakly, so a dialog that is collected without dismissal drops its entry. An
   * entry means that dialog is already springing.
   */
  private static final java.util.WeakHashMap<android.app.Dialog, Progress>
      dlgSprung = new java.util.WeakHashMap<>();
  private static final java.util.WeakHashMap<android.app.Dialog, Progress>
      sheetSprung = new java.util.WeakHashMap<>();

  /**
   * Centered card: a spring drives the decor alpha and center-anchored
   * scale; the dialog window animation is restored once it lands.
   * Bottom-gravity windows are left alone.
   */
  static void dialogSpring(android.app.Dialog d, Window w) {
    if (d == null || w == null) return;
    if (!famOn(d.getContext(), "dialogs")) return;
    if ((w.getAttributes().gravity
        & android.view.Gravity.VERTICAL_GRAVITY_MASK)
        == android.view.Gravity.BOTTOM) return;
    // The dim is applied even on repeat calls, because it comes before the duplicate check.
    w.setDimAmount(.55f);
    if (dlgSprung.containsKey(d)) return;
    SpringSpec spec =
        fam(d.getContext(), "dialogs", DIALOG, 250f, 0.75f, 200f, 0.72f);
    int dlgLvl = level(d.getContext(), "dialogs");
    // Start scale is 0.88 at level 1, 0.80 at level 3 and 0.85 otherwise.
    final float s0 = dlgLvl == 1 ? 0.88f : dlgLvl == 3 ? 0.80f : 0.85f;
    // Window animation is off while the spring runs, so the frame does not animate alongside the
    // card.
    w.setWindowAnimations(0); // window frame takes no part in the card
    final View decor = w.getDecorView();
    decor.setAlpha(0f);
    decor.setScaleX(s0);
    decor.setScaleY(s0);
    final int[] tries = {0};
    decor.post(new Runnable() {
      @Override public void run() {
        if (!d.isShowing()) return;
        int wd = decor.getWidth(), hh = decor.getHeight();
        if (wd <= 0 || hh <= 0) {
          // Retries up to 10 times at 16ms. After that the card is shown at rest without a spring,
          // and no map entry is made.
          if (tries[0]++ < 10) decor.postDelayed(this, 16);
          else { decor.setAlpha(1f); decor.setScaleX(1f);
            decor.setScaleY(1f); }
          return;
        }
        decor.setPivotX(wd / 2f);
        decor.setPivotY(hh / 2f);
        Progress p = new Progress(spec,
            v -> {
              // The spring overshoots past 1, so alpha is clamped. Scale is not, e.g. s0=0.85 and
              // v=1.05 give 1.0075.
              decor.setAlpha(Math.max(0f, Math.min(1f, v)));
              float s = s0 + (1f - s0) * Math.max(0f, v);
              decor.setScaleX(s);
              decor.setScaleY(s);
            },
            v -> {
              decor.setAlpha(1f);
              decor.setScaleX(1f);
              decor.setScaleY(1f);
              // Restores the dialog window animation so dismissal still animates.
              try { w.setWindowAnimations(R.style.DlgAnim); }
              catch (Throwable ignored) {}
            });
        dlgSprung.put(d, p);
        // Replaces any dismiss listener previously set on d.
        d.setOnDismissListener(x -> {
          Progress q = dlgSprung.remove(d);
          if (q != null) q.cancel();
        });
        p.to(1f, 0f);
      }
    });
  }

  /**
   * Bottom sheet: a spring drives the sheet's translation up from below;
   * the sheet window animation is restored once it lands.
   */
  static void sheetMotion(android.app.Dialog d, View sheet) {
    if (d == null || sheet == null) return;
    if (!famOn(sheet.getContext(), "sheets")) return;
    final Window w = d.getWindow();
    // Only bottom-gravity windows are handled here. dialogSpring skips exactly these.
    if (w == null || (w.getAttributes().gravity
        & android.view.Gravity.VERTICAL_GRAVITY_MASK)
        != android.view.Gravity.BOTTOM) return;
    if (sheetSprung.containsKey(d)) return;
    SpringSpec spec =
        fam(sheet.getContext(), "sheets", SHEET, 190f, 0.80f, 140f, 0.78f);
    // Parked a full screen height down before layout, so the sheet never flashes in place.
    sheet.setTranslationY(
        sheet.getResources().getDisplayMetrics().heightPixels);
    final int[] tries = {0};
    sheet.post(new Runnable() {
      @Override public void run() {
        if (!d.isShowing()) {
          // Wait for the dialog to show; give up and rest after a while.
          if (tries[0]++ < 40) sheet.postDelayed(this, 25);
          else sheet.setTranslationY(0f);
          return;
        }
        int h = sheet.getHeight();
        if (h <= 0) {
          // This shares the tries counter with the show wait, so if that wait used 10 or more
          // tries, a zero height gives up at once.
          if (tries[0]++ < 10) sheet.postDelayed(this, 16);
          else sheet.setTranslationY(0f);
          return;
        }
        // Travel is the height plus 50dp, e.g. 600px at density 2 gives 700px, so the sheet starts
        // fully below its resting place.
        final float travel = h + 50f
            * sheet.getResources().getDisplayMetrics().density;
        Progress p = new Progress(spec,
            v -> sheet.setTranslationY(travel * (1f - v)),
            v -> {
              sheet.setTranslationY(0f);
              try { w.setWindowAnimations(R.style.SheetOpaqueAnim); }
              catch (Throwable ignored) {}
            });
        sheetSprung.put(d, p);
        d.setOnDismissListener(x -> {
          Progress q = sheetSprung.remove(d);
          if (q != null) q.cancel();
        });
        p.to(1f, 0f);
      }
    });
  }

  /** Springs a view up from below the screen into place. */
  static void sheetSpringIn(View target) {
    if (target == null) return;
    if (!famOn(target.getContext(), "sheets")) { rest(target); return; }
    final SpringSpec spec =
        fam(target.getContext(), "sheets", SHEET, 190f, 0.80f, 140f, 0.78f);
    target.setTranslationY(
        target.getResources().getDisplayMetrics().heightPixels);
    final View v = target;
    v.post(new Runnable() {
      @Override public void run() {
        int h = v.getHeight();
        // No retry here: a view that has not been laid out just snaps to rest.
        if (h <= 0) { v.setTranslationY(0f); return; }
        final float tr = h + 50f
            * v.getResources().getDisplayMetrics().density;
        new Progress(spec,
            val -> v.setTranslationY(tr * (1f - val)),
            val -> v.setTranslationY(0f)).to(1f, 0f);
      }
    });
  }

  /**
   * Push: one spring drives the incoming page in from the right while the
   * resting page shifts left and dims slightly behind it.
   */
  static void screenPush(View incoming, View resting) {
    if (incoming == null) return;
    // Uses the display width, not the view's width.
    float w = incoming.getResources().getDisplayMetrics().widthPixels;
    if (!enabled(incoming.getContext())) {
      incoming.setTranslationX(0f);
      if (resting != null) { resting.setTranslationX(0f); resting.setAlpha(1f); }
      return;
    }
    incoming.setTranslationX(w);
    if (resting != null) { resting.setTranslationX(0f); resting.setAlpha(1f); }
    new Progress(
        fam(incoming.getContext(), "pages", SCREEN, 150f, 0.88f, 110f, 0.86f),
        p -> {
          incoming.setTranslationX(w * (1f - p));
          if (resting != null) {
            // At the end the resting page sits 28% of the width to the left at 0.88 alpha, e.g.
            // -302.4px for 1080px.
            resting.setTranslationX(-w * 0.28f * p);
            resting.setAlpha(1f - 0.12f * p);
          }
        },
        p -> incoming.setTranslationX(0f))
        .to(1f, 0f);
  }

  /** Pop: spring-animate the page back out to the right, then run end. */
  static void screenPop(View leaving, View resting, Runnable end) {
    if (leaving == null) { if (end != null) end.run(); return; }
    float w = leaving.getResources().getDisplayMetrics().widthPixels;
    // With motion off, the resting page is put back at rest and end runs without animation.
    if (!enabled(leaving.getContext())) {
      if (resting != null) { resting.setTranslationX(0f); resting.setAlpha(1f); }
      if (end != null) end.run();
      return;
    }
    new Progress(
        fam(leaving.getContext(), "pages", SCREEN, 150f, 0.88f, 110f, 0.86f),
        p -> {
          leaving.setTranslationX(w * p);
          if (resting != null) {
            // The mirror of screenPush: the resting page returns from -0.28w and 0.88 alpha to 0
            // and 1.
            resting.setTranslationX(-w * 0.28f * (1f - p));
            resting.setAlpha(0.88f + 0.12f * p);
          }
        },
        p -> {
          if (resting != null) { resting.setTranslationX(0f); resting.setAlpha(1f); }
          if (end != null) end.run();
        })
        .to(1f, 0f);
  }
}
