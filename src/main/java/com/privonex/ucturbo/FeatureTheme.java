/*
 * Themes the app's feature pages by a family index from 0 to 18, which keys every colour table,
 * the hero asset names and each drawing branch. A page's family comes from its title, from the
 * player's audio mode, or from the newest dialog on the settings page stack recorded in the shared
 * weak map. hero() builds a header of layered frames (asset art, an optional generated backdrop, a
 * title and back and menu buttons), and setHeroArt() and heroTools() later reach into that same
 * child order. The nested drawables paint page bands, popup cards and sheets as a base Pattern
 * under a gloss layer. Colours are re-read from dark() on each call or draw, so a theme change
 * shows on the next draw.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Has only static helpers and nested view and drawable classes; it is never instantiated, so any
 * shared state lives in static fields.
 */
final class FeatureTheme {
    /**
     * Family indices; they double as array indices into TITLE_DAY, TITLE_NIGHT and the accent
     * tables, and appear in asset names such as "hero/hero-3-1.png" for SPEED in dark mode.
     */
    static final int VD = 0, VIDEO = 1, AUDIO = 2, SPEED = 3,
            SETTINGS = 4, READING = 5, QR = 6, DOWNLOAD = 7,
            FILES = 8, BOOKMARKS = 9, HISTORY = 10, MYTOOLS = 11,
            TABS = 12, PLAYLISTS = 13, THEMES = 14, SITESETTINGS = 15,
            DATAUSAGE = 16, ABOUT = 17, PRIVATE = 18;
    /**
     * Maps an open dialog to its family; family(Context) reads it while walking the page stack.
     * Keys are weak, so a dialog that is no longer strongly reachable drops out without explicit
     * removal.
     */
    static final WeakHashMap<Dialog, Integer> pages = new WeakHashMap<>();
    /**
     * Title colours for HeroTitle, one per family index, so both arrays need 19 entries. The
     * entries for READING, QR and PRIVATE are 0, and hero() never creates a HeroTitle for those
     * three: READING and QR are not flat, and PRIVATE is excluded by name.
     */
    static final int[] TITLE_DAY = {
            -10021856, -16698496, -16698496, -16561110, -14667455,
            0, 0, -15973289, -15315136, -11586707, -9944553,
            -14730398, -14399400, -9622962, -12503954, -14856885,
            -13351131, -13417901, 0
    }, TITLE_NIGHT = {
            -1159322, -11563282, -11563282, -11538780, -11558418,
            0, 0, -11549202, -11538748, -6533138, -1137841,
            -11562514, -11550994, -1159261, -9351186, -11538711,
            -6951345, -11560466, 0
    };

    /**
     * Every colour choice in this class goes through here, so each draw picks up the current day
     * or night setting.
     */
    static boolean dark(Context context) { return PopupGlass.dark(context); }
    /**
     * Converts dp to pixels with rounding; for example, 44 dp at density 2.75 is 121 px and 20 dp
     * is 55 px.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Both tables hold 19 entries, one per family. SETTINGS, READING and QR share one accent, and
     * so do VD's neighbours VIDEO and AUDIO, so these families differ only in pattern and art.
     */
    static int accent(Context context, int index) {
        int[] day = {-6085834, -16296759, -16296759, -16222140, -13283481, -13283481, -13283481, -15242103, -14254746, -8366675, -6002136, -13344869, -12815220, -5421187, -9741907, -13600136, -11243203, -11310460, -9409359};
        int[] night = {-358247, -8144897, -8144897, -11282029, -4598550, -4598550, -4598550, -6832695, -11538748, -6533138, -1137841, -11562514, -11550994, -1159261, -9351186, -11538711, -6951345, -11560466, -4806164};
        // An out-of-range index is clamped into 0..18 rather than throwing.
        return (dark(context) ? night : day)[Math.max(0, Math.min(18, index))];
    }

    /**
     * Resolves the family of the screen behind a context. A PlayerActivity answers AUDIO or VIDEO
     * from its audioMode flag. Otherwise the settings activity's page stack is searched, and
     * SETTINGS is the answer when there is no such activity or no page on the stack is registered
     * in pages.
     */
    static int family(Context context) {
        if (context instanceof PlayerActivity) return ((PlayerActivity) context).audioMode ? AUDIO : VIDEO;
        MainActivity activity = PopupGlass.settingsActivity(context);
        // Walks from the last element down, so the newest registered page wins over older ones
        // beneath it.
        if (activity != null) for (int i = activity.pageStack.size() - 1; i >= 0; i--) {
            Integer value = pages.get(activity.pageStack.get(i));
            if (value != null) return value;
        }
        return SETTINGS;
    }

    /**
     * Tells whether a title maps to a themed page. Short names such as "about", "themes",
     * "general" and "download manager" must match exactly, while the rest match as substrings. The
     * comparison uses Locale.ROOT, so device locale rules for case folding cannot change the
     * result. A null title throws.
     */
    static boolean specific(String title) {
        String t = title.toLowerCase(java.util.Locale.ROOT);
        return t.equals("download manager") || t.contains("settings") || t.contains("appearance") ||
                t.contains("connectivity") || t.contains("privacy") || t.contains("browser & tabs") ||
                t.contains("downloads & files") || t.contains("accessibility") ||
                t.contains("advanced & system") || t.equals("about") || t.equals("themes") ||
                t.equals("general") || t.contains("speed test") || t.contains("data usage") ||
                t.contains("video downloader") || t.contains("qr") || t.contains("media") ||
                t.contains("video") || t.contains("playlists") || t.contains("audio") ||
                t.contains("music");
    }

    /**
     * Order decides overlaps: the first check that matches wins. "Video Downloader" contains
     * "video" but returns VD because that test comes first, and "Audio settings" returns AUDIO,
     * not SETTINGS. A title that specific() accepts but that matches nothing here, such as
     * "General" or "Privacy", falls through to SETTINGS.
     */
    static int family(String title) {
        String t = title.toLowerCase(java.util.Locale.ROOT);
        if (t.equals("download manager")) return DOWNLOAD;
        if (t.contains("speed test")) return SPEED;
        if (t.contains("data usage")) return DATAUSAGE;
        if (t.contains("video downloader")) return VD;
        if (t.contains("qr")) return QR;
        if (t.contains("audio") || t.contains("music")) return AUDIO;
        if (t.contains("media") || t.contains("video") || t.contains("playlists")) return VIDEO;
        if (t.equals("about")) return ABOUT;
        if (t.equals("themes")) return THEMES;
        return SETTINGS;
    }

