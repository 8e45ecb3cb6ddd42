/*
 * Holds the offline English and Hindi text for a settings guide in two independent parts: a label
 * table that ui uses to swap fixed English labels for Hindi, and entry, which picks a fixed
 * four-part topic text by key and a Hindi flag. entry never reads HI, and ui never looks at topic
 * text, so each must be kept in step with the other by hand. HI is filled by the static
 * initializer when the class is first initialized, so the first call to ui already sees the whole
 * table. Both methods are static, take the language as a boolean and keep no state beyond that
 * table.
 */
package com.privonex.ucturbo;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private and final, with only static members. Callers pass display labels to ui and topic
 * keys to entry, then read entry's result by position: index 0 is the title, 1 the explanation, 2
 * the numbered steps and 3 the limits.
 */
final class GuideText {
    /**
     * Keys are the exact English label text. If a label's wording changes where it is used, its
     * key here must change too, or the Hindi version silently stops appearing. The map is a plain
     * HashMap with no synchronization, filled once by the static block below.
     */
    static final Map<String, String> HI = new HashMap<>();

    /**
     * Returns the Hindi form of a fixed English UI label when hindi is true, and the label itself
     * otherwise.
     */
    static String ui(String s, boolean hindi) {
        // The lookup is exact, including case, spacing and punctuation. ui("Cancel", true) gives
        // "रद्द करें", while ui("cancel", true) and ui("Cancel", false) both return their input. A
        // label with no key here stays English in Hindi mode instead of failing. A null s comes
        // back as null, since no null key is ever put.
        return hindi && HI.containsKey(s) ? HI.get(s) : s;
    }

    static {
        // The search hint has two wordings in this table: this one and the step-by-step one
        // further down. A caller's hint gets a Hindi form only if it equals one of them exactly;
        // any third wording stays English.
        HI.put("Search settings or ask for written steps", "सेटिंग खोजें या लिखित चरण पूछें");
        // The key includes the "·" separators and spacing exactly. If the displayed hint differs
        // by even one character, ui returns the English text in Hindi mode.
        HI.put("Offline written guide. Try: how to change the theme · how to change wallpaper · what is RABEX", "ऑफलाइन लिखित गाइड। जैसे: थीम कैसे बदलें · वॉलपेपर कैसे बदलें · RABEX क्या है");
        // This Hindi value is the same phrase used in the Hindi steps of the overview and features
        // entries, so a Hindi reader sees one name for the topic list on the button and in the
        // written steps.
        HI.put("Guide topics", "गाइड के विषय");
        // Settings and searches each have their own heading key and their own empty-state message
        // below. There is only one Clear all key, not one per list.
        HI.put("Recently used settings", "हाल में खोली सेटिंग्स");
        HI.put("Recent searches", "हाल की खोजें");
        HI.put("Clear all", "सब साफ करें");
        // Neither empty-state message ends with a full stop, unlike the no-match message a few
        // lines down. The caller's text must follow the same punctuation for the lookup to hit.
        HI.put("No recent searches", "कोई हाल की खोज नहीं");
        HI.put("No recent settings", "कोई हाल की सेटिंग नहीं");
        // Topics is a separate, shorter key than Guide topics. Asking ui for one never yields the
        // other's Hindi text, and the two Hindi values differ as well.
        HI.put("Topics", "विषय");
        // This Hindi phrase also appears inside the value for Back to matching settings and in
        // step 3 of the Hindi settings entry. Changing it here alone leaves those places using the
        // old wording.
        HI.put("Matching settings", "मेल खाती सेटिंग्स");
        // The key ends with a full stop. ui("No setting matches that name", true), without it,
        // returns the English text unchanged.
        HI.put("No setting matches that name.", "इस नाम की कोई सेटिंग नहीं मिली।");
        // The prompt, its sub-line and the two answers below are four separate keys, each looked
        // up on its own. A missing or reworded one leaves just that text in English beside Hindi
        // neighbours.
        HI.put("Would you like a guide for this setting?", "क्या आप इस सेटिंग का गाइड देखना चाहेंगे?");
        HI.put("See a short explanation and written steps.", "छोटी जानकारी और लिखित चरण देखें।");
        HI.put("Yes, show guide", "हाँ, गाइड दिखाएँ");
        // The comma is part of the key. "No thanks" without it would not match and would stay
        // English.
        HI.put("No, thanks", "नहीं, धन्यवाद");
        // The question mark is part of the key, just as the full stops are in other keys.
        // Punctuation that a caller adds or drops defeats the lookup.
        HI.put("What is it?", "यह क्या है?");
        HI.put("How to use it", "इस्तेमाल कैसे करें");
        HI.put("Back to matching settings", "मेल खाती सेटिंग्स पर वापस जाएँ");
        // This differs from the hint at the top of the block only in how it ends. Both are kept,
        // so either wording gets a Hindi form.
        HI.put("Search settings or step-by-step guide", "सेटिंग या चरण-दर-चरण गाइड खोजें");
        // These two voice labels use the same words in a different order and are distinct keys. ui
        // never matches one to the other, so each caller must pass the exact order it was stored
        // with.
        HI.put("Search settings by voice", "आवाज़ से सेटिंग खोजें");
        HI.put("Voice search settings", "आवाज़ से सेटिंग खोज");
        // This consent notice appears in Hindi only when the caller passes this exact English
        // text. Any wording drift leaves Hindi users with the English notice.
        HI.put("Your Android speech provider may send speech for processing. Continue?", "Android की आवाज़ सेवा आपकी आवाज़ प्रोसेस करने भेज सकती है। जारी रखें?");
        // The consent question above ends in "Continue?", and its Hindi ending matches the value
        // for Continue here. The question and its button therefore read the same in Hindi.
        HI.put("Cancel", "रद्द करें");
        HI.put("Continue", "जारी रखें");
        // Like every value here, this is display text only. ui does not check whether any speech
        // service exists; it just returns this string in Hindi mode.
        HI.put("Speech service unavailable", "आवाज़ सेवा उपलब्ध नहीं");
        // The category labels below also appear as path names inside entry steps, such as "Open
        // Privacy & Security." in "history" and "Downloads & Files" in "download". The Hindi steps
        // use the same spelling as the values here, so keep both places aligned.
        HI.put("Appearance", "रूप");
        // Of the category keys, only Privacy & Security and Downloads & Files are named as paths
        // in entry steps. Appearance and the four others are not used as a path in any topic text,
        // so only callers of ui show them.
        HI.put("Network & Connectivity", "नेटवर्क और कनेक्टिविटी");
        HI.put("Privacy & Security", "प्राइवेसी और सुरक्षा");
        HI.put("Browser & Tabs", "ब्राउज़र और टैब");
        HI.put("Downloads & Files", "डाउनलोड और फाइलें");
        HI.put("Sound & Accessibility", "ध्वनि और सुलभता");
        HI.put("Advanced & System", "उन्नत और सिस्टम");
        // This key matches the English title of the "wallpaper" entry, and its value matches that
        // entry's Hindi title.
        HI.put("Wallpaper", "वॉलपेपर");
    }

