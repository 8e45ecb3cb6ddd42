/*
 * Translates English interface strings into Hindi by exact-text lookup, and falls back to the
 * English text for any other language or any string missing from the table. Callers pass the
 * English text itself as the key, so a key stops matching if any character, punctuation mark or
 * line break differs. Language codes are compared exactly, and only "en" and "hi" are accepted as
 * selectable.
 */
package com.privonex.ucturbo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members; the private constructor prevents instances.
 */
final class UiText {
    private UiText() {}

    /**
     * The comparison is case-sensitive and exact, so "EN" or "hi-IN" are not selectable.
     */
    static boolean selectable(String language) { return "en".equals(language) || "hi".equals(language); }
    /**
     * Null input returns null for every language. For "hi", text("hi", "Tabs") returns the table
     * value, but text("hi", "Tabs ") with a trailing space returns "Tabs " unchanged because no
     * key matches exactly.
     */
    static String text(String language, String english) { return english == null || !"hi".equals(language) ? english : HINDI.getOrDefault(english, english); }
    /**
     * Returns the table size for "hi" and 0 for every other code, "en" included.
     */
    static int translatedKeys(String language) { return "hi".equals(language) ? HINDI.size() : 0; }
    /**
     * Builds a new array on each call, in HashMap iteration order, which callers should not rely
     * on.
     */
    static String[] translatedKeys() { return HINDI.keySet().toArray(new String[0]); }

    // Entries without a translation keep their English text.
    private static final Map<String, String> HINDI = Collections.unmodifiableMap(new HashMap<String, String>() {{
        // Long sentence keys must equal the caller's English string exactly. If the English at a
        // call site is edited without editing this key, the lookup silently falls back to English.
        put("RABEX checks rabex.in for newer beta metadata while open, at most once every hour. You can turn automatic checks off in Settings > General. Downloading uses your data and happens only when you choose it. Size, SHA-256 and app compatibility are checked before Android asks you to install. No automatic download or installation.", "RABEX ऐप खुला होने पर updates.example पर अधिकतम हर घंटे में एक बार नए बीटा की जानकारी जाँचता है। सेटिंग्स > जनरल में अपने आप जाँच बंद कर सकते हैं। डाउनलोड आपके चुनने पर ही होगा और डेटा खर्च हो सकता है। Android के इंस्टॉल पूछने से पहले आकार, SHA-256 और ऐप की संगतता जाँची जाती है। डाउनलोड या इंस्टॉल अपने आप नहीं होता।");
        put("RABEX update available", "RABEX अपडेट उपलब्ध है");
        put("Update", "अपडेट करें");
        put("Later", "बाद में");
        // The value keeps the %s placeholder, so the lookup must run on the unformatted template
        // with formatting applied afterwards. A string that was already formatted has no matching
        // key.
        put("Beta %s is available from rabex.in. Download and installation happen only if you choose them. Your installed app and data stay in place.", "updates.example पर बीटा %s उपलब्ध है। डाउनलोड और इंस्टॉल तभी होगा जब आप चुनेंगे। आपका मौजूदा ऐप और डेटा बना रहेगा।");
        put("Automatic update checks", "अपने आप अपडेट जाँचें");
        put("Checks rabex.in while the app is open, at most once every hour. No automatic download or installation.", "ऐप खुला होने पर updates.example पर अधिकतम हर घंटे में एक बार जाँच होती है। डाउनलोड या इंस्टॉल अपने आप नहीं होता।");
        // The key contains a newline, so the caller must pass the same two-line label.
        put("History &\nBookmarks", "हिस्ट्री और\nबुकमार्क");
        put("Data Usage", "डेटा उपयोग");
        // The value equals its key, so the name shows unchanged in Hindi while still counting
        // toward translatedKeys.
        put("RABEX Player", "RABEX Player");
        put("Downloads", "डाउनलोड");
        put("Themes", "थीम");
        put("Add Bookmark", "बुकमार्क जोड़ें");
        put("Night", "रात");
        put("Day", "दिन");
        put("Refresh", "रीफ्रेश");
        put("Incognito", "गुप्त");
        put("Share", "शेयर");
        put("Settings", "सेटिंग्स");
        put("Data saver", "डेटा सेवर");
        put("Set as default browser", "डिफ़ॉल्ट ब्राउज़र बनाएँ");
        put("General", "सामान्य");
        put("Wallpaper", "वॉलपेपर");
        put("Language", "भाषा");
        put("Toolbar", "टूलबार");
        put("Ad Block", "विज्ञापन ब्लॉक");
        put("Feedback", "फ़ीडबैक");
        put("About", "जानकारी");
        put("Search engine", "सर्च इंजन");
        put("Homepage", "होमपेज");
        put("Text size", "टेक्स्ट साइज़");
        put("Theme", "थीम");
        put("Clear browsing data", "ब्राउज़िंग डेटा हटाएँ");
        put("Auto night mode", "ऑटो नाइट मोड");
        put("Swipe gestures", "स्वाइप जेस्चर");
        put("Auto-hide top bar", "टॉप बार ऑटो-हाइड");
        put("Find in page", "पेज में खोजें");
        put("Reader mode", "रीडर मोड");
        put("Translate", "अनुवाद");
        put("Desktop site", "डेस्कटॉप साइट");
        put("Mobile site", "मोबाइल साइट");
        put("Site settings", "साइट सेटिंग्स");
        put("Save as PDF", "PDF सेव करें");
        put("Copy link", "लिंक कॉपी");
        put("Add to home", "होम पर जोड़ें");
        put("Bookmark", "बुकमार्क");
        put("Open in app", "ऐप में खोलें");
        put("Forward", "आगे");
        put("New tab", "नया टैब");
        put("Close all", "सब बंद करें");
        put("Search or enter URL", "सर्च करें या URL लिखें");
        put("Privacy", "प्राइवेसी");
        put("Browsing", "ब्राउज़िंग");
        put("Back", "पीछे");
        put("Tabs", "टैब");
        put("Voice", "आवाज़");
        put("Menu", "मेनू");
    }});
}
