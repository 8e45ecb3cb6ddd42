/*
 * Supplies the colors, backgrounds and view builders for the downloader's screens, plus a pass
 * that recolors a view tree. text(), card() and action() record colors in view tags. sheet() wraps
 * content in a full-screen dialog and then runs tree(), which reads those tags to set text colors.
 * added() assembles a confirmation sheet from these parts. Light or dark mode is read from
 * a.dark() when each method runs.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class VdTheme {
    static final int BG = 0xFF101A28, CARD = 0xFF151F2E, BLUE = 0xFF8E3A60,
            YELLOW = 0xFFB05A7E, ROSEGOLD = 0xFFDD9E84, PINK = 0xFFC4829A,
            CHARCOAL = 0xFF1B2636, EDGE = 0xFF2A3A50, INK = 0xFFEFF6FF,
            MUTED = 0xFF9AA7BC, WINE = 0xFF964462;

    static int background(MainActivity a) { return a.dark() ? BG : 0xFFF3FAFF; }
    static int ink(MainActivity a) { return a.dark() ? INK : 0xFF17334D; }

    /**
     * Fills color c as a rounded rectangle with a 12dp corner radius, inset 1 pixel from its
     * bounds, with a lighter top band and a translucent sheen.
     */
    static final class Gloss extends Drawable {
        final MainActivity a; final int c; final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Gloss(MainActivity a, int c) { this.a = a; this.c = c; }
        @Override public void draw(Canvas x) {
            RectF r = new RectF(getBounds().left + 1, getBounds().top + 1,
                    getBounds().right - 1, getBounds().bottom - 1);
            // The highlight moves each channel a quarter of the way toward 255: with integer
            // division, a channel of 128 becomes (3*128+255)/4 = 159.
            float rr = a.dp(12); int hi = Color.rgb((Color.red(c) * 3 + 255) / 4,
                    (Color.green(c) * 3 + 255) / 4, (Color.blue(c) * 3 + 255) / 4);
            g.setStyle(Paint.Style.FILL);
            // With a shader set, the paint's alpha still scales the result, so opaque white keeps
            // the gradient at full strength.
            g.setColor(Color.WHITE);
            g.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    new int[]{hi, c, c}, new float[]{0f, .42f, 1f}, Shader.TileMode.CLAMP));
            x.drawRoundRect(r, rr, rr, g);
            // The clip keeps the oversized sheen oval inside the rounded corners, and restore()
            // lifts it again afterwards.
            x.save(); Path p = new Path(); p.addRoundRect(r, rr, rr, Path.Direction.CW); x.clipPath(p);
            g.setShader(new LinearGradient(0, r.top, 0, r.top + r.height() * .52f,
                    new int[]{0x50FFFFFF, 0x03FFFFFF}, null, Shader.TileMode.CLAMP));
            // The oval extends past the left, right and top edges and ends at 48% of the height,
            // so only its lower arc shows.
            x.drawOval(new RectF(r.left - r.width() * .20f, r.top - r.height() * .32f,
                    r.right + r.width() * .18f, r.top + r.height() * .48f), g);
            x.restore(); g.setShader(null); g.setStyle(Paint.Style.FILL);
        }
        /**
         * Alpha and color filters are ignored; the drawable reports TRANSLUCENT because the
         * corners and the inset edge stay undrawn.
         */
        @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    static Drawable gloss(MainActivity a, int c) { return new Gloss(a, c); }
    static Drawable surface(MainActivity a, boolean yellow) { return gloss(a, yellow ? ROSEGOLD : CARD); }
    static Drawable graySurface(MainActivity a) {
        GradientDrawable d = new GradientDrawable(); d.setCornerRadius(a.dp(12));
        d.setColor(a.dark() ? 0xFF39424F : 0xFFDDE3EA);
        d.setStroke(a.dp(1), a.dark() ? 0xFF4A5568 : 0xFFC3CBD6);
        return d;
    }
    /**
     * The tag records the intended color so that tree() restores it instead of applying the
     * default ink.
     */
    static void tint(TextView t, int c){t.setTextColor(c);t.setTag(c);}
    /**
     * The fill color is kept as the tag so that tree() can whiten the text inside BLUE or CHARCOAL
     * cards.
     */
    static LinearLayout card(MainActivity a, int fill) {
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8)); r.setBackground(gloss(a, fill));
        r.setTag(fill);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = a.dp(10); r.setLayoutParams(p); return r;
    }
    static TextView text(MainActivity a, String s, int sp) {
        TextView t = a.tv(s, sp, ink(a)); t.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        t.setMinHeight(a.dp(44)); return t;
    }
    /**
     * Active actions get the ROSEGOLD surface with dark text, and inactive ones the CARD surface
     * with INK; the text color goes through tint(), so later tree() passes keep it.
     */
    static TextView action(MainActivity a, String label, boolean active, Runnable run) {
        TextView t = text(a, label, 14); t.setGravity(Gravity.CENTER); t.setMinHeight(a.dp(44));
        t.setMaxLines(2); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = a.dp(6); t.setLayoutParams(p);
        t.setBackground(surface(a, active)); tint(t, active ? 0xFF4A3208 : INK);
        TapFeedback.apply(t); t.setOnClickListener(v -> run.run()); return t;
    }
    static LinearLayout body(MainActivity a) { LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL); b.setPadding(a.dp(4),a.dp(4),a.dp(4),a.dp(4));
        b.setBackgroundColor(Color.TRANSPARENT); return b; }

    /**
     * Children are visited before the group's own tag is checked, so inside a BLUE or CHARCOAL
     * group white() overrides the ink just given to untagged text, while tagged text keeps its
     * color.
     */
    static void tree(MainActivity a, View v) {
        if (v instanceof TextView) { TextView t = (TextView) v;
            Object o = t.getTag(); t.setTextColor(o instanceof Integer ? (Integer) o : ink(a));
            if (t instanceof EditText) t.setHintTextColor(MUTED);
            if (t instanceof CompoundButton) ((CompoundButton) t).setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{BLUE, MUTED})); }
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
            for (int i=0;i<g.getChildCount();i++) tree(a,g.getChildAt(i));
            Object o=g.getTag(); if(o instanceof Integer&&(((Integer)o)==BLUE||((Integer)o)==CHARCOAL)) for(int i=0;i<g.getChildCount();i++) white(g.getChildAt(i)); }
    }
    /**
     * Recolors untagged, non-editable text to INK at every depth and leaves tinted text and
     * EditText alone.
     */
    static void white(View v){ if(v instanceof TextView && !(v instanceof EditText)){ TextView t=(TextView)v; if(!(t.getTag() instanceof Integer)) t.setTextColor(INK); }
        if(v instanceof ViewGroup){ ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) white(g.getChildAt(i)); } }

    /**
     * Builds, without showing it, a full-screen dialog whose scrollable body is a back-and-title
     * row above the content.
     */
    static Dialog sheet(MainActivity a, View content) {
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        com.privonex.ucturbo.RabexMotion.page(d.getWindow());
        LinearLayout shell = new LinearLayout(a);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackground(new RabexSurface(a.dark()));
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text(a, "\u2039", 26); back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back from Video Downloader option");
        top.addView(back, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        TextView h = text(a, "Video Downloader", 16);
        tint(h, FeatureTheme.accent(a, 0));
        top.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
        FeatureTheme.pages.put(d, 0);
        content.setBackground(FeatureTheme.surface(a, 0, false));
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true);
        LinearLayout inner = new LinearLayout(a); inner.setOrientation(LinearLayout.VERTICAL);
        inner.addView(top); inner.addView(content);
        scroll.addView(inner);
        shell.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        d.setContentView(shell); a.regPage(d); a.protectWorldDialog(d);
        // tree() runs once here, after content is attached; views added to content later are not
        // recolored by it.
        tree(a, shell);
        back.setOnClickListener(v -> d.dismiss());
        d.setOnShowListener(dialog -> {
            // The check keeps a dialog that is shown again from entering pageStack twice.
            if(!a.pageStack.contains(d)) a.pageStack.add(d);
            Window w = d.getWindow();
            // Window colors, full-size layout and the light status bar flag are set at show time,
            // using the dark state at that moment.
            w.setBackgroundDrawable(new ColorDrawable(background(a)));
            w.setStatusBarColor(background(a));
            w.setNavigationBarColor(background(a));
            w.setDimAmount(0f);
            w.getDecorView().setSystemUiVisibility(a.dark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            w.setLayout(-1, -1);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
        return d;
    }

    static void pending(MainActivity a, String message) { VdBodyUi.show(a, message); }
    /**
     * Recolors the texts in the decor view, then replaces the window background with the CARD
     * gloss.
     */
    static void dialog(MainActivity a, AlertDialog d){ tree(a,d.getWindow().getDecorView());
        Window w = d.getWindow(); w.setBackgroundDrawable(surface(a, false));
        // getButton() can return null, for instance before the dialog is shown, so missing buttons
        // are skipped.
        for(int b:new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) { Button t = d.getButton(b); if(t!=null) t.setTextColor(BLUE); } }
    /**
     * The sheet is built before the actions are added because their handlers dismiss it; tree()
     * has already run by then, so each action sets its own color.
     */
    static void added(MainActivity a, DlCore.Item item) { LinearLayout b=body(a);
        b.addView(text(a,"Added to RABEX Download Manager",20));
        b.addView(text(a,item.name,15));
        b.addView(text(a,"Queued, not completed. Progress, pause/resume, history and files remain in the existing Download Manager. Network and schedule choices still apply.",12));
        Dialog d=sheet(a,b);
        b.addView(action(a,"Open Download Manager",true,()->{d.dismiss();a.showHub(0);}));
        // Each navigating action dismisses this sheet before opening the next screen.
        b.addView(action(a,"Download another",false,()->{d.dismiss();a.vdPaste().entry();}));
        b.addView(action(a,"Close",false,d::dismiss));
        d.show(); }
}
