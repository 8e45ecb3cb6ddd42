/*
 * Builds a dialog card from views made in code: a header with a title and a close tap target,
 * above a scrolling vertical body. The chained methods row, note, action, more and exactMessage
 * add to that body in call order. The constructor puts the header and scroller on the given
 * AlertDialog.Builder. show() or ForwardBuilder.create() stores the resulting dialog in the dialog
 * field, which the close tap needs before it can cancel anything. The static viewer and present
 * helpers wrap a caller's builder in ForwardBuilder, so button, listener and cancelable calls
 * reach the same builder that holds the card.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class PlainPopupCard {
  /**
   * body is the column every added item goes into; builder stays null for cards made only for
   * their body, as in more().
   */
  final Context context; final LinearLayout body; final AlertDialog.Builder builder;
  /**
   * dialog stays null until show() or ForwardBuilder.create() runs, so a close tap before then
   * does nothing; closeView is kept so setCancelable can hide it.
   */
  AlertDialog dialog; TextView closeView;
  PlainPopupCard(MainActivity activity, String title) { this(activity, title, activity.newAb()); }

  PlainPopupCard(Context context, String title, AlertDialog.Builder builder) {
    this.context = context;
    body = new LinearLayout(this.context); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(8));

    // Fill-viewport is off, so a short body keeps its own height instead of stretching.
    ScrollView scroller = new ScrollView(this.context); scroller.setFillViewport(false); scroller.addView(body);

    LinearLayout header = new LinearLayout(this.context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dpToPx(20), dpToPx(8), dpToPx(12), 0);
    TextView titleView = createTextView(title, 17, PopupGlass.text(this.context));
    titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // A weight of 1 with zero width lets the title take all header width left over after the fixed
    // 48dp close target.
    header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    TextView close = createTextView("\u00d7", 25, PopupGlass.muted(this.context));
    closeView = close;
    close.setGravity(Gravity.CENTER); close.setContentDescription("Close");
    close.setOnClickListener(v -> { if (dialog != null) dialog.cancel(); });
    header.addView(close, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));

    // A null builder skips dialog setup. Otherwise the custom header replaces the platform title
    // and the scroller becomes the content view, both on that same builder, since its setters
    // return it.
    this.builder = builder == null ? null : builder.setTitle(null).setCustomTitle(header).setView(scroller);
  }

  /**
   * Scales dp by screen density and rounds, e.g. 20dp at density 2.75 gives 55px.
   */
  int dpToPx(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
  TextView createTextView(String text, float sizeSp, int color) {
    TextView textView = new TextView(context); textView.setText(text); textView.setTextSize(sizeSp); textView.setTextColor(color); return textView;
  }

  PlainPopupCard row(String icon, String label, String value) {
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dpToPx(10), 0, dpToPx(10));
    // The icon name "info" means no icon, and then the text block also gets no left margin.
    boolean hasIcon = !"info".equals(icon);
    if (hasIcon) row.addView(new IconView(context, icon, PopupGlass.accent(context)).stroke(1.7f), new LinearLayout.LayoutParams(dpToPx(22), dpToPx(22)));
    LinearLayout textWrap = new LinearLayout(context); textWrap.setOrientation(LinearLayout.VERTICAL);
    TextView labelView = createTextView(label, 14, PopupGlass.text(context));
    labelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    textWrap.addView(labelView);
    // A null or empty value gives a label-only row; any value shown is made selectable here.
    if (value != null && !value.isEmpty()) {
      TextView valueView = createTextView(value, 13, PopupGlass.muted(context));
      valueView.setTextIsSelectable(true); valueView.setPadding(0, dpToPx(3), 0, 0);
      textWrap.addView(valueView);
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    params.leftMargin = hasIcon ? dpToPx(14) : 0;
    row.addView(textWrap, params);
    // A divider goes in before every item except the body's first child, so items are separated
    // without a leading line; an earlier note or toggle also counts as a child.
    if (body.getChildCount() > 0) {
      View divider = new View(context);
      divider.setBackgroundColor(PopupGlass.dark(context) ? 0xFF304553 : 0xFFD8E6EE);
      body.addView(divider, new LinearLayout.LayoutParams(-1, dpToPx(1)));
    }
    body.addView(row);
    return this;
  }

  PlainPopupCard note(String text) {
    TextView note = createTextView(text, 13, PopupGlass.muted(context));
    note.setPadding(0, dpToPx(8), 0, dpToPx(8)); note.setLineSpacing(dpToPx(2), 1f);
    body.addView(note);
    return this;
  }

  PlainPopupCard action(String icon, String label, String value, Runnable action) {
    row(icon, label, value);
    // row() adds the row view last, with any divider placed before it, so the final child is the
    // new row.
    View added = body.getChildAt(body.getChildCount() - 1);
    added.setMinimumHeight(dpToPx(48));
    added.setOnClickListener(v -> action.run());
    TapFeedback.apply(added);
    return this;
  }

  PlainPopupCard more(String label, Consumer<PlainPopupCard> filler) {
    // A separate card built without a builder is used only to fill a second body; its own scroller
    // and header are discarded.
    PlainPopupCard moreCard = new PlainPopupCard(context, label, null);
    filler.accept(moreCard);
    // The filled body must be detached from its discarded scroller before it can join this body,
    // since a view can have only one parent.
    ScrollView parent = (ScrollView) moreCard.body.getParent(); parent.removeView(moreCard.body);
    moreCard.body.setPadding(0, 0, 0, 0);
    moreCard.body.setVisibility(View.GONE);
    TextView toggle = createTextView(label + "  \u25be", 14, PopupGlass.accent(context));
    toggle.setGravity(Gravity.CENTER_VERTICAL);
    toggle.setMinHeight(dpToPx(48));
    toggle.setOnClickListener(v -> {
      // Each tap flips the body between GONE and VISIBLE, starting hidden, and swaps the marker at
      // the end of the toggle label.
      boolean show = moreCard.body.getVisibility() != View.VISIBLE;
      moreCard.body.setVisibility(show ? View.VISIBLE : View.GONE);
      toggle.setText(label + (show ? "  \u25b4" : "  \u25be"));
    });
    body.addView(toggle);
    body.addView(moreCard.body);
    return this;
  }

  AlertDialog show() { dialog = builder.create(); dialog.show(); return dialog; }

  PlainPopupCard exactMessage(CharSequence message) {
    String text = message == null ? "" : message.toString();
    if (text.isEmpty()) return this;
    // Splits on blank lines; limit -1 keeps trailing empty blocks. E.g. "Size: 4 MB\n\nDone" gives
    // a row labeled Size with value 4 MB, then a row labeled Review holding Done. A lone block
    // without a usable separator is labeled Details.
    String[] blocks = text.split("\\n\\n", -1);
    for (String block : blocks) {
      int separator = block.indexOf(": ");
      // A block counts as label and value only when ": " comes after its first character and
      // before index 48, and the block is a single line.
      if (separator > 0 && separator < 48 && block.indexOf('\n') < 0) {
        row("info", block.substring(0, separator), block.substring(separator + 2));
      } else {
        row("info", blocks.length > 1 ? "Review" : "Details", block);
      }
    }
    // Turns off the selection that row() enabled on values, walking every nested view.
    for (int i = 0; i < body.getChildCount(); i++) disableSelection(body.getChildAt(i));
    return this;
  }

  static void disableSelection(View view) {
    if (view instanceof TextView) ((TextView) view).setTextIsSelectable(false);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) disableSelection(group.getChildAt(i));
    }
  }

  static AlertDialog.Builder viewer(Context context, AlertDialog.Builder builder, String title, View content) {
    PlainPopupCard card = new PlainPopupCard(context, title, builder);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    card.body.addView(content, new LinearLayout.LayoutParams(-1, -2));
    return new ForwardBuilder(context, builder, card);
  }

  static AlertDialog.Builder present(Context context, AlertDialog.Builder builder, String title, CharSequence message) {
    PlainPopupCard card = new PlainPopupCard(context, title, builder).exactMessage(message);
    return new ForwardBuilder(context, builder, card);
  }

  /**
   * Cuts to maxLength characters and appends one suffix character, e.g. "abcdef" with 3 gives
   * "abc" plus that character; null becomes empty.
   */
  static String shortValue(String value, int maxLength) {
    String safeValue = value == null ? "" : value;
    return safeValue.length() > maxLength ? safeValue.substring(0, maxLength) + "\u2026" : safeValue;
  }

  /**
   * Stands in for the caller's builder. The overridden setters forward to backing and return this
   * wrapper, and create() also hands the dialog to the card so its close target works.
   */
  static final class ForwardBuilder extends AlertDialog.Builder {
    final AlertDialog.Builder backing; final PlainPopupCard card;
    ForwardBuilder(Context context, AlertDialog.Builder backing, PlainPopupCard card) {
      super(context); this.backing = backing; this.card = card;
    }
    @Override public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      backing.setPositiveButton(text, listener); return this;
    }
    @Override public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      backing.setNegativeButton(text, listener); return this;
    }
    @Override public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      backing.setNeutralButton(text, listener); return this;
    }
    @Override public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      backing.setOnCancelListener(listener); return this;
    }
    @Override public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
      backing.setOnDismissListener(listener); return this;
    }
    @Override public Builder setCancelable(boolean cancelable) {
      // A non-cancelable dialog also hides the header close target.
      backing.setCancelable(cancelable); card.closeView.setVisibility(cancelable ? View.VISIBLE : View.GONE); return this;
    }
    @Override public AlertDialog create() { AlertDialog dialog = backing.create(); card.dialog = dialog; return dialog; }
    /**
     * Goes through create() so the card's dialog field is set before showing.
     */
    @Override public AlertDialog show() { AlertDialog dialog = create(); dialog.show(); return dialog; }
  }
}
