/*
 * Supplies the colours, background drawables and dialog styling for media popups, choosing dark or
 * light values through PopupGlass.dark. The three surface methods return a RabexSurface-based
 * private surface when the context is a player with a private source, or when the main activity is
 * in the private world or has an incognito current tab. In every other case they defer to
 * FeatureTheme. themeDialog sizes the dialog's window, walks its view tree with themeTree, applies
 * PopupGlass, then restores the surface and themes whichever of the three buttons exist.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Shared colours, surfaces and dialog theming for media popups. */
final class MediaGlass {
    static final int META_SP = 10;
    static final int RADIUS = 12;
    static final int SPACE = 4;
    static final int TITLE_SP = 12;
    static final int TOUCH = 48;

    static int blue(Context c) {
        return PopupGlass.dark(c) ? 0xFF83B7FF : 0xFF0878CF;
    }

    /** Muted metadata (sub-labels, secondaries). */
    static int muted(Context c) {
        return PopupGlass.dark(c) ? 0xFFB9CBD9 : 0xFF566778;
    }

    /** Primary label text colour. */
    static int text(Context c) {
        return PopupGlass.dark(c) ? 0xFFEAF0F6 : 0xFF17233D;
    }

    /** Applies the shared popup surface, size and text styling to a dialog. */
    static void themeDialog(AlertDialog dialog) {
        Window w = dialog.getWindow();
        // Without a window, nothing is styled.
        if (w == null) return;
        w.setBackgroundDrawable(PopupGlass.surface(dialog.getContext()));
        w.setDimAmount(0.55f);
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        // The width is the screen width minus 32dp of margin, capped at 480dp; for example,
        // density 2 on a 1080 px screen gives min(1016, 960) = 960 px.
        int width = Math.min(dm.widthPixels - (int) (dm.density * 32f),
                (int) (dm.density * 480f));
        w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clear the alert panels' own backgrounds throughout the view tree.
        themeTree(w.getDecorView());
        // Apply the shared popup theme, then restore the glass background.
        PopupGlass.apply(dialog);
        w.setBackgroundDrawable(PopupGlass.surface(dialog.getContext()));
        // A button that does not exist comes back null and is skipped.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button b = dialog.getButton(which);
            if (b != null) {
                PopupGlass.themeText(b);
                // Keeps button labels in the case they were given.
                b.setAllCaps(false);
            }
        }
    }

    /** Themes text views and clears the standard alert panel backgrounds in the tree. */
    static void themeTree(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            PopupGlass.themeText(tv);
            // Input fields keep their own text size.
            if (!(tv instanceof EditText)) tv.setTextSize(14f);
        }
        if (v instanceof ViewGroup) {
            // Only views with an id can be matched against the panel names.
            if (v.getId() != View.NO_ID) {
                String id = "";
                // If the lookup fails, id stays empty, so the view keeps its background.
                try { id = v.getResources().getResourceEntryName(v.getId()); }
                catch (Exception ignored) {}
                // Matched by entry name only, so a resource with one of these names from any
                // package is cleared too.
                if (id.equals("parentPanel") || id.equals("topPanel")
                        || id.equals("contentPanel") || id.equals("buttonPanel")
                        || id.equals("customPanel")) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            ViewGroup group = (ViewGroup) v;
            // The recursion reaches every descendant, so text nested inside any panel is themed as
            // well.
            for (int i = 0; i < group.getChildCount(); i++) {
                themeTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Private surface for private player sources, the private world or an
     * incognito tab; otherwise the theme's surface.
     */
    static Drawable surface(Context c) {
        // The private-source check comes first, then the main activity's state; both private cases
        // return a RabexSurface(false).
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
            return new RabexSurface(false);
        MainActivity a = PopupGlass.settingsActivity(c);
        // tab() is called only when tabs is non-empty.
        if (a != null && (a.privateWorldActive
                || (!a.tabs.isEmpty() && a.tab().incognito)))
            return new RabexSurface(false);
        return FeatureTheme.surface(c, FeatureTheme.family(c), false);
    }

    /** Bottom-sheet variant of {@link #surface}. */
    static Drawable surfaceSheet(Context c) {
        // Makes the same choice as surface, but uses the sheet variant in the themed case.
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
            return new RabexSurface(false);
        MainActivity a = PopupGlass.settingsActivity(c);
        if (a != null && (a.privateWorldActive
                || (!a.tabs.isEmpty() && a.tab().incognito)))
            return new RabexSurface(false);
        return FeatureTheme.surfaceSheet(c, FeatureTheme.family(c));
    }

    /** Rounded variant of {@link #surface}. */
    static Drawable surfaceRounded(Context c) {
        // Makes the same choice as surface, but the private cases use RoundedWash to get rounded
        // corners.
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
            return new RoundedWash(c, false);
        MainActivity a = PopupGlass.settingsActivity(c);
        if (a != null && (a.privateWorldActive
                || (!a.tabs.isEmpty() && a.tab().incognito)))
            return new RoundedWash(c, false);
        return FeatureTheme.surface(c, FeatureTheme.family(c), true);
    }

    /** A RabexSurface clipped to rounded corners. */
    static final class RoundedWash extends Drawable {
        final RabexSurface base;
        /**
         * Corner radius of 20dp, converted by FeatureTheme.dp.
         */
        final float r;
        RoundedWash(Context c, boolean dark) {
            base = new RabexSurface(dark);
            r = FeatureTheme.dp(c, 20f);
        }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // A new path is built on each draw, so the rounded rectangle follows the current
            // bounds.
            Path p = new Path();
            p.addRoundRect(new RectF(b), r, r, Path.Direction.CW);
            int n = canvas.save();
            canvas.clipPath(p);
            // Draw after clipping so the surface itself gets the rounded corners.
            base.setBounds(b);
            base.draw(canvas);
            canvas.restoreToCount(n);
        }
        /**
         * Alpha and colour filters are ignored, so the wrapped surface draws unchanged.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * The outline uses the same radius, so outline-based shadows and clipping match the drawn
         * corners.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), r);
        }
    }

    /** Opaque 12dp-rounded card with a hairline rim; {@code selected} uses a tinted fill. */
    static GradientDrawable card(Context c, boolean selected) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        int fill;
        if (PopupGlass.dark(c)) {
            fill = selected ? 0xFF163B5B : 0xFF172A3B;
        } else {
            fill = selected ? 0xFFEAF4FF : 0xFFF6FBFF;
        }
        g.setColor(fill);
        g.setCornerRadius(12 * d);
        // The stroke is one dp rounded down, with a minimum of 1 px; for example, density 2.75
        // gives 2 px.
        g.setStroke(Math.max(1, (int) d), 0x55A9CADA);
        return g;
    }

    /** Rounded, vertically graded plate behind icon buttons. */
    static GradientDrawable iconGlass(Context c) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6FFFFFF, 0x66D7F1FF, 0x99FFF0DE});
        g.setCornerRadius(12 * d);
        g.setStroke(Math.max(1, (int) d), 0x668CB9D4);
        return g;
    }

    /**
     * Fixed values equal to the light branches of text, muted and blue; unlike those methods, they
     * do not follow the dark theme.
     */
    static final int TEXT = 0xFF17233D;
    static final int MUTED = 0xFF566778;
    static final int BLUE = 0xFF0878CF;
}