    // every family except READING and QR uses the edge-to-edge flat hero;
    // those two keep the inset rounded card
    static boolean flatHero(int family) {
        // Any index outside 0..18 also counts as flat, since only READING and QR are excluded.
        return family != READING && family != QR;
    }

    /**
     * True for exactly eight families; the caller decides what the app menu does with this.
     */
    static boolean appMenuFamily(int family) {
        return family == VD || family == FILES || family == MYTOOLS || family == TABS ||
                family == PLAYLISTS || family == THEMES || family == SITESETTINGS || family == ABOUT;
    }

    /**
     * True for 16 of the 19 families, every one but SETTINGS, READING and QR. In hero() it selects
     * vector IconView buttons over text glyphs and a topMargin 4dp tighter under the status bar.
     */
    static boolean liveGlyph(int family) {
        return family == PRIVATE || family == VIDEO || family == AUDIO || family == SPEED ||
                family == DATAUSAGE || family == DOWNLOAD || family == HISTORY || family == BOOKMARKS ||
                family == VD || family == FILES || family == MYTOOLS || family == TABS ||
                family == PLAYLISTS || family == THEMES || family == SITESETTINGS || family == ABOUT;
    }

    /**
     * In dark mode every family but PRIVATE gets white ink. In day mode each listed family has its
     * own dark ink, and READING and QR fall to the final line, which uses their accent.
     */
    static int glyphInk(Context context, int family) {
        if (family == PRIVATE) return dark(context) ? 0xffd8d2f6 : 0xff3a346e;
        if (family == VIDEO) return dark(context) ? 0xffffffff : 0xff1b3380;
        if (family == AUDIO) return dark(context) ? 0xffffffff : 0xff1c2e50;
        if (family == SPEED) return dark(context) ? 0xffffffff : 0xff1b3f4b;
        if (family == DATAUSAGE) return dark(context) ? 0xffffffff : 0xff2b3b4b;
        if (family == DOWNLOAD) return dark(context) ? 0xffffffff : 0xff0c4457;
        if (family == HISTORY) return dark(context) ? 0xffffffff : 0xff1e2e4b;
        if (family == BOOKMARKS) return dark(context) ? 0xffffffff : 0xff3c3366;
        if (family == SETTINGS) return dark(context) ? 0xffffffff : 0xff1f2f4b;
        if (family == VD) return dark(context) ? 0xffffffff : 0xff671b27;
        if (family == FILES) return dark(context) ? 0xffffffff : 0xff1c2e4b;
        if (family == MYTOOLS) return dark(context) ? 0xffffffff : 0xff1e2f50;
        if (family == TABS) return dark(context) ? 0xffffffff : 0xff1d2e4f;
        if (family == PLAYLISTS) return dark(context) ? 0xffffffff : 0xff1f2c4e;
        if (family == THEMES) return dark(context) ? 0xffffffff : 0xff1e2e50;
        if (family == SITESETTINGS) return dark(context) ? 0xffffffff : 0xff1d4d4b;
        if (family == ABOUT) return dark(context) ? 0xffffffff : 0xff1d2e50;
        return dark(context) ? 0xffffffff : accent(context, family);
    }

