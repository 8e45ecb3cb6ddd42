/*
 * Shows the open tabs as a vertically stacked, scrollable deck of cards and animates them with a
 * per-frame loop. The constructor builds one card per tab through add, onMeasure sizes the cards,
 * and layoutCards sizes the scroll content. kick starts frame, which reposts itself on the
 * animation clock while anything still moves. Closing is two-phase: remove marks a card as
 * leaving, and frame later drops its view and reports close and the new count through Actions.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privonex.ucturbo.MainActivity.Tab;

import java.io.InputStream;
import java.util.ArrayList;

final class RabexSmoothTabs extends ScrollView {
  /**
   * Callbacks to the owner: open and menu come from tap and long press. close fires from frame
   * once a card's exit finishes, or from dispose for cards still leaving. count receives the
   * number of cards not leaving.
   */
  interface Actions {
    void open(MainActivity.Tab tab);

    void close(MainActivity.Tab tab);

    void menu(MainActivity.Tab tab);

    void count(int active);
  }

  final MainActivity activity;
  final Actions actions;
  final FrameLayout space;
  final ArrayList<Card> cards = new ArrayList<>();
  /**
   * One Runnable instance, so removeCallbacks(tick) cancels exactly what postOnAnimation queued.
   */
  final Runnable tick = this::frame;
  /**
   * When false, slots jump to their targets, springs stay at zero and removal completes in a
   * single frame.
   */
  final boolean motion;

  int cardW;
  int cardH;
  /**
   * Vertical distance in pixels between consecutive card slots, set together with cardW and cardH
   * in onMeasure.
   */
  int step;
  /**
   * Low-pass filtered scroll speed in pixels per second, fed into the card springs.
   */
  float velocity;
  float lastScroll;
  /**
   * nanoTime of the previous frame; 0 makes frame assume a 1/60 s step.
   */
  long last;
  /**
   * True while a tick is queued, so kick never starts a second loop.
   */
  boolean running;
  boolean disposed;
  /**
   * Set once the initial scroll to the newest card has been scheduled.
   */
  boolean laid;
  Bitmap hero;

  final class Card {
    final Tab tab;
    final FrameLayout view;
    final ImageView preview;
    final View shade;
    Runnable hold;
    /**
     * Fractional stack position in slot units, eased toward the card's index among cards that are
     * not leaving.
     */
    float slot;
    float dragX;
    /**
     * Exit progress from 0 to 1; at 1 frame removes the card.
     */
    float leave;
    /**
     * so and sv are a spring's pixel offset and velocity added to translationY; sb and bv are a
     * second spring's scale offset and velocity.
     */
    float so;
    float sv;
    float sb;
    float bv;
    boolean dragging;
    boolean leaving;

    Card(Tab tab, FrameLayout view, ImageView preview, View shade, int slot) {
      this.tab = tab;
      this.view = view;
      this.preview = preview;
      this.shade = shade;
      this.slot = slot;
    }
  }

  RabexSmoothTabs(MainActivity activity, ArrayList<Tab> tabs, Actions actions) {
    super(activity);
    this.activity = activity;
    this.actions = actions;
    motion = RabexMotion.enabled(activity);
    // The theme picks one of two hero assets; any failure leaves hero null, and HeroShell then
    // draws only its flat fill.
    try (InputStream in = activity.getAssets().open(
        "hero/hero-12-" + (activity.dark() ? 1 : 0) + ".png")) {
      hero = BitmapFactory.decodeStream(in);
    } catch (Exception ignored) {}
    setFillViewport(true);
    setVerticalScrollBarEnabled(false);
    setClipToPadding(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    space = new FrameLayout(activity);
    space.setClipChildren(false);
    // The content height is set by layoutCards to the full stack height, which gives the
    // ScrollView its scroll range; cards are placed by translation, not by layout position.
    addView(space, new LayoutParams(-1, -2));
    for (Tab tab : tabs) add(tab);
  }

  float clamp(float value, float lo, float hi) {
    return Math.max(lo, Math.min(hi, value));
  }

  int dp(float value) {
    return activity.dp(value);
  }

  GradientDrawable shape(int start, int end, int radius, boolean edge) {
    GradientDrawable d = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{start, end});
    d.setCornerRadius(dp(radius));
    if (edge) d.setStroke(dp(1), activity.dark() ? 0xff708aa5 : 0xbfffffff);
    return d;
  }

  Drawable cardShape() {
    return new HeroShell();
  }

  /**
   * Card background: a flat colour inside a clip with 24 dp top and 20 dp bottom corners, plus the
   * hero bitmap scaled to the whole card but clipped to the top 36 dp behind the title bar.
   */
  final class HeroShell extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path clip = new Path();

    @Override
    public void draw(Canvas canvas) {
      Rect r = getBounds();
      float top = dp(24);
      float bot = dp(20);
      clip.rewind();
      // Radii are x,y pairs clockwise from the top-left, so the first four values round the top
      // corners and the last four the bottom ones.
      clip.addRoundRect(new RectF(r), new float[]{top, top, top, top, bot, bot, bot, bot},
                        Path.Direction.CW);
      int state = canvas.save();
      canvas.clipPath(clip);
      paint.setColor(activity.dark() ? 0xff244d63 : 0xff90bcd2);
      canvas.drawRect(r, paint);
      if (hero != null) {
        // Hero artwork tints only the header strip of the card.
        int head = canvas.save();
        canvas.clipRect(r.left, r.top, r.right, r.top + dp(36));
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.24f);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        paint.setAlpha(185);
        canvas.drawBitmap(hero, null, r, paint);
        // The shared paint is reset because the next draw fills the card with it.
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restoreToCount(head);
      }
      canvas.restoreToCount(state);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      return android.graphics.PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
      // The outline used by setClipToOutline rounds all four corners by 24 dp.
      outline.setRoundRect(getBounds(), dp(24));
    }
  }

  /**
   * Builds one card view for a tab and appends it, with slot equal to its index in cards. Back to
   * front: the background, a thin seam line, the 34 dp title bar with its close icon, the preview
   * inset 10 dp and starting at 36 dp, and a shade overlay that frame keeps transparent.
   */
  void add(Tab tab) {
    FrameLayout card = new FrameLayout(activity);
    card.setBackground(cardShape());
    card.setClipToOutline(true);
    card.setElevation(dp(3));

    View seam = new View(activity);
    seam.setBackgroundColor(activity.dark() ? 0x22ffffff : 0x33ffffff);
    FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
        -1, Math.max(1, dp(1)));
    slp.leftMargin = slp.rightMargin = dp(40);
    slp.topMargin = dp(7);
    card.addView(seam, slp);

    LinearLayout bar = new LinearLayout(activity);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(16), 0, dp(6), 0);
    // Title falls back from page title to host, and an empty url shows as Home; pinned tabs get a
    // pin prefix.
    TextView title = activity.tv((tab.pinned ? "📌 " : "") +
        (tab.url.isEmpty() ? "Home" : tab.title != null && !tab.title.isEmpty() ? tab.title : activity.hostOf(tab.url)),
        15, activity.cText());
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    IconView close = new IconView(activity, "close", activity.cSub()).stroke(1.7f);
    bar.addView(close, new LinearLayout.LayoutParams(dp(32), dp(32)));
    card.addView(bar, new FrameLayout.LayoutParams(-1, dp(34), Gravity.TOP));

    ImageView preview = new ImageView(activity) {
      final Path innerClip = new Path();

      @Override
      public void draw(Canvas canvas) {
        innerClip.rewind();
        innerClip.addRoundRect(0, 0, getWidth(), getHeight(),
                               dp(12), dp(12), Path.Direction.CW);
        int state = canvas.save();
        canvas.clipPath(innerClip);
        super.draw(canvas);
        canvas.restoreToCount(state);
      }
    };
    preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable previewFill = shape(activity.cBg(), activity.cBg(), 12, false);
    preview.setBackground(previewFill);
    preview.setClipToOutline(true);
    preview.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(12));
      }
    });
    // Private tabs show only a solid fill and never a snapshot; the home page uses the activity's
    // home thumbnail.
    if (tab.incognito) {
      preview.setImageDrawable(null);
      preview.setContentDescription("Private tab preview hidden");
      preview.setBackgroundColor(0xff211b3a);
    } else {
      Bitmap snapshot = tab.url.isEmpty() ? activity.homeThumb : RabexSnapshots.get(tab);
      if (snapshot != null) preview.setImageBitmap(snapshot);
      else preview.setContentDescription("Page preview unavailable");
    }
    FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, -1);
    pp.leftMargin = pp.rightMargin = dp(10);
    pp.topMargin = dp(36);
    pp.bottomMargin = dp(10);
    card.addView(preview, pp);

    View shade = new View(activity);
    shade.setBackgroundColor(activity.cBg());
    shade.setAlpha(0);
    shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    shade.setClickable(false);
    card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

    Card item = new Card(tab, card, preview, shade, cards.size());
    cards.add(item);
    card.setContentDescription((tab == activity.tab() ? "Active tab: " : "Tab: ") + title.getText());
    card.setSelected(tab == activity.tab());
    card.setFocusable(true);
    close.setContentDescription("Close tab");
    close.setOnClickListener(v -> remove(item));
    card.setOnClickListener(v -> {
      if (!item.leaving) {
        RabexHaptics.tick(v);
        actions.open(tab);
      }
    });
    // The one-element arrays let the touch and hold lambdas share and update per-card gesture
    // state.
    int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    float[] down = new float[2];
    boolean[] holdCancelled = {false};
    // holdCancelled is set before calling menu, so the following ACTION_UP does not also click.
    Runnable hold = () -> {
      if (!holdCancelled[0] && !item.leaving) {
        holdCancelled[0] = true;
        actions.menu(tab);
      }
    };
    item.hold = hold;
    // Long press opens the tab menu; a horizontal swipe past 38% of the card width closes the tab.
    card.setOnTouchListener((v, event) -> {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          down[0] = event.getRawX();
          down[1] = event.getRawY();
          holdCancelled[0] = false;
          item.dragging = false;
          // Returning true from DOWN keeps the MOVE and UP events coming to this listener.
          v.postDelayed(hold, ViewConfiguration.getLongPressTimeout());
          return true;
        case MotionEvent.ACTION_MOVE:
          float dx = event.getRawX() - down[0];
          float dy = event.getRawY() - down[1];
          // Moving past the touch slop in any direction cancels the pending long press and any
          // later click.
          if (dx * dx + dy * dy > touchSlop * touchSlop) {
            holdCancelled[0] = true;
            v.removeCallbacks(hold);
          }
          // A horizontal drag starts only when dx beats both the slop and 1.2 times dy; the parent
          // is then told not to intercept, so the ScrollView stops scrolling during this gesture.
          if (!item.dragging && Math.abs(dx) > touchSlop &&
              Math.abs(dx) > Math.abs(dy) * 1.2f) {
            item.dragging = true;
            v.getParent().requestDisallowInterceptTouchEvent(true);
          }
          if (item.dragging) {
            item.dragX = dx;
            kick();
          }
          return true;
        case MotionEvent.ACTION_UP:
          v.removeCallbacks(hold);
          float ux = event.getRawX() - down[0];
          float uy = event.getRawY() - down[1];
          if (ux * ux + uy * uy > touchSlop * touchSlop) holdCancelled[0] = true;
          // Example: cardW 940 px gives a dismiss threshold of 357.2 px; a shorter drag snaps back
          // by resetting dragX, which frame applies on the next tick.
          if (item.dragging && Math.abs(item.dragX) > cardW * .38f) {
            item.dragging = false;
            RabexHaptics.tick(v);
            remove(item);
          } else {
            if (item.dragging) RabexHaptics.tick(v);
            item.dragging = false;
            item.dragX = 0;
            if (!holdCancelled[0]) v.performClick();
            kick();
          }
          return true;
        // A second finger is treated like cancel, dropping both the drag and the long press.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_DOWN:
          v.removeCallbacks(hold);
          holdCancelled[0] = true;
          if (item.dragging) RabexHaptics.tick(v);
          item.dragging = false;
          item.dragX = 0;
          kick();
          return true;
      }
      return false;
    });
    // The 1 by 1 size is replaced with the card size by layoutCards.
    space.addView(card, new FrameLayout.LayoutParams(1, 1));
  }

  /**
   * Only starts the exit, and repeated calls are ignored; the view stays in cards until frame
   * finishes the animation.
   */
  void remove(Card card) {
    if (card.leaving) return;
    card.leaving = true;
    card.dragging = false;
    card.dragX = 0;
    card.leave = 0;
    kick();
  }

  int activeCount() {
    int n = 0;
    for (Card card : cards) if (!card.leaving) n++;
    return n;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int w = MeasureSpec.getSize(widthSpec);
    int h = MeasureSpec.getSize(heightSpec);
    if (w > 0) {
      // Example: a width of 1000 px gives cardW 940, cardH max(dp(94), 602) and step max(dp(48),
      // 277), so each card overlaps the next by more than half.
      cardW = Math.max(1, Math.round(w * .94f));
      cardH = Math.max(dp(94), Math.round(cardW * .64f));
      step = Math.max(dp(48), Math.round(cardH * .46f));
      layoutCards(w, h);
    }
    super.onMeasure(widthSpec, heightSpec);
  }

  @Override
  protected void onSizeChanged(int widthNow, int heightNow, int widthThen, int heightThen) {
    super.onSizeChanged(widthNow, heightNow, widthThen, heightThen);
    if (laid || widthNow <= 0 || heightNow <= 0) {
      kick();
      return;
    }
    laid = true;
    post(() -> {
      // On the first real size, scrolls so that the last card's slot sits a third of the height
      // below the top; 5 cards, step 277 and height 1500 give 1108 - 500 = 608.
      scrollTo(0, Math.max(0, (cards.size() - 1) * step - getHeight() / 3));
      lastScroll = getScrollY();
      kick();
    });
  }

  void layoutCards() {
    layoutCards(getWidth(), getHeight());
  }

  void layoutCards(int width, int height) {
    if (cardW <= 0) return;
    // Content height covers the last slot plus a full card and 18 dp, and is never less than the
    // viewport. Every card gets the same centred layout position 4 dp from the top, and the
    // top-centre pivot makes scaling shrink toward the top edge.
    int expected = Math.max(height,
        Math.max(0, cards.size() - 1) * step + cardH + dp(18));
    space.setMinimumHeight(expected);
    ViewGroup.LayoutParams spaceParams = space.getLayoutParams();
    if (spaceParams.height != expected) {
      spaceParams.height = expected;
      space.setLayoutParams(spaceParams);
    }
    for (Card card : cards) {
      ViewGroup.LayoutParams old = card.view.getLayoutParams();
      FrameLayout.LayoutParams params = old instanceof FrameLayout.LayoutParams
          ? (FrameLayout.LayoutParams) old
          : new FrameLayout.LayoutParams(cardW, cardH);
      int left = (width - cardW) / 2;
      int top = dp(4);
      if (params.width != cardW || params.height != cardH ||
          params.leftMargin != left || params.topMargin != top) {
        params.width = cardW;
        params.height = cardH;
        params.leftMargin = left;
        params.topMargin = top;
        card.view.setLayoutParams(params);
      }
      card.view.setPivotX(cardW / 2f);
      card.view.setPivotY(0);
    }
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    kick();
  }

  void kick() {
    // Resetting last and lastScroll makes the first frame use a 1/60 s step and a zero scroll
    // delta.
    if (disposed || running || !isAttachedToWindow()) return;
    running = true;
    last = 0;
    lastScroll = getScrollY();
    postOnAnimation(tick);
  }

  void frame() {
    if (disposed) {
      running = false;
      return;
    }
    // Each early return clears running, so a later kick can restart the loop.
    if (cardH <= 0 || getHeight() <= 0) {
      running = false;
      return;
    }
    if (!isAttachedToWindow()) {
      running = false;
      return;
    }
    long now = System.nanoTime();
    // Steps are clamped to 1–50 ms, so a stalled frame cannot throw the springs far.
    float dt = last == 0 ? 1f / 60f : clamp((now - last) / 1_000_000_000f, .001f, .05f);
    last = now;
    float scroll = getScrollY();
    // Smoothed scroll velocity drives the per-card spring offsets and bounce.
    float rawVelocity = (scroll - lastScroll) / dt;
    lastScroll = scroll;
    // Exponential smoothing with a 70 ms time constant; at dt = 1/60 s about 21% of the gap is
    // closed per frame.
    velocity += (rawVelocity - velocity) * (1 - (float) Math.exp(-dt / .07f));
    if (Math.abs(velocity) < 2 && Math.abs(rawVelocity) < 2) velocity = 0;

    float cap = dp(4000);
    float vLocal = clamp(velocity, -cap, cap);
    float spread = activeCount();
    boolean moving = false;
    ArrayList<Card> discard = new ArrayList<>();
    int order = 0;
    for (Card card : cards) {
      float target;
      if (card.leaving) {
        // With motion the exit takes 0.23 s, about 14 frames at 60 Hz.
        card.leave = motion ? Math.min(1f, card.leave + dt / .23f) : 1f;
        moving |= card.leave < 1f;
        if (card.leave >= 1f) {
          discard.add(card);
          continue;
        }
      } else {
        // order counts only cards not leaving, so the cards below a leaving one slide up a slot;
        // the slot eases with an 85 ms constant, about 18% per 60 Hz frame.
        target = order++;
        float diff = target - card.slot;
        if (!motion || Math.abs(diff) < .002f) card.slot = target;
        else {
          card.slot += diff * (1 - (float) Math.exp(-dt / .085f));
          moving = true;
        }
      }

      // y is the slot's distance from the viewport top. shrink is a smoothstep of y over 60% of
      // the height, giving scale 0.86 at the top and 1.0 from 60% down. For height 1000 and y 300:
      // depth 0.5, shrink 0.5, anchored 249.
      float y = card.slot * step - scroll;
      float depth = clamp(y / Math.max(1, getHeight() * .6f), 0f, 1f);
      float shrink = depth * depth * (3 - 2 * depth);
      float anchored = y * (.66f + .34f * shrink);
      if (!motion) {
        card.sb = card.bv = card.so = card.sv = 0;
      } else {
        // Stiffness falls from 300 for the front card to 170 for the last, while drive grows with
        // depth, so deeper cards swing more under the same velocity. The step is split into
        // substeps of at most 8 ms (3 at 60 Hz) for stable integration.
        float front = card.leaving ? card.slot : Math.max(0, order - 1);
        float depth01 = clamp(front / Math.max(1, spread - 1), 0f, 1f);
        float k = 300 - 130 * depth01;
        float damping = (float) Math.sqrt(k) * 1.05f;
        float drive = .018f * vLocal * (.3f + .7f * depth01);
        int steps = Math.max(1, (int) Math.ceil(dt / .008));
        float part = dt / steps;
        for (int i = 0; i < steps; i++) {
          card.sv += ((drive - card.so) * k - card.sv * damping) * part;
          card.so += card.sv * part;
          // The bounce targets extra scale proportional to speed, capped at 5.5%, and none for
          // cards already at full size.
          float tb = Math.min(Math.abs(vLocal) / dp(6000), .055f) * (1 - shrink);
          card.bv += ((tb - card.sb) * 260 - card.bv * 17) * part;
          card.sb += card.bv * part;
        }
        // The loop keeps running until both springs settle under these thresholds.
        moving |= Math.abs(card.so) > .04f || Math.abs(card.sv) > .4f ||
                  Math.abs(card.sb) > .0004f || Math.abs(card.bv) > .004f;
      }

      float scale = .86f + shrink * .14f + card.sb;
      float alpha = 1 - card.leave;
      float x = card.leaving
          ? card.leave * getWidth() * 1.1f
          : card.dragX;
      // slot*step equals y plus scroll, so this places the card at scroll + anchored + so, its
      // compressed position in the viewport.
      float top = card.slot * step + card.so + (anchored - y);
      FrameLayout view = card.view;
      // Properties are written only when they change, to avoid needless invalidation.
      if (view.getTranslationX() != x) view.setTranslationX(x);
      if (view.getTranslationY() != top) view.setTranslationY(top);
      if (view.getScaleX() != scale) view.setScaleX(scale);
      if (view.getScaleY() != scale) view.setScaleY(scale);
      if (view.getAlpha() != alpha) view.setAlpha(alpha);
      if (card.shade.getAlpha() != 0) card.shade.setAlpha(0);
      // Cards well outside the viewport or fully faded become invisible but stay in the hierarchy.
      boolean visible = y <= getHeight() + cardH &&
                        y + cardH + Math.abs(card.so) > -cardH &&
                        alpha > .001f;
      int desired = visible ? View.VISIBLE : View.INVISIBLE;
      view.setVisibility(desired);
    }

    // Removal runs after the loop so cards is not modified while it is iterated; each close is
    // reported, then the count and content height are refreshed.
    for (Card card : discard) {
      if (card.hold != null) card.view.removeCallbacks(card.hold);
      space.removeView(card.view);
      cards.remove(card);
      actions.close(card.tab);
    }
    if (!discard.isEmpty()) {
      actions.count(activeCount());
      layoutCards();
    }
    // Another frame is queued while anything moves or a card was just removed; otherwise the loop
    // stops until the next kick.
    if (moving || velocity != 0 || !discard.isEmpty()) {
      postOnAnimation(tick);
    } else {
      running = false;
      last = 0;
    }
  }

  /**
   * Cancels the loop and pending long presses, reports close for cards still mid-exit whose tab is
   * still in activity.tabs, and clears previews. It works on a copy of cards, and any later kick
   * does nothing.
   */
  void dispose() {
    if (disposed) return;
    disposed = true;
    removeCallbacks(tick);
    running = false;
    ArrayList<Card> copy = new ArrayList<>(cards);
    for (Card card : copy) {
      if (card.hold != null) card.view.removeCallbacks(card.hold);
      if (card.leaving && activity.tabs.contains(card.tab)) actions.close(card.tab);
      card.preview.setImageDrawable(null);
    }
    cards.clear();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    kick();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the loop and long-press timers; onAttachedToWindow restarts the loop through kick.
    removeCallbacks(tick);
    running = false;
    for (Card card : cards) {
      if (card.hold != null) card.view.removeCallbacks(card.hold);
      card.view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
    super.onDetachedFromWindow();
  }
}
