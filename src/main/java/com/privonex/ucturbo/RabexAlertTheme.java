/*
 * Restyles a shown AlertDialog to match the app's glass popups. install sets the window's
 * screenshot policy and tap feedback, then defers apply until the decor view is attached, posting
 * it so the dialog's content views already exist. apply replaces the window background, clears the
 * framework panel backgrounds, resizes the title, message and buttons, and walks the view tree
 * through inputs to tint controls. For lists built by the framework it restyles rows again after
 * every layout. Surface is a drawable that clips a RabexSurface to rounded corners.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

final class RabexAlertTheme {
    static void install(final MainActivity activity, final AlertDialog dialog) {
        ScreenshotPolicy.publicWindow(dialog.getWindow());
        final View decor = dialog.getWindow().getDecorView();
        TapFeedback.watch(decor);
        // The listener fires on each attach of the decor view, and the post delays apply until the
        // current pass has built the title, message and button views.
        decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { v.post(() -> apply(activity, dialog)); }
            public void onViewDetachedFromWindow(View v) { }
        });
    }

    static void apply(MainActivity activity, AlertDialog dialog) {
        // A posted apply can run after the dialog was dismissed; this guard turns that late call
        // into a no-op.
        if (!dialog.isShowing() || dialog.getWindow() == null) return;
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(PopupGlass.surface(activity));
        clearFrameworkPanels(activity, dialog);
        TextView msg = dialog.findViewById(android.R.id.message);
        if (msg != null) {
            PopupGlass.themeText(msg); msg.setTextSize(14f);
            msg.setLineSpacing(activity.dp(3f), 1.0f);
        }
        // alertTitle is a framework id looked up by name; getIdentifier returns 0 when it is
        // absent, which leaves title null and skips styling.
        int tid = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = tid == 0 ? null : dialog.findViewById(tid);
        if (title != null) {
            PopupGlass.themeText(title); title.setTextSize(17f);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        int[] codes = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int code : codes) {
            Button b = dialog.getButton(code);
            // Slots the dialog has no button for return null and are skipped.
            if (b != null) { b.setAllCaps(false); b.setTextSize(14f); b.setMinHeight(activity.dp(48f)); }
        }
        inputs(activity, w.getDecorView());
        PopupGlass.apply(dialog);
        PopupGlass.attach(dialog);
        ListView list = dialog.getListView();
        // Only rows from ArrayAdapter or framework AlertController adapters are restyled; custom
        // adapters keep their own row views.
        if (list != null && nativeAdapter(list)) {
            list.setBackgroundColor(Color.TRANSPARENT);
            list.setDividerHeight(0);
            // Rows are rebound as the list scrolls and lays out again, so rows reruns after each
            // global layout; the direct call covers rows that already exist.
            list.getViewTreeObserver().addOnGlobalLayoutListener(() -> rows(activity, list));
            rows(activity, list);
        }
        activity.glossHook(w.getDecorView());
    }

    static void clearFrameworkPanels(MainActivity activity, AlertDialog dialog) {
        // Names that resolve to 0 or to no view in this dialog are skipped, and the rest turn
        // transparent so the window surface shows through.
        for (String name : new String[]{"parentPanel", "topPanel", "contentPanel", "buttonPanel", "customPanel"}) {
            int id = activity.getResources().getIdentifier(name, "id", "android");
            View v = id == 0 ? null : dialog.findViewById(id);
            if (v != null) v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Alpha and colour filters are ignored and opacity is always translucent, since the rounded
     * corners leave transparent pixels.
     */
    static final class Surface extends Drawable {
        final RabexSurface base;
        final int radius;
        final Path clip = new Path();

        Surface(MainActivity activity) {
            base = new RabexSurface(activity.dark());
            radius = activity.dp(24f);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The clip is rebuilt on each draw so it follows the current bounds; save and
            // restoreToCount keep the clip from leaking into later drawing.
            clip.reset();
            clip.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            base.setBounds(b);
            base.draw(canvas);
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }


    static Drawable rippleMask(MainActivity activity) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFFFFFFFF);
        d.setCornerRadius(activity.dp(10f));
        return d;
    }

    static boolean nativeAdapter(ListView list) {
        ListAdapter a = list.getAdapter();
        // Header wrappers are unwrapped first. The class-name match is exact for ArrayAdapter, so
        // its subclasses return false; the prefix matches classes nested in AlertController.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        if (a == null) return false;
        String name = a.getClass().getName();
        return name.equals("android.widget.ArrayAdapter") || name.startsWith("com.android.internal.app.AlertController$");
    }

    static ColorStateList controlColors(MainActivity activity) {
        // The first matching state set wins: disabled, then checked, then the empty fallback. An
        // enabled, checked control in dark mode gets 0xFF9DCBFF, while a disabled, checked one
        // gets 0xFF526577.
        return new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_checked},
            new int[0]
        }, new int[]{
            activity.dark() ? 0xFF526577 : 0xFFA2B3C3,
            activity.dark() ? 0xFF9DCBFF : 0xFF0878FF,
            activity.cSub()
        });
    }

    static void inputs(MainActivity activity, View view) {
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            PopupGlass.themeText(button);
            PopupGlass.themeIndicator(button);
        }
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            // Tints are set only where none exist, so tints the caller already chose are kept.
            if (seekBar.getThumbTintList() == null) seekBar.setThumbTintList(controlColors(activity));
            if (seekBar.getProgressTintList() == null) seekBar.setProgressTintList(controlColors(activity));
            if (seekBar.getProgressBackgroundTintList() == null) seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(activity.cChip()));
        }
        if (view instanceof Spinner && view.getBackgroundTintList() == null) {
            view.setBackgroundTintList(controlColors(activity));
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // Fields tagged rabexKeepField keep their own styling.
            if (!"rabexKeepField".equals(field.getTag())) RabexAppearance.styleInputs(field);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Tracks whether the previous sibling was an EditText. With three stacked fields, the
            // second and third get an 8dp top margin; any other view between them resets the run.
            // Margins that are already non-zero are left alone, so running apply again adds no
            // extra gap.
            boolean previousWasEditText = false;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                boolean childIsEditText = child instanceof EditText;
                if (childIsEditText && previousWasEditText && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    if (params.topMargin == 0) {
                        params.topMargin = activity.dp(8f);
                        child.setLayoutParams(params);
                    }
                }
                inputs(activity, child);
                previousWasEditText = childIsEditText;
            }
        }
    }

    static void rows(MainActivity activity, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            PopupGlass.themeText(text);
            // scaledDensity turns 14sp into pixels, for example 14 × 2.75 = 38.5px. The 0.5px
            // tolerance and the height check skip setters when nothing changed, so repeated calls
            // from the layout listener do not keep requesting layout.
            float desired = 14f * text.getResources().getDisplayMetrics().scaledDensity;
            if (Math.abs(text.getTextSize() - desired) > 0.5f) text.setTextSize(14f);
            if (text.getMinimumHeight() != activity.dp(48f)) text.setMinimumHeight(activity.dp(48f));
            text.setPadding(activity.dp(20f), text.getPaddingTop(), activity.dp(20f), text.getPaddingBottom());
            text.setGravity(Gravity.CENTER_VERTICAL);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses through every row and its children, so any TextView at any depth is styled.
            for (int index = 0; index < group.getChildCount(); index++) rows(activity, group.getChildAt(index));
        }
    }
}