    // Returns title, explanation, steps and limits for a topic; unknown topics fall back to "settings".
    static String[] entry(String key, boolean h) {
        // Keys match exactly and are case-sensitive, so "Wallpaper" or " pdf" fall through to the
        // "settings" entry. A null key throws NullPointerException, because a switch on a String
        // dereferences it before any case is tried.
        switch (key) {
            // Every case returns a new four-element array, in the same order for both languages,
            // so a caller that changes it does not affect later calls. The steps string numbers
            // its lines "1. ", "2. " and so on, separated by \n. Each Hindi array has as many
            // steps as its English twin.
            case "welcome":
                // Step 3 names the buttons "Yes, show guide" and "Guide topics". The Hindi step
                // uses the same wording as the HI values for those labels, so renaming either
                // button would leave this text naming a control that no longer exists in either
                // language.
                return h ? new String[]{"सेटिंग्स गाइड", "सेटिंग खोजें या उसे इस्तेमाल करने का तरीका पूछें। यह गाइड स्थानीय लिखित सहायता देता है।",
                    "1. सेटिंग का नाम या तरीका पूछें।\n2. खोज पूरी करें।\n3. हाँ, गाइड दिखाएँ चुनें या गाइड के विषय देखें।",
                    "यह गाइड सेटिंग नहीं बदलता। कोई नेटवर्क सेवा या चैट मेमोरी नहीं है।"}
                    : new String[]{"Settings guide", "Search for a setting or ask how to use it. This guide uses local written help.",
                    "1. Enter a setting name or a how-to question.\n2. Finish the search.\n3. Choose Yes, show guide, or browse Guide topics.",
                    "No setting is changed by this guide. No network service or chat memory."};
            // The appearance and wallpaper cases share the same first step in each language.
            // Renaming that menu path means editing both cases, in English and in Hindi.
            case "appearance":
                // Step 2 names Theme & appearance, which is not an HI key. Its Hindi wording is
                // typed here directly and matches this entry's Hindi title rather than any table
                // value.
                return h ? new String[]{"थीम और रूप", "लाइट, डार्क, सिस्टम या मौजूदा रंग चुनें।",
                    "1. सेटिंग्स > RABEX को सजाएँ खोलें।\n2. थीम और रूप चुनें।\n3. अपनी थीम या रंग चुनें।",
                    "थीम बदलने पर स्क्रीन दोबारा खुलती है। डिवाइस पर रूप की जाँच बाकी है।"}
                    : new String[]{"Theme and appearance", "Choose Light, Dark, System or an existing colour palette.",
                    "1. Open Settings > Personalize RABEX.\n2. Tap Theme & appearance.\n3. Choose your theme or colour palette.",
                    "Changing the theme restarts the screen. Device appearance checks are pending."};
            // The key is lower case while the title is capitalised. entry("Wallpaper", h)
            // therefore falls back to the settings entry, even though ui("Wallpaper", true) finds
            // a translation.
            case "wallpaper":
                return h ? new String[]{"वॉलपेपर", "अपने एल्बम, आधिकारिक वॉलपेपर या अपनी पसंद के रंग से वॉलपेपर चुनें।",
                    "1. सेटिंग्स > RABEX को सजाएँ खोलें।\n2. वॉलपेपर पर टैप करें।\n3. आधिकारिक वॉलपेपर, एल्बम या अपना रंग चुनें।\n4. प्रीव्यू देखकर अपनी पसंद पर टैप करें।",
                    "यह लिखित गाइड है। वॉलपेपर अपने आप नहीं बदलता और कोई फोटो अपने आप नहीं खुलता।"}
                    : new String[]{"Wallpaper", "Choose a wallpaper from your album, an official wallpaper, or a custom colour.",
                    "1. Open Settings > Personalize RABEX.\n2. Tap Wallpaper.\n3. Choose Official wallpaper, Album, or Custom colour.\n4. Check the preview, then tap your choice.",
                    "This is a written guide. It does not change your wallpaper or open any photo automatically."};
            // Its steps name no concrete menu path, only search and the topic list. A change to a
            // settings path needs no edit here.
            case "overview":
                return h ? new String[]{"RABEX के बारे में", "RABEX Android WebView ब्राउज़र है जिसमें ब्राउज़िंग, डाउनलोड, मीडिया और दस्तावेज़ टूल हैं।",
                    "1. नाम से सेटिंग खोजें।\n2. लिखित सहायता के लिए इस्तेमाल का तरीका पूछें।\n3. दूसरे टूल के लिए गाइड के विषय देखें।",
                    "सोर्स में सुविधा होने से डिवाइस पर काम करना सिद्ध नहीं होता। डिवाइस की जाँच अलग है।"}
                    : new String[]{"About RABEX", "RABEX is an Android WebView browser with browsing, download, media and document tools.",
                    "1. Search for a setting by name.\n2. Ask a how-to question for written help.\n3. Browse Guide topics for other tools.",
                    "Source availability is not proof of device behavior. Device testing is separate."};
            // The steps mirror the array's own layout: choose a topic, then read the explanation,
            // the steps and the limits. Reordering the array indices would make this text describe
            // the wrong order.
            case "features":
                return h ? new String[]{"सुविधाओं की सूची", "मौजूदा सुविधाओं की जानकारी और उनकी सीमाएँ देखें।",
                    "1. गाइड के विषय खोलें।\n2. सुविधा चुनें।\n3. जानकारी, चरण और सीमाएँ पढ़ें।",
                    "सूची में होना आपके डिवाइस पर काम करने का प्रमाण नहीं है। सभी सुविधाओं की जाँच बाकी है।"}
                    : new String[]{"Feature explorer", "Browse the existing source catalogue and its stated limits.",
                    "1. Open Guide topics.\n2. Choose a feature.\n3. Read its explanation, steps and limits.",
                    "A listed feature is not proof that it works on your device. Complete feature verification is pending."};
            // One of two five-step entries, the other being incognito. Step 5 lists four result
            // marks, kept in capitals in English and spelled out as words in Hindi.
            case "review":
                return h ? new String[]{"निर्माता और समीक्षक गाइड", "अपेक्षित परिणाम और खुद देखे परिणाम अलग रखें।",
                    "1. इंस्टॉल संस्करण लिखें।\n2. परीक्षण के लिए गैरज़रूरी पेज या फाइल चुनें।\n3. सीमाएँ पढ़कर सुविधा आजमाएँ।\n4. अपेक्षित और देखे परिणाम लिखें।\n5. पास, असफल, जाँचा नहीं या लागू नहीं लिखें।",
                    "रिपोर्ट अपने आप साझा या चेकलिस्ट सेव नहीं होती। बिना जाँच पास न लिखें।"}
                    : new String[]{"Creator / Reviewer Guide", "Keep expected results separate from what you personally observe.",
                    "1. Note the installed version.\n2. Choose a disposable page or file.\n3. Read the limits and try the feature.\n4. Record expected and observed results.\n5. Mark PASS, FAIL, NOT TESTED or NOT APPLICABLE.",
                    "No automatic report sharing or checklist storage. Do not mark untested behavior PASS."};
            // Both languages end the steps by asking for dated evidence. The limits string is the
            // only place this entry refers to outside information that can go out of date.
            case "compare":
                return h ? new String[]{"तुलना और प्रमाण", "ब्राउज़र तुलना के लिए समान काम, डिवाइस सेटिंग और सटीक संस्करण चाहिए।",
                    "1. दोनों संस्करण लिखें।\n2. समान इनपुट और काम रखें।\n3. अपेक्षित और देखे परिणाम लिखें।\n4. तारीख सहित प्रमाण रखें।",
                    "Chrome बेंचमार्क या विशेष सुविधा का दावा सत्यापित नहीं है। जानकारी पुरानी हो सकती है।"}
                    : new String[]{"Comparison and evidence", "A browser comparison needs the same task, device settings and exact versions.",
                    "1. Note both versions.\n2. Use the same input and task.\n3. Record expected and observed results.\n4. Keep dated evidence.",
                    "No Chrome benchmark or exclusive-feature claim has been verified. Bundled information can age."};
            // The steps leave the phone unlock to the user. This method only returns strings and
            // reads no stored data, which is what the limits sentence about the vault describes.
            case "password":
                return h ? new String[]{"RABEX पासवर्ड", "स्थानीय लॉगिन सेव और भरना शुरुआती प्रीव्यू है। फोन अनलॉक चाहिए; क्लाउड सिंक नहीं है।",
                    "1. सेटिंग्स > पासवर्ड और पहचान खोलें।\n2. पासवर्ड चुनें।\n3. फोन खुद अनलॉक करें।\n4. परीक्षण लॉगिन से सेव और भरना आजमाएँ।",
                    "डिवाइस व्यवहार अप्रमाणित है। CSV सादा टेक्स्ट है। अनइंस्टॉल, डेटा हटाने या डिवाइस कुंजी खोने से पासवर्ड खो सकते हैं। गाइड वॉल्ट नहीं पढ़ता या खोलता।"}
                    : new String[]{"RABEX Passwords", "Local login save and fill is an early preview. Phone unlock is required; there is no cloud sync.",
                    "1. Open Settings > Passwords & Identity.\n2. Choose Passwords.\n3. Complete the phone unlock yourself.\n4. Try save and fill with a disposable login.",
                    "Device behavior is unverified. CSV export is plaintext. Uninstall, data clearing or device-key loss can lose passwords. This guide never reads or opens the vault."};
            // Step 1 uses the Downloads & Files category label. The explanation refers to the
            // Video Downloader by name, which is also the English title of the video entry.
            case "download":
                return h ? new String[]{"डाउनलोड", "डाउनलोड कार्य और पूरी फाइलें अलग हैं। वीडियो डाउनलोडर अभी लंबित हो सकता है।",
                    "1. सेटिंग्स > डाउनलोड और फाइलें खोलें।\n2. डाउनलोड मैनेजर चुनें।\n3. सूची और स्थिति देखें।\n4. नए डाउनलोड से पहले URL, नेटवर्क, स्थान और अनुमतियाँ जाँचें।",
                    "गाइड डाउनलोड शुरू, दोबारा प्रयास, रद्द या हटाता नहीं। सेवा और डिवाइस की सफलता अप्रमाणित है।"}
                    : new String[]{"Downloads", "Download tasks and completed files are separate. The Video Downloader entry may still be pending.",
                    "1. Open Settings > Downloads & Files.\n2. Choose Download Manager.\n3. Check the existing list and status.\n4. Before a new download, check the URL, network, destination and permissions.",
                    "The guide starts no download and never retries, cancels or deletes a task. Provider and device success are unverified."};
            // Its title is named in the download entry's explanation, so renaming it here means
            // editing that text too. Step 1 points to My Tools, as the speed entry does.
            case "video":
                return h ? new String[]{"वीडियो डाउनलोडर", "My Tools का विकल्प लंबित हो सकता है। हर वेबसाइट या वीडियो समर्थित नहीं है।",
                    "1. My Tools खोलें।\n2. वीडियो डाउनलोडर चुनें।\n3. उपलब्ध कार्य से पहले वास्तविक स्थिति पढ़ें।",
                    "इंजन और वेबसाइट व्यवहार अप्रमाणित है। स्रोत के अधिकार और अनुमतियाँ मानें। गाइड गुणवत्ता, आकार या सफलता नहीं गढ़ता।"}
                    : new String[]{"Video Downloader", "The existing My Tools entry may be marked Pending. Not every website or video is supported.",
                    "1. Open My Tools.\n2. Choose Video Downloader.\n3. Read the actual status before using an available action.",
                    "Engine and website behavior are unverified. Respect source rights and permissions. The guide invents no quality, size or success result."};
            // Step 3 names the nested path Privacy preferences > Private session status. The
            // history entry also uses Privacy preferences, inflected differently in Hindi, so a
            // rename of that submenu touches both cases.
            case "incognito":
                return h ? new String[]{"निजी ब्राउज़िंग / इन्कॉग्निटो",
                    "अस्थायी निजी टैब सामान्य हिस्ट्री या सामान्य सेव टैब में नहीं जुड़ते। अलग WebView प्रोफाइल जोड़ने की कोशिश होती है; असफल होने पर निजी नेटवर्क लोड रुकते हैं। यह गुमनाम या VPN ब्राउज़िंग नहीं है।",
                    "1. ऊपर इन्कॉग्निटो आइकन चुनें।\n2. निजी ब्राउज़िंग का लेबल देखें।\n3. स्थिति चिप या प्राइवेसी प्राथमिकताएँ > निजी सत्र स्थिति खोलें।\n4. अस्थायी टैब खुद बंद करें। आखिरी टैब बंद होने पर सफाई का अनुरोध होता है, तुरंत डिस्क मिटने की गारंटी नहीं।\n5. सेव निजी मोड और PIN वाले निजी फाइल स्थान अलग हैं।",
                    "वेबसाइट, प्रदाता और एक्सपोर्ट रिकॉर्ड रख सकते हैं। सेव निजी मोड की कुकी/कैश वॉल्ट से एन्क्रिप्ट नहीं हैं। प्रोफाइल, फिंगरप्रिंट और जीवनचक्र की डिवाइस जाँच बाकी है। रोके गए इंजन बदलाव रुके हैं।"}
                    : new String[]{"Private browsing / Incognito",
                    "Temporary private tabs are not saved to normal history or restored as normal saved tabs. Separate WebView profiles are attempted; private network loads are blocked if profile attachment fails. This is not anonymous or VPN browsing.",
                    "1. Tap the Incognito icon in the browser top row.\n2. Check the Private browsing label.\n3. Tap its status chip or open Privacy preferences > Private session status.\n4. Close temporary tabs yourself. Closing the last one requests profile cleanup, not guaranteed immediate disk erasure.\n5. Saved Private Mode and PIN-protected Private Space files are different.",
                    "Websites, providers and exports may retain records. Saved Private Mode cookies/cache are not vault-encrypted. Profile, fingerprint and lifecycle behavior need device tests. Held engine upgrades remain held."};
            // Step 2 refers to Site settings, which has no key in HI. Its Hindi wording is written
            // here directly.
            case "permission":
                return h ? new String[]{"वेबसाइट अनुमतियाँ", "अनुमतियाँ सटीक वेबसाइट मूल और Android की अनुमति पर निर्भर हैं।",
                    "1. वेबसाइट खुद खोलें।\n2. साइट सेटिंग्स खोलें।\n3. सटीक साइट और अनुमति जाँचें।\n4. अपनी इच्छा से ही बदलें।",
                    "गाइड अनुमति नहीं देता। Android पहुँच रोक सकता है। डिवाइस की पूरी जाँच बाकी है।"}
                    : new String[]{"Website permissions", "Permissions depend on the exact website origin and Android grants.",
                    "1. Open the website yourself.\n2. Open the existing Site settings entry.\n3. Check the exact site and permission.\n4. Change it only if you choose.",
                    "The guide grants no permission. Android may still block access. End-to-end device behavior is unverified."};
            // Step 2 places Clear browsing data under Privacy preferences, the same submenu named
            // in the incognito entry.
            case "history":
                return h ? new String[]{"हिस्ट्री और डेटा हटाना", "डेटा हटाने से लॉगआउट या स्थानीय रिकॉर्ड का नुकसान हो सकता है।",
                    "1. प्राइवेसी और सुरक्षा खोलें।\n2. प्राइवेसी प्राथमिकताओं में ब्राउज़िंग डेटा हटाएँ खोजें।\n3. सटीक श्रेणियाँ पढ़ें।\n4. वास्तविक कार्य खुद पक्का करें; ज़रूरी डेटा पर डेमो न करें।",
                    "गाइड कुछ नहीं हटाता। सहायता कार्य पूरा होने या वापस पाने की गारंटी नहीं देती।"}
                    : new String[]{"History and clear data", "Clearing data can sign you out or remove local records.",
                    "1. Open Privacy & Security.\n2. Find Clear browsing data inside Privacy preferences.\n3. Read the exact categories.\n4. Confirm a real action yourself; do not demonstrate on important data.",
                    "The guide clears nothing. Completion and undo are not guaranteed by help."};
            // This entry is also the fallback for every unknown key, so its text has to make sense
            // for any query that matched no topic.
            case "settings":
                // Step 1's examples are search words, not keys. entry("downloads", false) returns
                // this same entry because the key is download, without an s.
                return h ? new String[]{"सेटिंग खोजें", "सेटिंग के नाम और इस्तेमाल के सवाल के लिए एक ही खोज बार है।",
                    "1. वॉलपेपर या डाउनलोड जैसा नाम लिखें।\n2. खोज पूरी करें।\n3. मेल खाती सेटिंग या उसका गाइड चुनें।\n4. मेल न मिले तो सवाल बदलें।",
                    "गाइड का मिलान स्थानीय और सीमित है। सभी अंदरूनी रास्तों की जाँच बाकी है।"}
                    : new String[]{"Find a setting", "Use the same search bar for setting names and how-to questions.",
                    "1. Enter a name such as wallpaper or downloads.\n2. Finish your search.\n3. Choose a matching setting or request its guide.\n4. If nothing matches, edit your original query.",
                    "Guide matching is local and limited. Complete deep-route coverage is unverified."};
            // The key is lower case, while the title in both languages keeps the upper-case PDF.
            // entry("PDF", h) therefore falls back to settings.
            case "pdf":
                return h ? new String[]{"PDF स्टूडियो", "मौजूदा टूल PDF पढ़ते, चित्र बदलते, पेज जोड़ते या निकालते और वर्तमान पेज PDF बनाते हैं। जोड़ने या निकालने पर पेज चित्र बन सकते हैं।",
                    "1. PDF स्टूडियो खोजें।\n2. टूल खुद खोलें।\n3. परीक्षण PDF या चित्र चुनें।\n4. परिणाम खुद देखें।",
                    "फाइल चयन और डिवाइस जाँच बाकी है। व्यूअर कॉपी की आकार सीमा है। गाइड फाइल अपने आप नहीं बनाता।"}
                    : new String[]{"PDF studio", "Existing tools read PDFs, convert images, merge or extract pages, and save the current page as PDF. Merging or extraction may rasterize pages.",
                    "1. Search for PDF studio.\n2. Open the tool yourself.\n3. Select a disposable PDF or image.\n4. Inspect the output yourself.",
                    "Picker and device behavior need testing. Viewer copying has size limits. The guide creates no file automatically."};
            // Three steps in both languages, each naming a file the user picks themselves. The
            // explanation lists the four supported formats, which must stay the same in both
            // strings.
            case "office":
                return h ? new String[]{"Office / ZIP प्रीव्यू", "ZIP, DOCX, XLSX और PPTX के सीमित केवल-पढ़ने वाले प्रीव्यू हैं।",
                    "1. डाउनलोड या फाइलें खोलें।\n2. समर्थित परीक्षण फाइल खुद चुनें।\n3. प्रीव्यू या बताई त्रुटि पढ़ें।",
                    "पूरे Office लेआउट, ZIP निकालने/बदलने और पूर्ण Office रेंडरिंग का दावा नहीं है। फोन जाँच बाकी है।"}
                    : new String[]{"Office / ZIP previews", "Bounded read-only previews exist for ZIP, DOCX, XLSX and PPTX content.",
                    "1. Open Downloads or Files.\n2. Choose a supported test file yourself.\n3. Read the preview or the stated error.",
                    "Full Office layout fidelity, ZIP extraction/editing and complete Office rendering are not claimed. Phone tests are pending."};
            // Step 1 gives two search words, OCR and Extract text. Neither is a key of this
            // switch, so passing either to entry reaches the fallback.
            case "ocr":
                return h ? new String[]{"चित्र का टेक्स्ट / OCR", "डिवाइस OCR चित्र से टेक्स्ट पढ़ता है। सटीकता चित्र, भाषा और इंजन पर निर्भर है।",
                    "1. OCR या टेक्स्ट निकालें खोजें।\n2. परीक्षण चित्र खुद चुनें।\n3. परिणाम मूल से मिलाएँ।",
                    "इंजन की उपलब्धता और सटीकता फोन पर जाँची नहीं गई। गाइड निजी चित्र नहीं खोलता।"}
                    : new String[]{"Image text / OCR", "On-device OCR reads text from images. Accuracy varies with image quality, language and engine.",
                    "1. Search for OCR or Extract text.\n2. Select a disposable image yourself.\n3. Compare the result with the original.",
                    "Native engine availability and accuracy are not phone-verified. The guide opens no private image."};
            // Step 1 names Media & Smart Tools, which is not one of the HI category keys. Its
            // Hindi form here is written directly, not taken from the table.
            case "media":
                return h ? new String[]{"मीडिया प्लेयर", "मौजूदा मीडिया टूल स्थानीय और ऑनलाइन प्लेबैक देते हैं, जो फाइल, कोडेक और डिवाइस पर निर्भर है।",
                    "1. मीडिया और स्मार्ट टूल खोलें।\n2. वीडियो प्लेयर या ऑडियो/संगीत चुनें।\n3. परीक्षण फाइल खुद चुनें।\n4. प्लेबैक, आगे-पीछे और आवाज़ का तालमेल देखें।",
                    "कोडेक, सहजता और पिक्चर-इन-पिक्चर की डिवाइस जाँच बाकी है। हर फाइल की गारंटी नहीं।"}
                    : new String[]{"Media Player", "Existing media tools support local and remote playback, subject to file, codec and device limits.",
                    "1. Open Media & Smart Tools.\n2. Choose Video Player or Audio / Music.\n3. Select a disposable playable file yourself.\n4. Observe playback, seek and audio sync.",
                    "Codec support, smoothness and picture-in-picture need device testing. No guarantee for every file."};
            // The limits give the bounds in the same unit order in both languages: megabytes
            // first, then seconds.
            case "speed":
                // The 100 MB / 9 seconds and 10 MB / 5 seconds figures are plain text in both
                // languages. Nothing in this class reads or checks them, so the English and Hindi
                // strings have to be edited together.
                return h ? new String[]{"नेटवर्क स्पीड टेस्ट", "असली स्पीड टेस्ट नेटवर्क डेटा खर्च करता है। लिखित गाइड ऑफलाइन है।",
                    "1. My Tools > नेटवर्क स्पीड टेस्ट खोलें।\n2. डेटा और स्रोत की सीमाएँ पढ़ें।\n3. अपनी इच्छा से ही टेस्ट शुरू करें।",
                    "सोर्स सीमा: डाउनलोड 100 MB / 9 सेकंड तक; वैकल्पिक अपलोड 10 MB / 5 सेकंड तक। Chrome तुलना या गति की गारंटी नहीं। डिवाइस जाँच बाकी है।"}
                    : new String[]{"Network Speed Test", "A real speed test uses network data. The written guide itself is offline.",
                    "1. Open My Tools > Network Speed Test.\n2. Read the data and source limits.\n3. Start the real test only if you choose.",
                    "Source bounds: download up to 100 MB / 9 seconds; optional upload up to 10 MB / 5 seconds. Not a Chrome comparison or guaranteed speed. Device testing is pending."};
            // The explanation warns that equal names and sizes do not prove equal contents. The
            // Hindi text keeps that claim, so both must change together.
            case "storage":
                return h ? new String[]{"स्टोरेज और सफाई", "स्टोरेज निरीक्षक आकार और सफाई उम्मीदवार दिखाता है। समान नाम और आकार समान बाइट का प्रमाण नहीं।",
                    "1. स्टोरेज और सफाई खोजें।\n2. आकार, उम्मीदवार और सटीक चयन देखें।\n3. हटाने की पुष्टि खुद करें।",
                    "गाइड कभी नहीं हटाता। खाली जगह और हटने की सफलता की जाँच चाहिए, सिर्फ स्क्रीन का दावा नहीं।"}
                    : new String[]{"Storage and cleanup", "The storage inspector shows sizes and cleanup candidates. Matching names and sizes do not prove identical bytes.",
                    "1. Search for Storage and cleanup.\n2. Inspect sizes, candidates and exact selections.\n3. Confirm any deletion yourself.",
                    "The guide never deletes. Freed bytes and deletion success need verification, not optimistic UI alone."};
            // This is the only entry with two steps; every other case has three, four or five.
            // Step 2 names Page monitor, which is also named in the explanation.
            case "notify":
                return h ? new String[]{"वेबसाइट सूचनाएँ", "खुले पेज की सूचनाएँ और पेज मॉनिटर अलग हैं। यह बैकग्राउंड वेब पुश नहीं है।",
                    "1. वेबसाइट सूचनाओं की जानकारी पढ़ें।\n2. सार्वजनिक पेज की निगरानी के लिए अलग पेज मॉनिटर चुनें।",
                    "Android अनुमति, Doze या नेटवर्क से सूचना रुक या देर से आ सकती है। निजी लॉगिन साइट निगरानी का दावा नहीं।"}
                    : new String[]{"Website notifications", "Live-page notifications and Page monitor are different. This is not background web push.",
                    "1. Read the explanation in Website notifications.\n2. Use Page monitor separately for public-page monitoring.",
                    "Android permission, Doze or network conditions may block or delay alerts. Monitoring private authenticated sites is not claimed."};
            // The explanation separates three tools, and step 2 repeats categories, file and
            // passphrase. Keep both languages listing the same items.
            case "backup":
                return h ? new String[]{"बैकअप और रिकवरी", "मालिक बैकअप, पासवर्ड CSV और नोट वॉल्ट अलग टूल हैं।",
                    "1. मौजूदा मालिक बैकअप रास्ता खोलें।\n2. सटीक श्रेणियाँ, फाइल और पासफ्रेज़ चेतावनी पढ़ें।\n3. अलग अनुमति वाले परीक्षण डेटा पर ही अभ्यास करें।",
                    "गाइड एक्सपोर्ट या रिस्टोर नहीं करता। क्लाउड खाता/सिंक बैकअप नहीं है। बैकअप वापसी फोन पर जाँची नहीं गई। Drive बैकअप रुका है।"}
                    : new String[]{"Backup and recovery", "Owner backup, password CSV and the notes Vault are different tools.",
                    "1. Open the existing owner backup route.\n2. Read the exact categories, file and passphrase warning.\n3. Practice only on separately authorized dummy data.",
                    "The guide exports or restores nothing. No cloud account/sync backup is available. Backup roundtrip is not phone-tested. Drive backup remains held."};
            // Its three steps ask the user to browse and read, and name no menu path. The limits
            // list server work that is still pending.
            case "ai":
                return h ? new String[]{"सेवाएँ और प्लगइन", "इस सोर्स में AI सेवा, लाइव खाता सिंक और प्लगइन उपलब्ध सुविधाएँ नहीं हैं।",
                    "1. मौजूदा गाइड विषय देखें।\n2. हर सीमा पढ़ें।\n3. जल्द आने वाला विकल्प काम करता हुआ न मानें।",
                    "बीटा लैब बंद है। रेफरल, खाता और काउंटर सर्वर काम अनुमति और जाँच तक रुका है।"}
                    : new String[]{"Services and plugins", "An AI service, live account sync and plugins are not available features in this source.",
                    "1. Browse the existing guide topics.\n2. Read each stated limit.\n3. Do not treat Coming Soon as working.",
                    "Beta Labs gates are disabled. Referral, account and counter server work remains pending approval and verification."};
            // The steps repeat the pattern of reading, acting yourself and observing. The limits
            // sentence forbids using real data just to advance a demo.
            case "demos":
                return h ? new String[]{"गाइड सहायता", "लिखित चरण उपलब्ध हैं। लाइव हाइलाइट, पूरा होने की पहचान और सिमुलेशन लागू नहीं हैं।",
                    "1. लिखित चरण पढ़ें।\n2. मौजूदा नियंत्रण खुद चलाएँ।\n3. परिणाम खुद देखें।",
                    "झूठी सफलता या अपने आप कार्य नहीं। डेमो बढ़ाने के लिए असली पासवर्ड, हटाना, रिस्टोर या अनुमति न दें।"}
                    : new String[]{"Guided help", "Written step-by-step help is available. Live control highlights, completion detection and simulations are not implemented.",
                    "1. Read the written steps.\n2. Operate existing controls yourself.\n3. Observe the result personally.",
                    "No fake success or automatic action. Never use real passwords, deletion, restore or permission grants just to advance a demo."};
            // This is the last case before the fallback. Every case must end in return, because a
            // new case without one would drop out of the switch and reach the settings fallback
            // instead of its own text.
            case "language":
                // Only two languages exist here: h true selects Hindi, and false selects English.
                // Any other app language therefore gets the English text.
                return h ? new String[]{"गाइड की भाषा", "गाइड चुनी ऐप भाषा में है: अंग्रेज़ी या हिंदी। मिलान सीमित स्थानीय शब्दकोश से होता है।",
                    "1. सेटिंग्स में ऐप भाषा चुनें।\n2. छोटा नाम या इस्तेमाल का सवाल लिखें।\n3. अस्पष्ट सवाल पर विषय चुनें।\n4. अनजान सवाल बदलें।",
                    "हर वर्तनी या सवाल समझ में आने का दावा नहीं। सहायता के लिए बाहरी सेवा नहीं; Android आवाज़ अलग है और नेटवर्क इस्तेमाल कर सकती है।"}
                    : new String[]{"Guide language", "The guide follows the selected app language: English or Hindi. Matching uses a bounded local dictionary.",
                    "1. Choose the app language in Settings.\n2. Enter a short setting name or how-to question.\n3. Choose a topic if the query is ambiguous.\n4. Edit an unknown query.",
                    "Not every spelling or question is understood. No external service is used for help; Android speech is separate and may use a network."};
        }
        // The fallback recurses exactly once, because "settings" is a case above. Removing or
        // renaming that case would turn every unknown key into unbounded recursion and a
        // StackOverflowError. For example, entry("wifi", true)[0] gives "सेटिंग खोजें".
        return entry("settings", h);
    }

}
