/*
 * Draws named line icons in an Android View by scaling a 24-unit square grid to fit the padded
 * content area and centering it there. onDraw sets up one shared Paint (color, stroke width, round
 * caps and joins) and passes it to the static draw dispatcher, which picks the geometry by name.
 * Optional passes run first: a translucent offset copy for the shadow, then a wider keyline
 * stroke, and the real stroke paints last. The chainable setters change the name, color, width or
 * shadow flag, and desc turns the name into an accessibility label. Names starting with "t:" or
 * "s:" render as text, and a few glyphs come from path data parsed once in a nested holder class.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.graphics.PathParser;

/**
 * Vector icon drawn directly on a Canvas with strokes — crisp at any size.
 * All glyphs are laid out on a 24×24 grid and share one stroke style.
 */
public class IconView extends View {
    /**
     * Reused on every frame instead of being allocated per draw. onDraw sets color, style, width,
     * cap, join and shader before each use, so nothing left by an earlier frame or keyline pass
     * carries into the next one.
     */
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Key that draw and desc switch on. When it is null, nothing is painted and the label becomes
     * "Control".
     */
    String name;
    int color;
    /**
     * Applied after canvas.scale, so the width is in grid units, not pixels. For example, a 48 px
     * content square gives s = 2, and a width of 1.7 then strokes at 3.4 px.
     */
    float strokeW = 1.7f;
    boolean glyphShadow;  // soft dark lift under the glyph
    /**
     * Tested against 0 in onDraw, so fully transparent black means no keyline. Any other ARGB
     * value draws a band 1.8 grid units wider than the stroke.
     */
    int outlineColor;     // optional keyline drawn under the glyph (0=none)

    /** Optional dark lift behind the glyph. */
    public IconView shadow(boolean on) { glyphShadow = on; return this; }

    /**
     * The label is set right away, so accessibility services can read it before the first draw. No
     * invalidate is needed because nothing has been drawn yet.
     */
    public IconView(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        setContentDescription(desc(name));
    }

    /**
     * Name and color change together with the label. invalidate schedules a fresh onDraw, so a
     * view already on screen switches glyphs on its next frame.
     */
    public IconView set(String name, int color) {
        this.name = name;
        this.color = color;
        setContentDescription(desc(name));
        invalidate();
        return this;
    }

    /**
     * Does not call invalidate. A view already on screen keeps the old width until something else
     * triggers a redraw.
     */
    public IconView stroke(float widthDp) {
        this.strokeW = widthDp;
        return this;
    }