    // lays the window out behind a transparent status bar whose icons follow the theme
    static void optionB(Context context, Window window) {
        // The OR onto getSystemUiVisibility() keeps any flags already set on the decor view, so
        // only the layout and status-bar-icon bits change.
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark status icons, so it is cleared on a dark
        // theme and set on a light one.
        if (dark(context)) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    // swaps the matching hero illustration without rebuilding the view tree
    static void setHeroArt(Context context, View hero, int family) {
        // Relies on the structure that hero() builds: the holder's child 0 is the content frame,
        // and the content's child 0 is the art ImageView. A missing asset, a different view tree
        // or a decode failure is swallowed, so the previous image stays.
        try {
            FrameLayout faded = (FrameLayout) ((FrameLayout) hero).getChildAt(0);
            ImageView art = (ImageView) faded.getChildAt(0);
            java.io.InputStream in = context.getAssets().open(
                    "hero/hero-" + family + "-" + (dark(context) ? 1 : 0) + ".png");
            art.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the platform status bar height in pixels. getIdentifier returns 0 when the dimen is
     * absent, and the method then falls back to 24dp.
     */
    static int sbh(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dp(context, 24);
    }

    /**
     * READING, QR, PRIVATE and any out-of-range index get an empty name, and HeroTitle.onDraw
     * draws nothing for an empty name.
     */
    static String heroName(int family) {
        switch (family) {
            case VD: return "Video Downloader";
            case VIDEO: return "Media Player";
            case AUDIO: return "Audio";
            case SPEED: return "Speed Test";
            case SETTINGS: return "Settings";
            case DOWNLOAD: return "Download Manager";
            case FILES: return "Files";
            case BOOKMARKS: return "Bookmarks";
            case HISTORY: return "History";
            case MYTOOLS: return "My Tools";
            case TABS: return "Tabs";
            case PLAYLISTS: return "Playlists";
            case THEMES: return "Themes";
            case SITESETTINGS: return "Site settings";
            case DATAUSAGE: return "Data usage";
            case ABOUT: return "About";
            default: return "";
        }
    }

    /**
     * Builds a header of holder, content frame, art, an optional DOWNLOAD backdrop, a title, a rim
     * and buttons, in that child order. A null back or menu leaves that button out. The holder
     * comes back with LinearLayout params, 118dp tall when flat and 112dp as a card, so it is
     * meant for a vertical LinearLayout parent.
     */
    static View hero(Context context, int family, Runnable back, Runnable menu) {
        boolean flat = flatHero(family);
        // non-flat heroes float as an inset rounded card with elevation and a light rim
        FrameLayout holder = new FrameLayout(context);
        // content must stay the holder's only child at index 0, because setHeroArt() and
        // heroTools() fetch it with getChildAt(0).
        FrameLayout content = new FrameLayout(context);
        // Clipping is off so the content's elevation shadow can spread into the holder's 4dp
        // padding instead of being cut off.
        holder.setClipChildren(false);
        holder.setClipToPadding(false);
        if (!flat) {
            holder.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
            content.setElevation(dp(context, 4));
        }
        holder.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The listener is added only when flat is false, so the 3.1578948 ratio is the one
        // applied. For example, a 104 px tall holder in a 1080 px row gives min(1080, 328) = 328
        // px. The width check matters: setLayoutParams requests another layout, which calls this
        // listener again, and the equality test ends that cycle.
        if (!flat) holder.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int h = b - t;
            // cap the card width to the art's aspect ratio
            int target = Math.min(r - l, Math.round(h * (flat ? 3.96875f : 3.1578948f)));
            if (content.getLayoutParams().width != target) {
                FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) content.getLayoutParams();
                cp.width = target;
                content.setLayoutParams(cp);
            }
        });
        // The art is added to content first so that it is child 0, which setHeroArt() expects.
        ImageView art = new ImageView(context);
        try {
            // A missing or unreadable asset leaves the ImageView empty and the rest of the hero is
            // still built.
            java.io.InputStream in = context.getAssets().open(
                    "hero/hero-" + family + "-" + (dark(context) ? 1 : 0) + ".png");
            art.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception ignored) {}
        // Flat heroes fill edge to edge and crop any overflow, while the card stretches its art
        // because its width is already matched to the art's ratio.
        art.setScaleType(flat ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
        if (!flat) {
            // Clipping to the 20dp rounded outline rounds the art's corners too; HeroRim strokes
            // at a 19dp radius inside the 1dp inset, so it follows this curve.
            content.setClipToOutline(true);
            content.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(context, 20));
                }
            });
        }
        content.addView(art, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // HeroNative writes an opaque pixel everywhere it draws and fills the whole frame, so on
        // DOWNLOAD it covers the asset art beneath it.
        if (family == DOWNLOAD) content.addView(new HeroNative(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // flat heroes draw the page title over the art
        if (flat && family != PRIVATE) content.addView(new HeroTitle(context, family),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // inner light rim on the card
        if (!flat) content.setForeground(new HeroRim(context));
        // For families 0..18, every flat hero takes the icon branch, since the only families
        // outside liveGlyph and SETTINGS are READING and QR, and those two are cards. The text
        // branch therefore serves the card heroes with a "‹" in the accent colour.
        if (back != null) {
            View backButton;
            if (flat && (liveGlyph(family) || family == SETTINGS)) {
                IconView icon = new IconView(context, "back", glyphInk(context, family));
                icon.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
                backButton = icon;
            } else {
                TextView text = new TextView(context);
                text.setText(flat ? "" : "\u2039");
                text.setTextSize(28);
                text.setTextColor(accent(context, family));
                text.setGravity(Gravity.CENTER);
                backButton = text;
            }
            // Content description and focusability let the button be reached and announced by
            // accessibility services even when it is a bare glyph.
            backButton.setContentDescription("Back"); backButton.setFocusable(true); backButton.setOnClickListener(v -> back.run());
            // 44dp square pinned top-left; the card hero gets no top margin because it sits below
            // the status bar rather than under it.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(context, 44), dp(context, 44), Gravity.TOP | Gravity.LEFT);
            // Flat heroes lie under the transparent status bar (see optionB), so buttons are
            // pushed down by its height. Icons sit 4dp higher, clamped at 0, because their 8dp
            // padding already adds space. For example, a 63 px bar at density 2.625 gives 63 - 11
            // = 52 px for an icon.
            if (flat) p.topMargin = (liveGlyph(family) || family == SETTINGS) ? Math.max(0, sbh(context) - dp(context, 4)) : sbh(context);
            content.addView(backButton, p);
        }
        if (menu != null) {
            View menuButton;
            // SETTINGS is flat but not a liveGlyph family, so its menu button takes the text
            // branch with empty text: a 44dp tap target with no visible glyph.
            if (flat && liveGlyph(family)) {
                IconView icon = new IconView(context, "menu", glyphInk(context, family));
                icon.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
                menuButton = icon;
            } else {
                TextView text = new TextView(context);
                text.setText(flat ? "" : "\u2261");
                text.setTextSize(25);
                text.setTextColor(family == AUDIO || family == VIDEO || family == DOWNLOAD ? accent(context, family) : 0xffffffff);
                text.setGravity(Gravity.CENTER);
                menuButton = text;
            }
            menuButton.setContentDescription("Feature menu"); menuButton.setFocusable(true); menuButton.setOnClickListener(v -> menu.run());
            // Pinned top-right; heroTools() places search exactly one button width to the left of
            // this spot.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(context, 44), dp(context, 44), Gravity.TOP | Gravity.RIGHT);
            if (flat) p.topMargin = liveGlyph(family) ? Math.max(0, sbh(context) - dp(context, 4)) : sbh(context);
            content.addView(menuButton, p);
        }
        // Each caller gets a new holder, so these params belong to this view alone.
        holder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, flat ? 118 : 112)));
        return holder;
    }

    /**
     * Moves existing search and tabs views into a hero returned by hero(); any other view fails
     * the cast on child 0. Each view is first detached from its current parent, since addView
     * throws IllegalStateException for a view that already has one.
     */
    static void heroTools(Context context, int family, View hero, View search, View tabs) {
        FrameLayout content = (FrameLayout) ((FrameLayout) hero).getChildAt(0);
        ViewGroup old = (ViewGroup) search.getParent(); if (old != null) old.removeView(search);
        ViewGroup oldTabs = (ViewGroup) tabs.getParent(); if (oldTabs != null) oldTabs.removeView(tabs);
        // Old backgrounds are dropped first; only IconView instances get a new backdrop, so other
        // view types end up with no background.
        search.setBackground(null); tabs.setBackground(null);
        if (search instanceof IconView) {
            IconView icon = (IconView) search;
            // A translucent oval keeps the glyph readable over the art: black at 0x73 alpha in
            // dark mode, white at 0x8c in light.
            GradientDrawable app = new GradientDrawable(); app.setShape(GradientDrawable.OVAL);
            app.setColor(dark(context) ? 0x73000000 : 0x8cffffff); icon.setBackground(app);
            icon.setPadding(dp(context, 7), dp(context, 7), dp(context, 7), dp(context, 7));
            icon.outlineColor = dark(context) ? 0xff0b141c : 0xffffffff;
            // In dark mode the glyph takes the family accent; in light mode every family uses the
            // same dark ink.
            icon.set("search", dark(context) ? accent(context, family) : 0xff172c49);
        }
        if (tabs instanceof IconView) {
            IconView icon = (IconView) tabs;
            GradientDrawable app = new GradientDrawable(); app.setShape(GradientDrawable.OVAL);
            app.setColor(dark(context) ? 0x73000000 : 0x8cffffff); icon.setBackground(app);
            icon.setPadding(dp(context, 7), dp(context, 7), dp(context, 7), dp(context, 7));
            icon.outlineColor = dark(context) ? 0xff0b141c : 0xffffffff;
            icon.set("tabs", dark(context) ? accent(context, family) : 0xff172c49);
        }
        // search sits left of the menu button; tabs in the bottom-right corner
        FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(dp(context, 44), dp(context, 44),
                Gravity.TOP | Gravity.RIGHT);
        // 44dp matches the menu button's width, so search sits flush against it without
        // overlapping.
        s.rightMargin = dp(context, 44);
        // Same status-bar offset as the text buttons, so search lines up with a text menu but sits
        // 4dp lower than an icon menu.
        s.topMargin = sbh(context);
        content.addView(search, s);
        FrameLayout.LayoutParams c = new FrameLayout.LayoutParams(dp(context, 44), dp(context, 44),
                Gravity.BOTTOM | Gravity.RIGHT);
        c.rightMargin = dp(context, 10);
        // The tabs button keeps 10dp clear of the hero's right and bottom edges.
        c.bottomMargin = dp(context, 10);
        content.addView(tabs, c);
    }

    // audio artwork, with its muted variant; null if the asset can't be read
    static Drawable audioArtwork(Context context, boolean muted) {
        // Picks one of two fixed asset names by the muted flag; any exception while opening or
        // decoding ends in null.
        try {
            java.io.InputStream in = context.getAssets().open(
                    "hero/" + (muted ? "audio-track-muted" : "audio-main-art") + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Popups get the glossy rounded card; anything else gets a bare page band: a square Pattern
     * drawn at the faint page-band alphas.
     */
    static Drawable surface(Context context, int family, boolean popup) {
        return popup ? new GlossCard(context, family) : new Pattern(context, family, false);
    }

    // glossy card with square corners
    static Drawable surfaceFlat(Context context, int family) {
        GlossCard card = new GlossCard(context, family);
        // flat must be set on the card and on its base Pattern, because each draws its own shape
        // and they would disagree otherwise.
        card.flat = true;
        card.base.flat = true;
        return card;
    }

    // glossy card without the accent pattern
    static Drawable surfacePlain(Context context, int family) {
        return new GlossCard(context, family, true);
    }

    // plain card with only the top corners rounded
    static Drawable surfacePlainSheet(Context context, int family) {
        // plain = true zeroes the base pattern's stroke alpha, so only the base fill and the gloss
        // remain visible.
        GlossCard card = new GlossCard(context, family, true);
        card.topOnly = true;
        card.base.topOnly = true;
        return card;
    }

    // glossy card with only the top corners rounded
    static Drawable surfaceSheet(Context context, int family) {
        GlossCard card = new GlossCard(context, family);
        card.topOnly = true;
        card.base.topOnly = true;
        return card;
    }

    /**
     * Same look as surfacePlain, but GlossCardLight has no flat mode, so its corners stay rounded.
     */
    static Drawable surfacePlainLight(Context context, int family) {
        return new GlossCardLight(context, family, true);
    }

    // plain field + top-only corners
    static Drawable surfacePlainLightSheet(Context context, int family) {
        GlossCardLight card = new GlossCardLight(context, family, true);
        card.topOnly = true;
        card.base.topOnly = true;
        return card;
    }

    // the family hero cropped to a short strip; null on any failure so callers
    // fall back to the solid accent
    static Bitmap stripArt(Context context, int family) {
        // Crops 8 px off the top and 8 px off each side, keeping at most 44 rows. For a 400x120
        // asset that is x 8, y 8, 384x44. A 40 px tall asset keeps rows 8..40, which is 32 rows.
        // Below 17 rows or 9 columns the crop does not fit, createBitmap throws, and the catch
        // returns null.
        try {
            java.io.InputStream in = context.getAssets().open(
                    "hero/hero-" + family + "-" + (dark(context) ? 1 : 0) + ".png");
            Bitmap bit = BitmapFactory.decodeStream(in);
            in.close();
            if (bit == null) return null;
            int h = bit.getHeight();
            int top = 8;
            int bot = Math.min(44, h - 8);
            int inset = 8;
            return Bitmap.createBitmap(bit, inset, top, Math.max(1, bit.getWidth() - inset * 2), bot);
        } catch (Throwable e) { return null; }
    }

    /**
     * Layers a bold centred title over the cropped art, which is stretched to the strip. When no
     * art is available, the strip is a solid accent colour.
     */
    static View pageStrip(MainActivity ctx, int family, String title) {
        FrameLayout strip = new FrameLayout(ctx);
        Bitmap art = stripArt(ctx, family);
        ImageView view = new ImageView(ctx);
        if (art != null) {
            view.setImageBitmap(art);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            view.setBackgroundColor(accent(ctx, family));
        }
        // -1 is MATCH_PARENT, so the art and the text both fill the strip.
        strip.addView(view, new FrameLayout.LayoutParams(-1, -1));
        TextView text = ctx.tv(title, 13, dark(ctx) ? 0xffe5eff6 : 0xff172c49);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        strip.addView(text, new FrameLayout.LayoutParams(-1, -1));
        return strip;
    }

    // themed choice sheet: the page strip, a title and one row per label
    static LinearLayout stripSheet(MainActivity ctx, int family, String strip,
                                   String master, String[] labels,
                                   DialogInterface.OnClickListener onRadio,
                                   final AlertDialog[] dialogHolder) {
        // dialogHolder is an array so that the row lambdas can see a dialog created after this
        // panel is built. The caller must put the dialog in slot 0 before a row is tapped; if it
        // is still null, nothing is dismissed and onRadio receives a null dialog.
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        // popup = true gives a GlossCard, whose getOutline supplies the 20dp rounded outline used
        // by setClipToOutline on the next line, so the strip's top corners are clipped to match.
        panel.setBackground(surface(ctx, family, true));
        panel.setClipToOutline(true);
        // The strip is 30dp tall, while stripArt crops at most 44 source rows; FIT_XY scales the
        // crop to fit.
        panel.addView(pageStrip(ctx, family, strip), new LinearLayout.LayoutParams(-1, ctx.dp(30)));
        TextView head = ctx.tv(master, 15.5f, dark(ctx) ? 0xffe5eff6 : 0xff172c49);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(ctx.dp(20), ctx.dp(12), ctx.dp(20), ctx.dp(2));
        // The heading is capped at two lines, with an ellipsis at the end when longer.
        head.setMaxLines(2);
        head.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(head);
        for (int i = 0; i < labels.length; i++) {
            TextView row = ctx.tv(labels[i], 16, dark(ctx) ? 0xffe5eff6 : 0xff172c49);
            // 48dp minimum height keeps each row a comfortable touch target even for one-line
            // labels.
            row.setMinHeight(ctx.dp(48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ctx.dp(24), 0, ctx.dp(24), 0);
            final int which = i;
            // Dismisses first, then reports the tapped index, matching how AlertDialog item clicks
            // pass (dialog, which).
            row.setOnClickListener(v -> {
                if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                if (onRadio != null) onRadio.onClick(dialogHolder[0], which);
            });
            panel.addView(row);
        }
        // Empty 10dp spacer so the last row does not touch the card's bottom edge.
        panel.addView(new View(ctx), new LinearLayout.LayoutParams(-1, ctx.dp(10)));
        return panel;
    }

    // accent for the page band; in dark mode dim flat-hero accents are
    // lifted 45% toward white
    static int bandAccent(Context c, int family) {
        // THEMES and ABOUT bypass the accent table and the lightening with fixed band colours for
        // each theme.
        if (family == THEMES) return dark(c) ? 0xff574b86 : 0xff7061ac;
        if (family == ABOUT) return dark(c) ? 0xff394a5c : 0xff516982;
        int a = accent(c, family);
        if (dark(c) && flatHero(family)) {
            // Worked case with made-up channels r=20, g=40, b=60: luminance is 4.25 + 28.61 + 4.33
            // = 37.2, below 56, so each channel moves 45% of its gap to 255, giving 125, 136 and
            // 147 after truncation. Card families and light mode return the accent unchanged.
            int r = (a >> 16) & 0xff, g = (a >> 8) & 0xff, b = a & 0xff;
            double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
            if (luminance >= 56) return a; // already light enough on dark
            return 0xff000000 | ((int) (r + (255 - r) * 0.45) << 16)
                    | ((int) (g + (255 - g) * 0.45) << 8)
                    | (int) (b + (255 - b) * 0.45);
        }
        return a;
    }

    /**
     * Returned as fractions of 255 for the band stripes; for example, a flat hero in light mode
     * gets 255 * 0.035 = 8.9, rounded to 9.
     */
    static float pageBandAlpha(Context c, int family) {
        boolean flatHero = flatHero(family);
        boolean dark = dark(c);
        if (!flatHero) return dark ? 0.012f : 0.023f;
        return dark ? 0.024f : 0.035f;
    }

    /**
     * Paints a base fill, then accent stripes or grids clipped to the shape, then fainter
     * secondary strokes, and on popups a hairline border. It is used alone for page bands and as
     * the bottom layer of both gloss cards.
     */
    static final class Pattern extends Drawable {
        final Context context;
        final int heroIndex;
        final boolean popup;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Kept here rather than on the paint, since draw() rewrites the paint alpha several times
         * per pass; each layer scales its own alpha by this value.
         */
        int alpha = 255;
        // square corners
        boolean flat;
        // zero band alpha: no accent pattern
        boolean plain;
        // round only the top corners
        boolean topOnly;

        Pattern(Context context, int heroIndex, boolean popup) {
            this.context = context;
            this.heroIndex = heroIndex;
            this.popup = popup;
        }

        @Override public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // popups round their corners; page bands and flat surfaces stay square
            float radius = (popup ? dp(context, 20) : 0);
            if (flat) radius = 0;
            // The eight values are x and y radii for top-left, top-right, bottom-right and
            // bottom-left, so only the first two corners are rounded. A null array means every
            // corner uses radius.
            float[] corners = topOnly ? new float[]{radius, radius, radius, radius, 0, 0, 0, 0} : null;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dark(context) ? 0xff121d27 : 0xffffffff);
            paint.setAlpha(alpha);
            if (corners != null) { Path p = new Path(); p.addRoundRect(bounds, corners, Path.Direction.CW); canvas.drawPath(p, paint); }
            else canvas.drawRoundRect(bounds, radius, radius, paint);
            // The stripe pass is clipped to the same shape as the fill so that stripes cannot
            // spill past rounded corners.
            canvas.save();
            Path clipPath = new Path();
            if (corners != null) clipPath.addRoundRect(bounds, corners, Path.Direction.CW);
            else clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            paint.setColor(popup
                    ? accent(context, heroIndex)
                    : bandAccent(context, heroIndex));
            // Popups use a fixed 0.01, so at full alpha 255 * 0.01 = 2.55, which rounds to 3.
            // Plain surfaces get 0, which leaves the stripe pass invisible.
            paint.setAlpha(Math.round(alpha * (plain ? 0
                    : popup ? 0.01f : pageBandAlpha(context, heroIndex))));
            float step = dp(context, 1);
            // SPEED draws 12dp columns every 44dp and VIDEO 14dp columns every 48dp; both add 13dp
            // rows every 46dp, which forms a grid.
            if (heroIndex == VIDEO || heroIndex == SPEED) {
                // grid of vertical and horizontal bars
                for (float x = bounds.left; x < bounds.right; x += (heroIndex == SPEED ? 44 : 48) * step) {
                    canvas.drawRect(x, bounds.top, x + (heroIndex == SPEED ? 12 : 14) * step, bounds.bottom, paint);
                }
                for (float y = bounds.top; y < bounds.bottom; y += 46 * step) {
                    canvas.drawRect(bounds.left, y, bounds.right, y + 13 * step, paint);
                }
            } else {
                // diagonal stripes; AUDIO and SETTINGS cross them
                paint.setStyle(Paint.Style.STROKE);
                // SETTINGS uses thinner, denser stripes (7dp every 42dp) than the 14dp every 70dp
                // used by the other families.
                paint.setStrokeWidth((heroIndex == SETTINGS ? 7 : 14) * step);
                // Each stripe runs from the top edge at left+o to the bottom edge 0.65*height
                // further right. Starting o at -height brings in stripes whose tops lie left of
                // the bounds but whose slant crosses into view, and ending at width+height does
                // the same on the right.
                for (float o = -bounds.height(); o < bounds.width() + bounds.height(); o += (heroIndex == SETTINGS ? 42 : 70) * step) {
                    canvas.drawLine(bounds.left + o, bounds.top, bounds.left + o + bounds.height() * .65f, bounds.bottom, paint);
                    if (heroIndex == AUDIO || heroIndex == SETTINGS) {
                        // The mirrored line runs bottom to top, so AUDIO and SETTINGS show a
                        // crosshatch instead of parallel stripes.
                        canvas.drawLine(bounds.left + o, bounds.bottom, bounds.left + o + bounds.height() * .65f, bounds.top, paint);
                    }
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(step);
            // The hairline pass has its own alpha ladder: plain gives 0, popups 0.02, flat bands
            // 0.009 dark or 0.012 light, and card bands 0.025 or 0.040.
            paint.setAlpha(Math.round(alpha * (plain ? 0
                    : popup ? .020f
                    : flatHero(heroIndex) ? (dark(context) ? .009f : .012f)
                    : (dark(context) ? .025f : .040f))));
            if (heroIndex == VIDEO || heroIndex == SPEED) {
                // Hairlines 112dp long start every 35dp along the top edge; SPEED's lean 22dp left
                // and VIDEO's lean 45dp right.
                for (float o = bounds.left - bounds.height(); o < bounds.right + bounds.height(); o += 35 * step) {
                    canvas.drawLine(o, bounds.top, o + (heroIndex == SPEED ? -22 : 45) * step, bounds.top + 112 * step, paint);
                }
            }
            // SETTINGS: scattered double rings
            if (heroIndex == SETTINGS) for (float x = bounds.left + 61 * step; x < bounds.right + 42 * step; x += 122 * step) {
                // Ring centres start 61dp and 56dp in and repeat every 122dp across and 112dp
                // down; the loop bounds run 42dp past the edges so partly visible rings at the
                // border are still drawn.
                for (float y = bounds.top + 56 * step; y < bounds.bottom + 42 * step; y += 112 * step) {
                    canvas.drawCircle(x, y, 22 * step, paint);
                    canvas.drawCircle(x, y, 15 * step, paint);
                }
            }
            // AUDIO: rows of wave strokes
            if (heroIndex == AUDIO) for (float y = bounds.top + 70 * step; y < bounds.bottom + 55 * step; y += 112 * step) {
                // Each 100dp segment is an up-hump then a down-hump, with control points 60dp off
                // the centre line, so one row reads as a continuous wave.
                Path wave = new Path();
                wave.moveTo(bounds.left, y);
                for (float x = bounds.left; x < bounds.right; x += 100 * step) {
                    wave.cubicTo(x + 20 * step, y - 60 * step, x + 30 * step, y - 60 * step, x + 50 * step, y);
                    wave.cubicTo(x + 70 * step, y + 60 * step, x + 80 * step, y + 60 * step, x + 100 * step, y);
                }
                canvas.drawPath(wave, paint);
            }
            canvas.restore();
            // The border is drawn after restore so that it is not clipped; the 0.5dp inset keeps
            // the 1dp stroke inside the bounds.
            if (popup) {
                // hairline border around the popup plate
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(context, 1));
                paint.setColor(dark(context) ? 0xff314251 : 0xffb8cedd);
                paint.setAlpha(alpha);
                RectF line = new RectF(bounds);
                line.inset(dp(context, .5f), dp(context, .5f));
                if (corners != null) { Path border = new Path(); border.addRoundRect(line, corners, Path.Direction.CW); canvas.drawPath(border, paint); }
                else canvas.drawRoundRect(line, radius, radius, paint);
            }
            // The paint is shared across draws, so style and alpha are reset to a known state for
            // the next pass.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }
        /**
         * getOpacity reports OPAQUE because the base fill covers the full bounds with an opaque
         * colour.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    }

    // Download Manager hero backdrop: a horizontal colour blend with a faint
    // diagonal ripple on the left, cached per size and theme
    static final class HeroNative extends View {
        final Context context;
        /**
         * field holds the cached backdrop; fieldDark records the theme it was built for, so a
         * theme change triggers a rebuild.
         */
        Bitmap field;
        boolean fieldDark;
        HeroNative(Context context) { super(context); this.context = context; }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // A new size invalidates the cached field; it is rebuilt lazily in the next onDraw at
            // the new dimensions.
            field = null;
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Under 2 px in either axis there is nothing useful to draw, and this also guarantees
            // w - 1 is at least 1 in the blend below.
            if (w < 2 || h < 2) return;
            boolean dark = dark(context);
            // Scales the ripple to the view height relative to 218 px; for example, h = 327 gives
            // s = 1.5 and a 55.5 px wavelength.
            float s = h / 218f;
            int light = dark ? 0xff172631 : 0xfffeffff;
            int deep = dark ? 0xff050909 : 0xff609bb0;
            if (field == null || fieldDark != dark) {
                fieldDark = dark;
                field = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                int[] px = new int[w * h];
                // Projects each pixel onto the 150 degree direction (ux about -0.866, uy 0.5);
                // pixels with equal projection share a ripple phase, so the bands run diagonally.
                double ux = Math.cos(Math.toRadians(150)), uy = Math.sin(Math.toRadians(150));
                double wl = s * 37.0;
                double amp = dark ? 3.13 : 2.92;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // deep colour and ripple fade out over the left 65% of the width
                        float t = (float) Math.pow(Math.max(0f, 1f - (w > 1 ? x / (float) (w - 1) : 0f) / 0.65f), 1.5);
                        // t is the share of the deep colour: 1 at x = 0 and 0 from 65% of the
                        // width onward. With w = 1001 and x = 325, the ratio 0.325/0.65 is 0.5, so
                        // t is 0.5^1.5, about 0.354, and the pixel is about 35% deep, 65% light.
                        float a00 = 1f - t, b00 = 1f - a00;
                        // The ripple scales with t as well, so it vanishes where the blend turns
                        // fully light; at t = 1 it adds at most plus or minus 3 in each channel.
                        int wave = (int) Math.round(t * amp * Math.sin(2 * Math.PI * (x * ux + y * uy) / wl - 2.193));
                        // Each channel is rounded, offset by the ripple and clamped to 0..255, so
                        // the ripple cannot wrap a channel past black or white.
                        int r = Math.max(0, Math.min(255, (int) (Color.red(light) * a00 + Color.red(deep) * b00 + .5f) + wave));
                        int g = Math.max(0, Math.min(255, (int) (Color.green(light) * a00 + Color.green(deep) * b00 + .5f) + wave));
                        int bb = Math.max(0, Math.min(255, (int) (Color.blue(light) * a00 + Color.blue(deep) * b00 + .5f) + wave));
                        px[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | bb;
                    }
                }
                // Stride w matches the row-major layout of px, in which index y*w + x is pixel (x,
                // y).
                field.setPixels(px, 0, w, 0, 0, w, h);
            }
            canvas.drawBitmap(field, 0, 0, null);
        }
    }

    // flat heroes' title: the wordmark followed by the page name in the
    // theme's title colour, centred as one unit, with a top-down sheen
    static final class HeroTitle extends View {
        final int heroIndex;
        /**
         * Separate paints for the label, the bitmap mark and the sheen, so their shader and
         * xfermode settings cannot leak into one another.
         */
        final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Paint wordmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap wordmark;
        final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
        HeroTitle(Context context, int heroIndex) {
            super(context);
            this.heroIndex = heroIndex;
            titlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            // Unlike accent(), this indexes the title tables without clamping, so heroIndex must
            // be 0..18.
            titlePaint.setColor(dark(context) ? TITLE_NIGHT[heroIndex] : TITLE_DAY[heroIndex]);
            // The wordmark resource depends on the theme at construction time; a decode failure
            // leaves it null, and onDraw then draws nothing.
            wordmark = BitmapFactory.decodeResource(context.getResources(),
                    dark(context) ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark);
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w < 2 || h < 2 || wordmark == null) return;
            String name = heroName(heroIndex);
            if (name.isEmpty()) return;
            float dp = getResources().getDisplayMetrics().density;
            // the wordmark box is 17dp tall; only its top 134/199 rows are drawn
            float markBox = 17 * dp;
            // 0.67336684 is 134/199, so the drawn height covers exactly the cropped rows; the
            // width still uses the full bitmap's aspect at the 17dp box height.
            float mH = 0.67336684f * markBox;
            float mW = markBox * wordmark.getWidth() / wordmark.getHeight();
            float gap = 6 * dp;
            float labelSize = 13.5f * dp;
            titlePaint.setTextSize(labelSize);
            float labelW = titlePaint.measureText(name);
            float unitW = mW + gap + labelW;
            float width = w;
            // long names shrink the whole unit to stay clear of the buttons
            float maxUnit = width - dp * 132;
            // Only the mark and the label shrink; the 6dp gap stays fixed. For example, at density
            // 3 with w = 1080, maxUnit is 684 px, and a 760 px unit scales by 0.9.
            if (unitW > maxUnit && unitW > 0) {
                float scale = maxUnit / unitW;
                mH *= scale;
                mW *= scale;
                titlePaint.setTextSize(labelSize * scale);
                unitW = mW + gap + labelW * scale;
            }
            float unitLeft = (width - unitW) / 2f;
            float centerY = h * 0.5f;
            Paint.FontMetrics fm = titlePaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent puts the text's
            // vertical middle on centerY, level with the centre of the mark.
            float baseline = centerY - (fm.ascent + fm.descent) / 2f;
            float halfMark = mH / 2f;
            float markBottom = centerY + halfMark;
            float markTop = centerY - halfMark;
            // The layer bounds are the union of the mark's and the text's vertical extents across
            // the unit's width.
            RectF unit = new RectF(unitLeft, Math.min(markTop, fm.ascent + baseline), unitW + unitLeft,
                    Math.max(markBottom, fm.descent + baseline));
            // The offscreen layer holds only the mark and the text, so the SRC_ATOP sheen below
            // lands on those pixels alone instead of tinting the hero art underneath.
            int layer = canvas.saveLayer(unit, null);
            float markRight = mW + unitLeft;
            canvas.drawBitmap(wordmark, new Rect(0, 0, wordmark.getWidth(), (int) (wordmark.getHeight() * 134f / 199f)),
                    new RectF(unitLeft, markTop, markRight, markBottom), wordmarkPaint);
            canvas.drawText(name, markRight + gap, baseline, titlePaint);
            // white sheen over the top of the drawn mark and title only
            gloss.setShader(new LinearGradient(0, unit.top, 0, unit.top + unit.height() * 0.58f,
                    0x26ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
            gloss.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(unit.left, unit.top, unit.right, unit.height() * 0.58f + unit.top, gloss);
            gloss.setXfermode(null);
            gloss.setShader(null);
            // Restoring composites the layer, with its sheen, back onto the hero.
            canvas.restoreToCount(layer);
        }
    }

    // light rim stroke drawn as the inset hero card's foreground
    static final class HeroRim extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Context context;
        HeroRim(Context context) { this.context = context; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            // A 1dp inset with a 2dp stroke keeps the stroke inside the bounds, and the 19dp
            // radius keeps it concentric with the content's 20dp outline.
            rect.inset(dp(context, 1), dp(context, 1));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            // Three colours with null positions are spaced evenly: top, middle and bottom of the
            // rim.
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    new int[]{dark(context) ? 0xaa8ebccd : 0xeeffffff,
                            dark(context) ? 0xaa456379 : 0xccb8cedd,
                            dark(context) ? 0x887694aa : 0xddd5eaf2},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dp(context, 19), dp(context, 19), paint);
            paint.setShader(null);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    }

    // glossy popup surface: the accent pattern under a top sheen and a gradient rim
    static final class GlossCard extends Drawable implements Gloss.Marked {
        /**
         * base draws the fill and pattern; flat and topOnly here must be mirrored onto base by
         * whoever sets them, as the surface factories do.
         */
        final Pattern base;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Context context;
        boolean flat;
        boolean topOnly;
        /**
         * Width -1 and a null gradientFill force the first draw to build the shaders and clip
         * path.
         */
        int cachedWidth = -1, cachedHeight = -1, cachedLeft, cachedTop;
        boolean cachedDark;
        Path clipPath;
        LinearGradient gradientFill;
        LinearGradient strokeGradient;
        GlossCard(Context context, int heroIndex) {
            this(context, heroIndex, false);
        }
        /**
         * plain goes to the base Pattern, which then draws its strokes at zero alpha.
         */
        GlossCard(Context context, int heroIndex, boolean plain) {
            this.context = context; base = new Pattern(context, heroIndex, true); base.plain = plain;
        }
        @Override public void draw(Canvas canvas) {
            // The base is re-bounded on every draw so that it always matches this card's current
            // bounds.
            base.setBounds(getBounds());
            base.draw(canvas);
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            float radius = flat ? 0 : dp(context, 20);
            // shaders and clip path are rebuilt only when size, position or theme change
            if (gradientFill == null || cachedWidth != (int) rect.width()
                    || cachedHeight != (int) rect.height() || cachedDark != dark(context)
                    || cachedLeft != bounds.left || cachedTop != bounds.top) {
                cachedLeft = bounds.left; cachedTop = bounds.top;
                cachedWidth = (int) rect.width();
                cachedHeight = (int) rect.height();
                cachedDark = dark(context);
                // Sheen stops: bright at the top, nearly clear by 28%, clear at 65%, and a faint
                // tint at the bottom.
                gradientFill = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[]{dark(context) ? 0x24ffffff : 0x77ffffff, 0x06ffffff, 0x00000000,
                                dark(context) ? 0x16000000 : 0x0d5b8cac},
                        new float[]{0f, .28f, .65f, 1f}, Shader.TileMode.CLAMP);
                strokeGradient = new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[]{dark(context) ? 0x3d8cc9de : 0x66ffffff,
                                dark(context) ? 0x99314251 : 0x99b8cedd,
                                dark(context) ? 0x297eb1cc : 0x73cadfe7},
                        null, Shader.TileMode.CLAMP);
                // The clip path is reused and rewound rather than reallocated each time the cache
                // is rebuilt.
                if (clipPath == null) clipPath = new Path();
                clipPath.rewind();
                if (flat) {
                    clipPath.addRect(rect, Path.Direction.CW);
                } else if (topOnly) {
                    float[] sheetCorners = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                    clipPath.addRoundRect(rect, sheetCorners, Path.Direction.CW);
                } else {
                    clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
                }
            }
            // The fill and the rim are clipped to the card's shape so that the sheen cannot paint
            // square corners outside a rounded card.
            int clip = canvas.save();
            canvas.clipPath(clipPath);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(gradientFill);
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            RectF line = new RectF(rect);
            line.inset(dp(context, .5f), dp(context, .5f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1));
            paint.setShader(strokeGradient);
            if (flat) {
                canvas.drawRect(line, paint);
            } else if (topOnly) {
                Path strokePath = new Path();
                float[] sheetCorners = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                strokePath.addRoundRect(line, sheetCorners, Path.Direction.CW);
                canvas.drawPath(strokePath, paint);
            } else {
                canvas.drawRoundRect(line, radius, radius, paint);
            }
            paint.setShader(null);
            canvas.restoreToCount(clip);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Used by setClipToOutline and elevation shadows; topOnly is not consulted here, so a
         * sheet's outline is rounded at all four corners.
         */
        @Override public void getOutline(Outline outline) {
            if (flat) {
                outline.setRect(getBounds());
            } else {
                outline.setRoundRect(getBounds(), dp(context, 20));
            }
        }
        /**
         * Alpha reaches only the base pattern; the sheen and rim keep their own alpha, and the
         * empty setColorFilter means colour filters have no effect.
         */
        @Override public void setAlpha(int alpha) { base.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) {}
    }

    // GlossCard variant that is always rounded
    static final class GlossCardLight extends Drawable implements Gloss.Marked {
        final Pattern base;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Context context;
        boolean topOnly;
        int cachedWidth = -1, cachedHeight = -1, cachedLeft, cachedTop;
        boolean cachedDark;
        Path clipPath;
        LinearGradient gradientFill;
        LinearGradient strokeGradient;
        GlossCardLight(Context context, int heroIndex, boolean plain) {
            this.context = context; base = new Pattern(context, heroIndex, true); base.plain = plain;
        }
        @Override public void draw(Canvas canvas) {
            base.setBounds(getBounds());
            base.draw(canvas);
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            // The radius is fixed at 20dp, the same value getOutline reports.
            float radius = dp(context, 20);
            if (gradientFill == null || cachedWidth != (int) rect.width()
                    || cachedHeight != (int) rect.height() || cachedDark != dark(context)
                    || cachedLeft != bounds.left || cachedTop != bounds.top) {
                cachedLeft = bounds.left; cachedTop = bounds.top;
                cachedWidth = (int) rect.width();
                cachedHeight = (int) rect.height();
                cachedDark = dark(context);
                gradientFill = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[]{dark(context) ? 0x24ffffff : 0x77ffffff, 0x06ffffff, 0x00000000,
                                dark(context) ? 0x16000000 : 0x0d5b8cac},
                        new float[]{0f, .28f, .65f, 1f}, Shader.TileMode.CLAMP);
                strokeGradient = new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[]{dark(context) ? 0x3d8cc9de : 0x66ffffff,
                                dark(context) ? 0x99314251 : 0x99b8cedd,
                                dark(context) ? 0x297eb1cc : 0x73cadfe7},
                        null, Shader.TileMode.CLAMP);
                if (clipPath == null) clipPath = new Path();
                clipPath.rewind();
                // Only topOnly alters the shape; the clip path is otherwise a full rounded rect.
                if (topOnly) {
                    float[] sheetCorners = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                    clipPath.addRoundRect(rect, sheetCorners, Path.Direction.CW);
                } else {
                    clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
                }
            }
            int clip = canvas.save();
            canvas.clipPath(clipPath);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(gradientFill);
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            RectF line = new RectF(rect);
            line.inset(dp(context, .5f), dp(context, .5f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1));
            paint.setShader(strokeGradient);
            if (topOnly) {
                Path strokePath = new Path();
                float[] sheetCorners = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                strokePath.addRoundRect(line, sheetCorners, Path.Direction.CW);
                canvas.drawPath(strokePath, paint);
            } else {
                canvas.drawRoundRect(line, radius, radius, paint);
            }
            paint.setShader(null);
            canvas.restoreToCount(clip);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Always a 20dp rounded rect, whatever topOnly is set to.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), dp(context, 20));
        }
        /**
         * As in GlossCard, alpha is forwarded to the base pattern only.
         */
        @Override public void setAlpha(int alpha) { base.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) {}
    }
}
