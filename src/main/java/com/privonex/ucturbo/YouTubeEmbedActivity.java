package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class YouTubeEmbedActivity extends Activity {
    String id = "";
    boolean stopped;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    WebView web;
    TextView state;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScreenshotPolicy.publicWindow(getWindow());
        id = getIntent().getStringExtra("videoId");
        if (id != null && id.matches("[A-Za-z0-9_-]{11}")) {
            getSharedPreferences("uct", 0).getBoolean("ytTestConsentV2", false);
        }
        // The embedded player is not shown; the activity closes right away.
        finish();
    }

    private void loadVerifiedVideo() {
        try {
            YouTubeCatalog.Video v = YouTubeCatalog.verify(id); ui.post(() -> {
                // Results that arrive after teardown or finishing are dropped, so views are not
                // touched on a closing activity.
                if (stopped || isFinishing() || isDestroyed()) return; state.setText(v.title + "\n" + v.channel + " · YouTube");
                // The id has already matched verify's 11-character pattern before it is placed
                // into the script. The same origin is given to the player as its origin parameter
                // and to the WebView as its base URL. The page stops playback when it is hidden or
                // unloaded.
                String origin = "https://" + getPackageName(); String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='strict-origin-when-cross-origin'><style>html,body{margin:0;width:100%;height:100%;background:#101820}#player{width:100%;height:100%;min-width:200px;min-height:200px}</style></head><body><div id='player'></div><script src='https://www.youtube.com/iframe_api'></script><script>var p;function onYouTubeIframeAPIReady(){p=new YT.Player('player',{videoId:'" + id + "',playerVars:{autoplay:0,controls:1,playsinline:1,origin:'" + origin + "'},events:{onError:function(e){console.log('RABEX_YT_ERROR_'+e.data);}}});}function stop(){if(p&&p.stopVideo)p.stopVideo();}document.addEventListener('visibilitychange',function(){if(document.hidden)stop();});window.addEventListener('pagehide',stop);</script></body></html>";
                web.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null); }); }
        catch (Exception e) { ui.post(() -> { if (!stopped) state.setText("Video unavailable or current status could not be verified. Use Open YouTube."); }); }
    }

    void stop() {
        // The stopped flag makes later calls no-ops. Clearing the handler drops any pending result
        // posts, and shutdownNow interrupts an in-flight catalog request.
        if (stopped) return; stopped = true; ui.removeCallbacksAndMessages(null); worker.shutdownNow();
        if (web != null) {
            // The player is stopped from script first, then the WebView is paused and blanked.
            web.evaluateJavascript("if(window.p&&p.stopVideo)p.stopVideo();", null);
            web.onPause();
            web.stopLoading();
            web.loadUrl("about:blank");
        }
    }
    /**
     * The activity finishes whenever it is paused, so it does not remain in the background.
     */
    @Override protected void onPause() { stop(); super.onPause(); if (!isFinishing()) finish(); }
    @Override protected void onStop() { stop(); super.onStop(); }
    @Override protected void onDestroy() {
        // web is nulled after destroy so that any later stop() skips the WebView calls.
        stop(); if (web != null) { web.removeAllViews(); web.destroy(); web = null; }
        super.onDestroy();
    }
    @Override public void onBackPressed() { stop(); super.onBackPressed(); }
    /**
     * A missing handler for the URL throws a RuntimeException, which is swallowed after this
     * activity has already finished.
     */
    private void onOpenClick(View v) { String url = "https://www.youtube.com/watch?v=" + id; finish(); try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (RuntimeException e) { } }
    private void onCloseClick(View v) { finish(); }
}
