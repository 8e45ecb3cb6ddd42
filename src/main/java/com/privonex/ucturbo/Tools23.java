package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/* Features / capability page: what works, where, and how. */
public class Tools23 {
    static final String[] CAPS = {
        "#Browser",
        "Tabs and address bar\u0001Home or any page: address bar, bottom bar (left = tabs, then Home, voice, Menu)\u0001Open pages in a real Android WebView browser. Type a web address or search words.",
        "Search engines\u0001Settings > General > Search engine\u0001Choose Google, Bing, DuckDuckGo or Yahoo, add your own shortcuts.",
        "Speed Dial\u0001Home page\u0001Shortcut tiles. Settings > Home, tabs and toolbar > Speed Dial columns sets 3 to 6 columns. Settings > Home, tabs and toolbar > Home sections shows or hides the cards below it.",
        "Home sections\u0001Settings > Home, tabs and toolbar > Home sections\u0001Continue browsing, Downloads in progress, Workspaces, Recent tabs, Active missions, Active goals. Show only real content. Move up or down, master switch.",
        "Desktop site\u0001Menu (bottom bar, rightmost)\u0001Load the desktop version of the site, remembered per site.",
        "Reader mode\u0001Menu > Reader mode\u0001Clean article view.",
        "Translate\u0001Menu > Translate\u0001Translates the page using Google Translate.",
        "Find in page\u0001Menu > Find in page\u0001Search text on the current page.",
        "Hard reload, Print, Save as PDF\u0001Menu > Hard reload, Print, Save as PDF\u0001Reload ignoring cache, print, or save the page as a PDF.",
        "Read aloud\u0001Menu\u0001Reads the page text out loud.",
        "Dark mode and night schedule\u0001Settings > Appearance > Theme, and Settings > General > Night starts, Night ends; per site in Menu > Site settings\u0001Dark theme, dark pages, automatic night hours with your own times.",
        "Page info\u0001Menu > Page info\u0001Certificate details, clean link, QR code, link checks.",
        "Screenshot studio\u0001Menu > Screenshot\u0001Visible or full page screenshot, draw, highlight, blur, text, crop, save, share, PDF.",
        "Notes\u0001Menu > Add note, Menu > Notes\u0001Save notes about pages.",
        "Command bar\u0001Address bar\u0001Type @history, @bookmarks, @downloads, @tabs, @videos, @files, @notes or @settings, then a word to search.",
        "Voice commands\u0001Menu > Voice commands, or the voice button on the bottom bar\u0001Speak a search or command.",
        "Split view (unavailable)\u0001Menu > Split view\u0001Unavailable while main-browser privacy, filtering, security and download policies are integrated; no working split-view claim.",
        "Google Lens search\u0001Long-press an image > Search this image\u0001Image search with Google Lens.",
        "Install web app\u0001Menu > Install web app; list in Settings > Home, tabs and toolbar > Web apps\u0001Checks the site for a valid web app manifest and says why if it is not one. Adds a home screen shortcut that opens in its own Rabex Browser tab. Android WebView cannot do true standalone apps.",
        "Share to Rabex Browser\u0001Android share sheet in any other app\u0001Receive a link or text, then choose open in current tab, new tab, new incognito tab, search, or copy.",
        "Image long-press menu\u0001Long-press an image on a page\u0001View, download, search, open in new tab, share image, share link, image address and site, copy address.",
        "Link long-press menu\u0001Long-press a link\u0001Open in new tab, in background, preview, split view, incognito, copy, share, download if it is a file.",
        "Bookmarks, History\u0001Menu top row (History and Bookmarks)\u0001Saved pages and visited pages. Full backup/export/import utilities are owner-build gated; public availability differs.",

        "#Tabs",
        "New tab and Incognito\u0001Menu top row > Incognito, or the incognito icon at the top of Home\u0001Ephemeral Incognito tabs are not restored or indexed. Saved fingerprint-only Private Mode is a separate world; its URL/title tab metadata is encrypted and locked on background. WebView cookies/cache remain device-managed.",
        "Tabs screen\u0001Bottom bar, left button\u0001Grid or list of tabs with search. Swipe the bottom bar left or right to switch tabs.",
        "Tab menu\u0001Long-press a tab on the Tabs screen\u0001Move, duplicate, close others, pin, add to group.",
        "Tab groups\u0001Tabs screen, groups\u0001Groups with six colours, saved groups you can restore, rename.",
        "Recently closed\u0001Tabs screen, or DO command \"recently closed\"\u0001Reopen closed tabs.",
        "Workspaces\u0001Settings > Home, tabs and toolbar > Workspaces, Menu > Workspaces, or DO \"save workspace <name>\"\u0001Save the open tabs under a name and reopen later.",
        "Back and forward lists\u0001Menu > Back / history, and long-press Forward in the Menu\u0001Jump to any earlier or later page in this tab. Android's own Back button cannot be long-pressed by apps.",
        "Tab hibernation\u0001Automatic\u0001Idle tabs sleep only when Android is short of memory. The current, pinned, incognito and music tabs are safe.",
        "Private Mode\u0001Menu > Private Mode, or Private Space > Private Mode\u0001Separate saved private tabs, fingerprint-only on supported Android 11+ and separate-profile WebView. No face/PIN/normal-cookie fallback. Normal libraries/workspaces/clipboard/settings history are isolated. Native acceptance pending.",

        "#Downloads",
        "Download engine\u0001Menu > Downloads, or Settings > Downloads\u0001Several connections per file, resume, retry, speed limit, queue and scheduler. Response headers and bounded final-byte inspection improve filenames; unknown types are not guessed. Existing completed.bin files are not auto-renamed.",
        "Downloads hub\u0001Menu top row > Downloads\u0001Progress, pause, resume, cancel, open file location. The plus button adds a link.",
        "Download settings\u0001Settings > General > Download manager settings, Settings > General > Automation rules\u0001Simultaneous downloads, connections, speed limit, Wi-Fi only, battery and charging rules.",
        "Storage and cleanup\u0001Settings > General > Storage and cleanup\u0001Find and remove large or duplicate downloads.",
        "Clipboard link detection\u0001Download settings\u0001Offers to download a copied file link.",
        "Failed download alert\u0001Android notification\u0001Own notification channel you can switch off in Android settings.",

        "#Player and PDF",
        "RABEX Player and player\u0001Menu top row > RABEX Player\u0001Video player with background playback, resume, subtitles, speed, Picture-in-picture, playlists. A basic player takes over if the main one cannot start.",
        "Codec support\u0001Player\u0001This candidate uses Android/platform decoders. Extra audio codec reintroduction is requested; public distribution review pending. No guarantee of every file, codec or device. Native playback acceptance remains open.",
        "PDF studio\u0001Menu > PDF studio\u0001Read PDFs, turn images into a PDF, merge, extract pages (merged and extracted pages become images).",

        "Speed and Data Usage\u0001My Tools > Speed Test\u0001Manual sustained download/HTTP response test, about 9 seconds total. Repeated 25MB requests have no total byte cap; substantial data may be used. Cloudflare receives your connecting IP. This is not ICMP ping or upload speed.",

        "#Privacy and Security",
        "Ad and tracker blocking\u0001Settings > Privacy tools > Ad Block\u0001Blocks common ad and tracker hosts, per site too.",
        "Privacy Center\u0001Settings > Privacy tools > Privacy Center\u0001Permission firewall for camera, microphone and location (global and per site), anti-fingerprinting modes, blocked-request log, website memory.",
        "Privacy and security settings\u0001Settings > Privacy & security\u0001HTTPS-only, block third-party cookies, mixed content, app lock PIN and fingerprint.",
        "Security center\u0001Settings > Privacy tools > Security center\u0001Safe Browsing status, blocked sites (with unblock), autofill.",
        "Clear browsing data\u0001Settings > Privacy & security > Clear browsing data\u0001Quick and Advanced clearing.",
        "Cookies and Site storage\u0001Settings > Privacy tools > Cookies, Settings > Privacy tools > Site storage\u0001See and clear cookies and storage by site.",
        "Website data inspector\u0001Settings > Privacy tools > Website data inspector, or DO \"site data\"\u0001For the current site: cookies, local and session storage, IndexedDB, caches, service workers, and clearing with confirmation.",
        "Permission audit\u0001Settings > Privacy tools > Permission audit\u0001Android app permissions plus each site's saved camera, microphone and location choice, with reset.",
        "Site permissions\u0001Menu > Permissions\u0001Per-site permissions for the current site.",
        "Security Guardian\u0001Settings > Privacy tools > Security Guardian, or DO \"is this site safe\"\u0001Real findings only for the current page and downloads (HTTP page, raw IP address, look-alike address, risky file types) with a \"Why am I seeing this?\" explanation. No score.",
        "RABEX Vault\u0001Settings > RABEX Vault\u0001Encrypted notes, files and folders in device-only no-backup storage. PIN with Android Keystore; optional authenticated biometrics and phone-lock recovery, or your once-shown offline recovery key. Background/manual/idle lock. Normal search, indexing and insights never include Vault content. Explicit export creates an unprotected copy. Lost device/Keystore cannot be recovered.",
        "Link safety\u0001Automatic\u0001javascript: and file: links are blocked and pages cannot open other apps on their own.",

        "#DO and Commands",
        "DO button\u0001Home search bar (orange DO button)\u0001Opens the Command Center, which runs plain-word commands.",
        "Command Center\u0001DO button, Menu > Command Center, or Settings > Assistant and automation > Command Center\u0001Rule-based, not AI. It can open a link, search, switch to a tab by name, save tabs as a workspace, watch this page, show missions, open recently closed tabs, Time Machine, goals, personal memory, clipboard, site data, test lab, repair, activity center, and run \"research <topic>\" after you confirm a plan.",
        "DO examples\u0001Type in the Command Center\u0001\"switch to youtube\", \"save workspace Study\", \"watch this page\", \"missions\", \"recently closed\", \"time machine\", \"what was I researching yesterday\", \"goals\", \"personal memory\", \"remember that I like dark mode\", \"clipboard\", \"site data\", \"is this site safe\", \"activity center\", \"test lab\", \"repair\", \"research solar panels\".",
        "Automation permissions\u0001Settings > Assistant and automation > Automation permissions\u0001Switch on or off which actions DO may take (close tabs, downloads, notes, bookmarks, workspaces, page watches and more). It never buys, pays, logs in, enters codes, sends messages or deletes things for you.",

        "#Knowledge and Memory",
        "Universal search\u0001Address bar suggestions and DO\u0001Finds open tabs, history, bookmarks, notes, workspaces, research, watched pages and finished downloads. Understands words such as yesterday, pdf, video.",
        "Time Machine\u0001Settings > Assistant and automation > Time Machine, or DO \"time machine\"\u0001History by day with Today, Yesterday, This week, This month, All and a date picker.",
        "Knowledge index\u0001Settings > Assistant and automation > Knowledge index\u0001Turn indexing off, choose included types, clear browsing history. Incognito is never included.",
        "Clipboard history\u0001Settings > Assistant and automation > Clipboard history, or DO \"clipboard\"\u0001Off by default. Links and text you copied, searchable, kept 7 days, local only, never from incognito. Open, paste into the address bar, copy again, delete, clear all.",
        "Personal memory\u0001Settings > Assistant and automation > Personal memory, or DO \"remember that ...\"\u0001Preferences you add yourself. View, edit, disable, delete. Passwords, codes and payment details are refused.",
        "Goals and journeys\u0001Settings > Assistant and automation > Goals and journeys, or DO \"goals\"\u0001Shopping, Research, Learning, Travel, Application, Project, Reading steps that you tick yourself. Progress is only what you ticked.",
        "Research workspace\u0001Settings > Assistant and automation > Research, Menu > Research\u0001Collect sources, quotes and notes on a topic and make a report.",
        "Compare tabs and product info\u0001Menu > Compare tabs, Menu > Product info\u0001Compare facts from pages using their own product data.",

        "#Missions and Activity",
        "Mission Center\u0001Settings > Assistant and automation > Mission Center, or DO \"missions\"\u0001Watch a page for changes or for a price at or below your target. Shows type, target, condition, frequency, last checked, last change and status. Pause, resume, check now, delete.",
        "Watch page\u0001Menu > Watch page, or DO \"watch this page\"\u0001Start a mission for the current page.",
        "Watched pages\u0001Settings > Assistant and automation > Watched pages\u0001See what changed on each watched page.",
        "Activity Center\u0001Settings > Assistant and automation > Activity Center, or DO \"activity center\"\u0001Downloads and missions with Running, Paused, Complete and Failed, plus pause, resume and cancel.",
        "Limits\u0001Automatic\u0001Checks run only while the app is open, about every 30 minutes, and read public pages without your login.",

        "#Maintenance and Safety Net",
        "Diagnostics center\u0001Settings > Advanced > Diagnostics center\u0001Load times, crash counts, event log, Self-check.",
        "Browser Test Lab\u0001Settings > Advanced > Browser Test Lab, or DO \"test lab\"\u000123 real tests (WebView, JavaScript, storage, cookies, IndexedDB, WebGL, media codecs, network, HTTPS, page loading, navigation, back and forward, permissions and more) with PASS, FAIL, NOT SUPPORTED or NOT TESTED and details.",
        "Maintenance and repair\u0001Settings > Advanced > Maintenance and repair, or DO \"repair\"\u0001Finds invalid saved entries, removes them only after you confirm and saves a recovery copy first, deletes temporary files, and holds Safe Start.",
        "Safe Start and Safe mode\u0001Settings > Advanced > Maintenance and repair > Safe Start, or Settings > Advanced > Rabex Browser Labs and Safe mode\u0001Restart with experiments and animations off while all data is kept. Return to normal the same way. A crash-loop guard turns it on after three quick crashes.",
        "Rabex Browser Labs\u0001Settings > Advanced > Rabex Browser Labs and Safe mode\u0001Experimental switches grouped by category.",
        "Backup and restore\u0001Settings > Backup and transfer > Encrypted backup, Restore encrypted backup, Export center, Import center\u0001Password-protected backup (AES-256-GCM) and export or import of your data.",
        "Devices, sync and plugins\u0001Settings > Backup and transfer > Devices, sync and plugins\u0001Backup and restore links. States plainly that sync, accounts and plugins are not built.",
        "Usage insights\u0001Settings > Assistant and automation > Usage insights\u0001Local-only counts of pages, blocked ads and trackers, downloads. Incognito is never counted. Reset any time.",
        "Settings layout\u0001Menu > Settings\u0001Main: General, Appearance, Language, Privacy & security, Downloads, RABEX Vault. Groups: Home, tabs and toolbar; Privacy tools; Assistant and automation; Backup and transfer; Advanced. The search box at the top finds any setting, also inside groups, and opens it directly.",
        "Welcome tour and Settings search\u0001Settings > Advanced > Welcome tour; search box at the top of Settings\u0001Short intro with theme, search engine and Home cards choices. The search box filters Settings rows.",
        "Updates\u0001Settings > About > Check for updates\u0001Optional foreground normal/unlocked notices at most once per 1-hour attempt window. No auto-download or silent install. Manual check/download/install uses Android consent; strict package/signature/hash/size checks. Installer process-recreation acceptance pending.",
        "Shake to report\u0001Shake the phone (Settings switch)\u0001Send a screenshot and note by email.",
        "Local crash recovery\u0001Automatic local safety behavior\u0001Bounded local crash facts, startup/write expiry and Safe Mode remain active in public builds. No automatic upload. Old stored reports are not fresh crashes. Native/closed-app storage caveats remain.",

        "#Not available",
        "AI features\u0001Not built\u0001Copilot, summaries and AI search need an AI service that is not connected.",
        "Cloud sync, accounts, plugins\u0001Not built\u0001They need a server or a bigger design.",
        "Other limits\u0001Not built\u0001No passkeys. OCR is offline where the installed engine and language data are supported; accuracy varies. RABEX Passwords is a phone-only early preview, not cleared for real credentials. No true standalone web apps, no website push notifications. Separate Incognito profiles require supported WebView; unsupported private loads fail closed instead of sharing normal cookies. Cleanup is requested, not instant secure erase or anonymity. Missions and clipboard capture work only while the app is open.",
    };

