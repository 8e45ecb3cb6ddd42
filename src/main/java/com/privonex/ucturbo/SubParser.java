/*
 * Turns subtitle text into cues sorted by start time and finds the cue showing at a given moment.
 * parse sends ASS/SSA text to ass and reads timing lines such as SRT and WebVTT itself, both paths
 * stripping markup with clean; at then searches the sorted list.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubParser {
    public static class Cue { public long start, end; public String text; }
    /**
     * Hours are optional and the fraction takes one to three digits after a comma or dot, e.g.
     * 00:01.5 --> 00:02,250.
     */
    static final Pattern TIME = Pattern.compile(
        "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

    /**
     * Pads the fraction on the right, so "5" means 500 ms: 1:02:03,5 gives 3600000 + 120000 + 3000
     * + 500 = 3723500.
     */
    static long ms(String h, String m, String s, String ms) {
        while (ms.length() < 3) ms = ms + "0";
        return (h == null ? 0 : Long.parseLong(h)) * 3600000L
            + Long.parseLong(m) * 60000L + Long.parseLong(s) * 1000L + Long.parseLong(ms);
    }

    /**
     * Removes <...> tags and {\...} override blocks, then trims.
     */
    static String clean(String s) {
        return s.replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*\\}", "").trim();
    }

    // Parses SRT or WebVTT or ASS/SSA; returns cues sorted by start.
    public static List<Cue> parse(String text) {
        List<Cue> out = new ArrayList<Cue>();
        if (text == null) return out;
        String body = text.replace("\r", "").replace("\ufeff", "");
        if (body.contains("[Script Info]") || body.contains("Dialogue:"))
            return ass(body);
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher mt = TIME.matcher(lines[i]);
            if (!mt.find()) continue;
            Cue c = new Cue();
            c.start = ms(mt.group(1), mt.group(2), mt.group(3), mt.group(4));
            c.end = ms(mt.group(5), mt.group(6), mt.group(7), mt.group(8));
            StringBuilder sb = new StringBuilder();
            // Text runs up to the next blank line, which the outer i++ then steps past; cues whose
            // text cleans to empty are dropped.
            for (i++; i < lines.length && !lines[i].trim().isEmpty(); i++)
                sb.append(sb.length() > 0 ? "\n" : "").append(lines[i]);
            c.text = clean(sb.toString());
            if (!c.text.isEmpty()) out.add(c);
        }
        Collections.sort(out, new Comparator<Cue>() {
            public int compare(Cue a, Cue b) { return Long.compare(a.start, b.start); }
        });
        return out;
    }

    static long assTime(String t) {
        try {
            // ASS times are h:mm:ss.cc in centiseconds, so 0:01:02.50 gives 60000 + 2000 + 500 =
            // 62500; a malformed time reads as 0.
            String[] p = t.trim().split("[:.]");
            return Long.parseLong(p[0]) * 3600000L + Long.parseLong(p[1]) * 60000L
                + Long.parseLong(p[2]) * 1000L + Long.parseLong(p[3]) * 10L;
        } catch (Exception e) { return 0; }
    }

    static List<Cue> ass(String body) {
        List<Cue> out = new ArrayList<Cue>();
        for (String line : body.split("\n")) {
            if (!line.startsWith("Dialogue:")) continue;
            // A limit of ten fields keeps commas inside the text, the last field; fields 1 and 2
            // hold start and end.
            String[] f = line.substring(9).split(",", 10);
            if (f.length < 10) continue;
            Cue c = new Cue();
            c.start = assTime(f[1]);
            c.end = assTime(f[2]);
            c.text = clean(f[9].replace("\\N", "\n").replace("\\n", "\n"));
            if (!c.text.isEmpty()) out.add(c);
        }
        Collections.sort(out, new Comparator<Cue>() {
            public int compare(Cue a, Cue b) { return Long.compare(a.start, b.start); }
        });
        return out;
    }

    public static String at(List<Cue> cues, long ms) {
        // Finds the last cue starting at or before ms, then checks it and up to three earlier cues
        // for one still running; an empty list or a time before the first cue gives null.
        int lo = 0, hi = cues.size() - 1, best = -1;
        while (lo <= hi) {           // binary search: start <= ms
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).start <= ms) { best = mid; lo = mid + 1; } else hi = mid - 1;
        }
        // cues may overlap; scan a few backwards until the end passes
        for (int i = best; i >= 0 && i > best - 4; i--) {
            if (ms <= cues.get(i).end) return cues.get(i).text;
        }
        return null;
    }
}
