/*
 * Plays one video in a VideoView, full screen on black, from a list of URIs in the intent or from
 * its data URI. Before playing, it releases any held ExoPlayer kept in PlayerActivity's static
 * fields and stops PlayService. Private sources get a secure window, local schemes only and a
 * single pause button, and they are left out of crash records. The "plOpening" preference flag is
 * cleared on prepare, on error, on failure and on destroy. Error dialogs are tracked so onStop and
 * onDestroy can dismiss them.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plain Android VideoView player; releases any held ExoPlayer from PlayerActivity before playing.
 */
public class BasicPlayerActivity extends Activity {
    VideoView videoView;
    /**
     * Read from the "privateSource" extra; it controls the secure window, the allowed schemes,
     * which controls are shown, crash recording and pausing on stop.
     */
    boolean privateSource;
    /**
     * Dialogs are held weakly, and each one removes itself on dismiss.
     */
    final java.util.Set<android.app.Dialog> errorDialogs =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScreenshotPolicy.publicWindow(getWindow());
        Crash.install(this);
        // The shared engine is released and every static field reset, so a later PlayerActivity
        // starts with no held player.
        if (PlayerActivity.held != null) {
            PlayerActivity.forgetEngine(PlayerActivity.held);
            PlayerActivity.held.release();
            PlayerActivity.held = null;
            PlayerActivity.heldPrivate = false;
            PlayerActivity.heldTitle = "";
            stopService(new Intent(this, PlayService.class));
        }
        try {
            Intent in = getIntent();
            privateSource = in.getBooleanExtra("privateSource", false);
            if (privateSource) {
                Crash.privatePlayback(this);
                MainActivity.secureWindow(getWindow());
            }
            String[] uris = in.getStringArrayExtra("uris");
            Uri data = in.getData();
            String uri = null;
            if (uris != null && uris.length > 0) {
                // The index is clamped to the list, e.g. index 5 with 3 URIs plays the third and
                // -1 plays the first.
                int idx = Math.max(0, Math.min(in.getIntExtra("index", 0), uris.length - 1));
                uri = uris[idx];
            } else if (data != null) {
                uri = data.toString();
            }
            if (uri == null) {
                RabexToast.show(this, "Nothing to play", Toast.LENGTH_SHORT);
                finish(); return;
            }
            String scheme = Uri.parse(uri).getScheme();
            // A private URI with no scheme also fails here, because equalsIgnoreCase(null) is
            // false.
            if (privateSource && !"content".equalsIgnoreCase(scheme)
                    && !"file".equalsIgnoreCase(scheme)
                    && !"android.resource".equalsIgnoreCase(scheme)) {
                RabexToast.show(this,
                        "Private online video is unavailable in the basic player. Turn off basic player mode to use protected playback.",
                        Toast.LENGTH_LONG);
                finish(); return;
            }

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xFF000000);
            videoView = new VideoView(this);
            // setSecure(true) keeps private frames out of screenshots and non-secure displays.
            videoView.setSecure(privateSource);
            root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            setContentView(root);
            // Private playback gets no MediaController; its button toggles play and pause and
            // updates its own label.
            if (!privateSource) {
                MediaController mc = new MediaController(this);
                mc.setAnchorView(videoView);
                videoView.setMediaController(mc);
            } else {
                Button pause = new Button(this);
                pause.setText("Pause");
                pause.setContentDescription("Pause or play private video");
                pause.setOnClickListener(v -> {
                    if (videoView.isPlaying()) { videoView.pause(); pause.setText("Play"); }
                    else { videoView.start(); pause.setText("Pause"); }
                });
                root.addView(pause, new FrameLayout.LayoutParams(-2, -2,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }

            // Returning true marks the error as handled, so only this dialog is shown.
            videoView.setOnErrorListener((mp, what, extra) -> {
                getSharedPreferences("uct", 0).edit().putBoolean("plOpening", false).apply();
                try {
                    android.app.AlertDialog d = PlainPopupCard.present(this,
                            new android.app.AlertDialog.Builder(this),
                            "Can't play this video",
                            "The built-in player could not play it (code " + what + "/" + extra + ").")
                            .setPositiveButton("Close", (x, y) -> finish()).create();
                    PopupGlass.attach(d);
                    errorDialogs.add(d);
                    if (privateSource && d.getWindow() != null)
                        MainActivity.secureWindow(d.getWindow());
                    d.setOnDismissListener(ignored -> errorDialogs.remove(d));
                    // A dialog shown after the activity began finishing is dismissed at once; the
                    // secure flag is applied again when the window exists.
                    d.setOnShowListener(ignored -> {
                        if (isFinishing() || isDestroyed()) { d.dismiss(); return; }
                        if (privateSource && d.getWindow() != null)
                            MainActivity.secureWindow(d.getWindow());
                    });
                    d.show();
                } catch (Throwable t) { finish(); }
                return true;
            });
            videoView.setOnPreparedListener(mp -> getSharedPreferences("uct", 0)
                    .edit().putBoolean("plOpening", false).apply());

            java.util.Map<String, String> hs = new java.util.HashMap<>();
            String referer = in.getStringExtra("referer");
            if (referer != null && !referer.isEmpty()) hs.put("Referer", referer);
            String ua = in.getStringExtra("ua");
            if (ua != null && !ua.isEmpty()) hs.put("User-Agent", ua);
            Uri u = Uri.parse(uri);
            // Referer and User-Agent headers are sent only for URIs starting with "http", which
            // also covers https.
            if (uri.startsWith("http")) videoView.setVideoURI(u, hs);
            else videoView.setVideoURI(u);
            videoView.start();
        } catch (Throwable t) {
            // The flag is cleared here too, so a failed start doesn't leave it set.
            getSharedPreferences("uct", 0).edit().putBoolean("plOpening", false).apply();
            // Private failures are not recorded, and their toast leaves out the exception text.
            if (!privateSource) Crash.record(this, "basic-player", t);
            RabexToast.show(this, privateSource
                    ? "Private player failed" : "Player failed: " + t, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        dismissErrorDialogs();
        // Only private playback is paused when the activity leaves the screen.
        if (privateSource && videoView != null) videoView.pause();
    }

    void dismissErrorDialogs() {
        // The set is copied first because each dismiss listener removes its dialog from
        // errorDialogs during the loop.
        for (android.app.Dialog d : new java.util.ArrayList<>(errorDialogs)) {
            try { d.dismiss(); } catch (RuntimeException ignored) {}
        }
        errorDialogs.clear();
    }

    @Override protected void onDestroy() {
        dismissErrorDialogs();
        getSharedPreferences("uct", 0).edit().putBoolean("plOpening", false).apply();
        try {
            if (videoView != null) videoView.stopPlayback();
            super.onDestroy();
        } catch (Throwable t) {
            if (!privateSource) Crash.record(this, "basic-teardown", t);
        } finally {
            // Private-playback state is ended in finally, so it ends even when stopPlayback or
            // super.onDestroy throws.
            Crash.endPrivatePlayback(this);
        }
    }
}
