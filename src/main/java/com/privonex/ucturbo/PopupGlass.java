/*
 * Restyles shown Android dialogs, their list rows, text, buttons and controls to the app's light
 * or dark theme, and supplies the drawables this needs. attach hooks a dialog's decor view so
 * apply runs once the dialog is up. apply sets the window background and dim, then walks the view
 * tree through tree, themeText, themeControls and actionButton, and re-runs nativeRows and row on
 * every layout of a native alert list. Every recolor goes through palette, which maps each state
 * of a source ColorStateList through mapped and records the source in palettes, so an adapted list
 * can always be rebuilt from its original colors. The weak-keyed maps remember what was last
 * applied to each view, so repeated passes skip unchanged views without holding them in memory.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static-only helper: all of its state lives in the weak maps below, keyed by views, dialogs or
 * color lists, so an entry goes away once its key is garbage collected.
 */
final class PopupGlass
{
    /**
     * Snapshot of each list row as row last styled it, used to skip a row when nothing about it
     * has changed since.
     */
    static final WeakHashMap<TextView, RowStyle> decorated = new WeakHashMap<>();
    /**
     * List views that already carry a global layout listener, so apply adds at most one listener
     * per list.
     */
    static final Set<ListView> watched = Collections.newSetFromMap(new WeakHashMap<ListView, Boolean>());
    /**
     * Dialogs already hooked by attach; a second attach call only restyles the dialog instead of
     * adding another listener.
     */
    static final Set<Dialog> attached = Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());
    /**
     * Maps every list that palette builds to its source list and the settings it was built with;
     * both sourcePalette and palette read this map.
     */
    static final WeakHashMap<ColorStateList, PaletteStyle> palettes = new WeakHashMap<>();
    static final WeakHashMap<TextView, TextStyle> textStyled = new WeakHashMap<>();
    static final WeakHashMap<Button, ButtonStyle> buttonStyled = new WeakHashMap<>();

    /**
     * The theme is read from preferences on every call, so a change of setting shows up on the
     * next styling pass without any cache to clear.
     */
    static boolean dark(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("uct", Context.MODE_PRIVATE);
        // 0 light, 1 dark, anything else follows the system night mode
        int theme = prefs.getInt("theme", 2);
        // && binds tighter than ||, so this reads as theme==1 || (theme!=0 && the system is in
        // night mode); the default of 2 therefore follows the system.
        return theme == 1 || theme != 0 &&
                (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;
    }

    static int text(Context c){return dark(c) ? 0xfff0f6ff : 0xff172c49;}
    static int muted(Context c){return dark(c) ? 0xffadc0d4 : 0xff536f8b;}
    /**
     * Rounds to whole pixels; for example 14dp at density 2.75 gives 38.5, which rounds to 39.
     */
    static int dp(Context c,float v){return Math.round(v*c.getResources().getDisplayMetrics().density);}

    /**
     * Private contexts get the glass Surface: a player showing a private source, or a browser in
     * its private world or on an incognito tab. Everything else gets the feature theme's rounded
     * surface.
     */
    static Drawable surface(Context context)
    {
        // Unlike surfaceSheet and surfaceRounded, this unwraps context wrappers to find the player
        // rather than testing the context directly.
        PlayerActivity player=playerActivity(context);
        if(player!=null&&player.privateSource)
            return new Surface(context);
        MainActivity browser=settingsActivity(context);
        // The isEmpty test comes first, so tab() is only called when at least one tab exists.
        if(browser!=null&&(browser.privateWorldActive||
                !browser.tabs.isEmpty()&&browser.tab().incognito))
            return new Surface(context);
        return FeatureTheme.surface(context,FeatureTheme.family(context),true);
    }

    /**
     * Same private tests as surface, but the fallback is the feature theme's sheet variant.
     */
    static Drawable surfaceSheet(Context context)
    {
        if(context instanceof PlayerActivity&&((PlayerActivity)context).privateSource)
            return new Surface(context);
        MainActivity browser=settingsActivity(context);
        if(browser!=null&&(browser.privateWorldActive||
                !browser.tabs.isEmpty()&&browser.tab().incognito))
            return new Surface(context);
        return FeatureTheme.surfaceSheet(context,FeatureTheme.family(context));
    }

    /**
     * Same private tests as surfaceSheet, with the same rounded fallback that surface uses.
     */
    static Drawable surfaceRounded(Context context)
    {
        if(context instanceof PlayerActivity&&((PlayerActivity)context).privateSource)
            return new Surface(context);
        MainActivity browser=settingsActivity(context);
        if(browser!=null&&(browser.privateWorldActive||
                !browser.tabs.isEmpty()&&browser.tab().incognito))
            return new Surface(context);
        return FeatureTheme.surface(context,FeatureTheme.family(context),true);
    }

    /**
     * Builds a two-stop diagonal gradient: the start stop depends on both theme and selection, the
     * end stop only on theme, with 14dp corners and a 1dp outline.
     */
    static Drawable card(Context c,boolean selected)
    {
        boolean d=dark(c);
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{
                d?(selected?0xff345779:0xff2b425b):(selected?0xffddeeff:0xfff5faff),
                d?0xff263e48:0xffe6f3f4});
        g.setCornerRadius(dp(c,14));
        g.setStroke(dp(c,1),d?0xff49647c:0xffcde3f1);
        return g;
    }

    /**
     * Picks an icon name from the first rule that matches the lower-cased label, so order decides
     * overlaps. For example "Play next" gives "next" before the play rule is reached, "Open
     * folder" gives "folderVideo" before "open", and "Remove download" gives "trash". Labels that
     * match no rule get "doc".
     */
    static String glyph(String t)
    {
        String s=t.toLowerCase(Locale.ROOT);
        if(s.equals("\u203a")) return "fwdarrow";
        if(s.startsWith("search ")) return "search";
        if(s.startsWith("refresh ")) return "reload";
        if(s.contains("audius")) return "music";
        if(s.equals("videos")) return "play";
        if(s.contains("rename")||s.equals("edit")) return "edit";
        if(s.contains("detail")||s.contains("info")) return "info";
        if(s.contains("sleep")||s.contains("minute")||s.contains("timer")) return "clock";
        if(s.contains("equalizer")||s.contains("boost")||s.contains("gesture")||s.contains("setting"))
            return "sliders";
        if(s.contains("pause")) return "pause";
        if(s.contains("previous")) return "prev";
        if(s.contains("next")) return "next";
        if(s.contains("shuffle")) return "shuffle";
        if(s.contains("repeat")) return "loop";
        if(s.contains("remove")||s.contains("delete")||s.contains("clear")) return "trash";
        if(s.contains("cancel")||s.equals("off")||s.contains("close")) return "close";
        if(s.contains("network")||s.contains("wi-fi")) return "wifi";
        if(s.contains("share")) return "share";
        if(s.contains("copy")||s.contains("link")) return "link";
        if(s.contains("priority")||s.contains("move up")) return "up";
        if(s.contains("move down")) return "down";
        if(s.contains("speed")||s.contains("seek")) return "speed";
        if(s.contains("playlist")) return "playlist";
        if(s.contains("subtitle")) return "cc";
        if(s.contains("audio")||s.contains("song")) return "music";
        if(s.contains("rotate")) return "rotate";
        if(s.contains("lock")||s.contains("private")) return "lock";
        if(s.contains("folder")||s.contains("location")) return "folderVideo";
        if(s.equals("re-download")) return "reload";
        if(s.contains("download")) return "download";
        if(s.contains("play")||s.contains("resume")||s.contains("retry")||s.contains("open"))
            return "play";
        return "doc";
    }

    /**
     * Pairs the label's icon name with its semantic color, so a destructive label draws its icon
     * in the warning color.
     */
    static Drawable icon(Context c,String label)
    {
        return new Glyph(c,glyph(label),semantic(c,label));
    }

    /**
     * Styles one list row: it gets themed text, a warning palette if its label is destructive, an
     * icon and a 48dp minimum height. The row is skipped when its snapshot still matches.
     */
    static void row(TextView row)
    {
        // input fields and plain buttons are not list rows
        if(row instanceof EditText||row instanceof Button&&!(row instanceof CompoundButton))
            return;
        String label=row.getText().toString();
        RowStyle prior=decorated.get(row);
        ColorStateList incoming=row.getTextColors();
        Drawable[] relative=row.getCompoundDrawablesRelative();
        // The row counts as unchanged only if label and theme are equal and the text colors,
        // background and start/end drawables are the same objects that were recorded. Slots 0 and
        // 2 of the relative array are start and end.
        if(prior!=null&&label.equals(prior.label)&&prior.dark==dark(row.getContext())&&
                prior.colors==incoming&&prior.background==row.getBackground()&&
                prior.start==relative[0]&&prior.end==relative[2])
            return;

        // reuse the remembered source colors unless the row got genuinely new colors
        ColorStateList source=prior!=null&&(incoming==prior.colors||
                sourcePalette(incoming)==sourcePalette(prior.colors))?prior.source:sourcePalette(incoming);
        // The source list is put back and the textStyled entry dropped, so themeText cannot take
        // its early return and instead rebuilds the adapted palette from the source.
        row.setTextColor(source);
        textStyled.remove(row);
        themeText(row);
        // Destructive rows are recorded in textStyled with the warning palette as the adapted
        // list. A later themeText pass under the same theme then sees its own result and leaves
        // the warning color in place.
        if(destructive(label))
        {
            ColorStateList adapted=palette(row.getContext(),ColorStateList.valueOf(
                    dark(row.getContext())?0xffffb4ab:0xffb33149),false,false);
            row.setTextColor(adapted);
            textStyled.put(row,new TextStyle(dark(row.getContext()),source,adapted));
        }
        row.setCompoundDrawablePadding(dp(row.getContext(),10));
        // Compound buttons take the icon at the end, other rows at the start; the snapshot then
        // records whichever slots were set.
        if(row instanceof CompoundButton)
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,
                    icon(row.getContext(),label),null);
        else
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon(row.getContext(),label),
                    null,null,null);
        row.setMinimumHeight(dp(row.getContext(),48));
        // The snapshot is taken after all changes, so the next call matches only if nothing has
        // touched the row since.
        decorated.put(row,new RowStyle(row,label,source));
    }

    static void attach(final Dialog dialog)
    {
        // Runs on every call, including for dialogs that are already hooked.
        ScreenshotPolicy.publicWindow(dialog.getWindow());
        // already hooked: just restyle if visible
        if(!attached.add(dialog))
        {
            if(dialog.isShowing()) apply(dialog);
            return;
        }
        final Window w=dialog.getWindow();
        if(w==null) return;
        final View root=w.getDecorView();
        // Each time the decor view attaches, including when the dialog is shown again, apply is
        // posted to run after the current dispatch rather than inside it. apply returns at once if
        // the dialog is not showing by then.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v){v.post(new Runnable(){public void run(){apply(dialog);}});}
            @Override
            public void onViewDetachedFromWindow(View v){}
        });
        // A dialog that is already showing has missed its attach event, so one pass is scheduled
        // directly.
        if(dialog.isShowing()) root.post(new Runnable(){public void run(){apply(dialog);}});
    }

    /**
     * Does nothing unless the dialog is showing and has a window, so early or late posted runs are
     * harmless.
     */
    static void apply(Dialog dialog)
    {
        if(!dialog.isShowing()||dialog.getWindow()==null) return;
        TapFeedback.tree(dialog.getWindow().getDecorView());
        Window w=dialog.getWindow();
        final Context c=dialog.getContext();
        // The 0.38 dim only takes effect together with FLAG_DIM_BEHIND, which is why the flag is
        // added here.
        w.setBackgroundDrawable(surface(c));w.setDimAmount(.38f);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        RabexMotion.dialog(w);
        RabexMotion.dialogSpring(dialog,w);
        // On the first pass the footer buttons pass through actionButton with a filled background,
        // because their tag is only set below. approvedFooter then makes them flat again, and on
        // later passes the tag routes them straight to approvedFooter.
        tree(w.getDecorView(),c);
        if(dialog instanceof AlertDialog)
        {
            AlertDialog alert=(AlertDialog)dialog;
            int[] ids={AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL};
            for(int id:ids)
            {
                Button button=alert.getButton(id);
                // Buttons without text are left alone.
                if(button!=null&&button.getText().length()>0)
                {
                    button.setTag("rabexApprovedFooter");
                    approvedFooter(button);
                    // When the theme family is 7, every footer button takes one color, chosen from
                    // the positive button's label. For example, positive "Delete" turns "Cancel"
                    // to the warning color as well, while positive "Clear" leaves every button in
                    // the accent color.
                    if(FeatureTheme.family(c)==7)
                    {
                        Button ok=alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        boolean risky=ok!=null&&destructive(ok.getText().toString())&&
                                !ok.getText().toString().equalsIgnoreCase("Clear");
                        button.setTextColor(risky?dark(c)?0xffffb4ab:0xffb33149:accent(c));
                    }
                }
            }
            // native alert list: clear divider/background and restyle rows on every layout
            final ListView list=alert.getListView();
            if(list!=null&&RabexAlertTheme.nativeAdapter(list))
            {
                list.setDivider(null);
                list.setBackgroundColor(Color.TRANSPARENT);
                // watched.add returns false for a list it already holds, so the listener is added
                // once. Rows are restyled on each layout because the list can rebind its rows, and
                // the direct call handles rows that are already laid out.
                if(watched.add(list)) list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout(){nativeRows(list);}
                });
                nativeRows(list);
            }
        }
    }

    /**
     * Sends every TextView in the subtree to row, reaching nested row layouts through recursion.
     */
    static void nativeRows(View view)
    {
        if(view instanceof TextView) row((TextView)view);
        else if(view instanceof ViewGroup)
        {
            ViewGroup group=(ViewGroup)view;
            for(int index=0;index<group.getChildCount();index++)
                nativeRows(group.getChildAt(index));
        }
    }

    static void tree(View v,Context c)
    {
        // Text views get themeText, except plain buttons, whose styling is left to actionButton
        // inside themeControls; every view, whatever its type, is then passed to themeControls.
        if(v instanceof TextView&&(!(v instanceof Button)||v instanceof CompoundButton)) themeText((TextView)v);
        themeControls(v);
        if(v instanceof ViewGroup)
        {
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++) tree(g.getChildAt(i),c);
        }
        // clear the alert frame's own panel backgrounds
        if(v.getId()!=View.NO_ID)
        {
            // getResourceEntryName throws for ids without a resource entry; name then stays empty
            // and matches none of the panel names. Only the entry name is compared, not the
            // package.
            String name="";try{name=c.getResources().getResourceEntryName(v.getId());}catch(Exception ignored){}
            if(name.equals("parentPanel")||name.equals("topPanel")||name.equals("contentPanel")||
                    name.equals("customPanel")||name.equals("buttonPanel"))
                v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    static int accent(Context c){return FeatureTheme.accent(c,FeatureTheme.family(c));}

    /**
     * The success colors that mapped itself returns are matched exactly with alpha masked off.
     * Otherwise any saturated hue from 70 up to 155 counts; for example 0xff00ff00 has hue 120 and
     * saturation 1, so it counts as success.
     */
    static boolean success(int color)
    {
        int rgb=color&0xffffff;
        if(rgb==0x8eddb9||rgb==0x197b56) return true;
        float[] hsv=new float[3];Color.colorToHSV(color,hsv);
        return hsv[1]>.35f&&hsv[0]>=70f&&hsv[0]<155f;
    }

    /**
     * The warning colors that mapped returns are matched exactly. Otherwise saturation above .35
     * with hue below 55 or above 330 counts; for example 0xffff0000 has hue 0, so it counts as a
     * warning.
     */
    static boolean warning(int color)
    {
        int rgb=color&0xffffff;
        if(rgb==0xffb4ab||rgb==0xb33149) return true;
        float[] hsv=new float[3];Color.colorToHSV(color,hsv);
        return hsv[1]>.35f&&(hsv[0]<55f||hsv[0]>330f);
    }

    // maps a source color onto the current theme: warning, success, accent, text or muted
    static int mapped(Context c,int original,boolean controlText,boolean secondary)
    {
        // Warning and success are tested before the secondary flag, so a muted label with a
        // warning color keeps that color.
        if(warning(original)) return dark(c)?0xffffb4ab:0xffb33149;
        if(success(original)) return dark(c)?0xff8eddb9:0xff197b56;
        float[] hsv=new float[3];Color.colorToHSV(original,hsv);
        if(secondary&&!controlText) return muted(c);
        // Control text always takes the accent. So do saturated hues from 155 to 260: for example
        // 0xff2196f3 has hue about 207 and saturation about .86, so it maps to the accent.
        if(controlText||hsv[1]>.30f&&hsv[0]>=155f&&hsv[0]<=260f) return accent(c);
        return secondary?muted(c):text(c);
    }

    /**
     * Returns the recorded source of a list that palette built, or the list itself if palette did
     * not build it; null passes through as null.
     */
    static ColorStateList sourcePalette(ColorStateList incoming)
    {
        PaletteStyle prior=incoming==null?null:palettes.get(incoming);
        return prior==null?incoming:prior.source;
    }

    // builds a themed list over every combination of the five states, remembering the source
    // so an already adapted list is rebuilt from its original colors
    static ColorStateList palette(Context context,ColorStateList incoming,
                                          boolean controlText,boolean secondary)
    {
        // A list that palette already built for the same theme and flags comes back unchanged, so
        // repeated passes are cheap. Under other settings the list is rebuilt from its recorded
        // source, never from colors that were already adapted.
        PaletteStyle existing=incoming==null?null:palettes.get(incoming);
        if(existing!=null)
        {
            if(existing.dark==dark(context)&&existing.indicator==controlText&&
                    existing.secondary==secondary) return incoming;
            incoming=existing.source;
        }
        int[] stateFlags={android.R.attr.state_enabled,android.R.attr.state_pressed,
                android.R.attr.state_checked,android.R.attr.state_selected,
                android.R.attr.state_focused};
        // Holds 32 specs, one for each combination of the five flags, plus a final empty spec.
        // Because each spec names all five flags, any state set matches exactly one combination.
        // The empty spec serves as the list's default entry.
        int[][] states=new int[(1<<stateFlags.length)+1][];
        int[] rendered=new int[states.length];
        // Without a source list, control text starts from the accent and other text from the theme
        // text color.
        int fallback=incoming==null?(controlText?accent(context):text(context)):
                incoming.getDefaultColor();
        int slot=0;
        for(int mask=0;mask<(1<<stateFlags.length);mask++)
        {
            int[] state=new int[stateFlags.length];
            for(int bit=0;bit<state.length;bit++)
                state[bit]=(mask&(1<<bit))!=0?stateFlags[bit]:-stateFlags[bit];
            states[slot]=state;
            // Reads the source's color for exactly this combination, so states the source styled
            // on its own keep their meaning.
            int original=incoming==null?fallback:incoming.getColorForState(state,fallback);
            int color=mapped(context,original,controlText,secondary);
            boolean enabled=(mask&1)!=0;
            // unchecked, unselected indicators stay muted
            if(controlText&&enabled&&(mask&12)==0&&!warning(original)&&!success(original))
                color=muted(context);
            // checked or selected takes the accent
            if(enabled&&(mask&12)!=0&&!warning(original)&&!success(original))
                color=accent(context);
            // Disabled states get alpha 0xb4 and enabled states are fully opaque; the source's own
            // alpha is dropped when the mask is applied.
            int channel=enabled?0xff000000:0xb4000000;
            // pressed darkens the derived color
            if(enabled&&(mask&2)!=0)
            {
                float[] hsv=new float[3];Color.colorToHSV(color,hsv);
                // Value is scaled by .88 with a floor of .20. For example value .90 becomes .792,
                // while a very dark .10 is raised to .20.
                hsv[2]=Math.max(.20f,hsv[2]*.88f);
                color=Color.HSVToColor(hsv);
            }
            rendered[slot++]=channel|(color&0x00ffffff);
        }
        states[states.length-1]=new int[0];
        // The default entry maps the fallback color without any pressed darkening.
        rendered[rendered.length-1]=mapped(context,fallback,controlText,secondary);
        ColorStateList adapted=new ColorStateList(states,rendered);
        // Registering the result lets later calls recognize it, either returning it as is or
        // rebuilding it from its source.
        palettes.put(adapted,new PaletteStyle(incoming,dark(context),controlText,secondary));
        return adapted;
    }

    /**
     * Records the list a palette was built from and the theme and flags it was built with;
     * indicator holds the controlText flag.
     */
    static final class PaletteStyle
    {
        final ColorStateList source;
        final boolean dark;
        final boolean indicator;
        final boolean secondary;

        PaletteStyle(ColorStateList value,boolean d,boolean control,boolean quiet)
        {
            source=value;dark=d;indicator=control;secondary=quiet;
        }
    }

    /**
     * What themeText last applied to a view: the theme, the source it started from and the list it
     * set.
     */
    static final class TextStyle
    {
        final boolean dark;
        final ColorStateList source;
        final ColorStateList adapted;

        TextStyle(boolean d,ColorStateList original,ColorStateList mapped)
        {
            dark=d;source=original;adapted=mapped;
        }
    }

    /**
     * Snapshot of a button taken right after actionButton styled it; background and colors are
     * compared by identity on later passes.
     */
    static final class ButtonStyle
    {
        final boolean dark;
        final int ink;
        final Drawable background;
        final ColorStateList colors;

        ButtonStyle(boolean d,int color,Button button)
        {
            dark=d;ink=color;background=button.getBackground();colors=button.getTextColors();
        }
    }

    /**
     * Walks the page stack from the top and ignores pages with no entry in FeatureTheme.pages. For
     * example, known pages 5 then 4 from the top give true, while 5, 6, 4 give false.
     */
    static boolean settingsRowRoute(Context context)
    {
        MainActivity browser=settingsActivity(context);
        if(browser==null) return false;
        // true when page 4 is among the two topmost known pages of the stack
        boolean oneSettings=false;
        for(int index=browser.pageStack.size()-1;index>=0;index--)
        {
            Integer page=FeatureTheme.pages.get(browser.pageStack.get(index));
            if(page==null) continue;
            if(page==4) return true;
            if(oneSettings) return false;
            oneSettings=true;
        }
        return false;
    }

    static void themeText(TextView view)
    {
        if("rabexKeepInk".equals(view.getTag())) return;
        // This tag only opts out while the settings route is active; otherwise the view is themed
        // like any other.
        if("rabexSettingsInk".equals(view.getTag())&&settingsRowRoute(view.getContext()))
            return;
        ColorStateList incoming=view.getTextColors();
        TextStyle prior=textStyled.get(view);
        boolean dark=dark(view.getContext());
        // unchanged colors under an unchanged theme need no work
        if(prior!=null&&incoming==prior.adapted&&dark==prior.dark) return;
        // If the view still holds the list set here last time, the recorded source is reused;
        // otherwise any adapted list is traced back to its source.
        ColorStateList source=prior!=null&&incoming==prior.adapted?prior.source:
                sourcePalette(incoming);
        // With no color list the theme text color stands in, so the view is treated as primary
        // text.
        int original=source==null?text(view.getContext()):source.getDefaultColor();
        // These exact defaults, which include both outputs of muted, keep a label secondary, so
        // re-theming a muted label leaves it muted.
        boolean mutedText=original==0xff566778||original==0xff536f8b||
                original==0xffadc0d4||original==0xffa9bbd2;
        // The current list is passed in rather than the source; palette resolves adapted lists
        // back to their source on its own.
        ColorStateList adapted=palette(view.getContext(),incoming,false,mutedText);
        view.setTextColor(adapted);
        textStyled.put(view,new TextStyle(dark,source,adapted));
    }

    /**
     * With no source, enabled unchecked states come out muted and checked or selected states come
     * out in the accent, following palette's control rules.
     */
    static ColorStateList controlPalette(Context context)
    {
        return palette(context,null,true,false);
    }

    /**
     * A Switch tints thumb and track separately; other compound buttons tint their button
     * drawable. A null tint list is allowed, because palette then starts from the accent.
     */
    static void themeIndicator(CompoundButton control)
    {
        Context context=control.getContext();
        if(control instanceof Switch)
        {
            Switch toggle=(Switch)control;
            toggle.setThumbTintList(palette(context,toggle.getThumbTintList(),true,false));
            toggle.setTrackTintList(palette(context,toggle.getTrackTintList(),true,false));
        }
        else
            control.setButtonTintList(palette(context,control.getButtonTintList(),true,false));
    }

    /**
     * Matches whole leading words after trimming: "Delete all" counts, "Clearance" does not. A few
     * multi-word phrases are matched exactly or by prefix.
     */
    static boolean destructive(String label)
    {
        String action=label.trim().toLowerCase(Locale.ROOT);
        for(String hard:new String[]{"cancel","delete","remove","clear","erase","reset",
                "discard","replace"})
            if(action.equals(hard)||action.startsWith(hard+" ")) return true;
        return action.equals("restart from zero")||action.equals("close all")||
                action.equals("close tab")||
                action.startsWith("close other tabs")||
                action.startsWith("close this group's tabs")||
                action.startsWith("close and clear private session")||
                action.equals("keep current only");
    }

    /**
     * Destructive labels get the warning pair, labels such as "done", "saved…" or "success…" get
     * the success pair, and everything else gets the accent. Only destructive trims the label; the
     * success prefixes are tested on it untrimmed.
     */
    static int semantic(Context c,String label)
    {
        String s=label.toLowerCase(Locale.ROOT);
        if(destructive(label)) return dark(c)?0xffffb4ab:0xffb33149;
        if(s.equals("done")||s.startsWith("complete")||s.startsWith("saved")||s.startsWith("success"))
            return dark(c)?0xff8eddb9:0xff197b56;
        return accent(c);
    }

    /**
     * "Save" is named because it starts with neither "saved" nor "complete", so semantic would
     * give it the accent. Every footer button ends up flat, with no background, tint or icon, in
     * 13sp medium text with a 48dp minimum height.
     */
    static void approvedFooter(Button b)
    {
        Context c=b.getContext();
        String t=b.getText().toString();
        int ink;
        if(t.equalsIgnoreCase("Save"))
            ink=dark(c)?0xff8eddb9:0xff197b56;
        else if(t.equalsIgnoreCase("Cancel"))
            ink=dark(c)?0xffffb4ab:0xffb33149;
        else ink=semantic(c,t);
        b.setBackground(null);b.setBackgroundTintList(null);
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);b.setTextColor(ink);
        b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        b.setAllCaps(false);b.setTextSize(13);b.setMinHeight(dp(c,48));
        b.setPadding(dp(c,12),0,dp(c,12),0);
    }

    /**
     * Tagged footer buttons are routed to the footer style, compact actions become flat inline
     * buttons with an icon, and all other buttons get a filled rounded background colored by their
     * label.
     */
    static void actionButton(Button b)
    {
        // dialog footer buttons keep their flat footer style
        if("rabexApprovedFooter".equals(b.getTag()))
        {
            approvedFooter(b);
            return;
        }
        Context c=b.getContext();
        int ink=semantic(c,b.getText().toString());
        String label=b.getText().toString();
        boolean inlineAction="rabexCompactAction".equals(b.getTag())||
                label.equals("Keep paused")||
                label.equals("Restart from zero")||
                label.equals("Recheck link")||
                label.equals("Fresh link")||
                label.equals("Keep old and start fresh")||
                label.equals("Restart with recovery");
        // The inline path records no ButtonStyle, so these buttons are restyled on every pass.
        if(inlineAction)
        {
            b.setTextColor(palette(c,ColorStateList.valueOf(ink),false,false));
            b.setBackground(null);b.setBackgroundTintList(null);
            b.setMinHeight(dp(c,48));b.setMinimumWidth(0);
            b.setTextSize(13);b.setAllCaps(false);
            b.setPadding(dp(c,10),0,dp(c,10),0);
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(icon(c,label),null,null,null);
            b.setCompoundDrawablePadding(dp(c,6));
            return;
        }
        ButtonStyle prior=buttonStyled.get(b);
        // Background and text colors are compared by identity with what was set last time, so any
        // outside change to them triggers a full restyle.
        if(prior!=null&&prior.dark==dark(c)&&prior.ink==ink&&
                prior.background==b.getBackground()&&prior.colors==b.getTextColors()) return;
        b.setTextColor(palette(c,ColorStateList.valueOf(ink),false,false));
        // The ink comes from semantic, so warning and success detect its pairs: "Delete" gets the
        // warning fill, "Done" the success fill, and anything else the accent fill.
        int fill=warning(ink)?dark(c)?0xff503240:0xffffeef2:
                success(ink)?dark(c)?0xff234c42:0xffe4f5ec:
                        dark(c)?0xff2e4963:0xffe3f1fc;
        GradientDrawable shape=new GradientDrawable();shape.setColor(fill);shape.setCornerRadius(dp(c,14));
        // With no mask layer, the ripple is clipped to the rounded fill that serves as its
        // content.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark(c)?0x448dcbff:0x220878cf),shape,null));
        b.setMinHeight(dp(c,48));
        b.setAllCaps(false);
        // The tint is cleared so it cannot recolor the fill that was just set.
        b.setBackgroundTintList(null);
        buttonStyled.put(b,new ButtonStyle(dark(c),ink,b));
    }

    /**
     * Unwraps at most eight levels of ContextWrapper. It returns null for a context that is not a
     * wrapper, including a null base, for a wrapper whose base is itself, or when the depth runs
     * out.
     */
    static MainActivity settingsActivity(Context context)
    {
        Context current=context;
        for(int hop=0;hop<8;hop++)
        {
            if(current instanceof MainActivity) return (MainActivity)current;
            if(!(current instanceof ContextWrapper)) return null;
            Context parent=((ContextWrapper)current).getBaseContext();
            if(parent==current) return null;
            current=parent;
        }
        return null;
    }

    /**
     * Same unwrapping as settingsActivity, looking for the player instead.
     */
    private static PlayerActivity playerActivity(Context context)
    {
        Context current=context;
        for(int hop=0;hop<8;hop++)
        {
            if(current instanceof PlayerActivity) return (PlayerActivity)current;
            if(!(current instanceof ContextWrapper)) return null;
            Context parent=((ContextWrapper)current).getBaseContext();
            if(parent==current) return null;
            current=parent;
        }
        return null;
    }

    static void themeControls(View view)
    {
        Context c=view.getContext();
        if(view instanceof CompoundButton) themeIndicator((CompoundButton)view);
        if(view instanceof SeekBar)
        {
            SeekBar seek=(SeekBar)view;
            seek.setThumbTintList(palette(c,seek.getThumbTintList(),true,false));
            seek.setProgressTintList(palette(c,seek.getProgressTintList(),true,false));
            // The progress background gets a fixed color for each theme instead of a palette.
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(dark(c)?0xff526577:0xffb7cde0));
        }
        if(view instanceof Button&&!(view instanceof CompoundButton))
        {
            Button b=(Button)view;actionButton(b);
            // settings presentation uses a masked ripple instead of the filled background
            MainActivity browser=settingsActivity(c);
            // This replaces the background actionButton just set. The stored ButtonStyle then no
            // longer matches, so each pass restyles the button and replaces the background again.
            if(browser!=null&&browser.settingsPresentationActive())
            {
                b.setBackgroundTintList(null);
                b.setBackground(new RippleDrawable(ColorStateList.valueOf(
                        dark(c)?0x448dcbff:0x220878cf),null,RabexAlertTheme.rippleMask(browser)));
            }
        }
    }

    /**
     * Everything row compares to decide whether a row needs restyling; source is the list its
     * adapted colors derive from.
     */
    static final class RowStyle
    {
        final String label;
        final boolean dark;
        final ColorStateList source;
        final ColorStateList colors;
        final Drawable background;
        final Drawable start;
        final Drawable end;

        RowStyle(TextView row,String rowLabel,ColorStateList original)
        {
            label=rowLabel;dark=PopupGlass.dark(row.getContext());
            source=original;colors=row.getTextColors();background=row.getBackground();
            Drawable[] relative=row.getCompoundDrawablesRelative();
            start=relative[0];end=relative[2];
        }
    }

    /**
     * Draws a named icon from IconView as round-capped strokes in one color, sized 22dp square by
     * default.
     */
    static final class Glyph extends Drawable
    {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final String name;final int size;final int color;

        Glyph(Context c,String glyphName,int glyphColor)
        {
            name=glyphName;size=dp(c,22);color=glyphColor;setBounds(0,0,size,size);
        }

        @Override public void draw(Canvas c)
        {
            Rect b=getBounds();
            c.save();c.translate(b.left,b.top);
            // Maps the 24-unit design grid onto the bounds: 66px bounds give a factor of 2.75, so
            // the 1.7 stroke is about 4.7px wide.
            c.scale(b.width()/24f,b.height()/24f);
            paint.setColor(color);paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            IconView.draw(c,name,paint);
            c.restore();
        }
        @Override public void setAlpha(int a){paint.setAlpha(a);}
        @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        @Override public int getIntrinsicWidth(){return size;}
        @Override public int getIntrinsicHeight(){return size;}
    }

    /**
     * Glass panel made of a soft glow band as wide as edge, a diagonal gradient center and a faint
     * rim. Padding and outline both exclude the glow band.
     */
    static final class Surface extends Drawable
    {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final float radius; final float edge; final int base; final int rim; int alpha=255;

        Surface(Context c)
        {
            radius=dp(c,24); edge=dp(c,4);
            base=dark(c)?0xff21354a:0xffe7f5ff;
            rim=dark(c)?0xff9bc7ea:0xff88b5d8;
        }

        @Override public void draw(Canvas canvas)
        {
            Rect bounds=getBounds();RectF outer=new RectF(bounds);
            paint.setStyle(Paint.Style.FILL);
            // soft outer glow: stacked inset layers with rising alpha
            for(int layer=0;layer<8;layer++)
            {
                // Eight layers, each inset a further eighth of edge, with alpha rising from .025
                // to .2 of the drawable's alpha. At alpha 255 that is 6 for the outer layer and 51
                // for the innermost, and the overlaps build up toward the panel.
                float insetValue=edge*layer/8f;
                RectF layerBox=new RectF(outer);layerBox.inset(insetValue,insetValue);
                paint.setColor(base);paint.setAlpha(Math.round(alpha*(.025f+layer*.025f)));
                canvas.drawRoundRect(layerBox,Math.max(0,radius-insetValue),
                        Math.max(0,radius-insetValue),paint);
            }
            RectF center=new RectF(outer);center.inset(edge,edge);
            // The base color selects which of the two three-stop gradients is used, running corner
            // to corner across the inner panel.
            paint.setShader(new LinearGradient(center.left,center.top,center.right,center.bottom,
                    new int[]{base,base==0xffe7f5ff?0xfff6faff:0xff273b50,
                              base==0xffe7f5ff?0xffeaf4ef:0xff263f43},
                    null,Shader.TileMode.CLAMP));
            // With a shader set, only the paint's alpha affects the fill, so the panel fades with
            // setAlpha.
            paint.setAlpha(alpha);
            canvas.drawRoundRect(center,radius-edge,radius-edge,paint);
            paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1f);
            // The rim is a 1px stroke at a third of the current alpha, drawn on the same rounded
            // rectangle as the fill.
            paint.setColor(rim);paint.setAlpha(alpha/3);
            canvas.drawRoundRect(center,radius-edge,radius-edge,paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Alpha is stored rather than set on the paint, because draw calls setColor, which would
         * overwrite it; each layer applies it while drawing.
         */
        @Override public void setAlpha(int value){alpha=value;invalidateSelf();}
        @Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        /**
         * The outline covers the inner panel only, so shadows and clipping ignore the glow band.
         */
        @Override public void getOutline(Outline outline)
        {
            Rect rect=new Rect(getBounds());rect.inset((int)edge,(int)edge);
            outline.setRoundRect(rect,radius-edge);
        }
        /**
         * Padding equal to edge on every side keeps dialog content inside the glow band.
         */
        @Override public boolean getPadding(Rect padding)
        {padding.set((int)edge,(int)edge,(int)edge,(int)edge);return true;}
    }
}
