/*
 * Gives web pages a live-only Notification API that is backed by Android notifications. attach()
 * adds a document-start script and a message listener to a WebView. The script then sends JSON
 * messages with an id, and message() answers each one on the same reply proxy. For every message,
 * permission() works out the page's state from the owning tab, the global switch, the stored
 * per-origin choice and the "allow once" set. A "request" in the default state opens ask(). A
 * "show" goes to post() only when the state is granted. showSettings() edits the same Store that
 * permission() reads.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Website notifications while the page lives, never server push. attach() gives each WebView a
 * document-start script that defines window.Notification for top-level HTTPS pages; it talks to
 * the app over an origin-reporting web message bridge, so the origin comes from WebView, not from
 * the page. Choices are kept per origin in the store: 1 allow, 2 block, none = ask every time.
 * "Allow once" lasts for that page instance only (its reply proxy). Without the bridge feature
 * nothing is attached and pages keep WebView's own behaviour (no Notification API).
 */
final class SiteNotifyShim {
    /**
     * BRIDGE is both the window property the script looks for and the listener name registered in
     * attach(), so the two must stay equal. CHANNEL is created lazily in post().
     */
    static final String BRIDGE = "RabexNotifyV1", CHANNEL = "site_notifications";
    /**
     * The order matters: in ask(), index 0 means allow once, while indexes 1 and 2 are saved as
     * they are and must match the Store codes 1 allow and 2 block.
     */
    static final String[] CHOICES = {"Allow once", "Always allow", "Block"};

    final MainActivity activity;
    final Store store;
    /**
     * Weak keys let closed WebViews drop out. The set stops attach() from registering the same
     * WebView twice.
     */
    final Set<WebView> bound = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Reply proxies that were granted "allow once". A replaced page gets a new proxy, so the grant
     * ends there, and the weak keys let entries vanish once the proxy is collected.
     */
    final Set<JavaScriptReplyProxy> once = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Only checked through isShowing(), so at most one question is open at a time.
     */
    Dialog asking;
    /**
     * Counter for untagged notification keys. It is masked to 20 bits in message(), so keys wrap
     * after 1048576 posts.
     */
    int next;

    SiteNotifyShim(MainActivity a) { activity = a; store = new Store(a); }

    /** Per-origin choices ("https://host[:port]" -> 1 allow or 2 block), in their own preference file. */
    static final class Store {
        final SharedPreferences prefs;
        Store(Context c) { prefs = c.getSharedPreferences("site_notify", Context.MODE_PRIVATE); }
        /**
         * 0 means no saved choice, which permission() treats as ask every time.
         */
        int get(String origin) { return prefs.getInt(origin, 0); }
        void set(String origin, int choice) { prefs.edit().putInt(origin, choice).apply(); }
        void clear(String origin) { prefs.edit().remove(origin).apply(); }
        /** Saved choices, sorted by origin. */
        Map<String, Integer> all() {
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
                if (e.getValue() instanceof Integer) out.put(e.getKey(), (Integer) e.getValue());
            return out;
        }
    }

    /** "https://example.com:443" -> "example.com", as the notification center shows it. */
    static String host(String origin) {
        String bare = origin.replaceFirst("^https?://", "");
        return bare.endsWith(":443") || bare.endsWith(":80") ? bare.substring(0, bare.lastIndexOf(':')) : bare;
    }

    /**
     * The script returns early when it is already installed, running in a subframe, not on HTTPS,
     * or missing the bridge. Every reply that carries a permission updates the cached perm behind
     * Notification.permission, and replies are matched to callbacks by id. The constructor sends
     * "show" and then fires show or error, keeping the returned key so close() can cancel it. A
     * first "state" message fills perm when the page loads.
     */
    static final String SCRIPT = "(function(){if(window.__rabexNotify||window!==top||location.protocol!=='https:'||!window." + BRIDGE + ")return;"
        + "window.__rabexNotify=true;var b=window." + BRIDGE + ",perm='default',seq=0,wait={};"
        + "b.onmessage=function(e){var d;try{d=JSON.parse(e.data);}catch(x){return;}if(d.permission)perm=d.permission;var f=wait[d.id];if(f){delete wait[d.id];f(d);}};"
        + "function send(o,f){o.id=++seq;if(f)wait[o.id]=f;b.postMessage(JSON.stringify(o));}"
        + "function N(title,o){if(!(this instanceof N))throw new TypeError(\"Failed to construct 'Notification': Please use the 'new' operator.\");"
        + "o=o||{};var n=this;n.title=String(title);n.body=o.body?String(o.body):'';n.tag=o.tag?String(o.tag):'';n.data=o.data===undefined?null:o.data;"
        + "n.onclick=n.onshow=n.onerror=n.onclose=null;n._l={};send({type:'show',title:n.title,body:n.body,tag:n.tag},function(d){n._k=d.key;n._fire(d.ok?'show':'error');});}"
        + "N.prototype.addEventListener=function(t,f){(this._l[t]=this._l[t]||[]).push(f);};"
        + "N.prototype.removeEventListener=function(t,f){var a=this._l[t]||[],i=a.indexOf(f);if(i>=0)a.splice(i,1);};"
        + "N.prototype._fire=function(t){var e={type:t,target:this},n=this;if(typeof n['on'+t]==='function')n['on'+t](e);(n._l[t]||[]).slice().forEach(function(f){f.call(n,e);});};"
        + "N.prototype.close=function(){if(this._k!==undefined)send({type:'close',key:this._k});this._fire('close');};"
        + "Object.defineProperty(N,'permission',{get:function(){return perm;}});N.maxActions=0;"
        + "N.requestPermission=function(cb){return new Promise(function(res){send({type:'request'},function(d){if(cb)try{cb(d.permission);}catch(x){}res(d.permission);});});};"
        + "window.Notification=N;send({type:'state'});})();";