    final MainActivity activity;

    Tools23(MainActivity activity) { this.activity = activity; }

    void show() {
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("What Rabex Browser can do", body);
        body.addView(activity.tv("Implemented features and explicit limits are listed. Device acceptance is separate. Version " + activity.verName() + ".", 13, activity.cSub()));
        for (String c : CAPS) {
            if (!activity.ownerBuild() && (c.startsWith("Backup and restore\u0001") || c.startsWith("Devices, sync and plugins\u0001"))) continue;
            if (c.startsWith("Diagnostics center\u0001") || c.startsWith("Browser Test Lab\u0001")) continue;
            if (c.startsWith("#")) { body.addView(activity.msec(c.substring(1))); continue; }
            String[] p = c.split("\u0001");
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
            TextView n = activity.tv(p[0], 14.5f, activity.cText()); n.setTypeface(Typeface.DEFAULT_BOLD); card.addView(n);
            TextView w = activity.tv("Where: " + p[1], 12.5f, 0xFF2F7BFF); w.setPadding(0, activity.dp(2), 0, 0); card.addView(w);
            TextView wh = activity.tv("What: " + p[2], 13, activity.cSub()); wh.setPadding(0, activity.dp(2), 0, 0); wh.setLineSpacing(0, 1.1f); card.addView(wh);
            body.addView(card);
        }
        d.show();
    }
}
