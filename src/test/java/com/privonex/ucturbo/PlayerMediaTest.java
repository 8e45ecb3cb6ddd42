/*
 * Robolectric tests that drive the app's media features end to end. Each test starts MainActivity
 * with onboarding already marked done. When a test asks it to play, the test builds the
 * PlayerActivity from the intent it started, then presses controls and reads the engine. Small WAV
 * files in the cache make playback follow Robolectric's clock, while a fake content provider and a
 * local HTTP server answer in place of the media store and the Audius API. The sleep timer,
 * subtitle parser and watch history are called directly. After every test, release tears down the
 * player controller and any engine held for background play.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.common.Player;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** RABEX Player, the media library and Audius and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMediaTest {
    /**
     * Set only by startedPlayer, so it stays null in tests that never open the player; release
     * checks for that.
     */
    ActivityController<PlayerActivity> player;

    /** Closes the player; an engine still held for background play is let go with this test's application. */
    @After public void release() {
        // Goes through pause, stop and destroy in lifecycle order, so the activity's own teardown
        // has run before the held engine is looked at.
        if (player != null) player.pause().stop().destroy();
        // clearHeld comes after release so the static slot is empty and the next test starts with
        // no engine left over.
        if (PlayerActivity.held != null) { PlayerActivity.held.release(); PlayerActivity.clearHeld(); }
    }

    static MainActivity start() {
        // commit writes synchronously, so the onboarded flag is stored in the uct preferences
        // before MainActivity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        // setup runs create, start and resume; the idle after it runs whatever startup posted to
        // the main looper.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Idles the main looper (and the fake clock) in 10 ms steps until the condition holds, up to 10 s of real time. */
    static void until(String what, BooleanSupplier ok) {
        // The deadline is wall-clock time, while each pass moves the looper clock only 10 ms, so
        // background threads get real time to finish.
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View find(View v, String label) {
        // Matches the content description or, for text views, the shown text, exactly;
        // String.valueOf turns a missing description into a string instead of throwing.
        if (label.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && label.equals(String.valueOf(((TextView) v).getText()))) return v;
        // Depth-first in child order, so with duplicate labels the one earliest in the tree is
        // returned.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), label); if (f != null) return f; }
        return null;
    }

    /**
     * Fails with the label as message when nothing matches, and idles afterwards so work posted by
     * the click has run before the caller asserts.
     */
    static void click(View root, String label) { View v = find(root, label); assertNotNull(label, v); v.performClick(); ShadowLooper.idleMainLooper(); }

    /**
     * A silent 8 kHz mono A-law (G.711) WAV file of the given length. Robolectric has no decoder for it, so the engine
     * plays it on its own clock, which is Robolectric's: the position only moves when the test moves the clock.
     */
    static String wav(File dir, String name, int seconds) throws Exception {
        // n is the data size: one byte per sample at 8000 a second, so 30 seconds gives n = 240000
        // and a 240044-byte buffer, 44 of them header; RIFF fields are little-endian.
        int n = 8000 * seconds; ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts what follows its own field: 36 header bytes plus n. The 16-byte
        // format chunk holds code 6, one channel, 8000 Hz, 8000 bytes a second, block align 1 and
        // 8 bits per sample.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0xD5);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        // Returns a file URI string, the form the queue arrays of playMedia carry.
        return Uri.fromFile(f).toString();
    }

    /** Builds the PlayerActivity that MainActivity asked for, from the intent it started. */
    PlayerActivity startedPlayer(MainActivity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so one intent is
        // checked and used exactly once.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", in);
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        // Builds the activity from the very intent MainActivity sent and keeps the controller so
        // release can tear it down.
        player = Robolectric.buildActivity(PlayerActivity.class, in).setup();
        return player.get();
    }

    /**
     * Queues two 30 s files from index 0. It then checks the queue and first title, a pause, a 10
     * s skip, one speed step, the move to the next item, and the history entry left for the first
     * file.
     */
    @Test public void playMediaPlaysTheQueueAndKeepsThePosition() throws Exception {
        MainActivity a = start();
        String one = wav(a.getCacheDir(), "one.wav", 30), two = wav(a.getCacheDir(), "two.wav", 30);
        a.playMedia(new String[]{one, two}, new String[]{"one.wav", "two.wav"}, 0, null, null);
        PlayerActivity p = startedPlayer(a);
        assertArrayEquals(new String[]{one, two}, p.uris);
        assertEquals(2, p.player.getMediaItemCount());
        View root = p.getWindow().getDecorView();
        // Waits for seekable as well as ready so the fast-forward below has somewhere to land.
        until("ready", () -> p.player.getPlaybackState() == Player.STATE_READY && p.player.isCurrentMediaItemSeekable());
        assertEquals(30_000, p.player.getDuration(), 50);
        // The title is the name without its .wav extension.
        assertEquals("one", p.title.getText().toString());
        // The play button pauses, so the position stands still while the controls act.
        assertTrue(p.player.isPlaying());
        click(root, "Pause");
        assertFalse(p.player.isPlaying());
        // Read after pausing, so the clock no longer moves the position; the skip should land 10 s
        // later, within 100 ms.
        long at = p.player.getCurrentPosition() + 10_000;
        click(root, "Fast forward");
        assertEquals(at, p.player.getCurrentPosition(), 100);
        click(root, "Playback speed");
        // The first press gives 1.25x, and the same value is stored under plSpeed in the app's
        // preferences.
        assertEquals(1.25f, p.player.getPlaybackParameters().speed, 0.001f);
        assertEquals(1.25f, a.sp.getFloat("plSpeed", 0), 0.001f);
        assertEquals("1.25x", p.speed.getText().toString());

        click(root, "Next");
        assertEquals(1, p.player.getCurrentMediaItemIndex());
        until("second item", () -> "two".equals(p.title.getText().toString()));
        // Moving on records the first file under its URI, with a position within 100 ms of the
        // skip target, its 30 s duration and its name.
        JSONObject h = new PlayHist(a).find(one);
        assertNotNull(h);
        assertEquals(at, h.optLong("pos"), 100);
        assertEquals(30_000, h.optLong("dur"), 50);
        assertEquals("one.wav", h.optString("name"));
    }

    /** The device's media store, as MediaLibrary queries it: two videos in the Camera folder. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same two rows for every query, whatever the selection or sort. Each row is
         * filled column by column from proj, so the cursor has exactly the requested shape, and
         * columns not in the map come back null.
         */
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            for (Object[] v : new Object[][]{{1L, "beach.mp4"}, {2L, "party.mp4"}}) {
                // Both rows share a 65 s duration and the Camera bucket with id 7; only id and
                // name differ.
                Map<String, Object> row = Map.of(MediaStore.MediaColumns._ID, v[0], MediaStore.MediaColumns.DISPLAY_NAME, v[1], MediaStore.MediaColumns.DURATION, 65_000L,
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera", MediaStore.MediaColumns.BUCKET_ID, "7");
                Object[] r = new Object[proj.length]; for (int i = 0; i < proj.length; i++) r[i] = row.get(proj[i]);
                c.addRow(r);
            }
            return c;
        }
        @Override public String getType(Uri u) { return "video/mp4"; }
        /**
         * Writes are stubs that change nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The clickable row around a label. */
    static View row(View root, String label) {
        // Precondition: some ancestor of the matched label has a click listener; the climb returns
        // the nearest such view.
        View v = find(root, label); assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Lists one folder of two videos from the fake store. Tapping the folder and then the second
     * video starts the player on the whole folder at index 1.
     */
    @Test public void libraryListsTheDeviceVideosAndATapPlaysOne() {
        // The video permission is granted before start so the library may query the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity a = start();
        a.showVideos();
        MediaLibrary m = MediaLibrary.current;
        // The state line shows folder and video counts once the query result is on screen.
        until("videos listed", () -> m.state.getText().toString().equals("1 folders · 2 videos"));
        View page = m.dialog.getWindow().getDecorView();
        assertNotNull(find(page, "2 videos"));
        row(page, "Camera").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(page, "beach"));
        // 65000 ms is shown as 1:05.
        assertNotNull(find(page, "1:05"));
        row(page, "party").performClick();
        ShadowLooper.idleMainLooper();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        // Each item URI is the row id appended to the external video collection path.
        String beach = "content://media/external/video/media/1", party = "content://media/external/video/media/2";
        assertArrayEquals(new String[]{beach, party}, in.getStringArrayExtra("uris"));
        assertArrayEquals(new String[]{"beach.mp4", "party.mp4"}, in.getStringArrayExtra("names"));
        assertEquals(1, in.getIntExtra("index", -1));
        // lastKey(false) holds the played video's URI; the Audius test reads its track with true.
        assertEquals(party, a.ph().lastKey(false));
        assertTrue(m.playerAway);
    }

    /**
     * Test-only redirect: https requests for api.audius.co go to the local server named by the system property
     * "t10.audius.port" (the connection still reports the https address); every other URL keeps the JDK's handler.
     * The JVM takes one factory, so it is installed once for all sandboxes of this run.
     */
    static void redirectAudius(int port) throws Exception {
        // The port is passed through a system property because the factory set on the first call
        // stays for the whole run; later calls only change the port it reads.
        System.setProperty("t10.audius.port", String.valueOf(port));
        // Made before the factory is installed, so it keeps the JDK's https handler.
        URL base = new URL("https://localhost/");
        try {
            // Returning null for any protocol but https leaves those to the JDK's default
            // handlers.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // Resolving the absolute URL against base reuses base's JDK handler, so the
                    // request does not come back into this factory.
                    if (!"api.audius.co".equals(u.getHost())) return new URL(base, u.toString()).openConnection();
                    // Same path and query, sent over plain http to the local server; getFile
                    // includes the query string.
                    HttpURLConnection d = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("t10.audius.port") + u.getFile()).openConnection();
                    // The wrapper is built on u, so it still reports the https address while each
                    // overridden call goes to the local connection; methods not overridden here
                    // are not forwarded.
                    return new HttpURLConnection(u) {
                        @Override public void connect() throws IOException { d.connect(); }
                        @Override public void disconnect() { d.disconnect(); }
                        @Override public boolean usingProxy() { return false; }
                        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
                        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
                        @Override public int getContentLength() { return d.getContentLength(); }
                        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
                    };
                }
            });
        } catch (Error installedBefore) { /* this run's factory from an earlier sandbox */ }
        // If the connection class came from the sun packages, the JDK's handler answered rather
        // than this redirect.
        assertFalse("another URL factory is installed", new URL(AudiusCatalog.BASE).openConnection().getClass().getName().startsWith("sun."));
    }

    /**
     * Builds one track's JSON by concatenation, so id and title go in unescaped and must not
     * contain quotes. Every track lasts 215 s and is streamable, and gated sets is_stream_gated.
     */
    static String track(String id, String title, boolean gated) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"user\":{\"name\":\"Ana\"},\"permalink\":\"/ana/" + id + "\",\"duration\":215,"
                + "\"is_streamable\":true,\"is_available\":true,\"is_stream_gated\":" + gated + ",\"access\":{\"stream\":true},\"license\":\"CC BY\"}";
    }

    /**
     * The server answers trending with three tracks, one of them gated, and a lookup for b3; any
     * other path gets a 404 with no body.
     */
    @Test public void audiusHomeListsTheCatalogAndPlaysATrack() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Logs each request as its URI then its User-Agent, so the checks below cover both the
            // query and the agent.
            asked.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("User-Agent"));
            String path = x.getRequestURI().getPath();
            String body = path.equals("/v1/tracks/trending") ? "{\"data\":[" + track("a1", "Rain", false) + "," + track("g2", "Locked", true) + "," + track("b3", "Sun", false) + "]}"
                    : path.equals("/v1/tracks/b3") ? "{\"data\":" + track("b3", "Sun", false) + "}" : null;
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server no body follows, as for a 404.
            x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b); x.close();
        });
        server.start();
        try {
            redirectAudius(server.getAddress().getPort());
            MainActivity a = start();
            a.showVideos();
            MediaLibrary m = MediaLibrary.current;
            View page = m.dialog.getWindow().getDecorView();
            row(page, "Home").performClick();
            // The gated track is left out of the available count.
            until("catalog listed", () -> m.state.getText().toString().equals("Audius · 2 available tracks"));
            // The first request fetches trending with limit 60 and the app name.
            assertEquals("/v1/tracks/trending?limit=60&app_name=RABEX RABEX Audius catalog", asked.get(0));
            assertNotNull(find(page, "Rain, Ana, Audius. Tap to listen; hold for source and credits."));
            // The gated track has no row.
            assertNull(find(page, "Locked\nAna · Audius"));
            // Tapping Sun fetches that track's details before the player starts.
            row(page, "Sun\nAna · Audius").performClick();
            // peekNextStartedActivity leaves the intent in place for getNextStartedActivity below.
            until("track played", () -> shadowOf(a).peekNextStartedActivity() != null);
            assertEquals("/v1/tracks/b3?app_name=RABEX RABEX Audius catalog", asked.get(1));
            Intent in = shadowOf(a).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
            // Stream URLs are built from the track ids, and only the two playable tracks are
            // queued, so Sun is at index 1.
            String rain = "https://api.audius.co/v1/tracks/a1/stream?app_name=RABEX", sun = "https://api.audius.co/v1/tracks/b3/stream?app_name=RABEX";
            assertArrayEquals(new String[]{rain, sun}, in.getStringArrayExtra("uris"));
            assertArrayEquals(new String[]{"Rain", "Sun"}, in.getStringArrayExtra("names"));
            assertEquals(1, in.getIntExtra("index", -1));
            // The user agent is passed to the player as the ua extra.
            assertEquals("RABEX Audius", in.getStringExtra("ua"));
            assertEquals(sun, a.ph().lastKey(true));
        } finally { server.stop(0); }
    }

    /**
     * Plays two 2 s files with end of media chosen: playback pauses as the second item begins
     * rather than ending, and the flag clears. The minute timer's arithmetic is then checked with
     * explicit times.
     */
    @Test public void sleepTimerStopsAtTheEndOfTheMediaOnceAndCountsDownMinutes() throws Exception {
        MainActivity a = start();
        String one = wav(a.getCacheDir(), "s1.wav", 2), two = wav(a.getCacheDir(), "s2.wav", 2);
        a.playMedia(new String[]{one, two}, new String[]{"s1", "s2"}, 0, null, null);
        PlayerActivity p = startedPlayer(a);
        until("ready", () -> p.player.isPlaying());
        try {
            click(p.getWindow().getDecorView(), "Sleep timer");
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            click(d.getWindow().getDecorView(), "End of media");
            assertNotNull(find(d.getWindow().getDecorView(), "Stops at the end of this media"));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Confirming the dialog arms the end-of-media flag.
            assertTrue(PlayerSleepTimer.endOfMedia);
            until("paused after the first item", () -> !p.player.isPlaying());
            // The index is already 1 when playback stops, so the pause happens on the switch to
            // the next item.
            assertEquals(1, p.player.getCurrentMediaItemIndex());
            assertFalse("paused, not ended", p.player.getPlayWhenReady());
            assertFalse("fires once", PlayerSleepTimer.endOfMedia);

            // Minutes: a deadline (no int overflow for long timers) that cancels end-of-media, expires once, then reads 0.
            PlayerSleepTimer.atEnd();
            // The deadline is 1000 + 50000 × 60000 = 3000001000 ms, beyond int range, and
            // remaining(1000) gives 3000000000.
            PlayerSleepTimer.after(1_000, 50_000);
            assertFalse(PlayerSleepTimer.endOfMedia);
            assertEquals(3_000_000_000L, PlayerSleepTimer.remaining(1_000));
            // One millisecond before the deadline it has not expired.
            assertFalse(PlayerSleepTimer.expired(3_000_000_999L, true));
            // At the deadline it expires and reports true only on the first check.
            assertTrue(PlayerSleepTimer.expired(3_000_001_000L, false));
            assertFalse(PlayerSleepTimer.expired(3_000_001_000L, false));
            // Once expired, the deadline is cleared, so remaining reads 0.
            assertEquals(0, PlayerSleepTimer.remaining(0));
        } finally { PlayerSleepTimer.clear(); }
    }

    /**
     * Cues come back sorted by start whatever their order in the file, and a cue whose text is
     * empty after markup is stripped is dropped.
     */
    @Test public void subtitlesReadSrtVttAndAssInTimeOrder() {
        // Starts with a byte-order mark and uses CRLF endings. 00:00:05,5 reads as 5500 ms,
        // 01:02:03,250 as 3600000 + 120000 + 3000 + 250 = 3723250, and the tag-only third cue is
        // empty and dropped.
        List<SubParser.Cue> srt = SubParser.parse("\ufeff2\r\n00:00:05,5 --> 00:00:07,000\r\n<i>Second</i>\r\n\r\n1\r\n01:02:03,250 --> 01:02:04,000\r\n"
                + "First\r\nline two\r\n\r\n3\r\n00:00:08,000 --> 00:00:09,000\r\n<b></b>\r\n");
        assertEquals(2, srt.size());
        assertEquals(5_500, srt.get(0).start); assertEquals(7_000, srt.get(0).end); assertEquals("Second", srt.get(0).text);
        assertEquals(3_723_250, srt.get(1).start); assertEquals("First\nline two", srt.get(1).text);
        // at is inclusive at both ends: 5500 through 7000 match, 5499 and 7001 do not.
        assertEquals("Second", SubParser.at(srt, 7_000));
        assertNull(SubParser.at(srt, 5_499));
        assertNull(SubParser.at(srt, 7_001));

        // WebVTT minute:second times. Brace overrides are removed from the text, and the two cues
        // overlap.
        List<SubParser.Cue> vtt = SubParser.parse("WEBVTT\n\n00:02.000 --> 00:09.000\nLong {\\an8}line\n\n00:03.5 --> 00:04.000\nShort\n");
        assertEquals(2_000, vtt.get(0).start); assertEquals("Long line", vtt.get(0).text);
        // At 3600 ms, inside both cues, Short is returned; at 6000 ms only the long cue covers it.
        assertEquals("Short", SubParser.at(vtt, 3_600));
        assertEquals("Long line", SubParser.at(vtt, 6_000));

        // ASS Dialogue lines take their times from the second and third fields, and the text is
        // everything after the ninth comma, so commas inside it survive. Braces are removed, \N
        // becomes a newline, and the last line has no text field and is skipped.
        List<SubParser.Cue> ass = SubParser.parse("[Script Info]\n[Events]\nDialogue: 0,0:00:04.00,0:00:05.00,Default,,0,0,0,,Later\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Hello, world\\Nbye\nDialogue: 0,0:00:06.00,0:00:07.00,Default\n");
        assertEquals(2, ass.size());
        assertEquals(1_500, ass.get(0).start); assertEquals(3_000, ass.get(0).end); assertEquals("Hello, world\nbye", ass.get(0).text);
        assertEquals(4_000, ass.get(1).start);
    }

    /**
     * Corrupt stored JSON reads as empty, and 105 puts keep the newest 100, newest first. Putting
     * a key again moves it to the front without a duplicate, while a null key or a zero duration
     * stores nothing.
     */
    @Test public void watchHistoryKeepsTheNewestHundredOncePerKey() {
        PlayHist h = new PlayHist(RuntimeEnvironment.getApplication());
        // wh is the preference key the history is stored under.
        h.P.edit().putString("wh", "not json").commit();
        assertTrue(h.list().isEmpty());
        for (int i = 0; i < 105; i++) h.put("k" + i, "n" + i, 5_000, 60_000);
        List<JSONObject> l = h.list();
        assertEquals(100, l.size());
        assertEquals("k104", l.get(0).optString("key"));
        // Newest first, so the kept entries run from k104 down to k5 and k0 to k4 are gone.
        assertEquals("k5", l.get(99).optString("key"));
        assertNull(h.find("k4"));
        h.put("k50", "again", 7_000, 60_000);
        h.put(null, "none", 1_000, 60_000);
        h.put("live", "stream", 1_000, 0);
        l = h.list();
        assertEquals(100, l.size());
        assertEquals("again", l.get(0).optString("name"));
        assertEquals(7_000, h.find("k50").optLong("pos"));
        assertEquals(1, l.stream().filter(o -> o.optString("key").equals("k50")).count());
        assertNull(h.find("live"));
        h.remove("k50");
        assertNull(h.find("k50"));
        assertEquals(99, h.list().size());
        // 3725999 ms truncates to 3725 s, one hour 2 minutes 5 seconds; under an hour the format
        // is m:ss, and negative times show 0:00.
        assertEquals("1:02:05", PlayHist.time(3_725_999));
        assertEquals("1:05", PlayHist.time(65_000));
        assertEquals("0:00", PlayHist.time(-5_000));
    }
}