    /** Call once per WebView, before its first page loads. */
    void attach(WebView v) {
        // If either WebView feature is missing, the method returns and leaves the WebView
        // untouched.
        if (bound.contains(v) || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            // The "*" rule lets every origin post messages. HTTPS and top-frame limits are
            // enforced in permission() using the origin and main flag that WebView reports.
            WebViewCompat.addWebMessageListener(v, BRIDGE, Collections.singleton("*"), this::message);
            WebViewCompat.addDocumentStartJavaScript(v, SCRIPT, Collections.singleton("*"));
            // The WebView is recorded only after both registrations succeed.
            bound.add(v);
        } catch (RuntimeException ignored) { }
    }

    MainActivity.Tab owner(WebView v) {
        // Matches tabs by identity. A WebView without a tab returns null, which permission() turns
        // into "denied".
        for (MainActivity.Tab t : activity.tabs) if (t.wv == v) return t;
        return null;
    }

    /**
     * Incognito tabs, Private World, plain-HTTP and subframe callers, and the "Let sites ask"
     * switch turned off all read as blocked.
     */
    String permission(WebView v, String origin, boolean main, JavaScriptReplyProxy reply) {
        MainActivity.Tab t = owner(v);
        if (t == null || t.incognito || activity.privateWorldActive || !main || !origin.startsWith("https://")
                || !activity.sp.getBoolean("siteNotify", true)) return "denied";
        int c = store.get(origin);
        // Stored 1 gives granted and stored 2 gives denied. With nothing stored, a proxy in once
        // gives granted, and anything else gives default, so allow once never overrides a saved
        // block.
        return c == 1 || (c == 0 && once.contains(reply)) ? "granted" : c == 2 ? "denied" : "default";
    }

    void reply(JavaScriptReplyProxy reply, JSONObject o) {
        // Posting errors, such as those from a page that is gone, are ignored.
        try { reply.postMessage(o.toString()); } catch (RuntimeException ignored) { }
    }

