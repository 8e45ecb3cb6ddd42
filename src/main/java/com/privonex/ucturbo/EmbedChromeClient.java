/*
 * Routes console output from the embedded player page to the activity's status text and blocks
 * fullscreen custom views, so the player stays inside its WebView.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class EmbedChromeClient extends WebChromeClient {
            private final YouTubeEmbedActivity activity;
            EmbedChromeClient(YouTubeEmbedActivity a) {
                activity = a;
            }
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                String text = m.message();
                // The 15-character prefix is cut off, so a console message "RABEX_YT_ERROR_150"
                // shows code "150".
                if (text.startsWith("RABEX_YT_ERROR_")) activity.state.setText("YouTube embed error " + text.substring(15) + ". Use Open YouTube.");
                // Returning true marks every console message as handled, including ones without
                // the error prefix.
                return true;
            }
            @Override public void onShowCustomView(View v, CustomViewCallback cb) { cb.onCustomViewHidden(); }
        }
