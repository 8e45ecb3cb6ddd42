/*
 * Reads page text aloud in chunks on the ui handler: extracting() resets state and returns a
 * token, extracted() takes the text and creates the engine, initialized() starts next(), and each
 * done callback advances to the next chunk until the text ends. Every asynchronous step carries
 * the generation it began under, and stop(), pause() and resume() bump that counter so stale
 * callbacks fall through. Timeouts and a polling guard end reading when the host reports that the
 * page is no longer current.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

final class ReadAloudController {
    /**
     * current() says whether the source page is still shown; changed() receives each status
     * together with the speaking flag.
     */
    interface Host {
        boolean current();
        void changed(String status, boolean active);
    }

    final Context context;
    final Handler ui;
    final Host host;
    TextToSpeech engine;
    String text = "", utterance = "", status = "Ready";
    /**
     * Tokens, timeouts and utterance ids carry the value that was current when they were made, so
     * anything tied to an older value is ignored.
     */
    long generation;
    boolean ready, busy, speaking, paused;
    int cursor, end;
    Runnable timeout;
    /**
     * Rechecks the page every 500 ms while any activity flag is set, and lets itself lapse once
     * all three flags are clear.
     */
    final Runnable guard = new Runnable() {
        @Override
        public void run() {
            if (!busy && !speaking && !paused) return;
            if (!host.current()) stop("Stopped - page changed");
            else ui.postDelayed(this, 500);
        }
    };

    ReadAloudController(Context context, Handler ui, Host host) {
        this.context = context;
        this.ui = ui;
        this.host = host;
    }

    void watch() {
        ui.removeCallbacks(guard);
        ui.postDelayed(guard, 500);
    }

    void update(String status) {
        this.status = status;
        host.changed(status, speaking);
    }

    boolean valid(long token) {
        return token == generation && host.current();
    }

    void cancelTimeout() {
        if (timeout != null) ui.removeCallbacks(timeout);
        timeout = null;
    }

    /**
     * Keeps a single pending timeout: after 10 s it fails with the message if the run is still
     * live, stops quietly if only the page changed, and does nothing for an older run.
     */
    void deadline(long token, String error) {
        cancelTimeout();
        timeout = () -> {
            if (valid(token)) fail(error);
            else if (token == generation) stop("Stopped - page changed");
        };
        ui.postDelayed(timeout, 10_000);
    }

    long extracting() {
        stop("Preparing readable text...");
        busy = true;
        watch();
        long token = generation;
        deadline(token, "Could not read this page. Try again.");
        return token;
    }

    void extracted(long token, String raw, Locale language) {
        if (!valid(token)) {
            if (token == generation) stop("Stopped - page changed");
            return;
        }
        cancelTimeout();
        if (raw == null || raw.length() < 40) {
            fail("No readable text on this page");
            return;
        }
        // Speech covers at most 24,000 characters, and the status tells the user when the text was
        // cut.
        text = raw.substring(0, Math.min(24_000, raw.length()));
        cursor = 0;
        paused = false;
        busy = true;
        update(raw.length() > 24_000 ? "Preparing speech (first 24,000 characters)..." : "Preparing speech...");
        deadline(token, "Text-to-speech did not become ready. Check your phone's speech settings.");
        try {
            // Initialization reports off the ui thread, so its result is posted back together with
            // the token that started it.
            engine = new TextToSpeech(context, code -> ui.post(() -> initialized(token, code, language)));
        } catch (Throwable e) {
            fail("Text-to-speech is unavailable on this phone");
        }
    }

    void initialized(long token, int code, Locale language) {
        if (!valid(token)) {
            if (token == generation) stop("Stopped - page changed");
            return;
        }
        cancelTimeout();
        if (engine == null || code != TextToSpeech.SUCCESS) {
            fail("Text-to-speech is unavailable on this phone");
            return;
        }
        try {
            int languageStatus = engine.setLanguage(language);
            // Other setLanguage results, such as a country-level fallback, still let speech
            // proceed.
            if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                fail("Speech language is unavailable. Install voice data in your phone's speech settings.");
                return;
            }
            // Posting each event keeps every state change on the ui handler.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { ui.post(() -> started(id)); }
                @Override public void onDone(String id) { ui.post(() -> done(id)); }
                @Override public void onError(String id) { ui.post(() -> error(id)); }
                @Override public void onError(String id, int code) { ui.post(() -> error(id)); }
            });
            ready = true;
            next();
        } catch (Throwable e) {
            fail("Could not start speech. Check your phone's speech settings.");
        }
    }

    void next() {
        if (!host.current()) {
            stop("Stopped - page changed");
            return;
        }
        if (cursor >= text.length()) {
            stop("Finished reading");
            return;
        }
        end = ReadAloudText.end(text, cursor);
        // The id embeds generation and cursor, so callbacks for an earlier chunk or run never
        // match.
        utterance = "rabex-read-" + generation + '-' + cursor;
        busy = true;
        speaking = false;
        update("Starting speech...");
        deadline(generation, "Speech did not start. Try another voice in your phone's speech settings.");
        try {
            // QUEUE_FLUSH drops anything still queued; a non-success return fails at once instead
            // of waiting out the timeout.
            if (engine == null || engine.speak(text.substring(cursor, end), TextToSpeech.QUEUE_FLUSH, null,
                    utterance) != TextToSpeech.SUCCESS) fail("Speech could not be queued. Try again.");
        } catch (Throwable e) {
            fail("Speech failed. Try again.");
        }
    }

    boolean accepts(String id) {
        // Only the current utterance counts, and never while paused or before the engine is ready.
        if (!id.equals(utterance) || paused || !ready) return false;
        if (!host.current()) {
            stop("Stopped - page changed");
            return false;
        }
        return true;
    }

    void started(String id) {
        if (!accepts(id)) return;
        cancelTimeout();
        busy = false;
        speaking = true;
        update("Reading aloud");
    }

    void done(String id) {
        if (!accepts(id)) return;
        cancelTimeout();
        // The cursor moves only after a chunk has fully finished.
        cursor = end;
        speaking = false;
        busy = false;
        next();
    }

    void error(String id) {
        if (accepts(id)) fail("Speech failed. Check your phone's speech settings.");
    }

    void pause() {
        if (!ready || paused || (!speaking && !busy)) return;
        cancelTimeout();
        // Bumping generation and clearing utterance make late callbacks for the interrupted chunk
        // miss; cursor stays put, so resume() speaks that chunk again from its start.
        generation++;
        utterance = "";
        try { engine.stop(); } catch (Throwable ignored) {}
        speaking = false;
        busy = false;
        paused = true;
        update("Paused. Resume repeats the unfinished passage.");
    }

    void resume() {
        if (!paused || !ready) return;
        if (!host.current()) {
            stop("Stopped - page changed");
            return;
        }
        generation++;
        paused = false;
        next();
    }

    void fail(String error) { stop(error); }

    /**
     * Shared teardown for finishing, failing and page changes; the engine is detached before it is
     * shut down, and the status is published last.
     */
    void stop(String error) {
        generation++;
        cancelTimeout();
        ui.removeCallbacks(guard);
        utterance = "";
        TextToSpeech old = engine;
        engine = null;
        ready = false;
        busy = false;
        speaking = false;
        paused = false;
        text = "";
        end = 0;
        cursor = 0;
        if (old != null) {
            try { old.stop(); } catch (Throwable ignored) {}
            try { old.shutdown(); } catch (Throwable ignored) {}
        }
        update(error);
    }
}
