/*
 * Builds a searchable list of the user's open tabs, history, bookmarks, notes, workspaces,
 * research, watched pages with their missions, and some downloads, reading MainActivity state
 * afresh on every call with no cache. related and search each call build and filter its result.
 * Each Entry carries a Runnable that reopens its item through the activity. Privacy switches are
 * read inside build, so both queries return nothing while the index is off or a private or locked
 * state is active.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Index {
    final MainActivity activity;
    public static class Entry {
        /**
         * Fields default to empty strings so hay and the filters never see null; search treats a
         * date of 0 as undated.
         */
        public String type, title = "", url = "", source = "", workspace = "", path = "", mime = ""; public long date;
        public List<String> tags = new ArrayList<>(); public Runnable open;
        /**
         * One lowercase string that search tokens are matched against as substrings. The tag list
         * is appended in its bracketed toString form, which makes note text stored as a tag
         * searchable.
         */
        String hay() { return (title + " " + url + " " + path + " " + type + " " + source + " " + workspace + " " + tags).toLowerCase(Locale.ROOT); }
    }
    Index(MainActivity valueActivity) { activity = valueActivity; }
    List<Entry> build() {
        List<Entry> valueOut = new ArrayList<>();
        // Returns an empty list when private mode, an incognito current tab, the lock screen or
        // the kIndexOn switch forbids indexing, or when there are no tabs.
        if (activity.privateWorldActive || activity.tabs.isEmpty() || activity.tab().incognito || activity.lockShowing || !activity.sp.getBoolean("kIndexOn", true)) return valueOut;
        // Any throwable from a source ends collection early and keeps the entries gathered before
        // it.
        try {
            for (int valueIndex = 0; valueIndex < activity.tabs.size(); valueIndex++) {
                MainActivity.Tab valueTab = activity.tabs.get(valueIndex); if (valueTab.incognito) continue;
                Entry valueEntry = makeEntry("Tab", valueTab.title, valueTab.url, valueTab.lastActive, "open tabs");
                if (!valueTab.group.isEmpty()) valueEntry.tags.add(valueTab.group);
                // The position is looked up only when the entry is opened, because the tab may
                // have moved, closed or turned incognito after the list was built.
                valueEntry.open = () -> { int valuePosition = activity.tabs.indexOf(valueTab); if (valuePosition >= 0 && !valueTab.incognito) activity.showTab(valuePosition); };
                valueOut.add(valueEntry);
            }
            String[][] valueSources = {{"history", "History"}, {"bookmarks", "Bookmark"}};
            // Walks each array from its last element backwards, so hitting the cap drops the
            // earliest elements. The 6000 cap counts everything gathered so far, tabs included,
            // and it limits only these two sources.
            for (String[] valueSource : valueSources) { JSONArray valueArray = activity.arr(valueSource[0]); for (int valueIndex = valueArray.length() - 1; valueIndex >= 0 && valueOut.size() < 6000; valueIndex--) { JSONObject valueJson = valueArray.optJSONObject(valueIndex); if (valueJson == null) continue; String valueUrl = valueJson.optString("url"); Entry valueEntry = makeEntry(valueSource[1], valueJson.optString("title"), valueUrl, valueJson.optLong("t", 0), valueSource[0]); valueEntry.open = () -> activity.openInNewTab(valueUrl, false); valueOut.add(valueEntry); } }
            // An untitled note uses its text as the title; the text is also kept as a tag so that
            // hay includes it.
            JSONArray valueNotes = activity.arr("notes"); for (int valueIndex = 0; valueIndex < valueNotes.length(); valueIndex++) { JSONObject valueJson = valueNotes.optJSONObject(valueIndex); if (valueJson == null) continue; Entry valueEntry = makeEntry("Note", valueJson.optString("title").isEmpty() ? valueJson.optString("text") : valueJson.optString("title"), valueJson.optString("url"), valueJson.optLong("t", 0), "notes"); valueEntry.tags.add(valueJson.optString("text")); valueEntry.open = () -> activity.st().notes(); valueOut.add(valueEntry); }
            JSONArray valueSpaces = activity.arr("workspaces"); for (int valueIndex = 0; valueIndex < valueSpaces.length(); valueIndex++) { JSONObject valueJson = valueSpaces.optJSONObject(valueIndex); Entry valueEntry = makeEntry("Workspace", valueJson.optString("name"), "", 0, "workspaces"); valueEntry.workspace = valueJson.optString("name"); valueEntry.tags.add((valueJson.optJSONArray("tabs") == null ? 0 : valueJson.optJSONArray("tabs").length()) + " tabs"); valueEntry.open = () -> activity.t10().workspaces(); valueOut.add(valueEntry); }
            JSONArray valueResearch = activity.arr("research"); for (int valueIndex = 0; valueIndex < valueResearch.length(); valueIndex++) { JSONObject valueJson = valueResearch.optJSONObject(valueIndex); Entry valueEntry = makeEntry("Research", valueJson.optString("topic"), "", valueJson.optLong("t", 0), "research"); valueEntry.workspace = valueJson.optString("topic"); valueEntry.open = () -> activity.t13().research(); valueOut.add(valueEntry); }
            // Each watch yields two entries, a Watched page dated by "last" and a Mission dated by
            // "t", and they open different screens.
            JSONArray valueWatches = activity.arr("watches"); for (int valueIndex = 0; valueIndex < valueWatches.length(); valueIndex++) { JSONObject valueJson = valueWatches.optJSONObject(valueIndex); Entry valueEntry = makeEntry("Watched page", valueJson.optString("title"), valueJson.optString("url"), valueJson.optLong("last", 0), "watches"); valueEntry.open = () -> activity.t13().watches(); valueOut.add(valueEntry); Entry valueMission = makeEntry("Mission", valueJson.optString("title"), valueJson.optString("url"), valueJson.optLong("t", 0), "existing watches mission record"); valueMission.open = () -> activity.t18().missions(); valueOut.add(valueMission); }
            // Lists only downloads whose priv flag is false and whose status equals 3. The page
            // URL is preferred over the file URL, and the category doubles as path, which search's
            // video and image filters compare against.
            for (DlCore.Item valueDownload : DlEngine.get(activity).all()) if (!valueDownload.priv && valueDownload.status == 3) { Entry valueEntry = makeEntry("Download", valueDownload.name, valueDownload.pageUrl.isEmpty() ? valueDownload.url : valueDownload.pageUrl, valueDownload.created, "downloads"); valueEntry.mime = valueDownload.mime == null ? "" : valueDownload.mime; valueEntry.path = valueDownload.category; valueEntry.tags.add(valueDownload.category); valueEntry.open = () -> activity.dl().open(valueDownload); valueOut.add(valueEntry); }
        } catch (Throwable valueIgnored) {}
        // The switch is read again after collecting, so turning it off while collecting still
        // yields an empty list.
        if (!activity.sp.getBoolean("kIndexOn", true)) return new ArrayList<>();
        // Per-type exclusions: a true kEx_<type> preference, such as kEx_Download, removes every
        // entry of that type.
        Iterator<Entry> valueHiddenIterator = valueOut.iterator(); while (valueHiddenIterator.hasNext()) if (activity.sp.getBoolean("kEx_" + valueHiddenIterator.next().type, false)) valueHiddenIterator.remove();
        return valueOut;
    }
    /**
     * Rebuilds the index and skips the current entry and any other with the same title and type.
     * It keeps entries on the same non-empty host or in the same non-empty workspace, in build
     * order, until valueLimit is reached.
     */
    List<Entry> related(Entry valueCurrent, int valueLimit) {
        List<Entry> valueOut = new ArrayList<>(); String valueHost = activity.hostOf(valueCurrent.url);
        for (Entry valueEntry : build()) { if (valueEntry == valueCurrent || valueEntry.title.equals(valueCurrent.title) && valueEntry.type.equals(valueCurrent.type)) continue; boolean valueMatch = !valueHost.isEmpty() && valueHost.equals(activity.hostOf(valueEntry.url)) || !valueCurrent.workspace.isEmpty() && valueCurrent.workspace.equals(valueEntry.workspace); if (valueMatch) valueOut.add(valueEntry); if (valueOut.size() >= valueLimit) break; }
        return valueOut;
    }
    Entry makeEntry(String valueType, String valueTitle, String valueUrl, long valueDate, String valueSource) {
        Entry valueResult = new Entry(); valueResult.type = valueType; valueResult.title = valueTitle == null ? "" : valueTitle; valueResult.url = valueUrl == null ? "" : valueUrl; valueResult.date = valueDate; valueResult.source = valueSource; return valueResult;
    }
    /**
     * The nine type labels that build assigns, in build order.
     */
    static final String[] TYPES = {"Tab", "History", "Bookmark", "Note", "Workspace", "Research", "Watched page", "Mission", "Download"};
    List<Entry> search(String valueQuery, int valueLimit) {
        String valueQ = valueQuery.toLowerCase(Locale.ROOT); long valueStart = 0, valueEnd = Long.MAX_VALUE;
        Calendar valueCal = Calendar.getInstance(); valueCal.set(Calendar.HOUR_OF_DAY, 0); valueCal.set(Calendar.MINUTE, 0); valueCal.set(Calendar.SECOND, 0); long valueToday = valueCal.getTimeInMillis();
        // Only the first matching time phrase applies, and it is removed from the query. Yesterday
        // or kal covers the day before today's local midnight up to it; today or aaj covers
        // midnight onward; last week and last month reach 7 and 30 days back.
        if (valueQ.matches(".*\\b(yesterday|kal)\\b.*")) { valueStart = valueToday - 86_400_000L; valueEnd = valueToday; valueQ = valueQ.replaceAll("\\b(yesterday|kal)\\b", " "); }
        else if (valueQ.matches(".*\\b(today|aaj)\\b.*")) { valueStart = valueToday; valueQ = valueQ.replaceAll("\\b(today|aaj)\\b", " "); }
        else if (valueQ.contains("last week")) { valueStart = valueToday - 7L * 86_400_000L; valueQ = valueQ.replace("last week", " "); }
        else if (valueQ.contains("last month")) { valueStart = valueToday - 30L * 86_400_000L; valueQ = valueQ.replace("last month", " "); }
        // A pdf, video or image word sets a file-type filter, and the word is then removed;
        // singular or plural forms count, and photos or screenshots count as image.
        String valueType = valueQ.matches(".*\\b(pdfs?)\\b.*") ? "pdf" : valueQ.matches(".*\\b(videos?)\\b.*") ? "video" : valueQ.matches(".*\\b(images?|photos?|screenshots?)\\b.*") ? "image" : null;
        if (valueType != null) valueQ = valueQ.replaceAll("\\b(pdfs?|videos?|images?|photos?|screenshots?)\\b", " ");
        // Filler words are dropped, and punctuation other than dots becomes spaces. For example,
        // "show my pdf downloaded yesterday" leaves no tokens and lists every entry from yesterday
        // mentioning pdf.
        valueQ = valueQ.replaceAll("\\b(show|find|search|open|my|me|the|a|an|about|for|of|downloaded|downloads?|files?|please|dikhao|dhundo|mere|meri|wala|wali|containing|with|all|recent|recently)\\b", " ").replaceAll("[^\\p{L}\\p{N}\\s.]", " ").trim();
        String[] valueTokens = valueQ.isEmpty() ? new String[0] : valueQ.split("\\s+"); List<Entry> valueOut = new ArrayList<>();
        for (Entry valueEntry : build()) {
            // An undated entry passes only when no time phrase has set a start.
            if (valueEntry.date > 0 && (valueEntry.date < valueStart || valueEntry.date > valueEnd) || valueEntry.date == 0 && valueStart > 0) continue;
            // The type filter checks title, URL and mime; for video and image it also checks path,
            // which holds a download's category.
            if (valueType != null) { String valueLower = (valueEntry.title + " " + valueEntry.url + " " + valueEntry.mime).toLowerCase(Locale.ROOT); if (valueType.equals("pdf") && !valueLower.contains(".pdf") && !valueLower.contains("pdf")) continue; if (valueType.equals("video") && !valueEntry.path.equals("Video") && !valueEntry.mime.startsWith("video") && !valueLower.contains(".mp4") && !valueLower.contains("video")) continue; if (valueType.equals("image") && !valueEntry.path.equals("Image") && !valueEntry.mime.startsWith("image") && !valueLower.matches(".*\\.(png|jpe?g|webp|gif).*")) continue; }
            // Every remaining token must appear somewhere in hay; with no tokens, every entry
            // passes.
            String valueText = valueEntry.hay(); boolean valueAll = true; for (String valueToken : valueTokens) if (!valueText.contains(valueToken)) { valueAll = false; break; }
            if (valueAll) valueOut.add(valueEntry);
        }
        // Newest first; the limit is applied as a sublist view of the sorted results.
        Collections.sort(valueOut, (valueFirst, valueSecond) -> Long.compare(valueSecond.date, valueFirst.date)); return valueOut.size() > valueLimit ? valueOut.subList(0, valueLimit) : valueOut;
    }
}