    /** Runs on the UI thread for every message of the page script. */
    void message(WebView v, WebMessageCompat msg, Uri source, boolean main, JavaScriptReplyProxy reply) {
        // Only string messages of at most 8192 characters are parsed. Anything else is dropped
        // without a reply.
        if (msg.getType() != WebMessageCompat.TYPE_STRING || msg.getData() == null || msg.getData().length() > 8192) return;
        try {
            JSONObject in = new JSONObject(msg.getData());
            // The origin comes from the source URI that WebView supplies, not from the message
            // body. The state is computed before dispatch, whatever the message type.
            String origin = source.toString(), type = in.optString("type"), state = permission(v, origin, main, reply);
            // The id is echoed back so the script resolves the right waiting callback. optInt
            // gives 0 when the id is missing.
            JSONObject out = new JSONObject().put("id", in.optInt("id"));
            if (type.equals("state")) reply(reply, out.put("permission", state));
            else if (type.equals("request")) {
                // Only the default state asks the user. Granted or denied is answered at once.
                if (!state.equals("default")) reply(reply, out.put("permission", state));
                else ask(v, origin, reply, out);
            } else if (type.equals("show")) {
                // The key's high 12 bits are always 0x51E, and the low 20 bits come from the
                // counter or from the hash of origin and tag. The same origin and tag give the
                // same key, so Android replaces the earlier notification. For example, an untagged
                // post with next 5 gets 0x51E00005.
                int key = in.optString("tag").isEmpty() ? 0x51E00000 | (next++ & 0xFFFFF)
                        : 0x51E00000 | ((origin + "|" + in.optString("tag")).hashCode() & 0xFFFFF);
                // The key is still returned when nothing was posted, and ok then makes the page
                // fire "error".
                boolean ok = state.equals("granted") && post(origin, in.optString("title"), in.optString("body"), key);
                reply(reply, out.put("ok", ok).put("key", key).put("permission", state));
            } else if (type.equals("close")) {
                NotificationManager m = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only keys whose high 12 bits match the fixed prefix are cancelled, so this path
                // cannot reach the app's other notification ids.
                if (m != null && (in.optInt("key") & 0xFFF00000) == 0x51E00000) m.cancel(in.optInt("key"));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Asks only for the tab on screen while nothing covers it and no other question is open;
     * otherwise, and when the question is dismissed, the page hears "default".
     */
    void ask(WebView v, String origin, JavaScriptReplyProxy reply, JSONObject out) throws Exception {
        MainActivity.Tab t = owner(v);
        // In any of these cases the page hears "default" and no dialog opens.
        if ((asking != null && asking.isShowing()) || t == null || activity.tab() != t || activity.lockShowing || activity.motionPaused) {
            reply(reply, out.put("permission", "default"));
            return;
        }
        AlertDialog d = activity.ab().setTitle(host(origin) + " wants to show notifications")
            .setItems(CHOICES, (x, w) -> {
                // Choosing 0 adds the proxy to once, 1 saves allow, and 2 saves block.
                if (w == 0) once.add(reply); else store.set(origin, w);
                EventLog.log(activity, EventLog.SITE, "Notifications: " + CHOICES[w].toLowerCase(java.util.Locale.ROOT), origin);
                // The same out object is reused, so the reply carries the original request id.
                try { reply(reply, out.put("permission", w == 2 ? "denied" : "granted")); } catch (Exception ignored) { }
            }).create();
        // A question closed without a choice answers "default". The dialog's motion replaces its dismiss listener, not this one.
        d.setOnCancelListener(x -> { try { reply(reply, out.put("permission", "default")); } catch (Exception ignored) { } });
        // Keeping the dialog lets a second request that arrives while it is open be answered
        // "default".
        asking = d;
        d.show();
    }

    /** Posts on the "Allowed live website notifications" channel; false when Android blocks it. */
    boolean post(String origin, String title, String text, int key) {
        NotificationManager m = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // False when notifications are turned off for the whole app, which the page then sees as
        // an error event.
        if (m == null || !m.areNotificationsEnabled()) return false;
        // On API 26 and above the channel is created once. Older versions build the notification
        // without a channel.
        if (Build.VERSION.SDK_INT >= 26 && m.getNotificationChannel(CHANNEL) == null)
            m.createNotificationChannel(new NotificationChannel(CHANNEL, "Allowed live website notifications", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder b = NotificationCenter.redact(activity, Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(activity, CHANNEL) : new Notification.Builder(activity), CHANNEL);
        // Using key as the request code gives each notification its own PendingIntent. The intent
        // only brings MainActivity forward and carries no origin.
        PendingIntent open = PendingIntent.getActivity(activity, key, new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m.notify(key, b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title.isEmpty() ? host(origin) : EventLog.clip(title, 120))
                .setContentText(EventLog.clip(text, 500)).setSubText(host(origin))
                .setContentIntent(open).setAutoCancel(true).setShowWhen(true).build());
        return true;
    }

    /** Saved per-site choices, each changeable to allow, block or ask every time. */
    void showSettings() {
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Website notifications", body);
        body.addView(activity.tv("Sites can ask to show notifications. You choose per site: allow once, always, or block. "
                + "They show only while the site's page is open in Rabex Browser; this is not background web push. "
                + "Page monitor is a separate tool for public pages.", 13, activity.cSub()));
        // The switch defaults to on. Turning it off makes permission() deny every site while
        // leaving saved choices in place.
        body.addView(activity.mtog("Let sites ask", "Off: every site is told notifications are blocked",
                activity.sp.getBoolean("siteNotify", true), (b, on) -> activity.sp.edit().putBoolean("siteNotify", on).apply()));
        body.addView(activity.msec("Sites with a saved choice"));
        Map<String, Integer> all = store.all();
        // Rows are sorted by origin because Store.all() returns a TreeMap.
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            String origin = e.getKey(), host = host(origin);
            // Stored value 1 is labelled Allowed, and any other value is labelled Blocked.
            body.addView(activity.mrow(host, e.getValue() == 1 ? "Allowed" : "Blocked", () ->
                activity.ab().setTitle(host).setItems(new String[]{"Allow", "Block", "Ask every time"}, (x, w) -> {
                    // Menu index 0 saves 1 (allow), index 1 saves 2 (block), and index 2 removes
                    // the key so the site is asked again.
                    if (w == 2) store.clear(origin); else store.set(origin, w + 1);
                    // The page is closed and rebuilt so the list shows the change.
                    d.dismiss(); showSettings();
                }).show()));
        }
        if (all.isEmpty()) body.addView(activity.tv("No site has a saved choice.", 13.5f, activity.cSub()));
        d.show();
    }
}