    /** Human label for accessibility (the glyph has no text to read). */
    static String desc(String n) {
        // A null name gets a generic label. Unknown names fall through to the default and return
        // null, which leaves the view with no content description.
        if (n == null) return "Control";
        switch (n) {
            case "back": return "Back";
            case "fwd": return "Forward";
            case "reload": return "Refresh";
            case "home": return "Home";
            case "tabs": return "Tabs";
            case "tabsq": return "Tabs";
            case "mic": return "Voice search";
            case "qr": return "QR code";
            case "speed": return "Network speed";
            case "wa": return "Status";
            case "code": return "Site scripts";
            case "menu": return "Menu";
            case "scan": return "Scan QR code";
            case "search": return "Search";
            case "clock": return "History";
            case "data": return "Data usage";
            case "play": return "Videos";
            case "videosLibrary": return "RABEX Player";
            case "historyLibrary": return "History and Bookmarks";
            case "themePalette": return "Themes";
            case "web": return "Website";
            case "download": return "Downloads";
            case "theme": return "Themes";
            case "star": return "Add bookmark";
            case "moon": case "moonFill": return "Night mode";
            case "sun": return "Day mode";
            case "incog": return "Incognito";
            case "share": return "Share";
            case "gear": return "Settings";
            case "down": return "Close menu";
            case "power": return "Exit";
            case "plus": return "Add";
            case "close": return "Close";
            case "lock": return "Secure connection";
            case "unlock": return "Connection not secure";
            case "dots": return "Page options";
            case "book": return "Reading";
            case "translate": return "Translate";
            case "monitor": return "Page monitor";
            case "file": return "File";
            case "link": return "Link";
            case "addhome": return "Add to home";
            case "ext": return "Open externally";
            case "sliders": return "Controls";
            case "find": return "Find in page";
            case "fwdarrow": return "Forward";
            case "music": return "Audio";
            case "image": return "Image";
            case "apps": return "Apps";
            case "archive": return "Archive";
            case "doc": return "Document";
            case "larrow": return "Back";
            case "trash": return "Delete";
            case "info": return "Information";
            case "up": return "Up";
            case "wifi": return "Network";
            case "playlist": return "Playlist";
            case "folderVideo": return "Video folder";
            case "key": return "Passwords";
            case "game": return "Games";
            case "insta": return "Instagram";
            case "x": return "X";
            case "amazon": return "Amazon";
            case "edit": return "Edit";
            case "cube": return "My Tools";
            case "lines": return "Menu";
            case "access": return "Accessibility";
            case "adShield": return "Ad Blocking";
            case "pause": return "Pause";
            case "pip": return "Picture in picture";
            case "rotate": return "Rotate";
            case "cc": return "Captions";
            case "vol": return "Volume";
            case "bright": return "Brightness";
            case "aspect": return "Aspect ratio";
            case "rew": return "Rewind";
            case "ffw": return "Fast forward";
            case "loop": return "Repeat";
            case "bookmark": return "Bookmark";
            case "prev": return "Previous";
            case "next": return "Next";
            case "shuffle": return "Shuffle";
            default: return null; // other glyphs stay unlabeled
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the smaller padded side so the glyph stays square. For example, a 60×40 view with 4
        // px padding on every side gives min(52, 32) = 32 and s = 32 / 24 ≈ 1.333.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float s = size / 24f;
        // Paired with the restore at the end of onDraw, so the translate and scale do not leak
        // into any drawing done after this method.
        canvas.save();
        // Centers the scaled grid in the larger padded side. With the 60×40 example, the x offset
        // is 4 + (52 − 32) / 2 = 14 and the y offset is 4 + 0 = 4.
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - 24f * s) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - 24f * s) / 2f);
        // From here on every coordinate is in 0–24 grid units. The offsets, stroke widths and text
        // sizes below all scale with the view.
        canvas.scale(s, s);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeW);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Clears any shader so the plain color set above is what paints.
        strokePaint.setShader(null);
        // Soft single-direction glyph lift: translucent dark copy offset down-right.
        if (glyphShadow) {
            // A copy, so recoloring it leaves strokePaint untouched; it keeps the same width, caps
            // and joins. The 1 / 1.5 offset is in grid units, so the shadow grows with the icon.
            Paint sh = new Paint(strokePaint);
            sh.setColor(0x66000000);
            canvas.save();
            canvas.translate(1f, 1.5f);
            draw(canvas, name, sh);
            canvas.restore();
        }
        // Keyline outline: thicker stroke in the outline color under the color
        // stroke. Same path, bolder width; the real stroke paints on top.
        if (outlineColor != 0) {
            // Painted before the main stroke. The extra 1.8 width shows about 0.9 units of outline
            // on each side of the color stroke.
            strokePaint.setColor(outlineColor);
            strokePaint.setStrokeWidth(strokeW + 1.8f);
            draw(canvas, name, strokePaint);
            // Color and width are restored so the final pass below uses the normal stroke.
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(strokeW);
        }
        // Always the last pass, so it sits on top of the shadow and the keyline.
        draw(canvas, name, strokePaint);
        canvas.restore();
    }

    static void fill(Canvas c, Paint p, Runnable path) { }

    /**
     * xy holds x,y pairs: the first pair starts the path and each later pair extends it. The path
     * stays open unless the last pair repeats the first. An odd count throws
     * ArrayIndexOutOfBoundsException on the final xy[i + 1], and an empty call fails at xy[0].
     */
    static void line(Canvas c, Paint p, double... xy) {
        Path path = new Path();
        path.moveTo((float) xy[0], (float) xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo((float) xy[i], (float) xy[i + 1]);
        c.drawPath(path, p);
    }

    /**
     * Draws the named glyph on a 24×24 grid. "t:" and "s:" prefixes draw the
     * rest of the name as sans-serif or serif text; "settingsMock:N" draws the
     * N-th mock path with a soft lift.
     */
    static void draw(Canvas c, String n, Paint p) {
        // Both the view and the fallbacks go through here, so a null name just leaves the canvas
        // blank.
        if (n == null) return;
        // The prefix checks run before the switch, so "t:x" draws the letter x as text and not the
        // "x" glyph.
        if (n.startsWith("t:")) { text(c, p, n.substring(2), false); return; }
        if (n.startsWith("s:")) { text(c, p, n.substring(2), true); return; }
        if (n.startsWith("settingsMock:")) {
            // Path strings in SVG path-data syntax, parsed by PathParser on each call. The number
            // after the prefix indexes this array.
            String[] mockPaths = {
                "M6 18C2 18 2 5 10 4C20 2 23 15 17 16H13L12 20Z M7 9h.1 M12 7h.1 M17 10h.1",
                "M3 8Q12 0 21 8 M6 12Q12 6 18 12 M9 16Q12 13 15 16 M12 19h.1",
                "M12 3L20 6V12Q20 18 12 22Q4 18 4 12V6Z M8 12l3 3 5-6",
                "M4 5h13v13H4Z M8 2h13v13",
                "M12 3v12 M7 10l5 5 5-5 M4 16v5h16v-5",
                "M5 10h4l5-5v14l-5-5H5Z M18 8q6 4 0 8",
                "M12 4h.1 M4 8h16 M12 8v7 M12 15l-5 7 M12 15l5 7 M12 8l-4 6 M12 8l4 6",
                "M10 2h4l.7 3 2.3 1.3 3-.8 2 3.5-2.3 2.2v2.6l2.3 2.2-2 3.5-3-.8-2.3 1.3L14 23h-4l-.7-3L7 18.7l-3 .8-2-3.5 2.3-2.2v-2.6L2 9l2-3.5 3 .8L9.3 5Z M12 8a4 4 0 1 0 0 8 4 4 0 1 0 0-8"
            };
            try {
                // 13 is the length of "settingsMock:", so "settingsMock:2" selects entry 2. A
                // non-numeric suffix throws NumberFormatException and an out-of-range index throws
                // ArrayIndexOutOfBoundsException. Both are RuntimeExceptions and end in the gear
                // fallback below.
                Path ip = PathParser.createPathFromPathData(mockPaths[Integer.parseInt(n.substring(13))]);
                c.save();
                // This lift is drawn whatever glyphShadow says, using the same offset and
                // translucent black as the view-level shadow.
                c.translate(1f, 1.5f);
                Paint spr = new Paint(p);
                spr.setColor(0x66000000);
                c.drawPath(ip, spr);
                c.restore();
                // Drawn after the restore, at the original position and on top of the lift.
                c.drawPath(ip, p);
            } catch (RuntimeException e) { draw(c, "gear", p); } // bad index or path: fall back to the gear
            return;
        }
        // Parsed library glyphs; fall back to a stroke glyph when parsing failed.
        if (n.equals("videosLibrary")) {
            // ALL is null when the holder's parsing failed. Reading it the first time triggers the
            // holder's class initialisation and so the one-time parse.
            if (LibraryPaths.ALL == null) { draw(c, "play", p); return; }
            // Indices are tied to the order of entries in LibraryPaths.load: 0–1 are used here,
            // 2–4 by the next case and 5 by the palette. Reordering that array changes which
            // shapes draw.
            c.drawPath(LibraryPaths.ALL[0], p);
            c.drawPath(LibraryPaths.ALL[1], p);
            return;
        }
        if (n.equals("historyLibrary")) {
            if (LibraryPaths.ALL == null) { draw(c, "clock", p); return; }
            c.drawPath(LibraryPaths.ALL[2], p);
            c.drawPath(LibraryPaths.ALL[3], p);
            c.drawPath(LibraryPaths.ALL[4], p);
            return;
        }
        if (n.equals("themePalette")) {
            if (LibraryPaths.ALL == null) { draw(c, "theme", p); return; }
            c.drawPath(LibraryPaths.ALL[5], p);
            // These are tiny stroked circles. With round caps and the default width, each appears
            // as a solid dot on the palette.
            c.drawCircle(7.65f, 10.5f, 0.6f, p);
            c.drawCircle(11.65f, 7.65f, 0.6f, p);
            c.drawCircle(15.75f, 9.65f, 0.6f, p);
            return;
        }
        // No default branch, so a name with no case draws nothing and raises no error.
        switch (n) {
            // ---- Adblock shield ----
            case "adShield": {
                Path sh = new Path();
                sh.moveTo(12, 3); sh.lineTo(20, 6); sh.lineTo(19, 14);
                sh.quadTo(17, 19, 12, 22); sh.quadTo(7, 19, 5, 14);
                sh.lineTo(4, 6); sh.close();
                c.drawPath(sh, p);
                // A single open polyline forms the check mark inside the shield outline.
                line(c, p, 8.5, 12, 11, 14.5, 15.5, 9.5);
                break;
            }
            // ---- Website globe ----
            case "web":
                c.drawCircle(12, 12, 9, p);
                // An oval narrower than the circle gives the meridian. The three horizontal lines
                // are latitude bands.
                c.drawOval(new RectF(7, 3, 17, 21), p);
                c.drawLine(3, 12, 21, 12, p);
                c.drawLine(5, 7, 19, 7, p);
                c.drawLine(5, 17, 19, 17, p); break;
            // ---- Back & forward & refresh & home ----
            case "larrow": line(c, p, 19, 12, 5, 12); line(c, p, 11, 6, 5, 12, 11, 18); break;
            case "fwdarrow": line(c, p, 5, 12, 19, 12); line(c, p, 13, 6, 19, 12, 13, 18); break;
            case "reload":
                // A sweep of 295° starting at 35° leaves a 65° gap. The arrowhead polyline below
                // sits at the open end.
                c.drawArc(new RectF(5.5f, 5.5f, 18.5f, 18.5f), 35, 295, false, p);
                line(c, p, 18.3, 4.2, 18.3, 9.3, 13.2, 9.3); break;
            case "home": line(c, p, 3.5, 11.5, 12, 4, 20.5, 11.5); line(c, p, 6, 10, 6, 20, 18, 20, 18, 10); line(c, p, 10, 20, 10, 14.5, 14, 14.5, 14, 20); break;
            // ---- Tabs / new tab / switch ----
            case "tabs": c.drawRoundRect(new RectF(5, 5, 19, 19), 3.5f, 3.5f, p); break;
            // Three separate polylines leave gaps in the rounded outline instead of drawing a
            // closed square.
            case "tabsq": line(c, p, 9, 4.5, 6.5, 4.5, 4.5, 6.5, 4.5, 17.5, 6.5, 19.5, 13, 19.5); line(c, p, 15, 4.5, 17.5, 4.5, 19.5, 6.5, 19.5, 9); line(c, p, 19.5, 14, 19.5, 17.5, 17.5, 19.5, 16.5, 19.5); break;
            // ---- Voice / QR / site-scripts / speed gauge / status ----
            case "mic": c.drawRoundRect(new RectF(9, 3, 15, 14), 3, 3, p); c.drawArc(new RectF(5.5f, 7, 18.5f, 18.5f), 0, 180, false, p); line(c, p, 12, 18.5, 12, 21.5); line(c, p, 9, 21.5, 15, 21.5); break;
            case "qr":
                // Top-left corners of the three finder squares, each 6.5 units wide.
                float[][] qr = {{3.5f, 3.5f}, {14f, 3.5f}, {3.5f, 14f}};
                for (float[] q : qr) {
                    c.drawRect(q[0], q[1], q[0] + 6.5f, q[1] + 6.5f, p);
                    // The inner block is inset 2.3 units and filled, using a fresh paint copy for
                    // each square.
                    Paint fq = new Paint(p); fq.setStyle(Paint.Style.FILL); c.drawRect(q[0] + 2.3f, q[1] + 2.3f, q[0] + 4.2f, q[1] + 4.2f, fq);
                }
                line(c, p, 14, 14, 17, 14, 17, 17, 20.5, 17, 20.5, 20.5, 17, 20.5);
                line(c, p, 14, 18, 14, 20.5); break;
            case "code": line(c, p, 8.5, 6.5, 3.5, 12, 8.5, 17.5); line(c, p, 15.5, 6.5, 20.5, 12, 15.5, 17.5); line(c, p, 13.5, 4.5, 10.5, 19.5); break;
            // A semicircle from 180° sweeping 180° forms the dial. The short ticks and the needle
            // from (12,17) are plain lines.
            case "speed": c.drawArc(new RectF(3.5f, 5.5f, 20.5f, 22.5f), 180, 180, false, p); line(c, p, 4.5, 17, 6.5, 17); line(c, p, 6, 10, 7.5, 11.5); line(c, p, 12, 6.5, 12, 8.5); line(c, p, 18, 10, 16.5, 11.5); line(c, p, 12, 17, 16, 12); c.drawCircle(12, 17, 1.5f, p); break;
            // A small open triangle forms the tail, and a 315° arc from 135° leaves a gap where
            // the tail meets the ring.
            case "wa": Path wap = new Path(); wap.moveTo(5.5f, 17); wap.lineTo(3.5f, 21); wap.lineTo(8.5f, 19.5f); c.drawPath(wap, p); c.drawArc(new RectF(3.5f, 3.5f, 20.5f, 20.5f), 135, 315, false, p); line(c, p, 8, 7.5, 7.5, 10, 9.5, 13.5, 13, 16, 15.5, 15.5, 16, 13.5); break;
            case "menu": line(c, p, 4.5, 6.5, 19.5, 6.5); line(c, p, 4.5, 12, 19.5, 12); line(c, p, 4.5, 17.5, 19.5, 17.5); break;
            // ---- Scan / search / history / data ----
            case "scan": line(c, p, 4, 9, 4, 4, 9, 4); line(c, p, 15, 4, 20, 4, 20, 9); line(c, p, 20, 15, 20, 20, 15, 20); line(c, p, 9, 20, 4, 20, 4, 15); line(c, p, 7.5, 12, 16.5, 12); break;
            case "search": c.drawCircle(10.5f, 10.5f, 6, p); line(c, p, 15, 15, 20, 20); break;
            case "clock": c.drawCircle(12, 12, 8.5f, p); line(c, p, 12, 7, 12, 12, 15.5f, 14); break;
            // Spokes step by π/4 (45°) and run from radius 5 to 8.8. setAlpha replaces the paint's
            // own alpha, so opacity rises from 60 at i = 0 to 228 at i = 7 whatever the color's
            // alpha was.
            case "data": for (int i = 0; i < 8; i++) { // eight spokes with rising opacity
                    double a = Math.PI * i / 4;
                    Paint seg = new Paint(p);
                    seg.setAlpha(60 + 24 * i);
                    float r0 = 5f, r1 = 8.8f;
                    c.drawLine((float) (12 + r0 * Math.cos(a)), (float) (12 + r0 * Math.sin(a)),
                            (float) (12 + r1 * Math.cos(a)), (float) (12 + r1 * Math.sin(a)), seg);
                } break;
            // ---- Player controls ----
            case "pause": Paint pf = new Paint(p); pf.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(7, 5.5f, 10.6f, 18.5f), 1.2f, 1.2f, pf); c.drawRoundRect(new RectF(13.4f, 5.5f, 17, 18.5f), 1.2f, 1.2f, pf); break;
            // A filled triangle plus a stroked bar. The braces scope nf and np so the "prev" case
            // can reuse the names.
            case "next": { Paint nf = new Paint(p); nf.setStyle(Paint.Style.FILL); Path np = new Path(); np.moveTo(6.5f, 6); np.lineTo(15, 12); np.lineTo(6.5f, 18); np.close(); c.drawPath(np, nf); line(c, p, 18, 6, 18, 18); break; }
            case "prev": { Paint nf = new Paint(p); nf.setStyle(Paint.Style.FILL); Path np = new Path(); np.moveTo(17.5f, 6); np.lineTo(9, 12); np.lineTo(17.5f, 18); np.close(); c.drawPath(np, nf); line(c, p, 6, 6, 6, 18); break; }
            case "pip":
                c.drawRoundRect(new RectF(3.5f, 5.5f, 20.5f, 18.5f), 2.4f, 2.4f, p);
                Paint pf2 = new Paint(p); pf2.setStyle(Paint.Style.FILL);
                // A filled inner rectangle in the lower right stands for the small floating
                // window.
                c.drawRoundRect(new RectF(11.5f, 11, 18, 16), 1.2f, 1.2f, pf2); break;
            case "rotate": c.drawArc(new RectF(5, 5, 19, 19), 20, 280, false, p); line(c, p, 17.5, 3.5, 17.5, 8.5, 12.5, 8.5); break;
            case "cc":
                c.drawRoundRect(new RectF(3.5f, 5.5f, 20.5f, 18.5f), 2.6f, 2.6f, p);
                line(c, p, 10, 10.3, 8.6, 9.6, 7.4, 10.6, 7.4, 13.4, 8.6, 14.4, 10, 13.7);
                line(c, p, 16.6, 10.3, 15.2, 9.6, 14, 10.6, 14, 13.4, 15.2, 14.4, 16.6, 13.7); break;
            case "vol":
                line(c, p, 4.5, 9.5, 8, 9.5, 12.5, 5.5, 12.5, 18.5, 8, 14.5, 4.5, 14.5, 4.5, 9.5);
                // Two arcs, each centered on 0° and spanning −50° to +50°, form the sound waves.
                // The larger rectangle gives the outer wave.
                c.drawArc(new RectF(11, 8, 18, 16), -50, 100, false, p);
                c.drawArc(new RectF(10, 5, 21, 19), -50, 100, false, p); break;
            // Same construction as the sun glyph: rays at 45° steps from radius 7 to 9.5 around a
            // radius-4 circle.
            case "bright": c.drawCircle(12, 12, 4, p); for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4; c.drawLine((float) (12 + 7 * Math.cos(a)), (float) (12 + 7 * Math.sin(a)), (float) (12 + 9.5 * Math.cos(a)), (float) (12 + 9.5 * Math.sin(a)), p); } break;
            case "aspect":
                c.drawRoundRect(new RectF(3.5f, 6.5f, 20.5f, 17.5f), 1.6f, 1.6f, p);
                line(c, p, 7, 10.5, 7, 9.5, 8, 9.5);
                line(c, p, 17, 13.5, 17, 14.5, 16, 14.5); break;
            // Sweeps 300° clockwise from −60°, with the arrowhead at top left.
            case "rew": c.drawArc(new RectF(5, 6, 19, 20), -60, 300, false, p); line(c, p, 6.5, 2.8, 6.5, 8, 11.7, 8); break;
            // A negative sweep runs counterclockwise, mirroring the rewind arc, with the arrowhead
            // at top right.
            case "ffw": c.drawArc(new RectF(5, 6, 19, 20), 300, -300, false, p); line(c, p, 17.5, 2.8, 17.5, 8, 12.3, 8); break;
            case "loop": line(c, p, 5, 11, 5, 8, 7, 6, 17, 6); line(c, p, 14.5, 3.5, 17, 6, 14.5, 8.5); line(c, p, 19, 13, 19, 16, 17, 18, 7, 18); line(c, p, 9.5, 15.5, 7, 18, 9.5, 20.5); break;
            case "shuffle": line(c, p, 3, 6, 6, 6, 17, 18, 21, 18); line(c, p, 18, 15, 21, 18, 18, 21); line(c, p, 3, 18, 6, 18, 9, 15); line(c, p, 14, 9, 17, 6, 21, 6, 18, 3); line(c, p, 21, 6, 18, 9); break;
            // FILL_AND_STROKE with round joins softens the triangle's corners. The fixed 1.6 width
            // ignores strokeW.
            case "play": Paint pfill = new Paint(p); pfill.setStyle(Paint.Style.FILL_AND_STROKE); pfill.setStrokeWidth(1.6f); Path pp = new Path(); pp.moveTo(9, 6.5f); pp.lineTo(9, 17.5f); pp.lineTo(18, 12); pp.close(); c.drawPath(pp, pfill); break;
            // ---- Download tray ----
            case "download": line(c, p, 12, 4.5, 12, 14.5); line(c, p, 8.2, 10.8, 12, 14.5, 15.8, 10.8); line(c, p, 5.5, 14.5, 5.5, 19, 18.5, 19, 18.5, 14.5); break;
            // ---- Themes ----
            case "theme":
                // Diagonal paint roller with zigzag nap
                c.save();
                // Rotates the whole roller −35° about the grid center. The restore after drawing
                // keeps later shapes unrotated.
                c.rotate(-35, 12, 12);
                Path nap = new Path();
                nap.moveTo(3.5f, 7.8f);
                boolean up = true;
                // The top edge gets 8 zigzag points at x = 5.5, 7.5, … 19.5, alternating between y
                // 6.4 and 8.2. After 8 toggles, up is true again for the bottom edge.
                for (float x = 5.5f; x <= 20.5f; x += 2f) {
                    nap.lineTo(x, up ? 6.4f : 8.2f);
                    up = !up;
                }
                nap.lineTo(20.5f, 16.2f);
                // Runs back from x 18.5 to 4.5 (8 points) between y 17.6 and 15.8. close() then
                // joins back to the start at (3.5, 7.8).
                for (float x = 18.5f; x >= 3.5f; x -= 2f) {
                    nap.lineTo(x, up ? 17.6f : 15.8f);
                    up = !up;
                }
                nap.close();
                c.drawPath(nap, p);
                c.restore();
                break;
            // ---- Star add/bookmark ----
            case "star":
                Path sp = new Path();
                // Outer radius 9 and inner radius 4.2, centered slightly low at y 12.6.
                double cx = 12, cy = 12.6, r1 = 9, r2 = 4.2f;
                for (int i = 0; i < 10; i++) {
                    // Ten vertices, 36° apart, starting at −90° so the first outer point is at the
                    // top, (12, 3.6). Even i uses the outer radius and odd i the inner one.
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    double rr = (i % 2 == 0) ? r1 : r2;
                    float px = (float) (cx + rr * Math.cos(a));
                    float py = (float) (cy + rr * Math.sin(a));
                    if (i == 0) sp.moveTo(px, py); else sp.lineTo(px, py);
                }
                sp.close();
                c.drawPath(sp, p);
                // The two short lines draw a plus inside the star.
                line(c, p, 12, 9.8f, 12, 14.8f);
                line(c, p, 9.5f, 12.3f, 14.5f, 12.3f);
                break;
            case "bookmark": line(c, p, 7, 4, 17, 4, 17, 20.5, 12, 16.5, 7, 20.5, 7, 4); break;
            case "moon":
            case "moonFill":
                Path moon = new Path();
                moon.addCircle(12, 12, 8.5f, Path.Direction.CW);
                Path bite = new Path();
                bite.addCircle(16.5f, 8.5f, 7, Path.Direction.CW);
                Path cres = new Path();
                // Subtracting the offset bite circle from the full disc leaves the crescent
                // outline.
                cres.op(moon, bite, Path.Op.DIFFERENCE);
                // The same crescent is stroked for "moon" and filled through a paint copy for
                // "moonFill".
                if (n.equals("moon")) c.drawPath(cres, p);
                else {
                    Paint mf = new Paint(p);
                    mf.setStyle(Paint.Style.FILL);
                    c.drawPath(cres, mf);
                }
                break;
            case "sun":
                c.drawCircle(12, 12, 4, p);
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    c.drawLine((float) (12 + 7 * Math.cos(a)), (float) (12 + 7 * Math.sin(a)),
                            (float) (12 + 9.5 * Math.cos(a)), (float) (12 + 9.5 * Math.sin(a)), p);
                }
                break;
            case "incog":
                // Filled hat, brim, two lenses with a bridge arc.
                Path hat = new Path();
                hat.moveTo(6.2f, 10.2f);
                hat.lineTo(8.4f, 4.6f);
                hat.quadTo(10.1f, 5.5f, 12f, 5.5f);
                hat.quadTo(13.9f, 5.5f, 15.6f, 4.6f);
                hat.lineTo(17.8f, 10.2f);
                hat.close();
                Paint hf = new Paint(p);
                hf.setStyle(Paint.Style.FILL);
                // The hat is filled and the brim, lenses and bridge are stroked, so only the hat
                // ignores strokeW.
                c.drawPath(hat, hf);
                line(c, p, 3.4, 10.8, 20.6, 10.8); // brim
                c.drawCircle(7.8f, 16.2f, 3.1f, p);
                c.drawCircle(16.2f, 16.2f, 3.1f, p);
                // A 140° arc from 200° curves over the gap between the lenses.
                c.drawArc(new RectF(9.8f, 14.1f, 14.2f, 17.7f), 200, 140, false, p); // bridge
                line(c, p, 3.2, 14.8, 4.8, 15.4);
                line(c, p, 19.2, 15.4, 20.8, 14.8);
                break;
            case "share": c.drawCircle(6, 12, 2.6f, p); c.drawCircle(18, 5.8f, 2.6f, p); c.drawCircle(18, 18.2f, 2.6f, p); line(c, p, 8.3, 10.8, 15.7, 7); line(c, p, 8.3, 13.2, 15.7, 17); break;
            case "gear":
                Path gp = new Path();
                boolean go = true;
                for (int i = 0; i < 8; i++) {
                    // Eight teeth, one every 45°. Each adds four points: base at ±15° on radius
                    // 6.6 and tip at ±9° on radius 8.6, so one path of 32 points traces every
                    // tooth.
                    double mid = i * 45;
                    double[] ang = {mid - 15, mid - 9, mid + 9, mid + 15};
                    float[] rad = {6.6f, 8.6f, 8.6f, 6.6f};
                    for (int k = 0; k < 4; k++) {
                        double a = Math.toRadians(ang[k]);
                        float px = (float) (12 + rad[k] * Math.cos(a));
                        float py = (float) (12 + rad[k] * Math.sin(a));
                        // go makes the very first point a moveTo. All later points, including the
                        // move between teeth, are lineTo, so the outline is continuous.
                        if (go) { gp.moveTo(px, py); go = false; } else gp.lineTo(px, py);
                    }
                }
                gp.close();
                c.drawPath(gp, p);
                // The hub circle is drawn separately, so it is not part of the tooth path.
                c.drawCircle(12, 12, 2.6f, p); break;
            // ---- Exit ----
            case "power": c.drawArc(new RectF(4, 4.5f, 20, 20.5f), -50, 280, false, p); line(c, p, 12, 2.8, 12, 11.5); break;
            // ---- Games (d-pad) ----
            case "game": c.drawRoundRect(new RectF(2.5f, 7.5f, 21.5f, 17.5f), 5, 5, p);
                // A stroked plus forms the d-pad and two filled dots form the buttons.
                line(c, p, 8, 10.5, 8, 14.5); line(c, p, 6, 12.5, 10, 12.5); Paint gdf = new Paint(p); gdf.setStyle(Paint.Style.FILL); c.drawCircle(15.5f, 11.5f, 1.1f, gdf); c.drawCircle(18, 13.8f, 1.1f, gdf); break;
            // ---- Social ----
            case "insta": c.drawRoundRect(new RectF(4, 4, 20, 20), 5.5f, 5.5f, p); c.drawCircle(12, 12, 3.8f, p); Paint idf = new Paint(p); idf.setStyle(Paint.Style.FILL); c.drawCircle(16.8f, 7.2f, 0.9f, idf); break;
            case "x": line(c, p, 6, 5, 18, 19); line(c, p, 18, 5, 6, 19); break;
            case "amazon": { // serif "a" with an orange smile arc
                // Draws a bold serif "a" through text, which also applies the lone-"a" lift.
                text(c, p, "a", true);
                Paint smile = new Paint(p);
                // The fixed color replaces whatever the passed paint carries, so even the shadow
                // pass draws this arc in this color.
                smile.setColor(0xFFFF9900);
                smile.setStrokeWidth(1.6f);
                c.drawArc(new RectF(6.5f, 9.5f, 17.5f, 19f), 20, 140, false, smile);
                break;
            }
            case "book":
                line(c, p, 12, 7, 12, 19.5f);
                line(c, p, 12, 7, 7.5, 5.2, 3.5, 5.8, 3.5, 17.2, 7.5, 16.6, 12, 19.5);
                line(c, p, 12, 7, 16.5, 5.2, 20.5, 5.8, 20.5, 17.2, 16.5, 16.6, 12, 19.5); break;
            case "translate":
                line(c, p, 3.5, 19, 8.2, 6.5, 12.9, 19);
                line(c, p, 5.2, 14.8, 11.2, 14.8);
                line(c, p, 14.5, 8.5, 21, 8.5);
                line(c, p, 17.7, 6.3, 17.7, 8.5);
                line(c, p, 15.4, 8.5, 17.5, 13.5, 20.2, 15.5);
                line(c, p, 20.3, 8.5, 18, 13.8, 14.8, 15.8); break;
            case "monitor":
                c.drawRoundRect(new RectF(3.5f, 4.5f, 20.5f, 16), 2.2f, 2.2f, p);
                line(c, p, 12, 16, 12, 20);
                line(c, p, 8, 20, 16, 20); break;
            case "file":
                line(c, p, 6.5, 3.5, 13.5, 3.5, 18, 8, 18, 20.5, 6.5, 20.5, 6.5, 3.5);
                line(c, p, 13.5, 3.5, 13.5, 8, 18, 8);
                line(c, p, 9.2, 13.2, 15.2, 13.2);
                line(c, p, 9.2, 16.6, 15.2, 16.6); break;
            case "link":
                // Both rounded links are drawn in a frame rotated −45° about the center. The
                // connector is drawn after the restore, with coordinates that already lie on the
                // diagonal.
                c.save(); c.rotate(-45, 12, 12);
                c.drawRoundRect(new RectF(2.8f, 9.3f, 13.2f, 14.7f), 2.7f, 2.7f, p);
                c.drawRoundRect(new RectF(10.8f, 9.3f, 21.2f, 14.7f), 2.7f, 2.7f, p);
                c.restore();
                line(c, p, 9.4, 14.6, 14.6, 9.4); break;
            case "addhome":
                c.drawRoundRect(new RectF(4, 4, 20, 20), 4.5f, 4.5f, p);
                line(c, p, 12, 8.2, 12, 15.8);
                line(c, p, 8.2, 12, 15.8, 12); break;
            case "ext":
                line(c, p, 14, 4, 20, 4, 20, 10);
                line(c, p, 20, 4, 11, 13);
                line(c, p, 18, 14.2, 18, 20, 4, 20, 4, 6, 9.8, 6); break;
            case "sliders":
                line(c, p, 4, 7, 20, 7);
                line(c, p, 4, 12, 20, 12);
                line(c, p, 4, 17, 20, 17);
                Paint hole = new Paint(p);
                hole.setStyle(Paint.Style.FILL);
                hole.setColor(0x00000000);
                // Stroked rings on the paint p mark each slider knob; with no fill, the track line
                // shows through.
                c.drawCircle(9, 7, 2.3f, p);
                c.drawCircle(15, 12, 2.3f, p);
                c.drawCircle(8, 17, 2.3f, p);
                break;
            case "find":
                c.drawCircle(10.5f, 10.5f, 6, p);
                line(c, p, 15, 15, 20, 20);
                line(c, p, 8, 10.5, 13, 10.5); break;
            case "music":
                line(c, p, 9, 18, 9, 5, 18, 3.5, 18, 16);
                line(c, p, 9, 9, 18, 7.5); break;
            case "image":
                line(c, p, 4.5, 5, 19.5, 5, 19.5, 19, 4.5, 19, 4.5, 5);
                line(c, p, 4.5, 16, 9.5, 11.5, 13, 15, 15.5, 12.5, 19.5, 16.5); break;
            case "apps":
                line(c, p, 6, 9, 18, 9, 18, 19, 6, 19, 6, 9);
                line(c, p, 8, 5.5, 9.5, 8);
                line(c, p, 16, 5.5, 14.5, 8); break;
            case "archive":
                line(c, p, 6.5, 3.5, 17.5, 3.5, 17.5, 20.5, 6.5, 20.5, 6.5, 3.5);
                line(c, p, 12, 3.5, 12, 12);
                line(c, p, 10, 12, 14, 12); break;
            case "doc":
                line(c, p, 6.5, 3.5, 17.5, 3.5, 17.5, 20.5, 6.5, 20.5, 6.5, 3.5);
                line(c, p, 9.2, 9, 14.8, 9);
                line(c, p, 9.2, 13, 14.8, 13); break;
            case "trash":
                line(c, p, 4.5, 6.5, 19.5, 6.5);
                line(c, p, 9, 6.5, 9, 4, 15, 4, 15, 6.5);
                line(c, p, 6.5, 6.5, 7.5, 20, 16.5, 20, 17.5, 6.5);
                line(c, p, 10.2, 10.5, 10.2, 16);
                line(c, p, 13.8, 10.5, 13.8, 16); break;
            case "cube":
                line(c, p, 12, 3, 19.5, 7.5, 19.5, 16.5, 12, 21, 4.5, 16.5, 4.5, 7.5, 12, 3);
                line(c, p, 12, 12, 12, 21);
                line(c, p, 12, 12, 4.7, 7.7);
                line(c, p, 12, 12, 19.3, 7.7); break;
            case "lines":
                line(c, p, 8, 6.5, 20, 6.5);
                line(c, p, 4, 12, 20, 12);
                line(c, p, 4, 17.5, 12, 17.5); break;
            case "back": line(c, p, 15, 5, 8, 12, 15, 19); break;
            case "fwd": line(c, p, 9, 5, 16, 12, 9, 19); break;
            case "down":
                line(c, p, 6, 9, 12, 15, 18, 9); break;
            case "plus": line(c, p, 12, 5, 12, 19); line(c, p, 5, 12, 19, 12); break;
            case "close": line(c, p, 6, 6, 18, 18); line(c, p, 18, 6, 6, 18); break;
            // ---- Lock / padlock (security indicator) ----
            case "lock": {
                Paint body = new Paint(p); body.setStyle(Paint.Style.FILL);
                c.drawRoundRect(new RectF(5.5f, 10.5f, 18.5f, 20.5f), 2.6f, 2.6f, body);
                // The top half of an ellipse forms the shackle. The polyline below adds the legs
                // and the crossbar into the body.
                c.drawArc(new RectF(8f, 3.5f, 16f, 13f), 180, 180, false, p); // shackle
                line(c, p, 8, 8.2, 8, 11, 16, 11, 16, 8.2);
                break;
            }
            case "unlock": { // open shackle over a filled body
                Paint body = new Paint(p); body.setStyle(Paint.Style.FILL);
                c.drawRoundRect(new RectF(5.5f, 10.5f, 18.5f, 20.5f), 2.6f, 2.6f, body);
                // A 140° sweep instead of 180° stops short on the right, leaving the shackle open.
                c.drawArc(new RectF(8f, 3.5f, 16f, 13f), 180, 140, false, p); // gap on the right
                line(c, p, 8, 8.2, 8, 11); // left leg only
                break;
            }
            case "dots": { // vertical kebab — page options
                Paint dm = new Paint(p); dm.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 5.5f, 1.8f, dm);
                c.drawCircle(12, 12, 1.8f, dm);
                c.drawCircle(12, 18.5f, 1.8f, dm);
                break;
            }
            case "up": line(c, p, 12, 20, 12, 4, 6, 10); line(c, p, 12, 4, 18, 10); break;
            case "wifi": // Wi-Fi fan
                for (int i = 0; i < 3; i++) {
                    int ins = 3 * i;
                    // Each ring is inset 3 units per side (i = 2 gives 9,10–15,16). A 90° sweep
                    // from 225° keeps only the upper quarter of each.
                    c.drawArc(new RectF(3 + ins, 4 + ins, 21 - ins, 22 - ins), 225, 90, false, p);
                }
                // A tiny stroked circle renders as the dot under the arcs.
                c.drawCircle(12, 16, 0.8f, p);
                break;
            case "info": {
                c.drawCircle(12, 12, 9, p);
                // A small stroked circle serves as the dot of the "i".
                c.drawCircle(12, 7.5f, 0.8f, p);
                line(c, p, 12, 11, 12, 17);
                break;
            }
            case "edit": // pencil
                line(c, p, 5, 17, 15, 5, 19, 9, 9, 20, 4, 21, 5, 17);
                line(c, p, 13, 7, 17, 11);
                break;
            case "playlist": // 3 lines + plus sign
                line(c, p, 4, 5, 16, 5);
                line(c, p, 4, 10, 16, 10);
                line(c, p, 4, 15, 11, 15);
                // Two crossing lines form the plus next to the list lines.
                line(c, p, 17, 13, 17, 21); line(c, p, 13, 17, 21, 17);
                break;
            case "folderVideo": // folder outline + play triangle
                line(c, p, 3, 7, 3, 20, 21, 20, 21, 8, 11, 8, 9, 5, 3, 5, 3, 7);
                line(c, p, 10, 12, 10, 17, 15, 14.5f, 10, 12);
                break;
            case "key": { // long-stem key — passwords
                c.drawCircle(7.0f, 8.0f, 4.0f, p);
                line(c, p, 10, 11, 20, 21);
                line(c, p, 15, 16, 18, 13);
                line(c, p, 18, 19, 21, 16);
                break;
            }
        }
    }

    /**
     * Draws text centered on the grid with a filled copy of the paint, so the color comes from the
     * caller and the caller's paint is left as it was.
     */
    static void text(Canvas c, Paint p, String s, boolean serif) {
        Paint tp = new Paint(p);
        tp.setStyle(Paint.Style.FILL);
        tp.setTextAlign(Paint.Align.CENTER);
        // A bold typeface is created on each call, either serif or sans-serif.
        tp.setTypeface(serif ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.create("sans-serif", Typeface.BOLD));
        // A single character uses size 17 and longer strings use 11, both in grid units, so "t:AB"
        // fits inside the 24-unit square.
        tp.setTextSize(s.length() > 1 ? 11f : 17f);
        Paint.FontMetrics fm = tp.getFontMetrics();
        // ascent is negative, so subtracting (ascent + descent) / 2 puts the middle of the text
        // box at y = 12. For example, ascent −16 and descent 4 give a baseline of 18.
        float baseline = 12f - (fm.ascent + fm.descent) / 2f - (s.equals("a") ? 1.5f : 0f); // vertically center; lift a lone "a"
        c.drawText(s, 12f, baseline, tp);
    }

    /**
     * A holder class: ALL is built the first time draw reads it, so the path data is parsed once
     * and shared by every view.
     */
    private static final class LibraryPaths {
        /**
         * Initialised by the JVM during class setup, which is thread-safe. The value is either six
         * parsed paths or null.
         */
        static final Path[] ALL = load();

        static Path[] load() {
            try {
                // Order matters: draw reads indices 0–1 for the video glyph, 2–4 for the history
                // glyph and 5 for the palette.
                return new Path[]{
                    PathParser.createPathFromPathData("M7 5.4h10c2.4 0 3.6 1.2 3.6 3.6v6c0 2.4-1.2 3.6-3.6 3.6H7c-2.4 0-3.6-1.2-3.6-3.6V9c0-2.4 1.2-3.6 3.6-3.6Z"),
                    PathParser.createPathFromPathData("M10.1 8.8c-.25-.15-.5 0-.5.3v5.8c0 .3.25.45.5.3l5.1-2.9c.25-.15.25-.45 0-.6Z"),
                    PathParser.createPathFromPathData("M4.7 7.8a7.8 7.8 0 1 1-.7 5.4"),
                    PathParser.createPathFromPathData("M4.7 4.3v3.5h3.5"),
                    PathParser.createPathFromPathData("M11.8 7.9v4.25l3.2 1.9"),
                    PathParser.createPathFromPathData("M12.1 3.65c-4.65 0-8.45 3.6-8.45 8.15 0 4.7 3.65 8.55 8.3 8.55 1.25 0 1.8-.9 1.25-2.05-.6-1.25.05-2.65 1.7-2.65h1.05c2.55 0 4.4-1.65 4.4-4.15 0-4.35-3.6-7.85-8.25-7.85Z")
                };
            } catch (RuntimeException | LinkageError ignored) {
                // LinkageError also covers a failure to load or link the parser class itself, not
                // just bad path data.
                return null; // callers degrade to a recognisable stroke icon
            }
        }
    }
}
