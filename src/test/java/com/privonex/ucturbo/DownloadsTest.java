package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Downloads through MainActivity, DlUi and DlEngine against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    // ----- test-only stand-ins -----

    /** MediaStore's Downloads table, rows kept as plain files (Robolectric has no media provider). */
    public static class Media extends ContentProvider {
        final Map<String, String> names = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri u, ContentValues v) {
            Uri row = ContentUris.withAppendedId(u, names.size() + 1);
            File f = new File(getContext().getCacheDir(), "media-" + (names.size() + 1));
            names.put(row.toString(), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            ShadowContentResolver r = shadowOf(getContext().getContentResolver());
            r.registerOutputStreamSupplier(row, () -> { try { return new FileOutputStream(f); } catch (IOException x) { return null; } });
            r.registerInputStreamSupplier(row, () -> { try { return new FileInputStream(f); } catch (IOException gone) { return null; } });
            return row;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            if (names.containsKey(u.toString())) c.addRow(new Object[]{names.get(u.toString())});
            return c;
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri u, String s, String[] a) {
            return names.remove(u.toString()) != null && new File(getContext().getCacheDir(), "media-" + u.getLastPathSegment()).delete() ? 1 : 0;
        }
        @Override public String getType(Uri u) { return null; }
    }

    /** The stream tests' server runs on loopback; only there does it count as a public media address. */
    @Implements(className = "com.privonex.ucturbo.PublicMediaAddress", isInAndroidSdk = false)
    public static class LoopbackIsPublic {
        @Implementation protected static boolean publicAddress(InetAddress a) { return a.isLoopbackAddress(); }
    }

    /** A stand-in for the platform demuxer: a file is one AVC track whose single sample is the whole file. */
    @Implements(MediaExtractor.class)
    public static class WholeFileExtractor {
        byte[] data; boolean read;
        @Implementation protected void setDataSource(String path) throws IOException { data = Files.readAllBytes(new File(path).toPath()); }
        @Implementation protected int getTrackCount() { return 1; }
        @Implementation protected MediaFormat getTrackFormat(int i) { return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360); }
        @Implementation protected void selectTrack(int i) {}
        @Implementation protected void unselectTrack(int i) {}
        @Implementation protected void seekTo(long t, int mode) { read = false; }
        @Implementation protected long getSampleSize() { return read ? -1 : data.length; }
        @Implementation protected long getSampleTime() { return 0; }
        @Implementation protected int getSampleFlags() { return MediaExtractor.SAMPLE_FLAG_SYNC; }
        @Implementation protected boolean advance() { read = true; return false; }
        @Implementation protected int readSampleData(ByteBuffer b, int off) {
            if (read) return -1;
            b.position(off); b.put(data); b.limit(off + data.length); b.position(off);
            return data.length;
        }
    }

    /** Serves byte arrays by path, honouring Range, with a strong ETag; it records each path and Range asked. */
    static final class Server {
        final HttpServer s;
        final Map<String, byte[]> files = new HashMap<>();
        final List<String> asked = new CopyOnWriteArrayList<>();
        /** When set, a full request for holdPath sends half of the body and waits here. */
        String holdPath; final CountDownLatch hold = new CountDownLatch(1);

        Server(int... ports) throws IOException {
            HttpServer made = null;
            for (int p : ports) try { made = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0); break; } catch (BindException busy) { if (p == ports[ports.length - 1]) throw busy; }
            s = made;
            s.createContext("/", x -> {
                String p = x.getRequestURI().getPath(), r = x.getRequestHeaders().getFirst("Range");
                byte[] b = files.get(p);
                asked.add(p + " " + r);
                if (b == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
                x.getResponseHeaders().add("ETag", "\"v1\"");
                x.getResponseHeaders().add("Content-Type", p.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
                int a = 0, e = b.length - 1;
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r == null ? "" : r);
                if (m.matches()) {
                    a = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) e = Math.min(e, Integer.parseInt(m.group(2)));
                    x.getResponseHeaders().add("Content-Range", "bytes " + a + "-" + e + "/" + b.length);
                    x.sendResponseHeaders(206, e - a + 1);
                } else x.sendResponseHeaders(200, b.length);
                try (OutputStream out = x.getResponseBody()) {
                    if (p.equals(holdPath) && a == 0 && e == b.length - 1) {
                        out.write(b, 0, b.length / 2); out.flush();
                        hold.await(20, TimeUnit.SECONDS);
                        out.write(b, b.length / 2, b.length - b.length / 2);
                    } else out.write(b, a, e - a + 1);
                } catch (IOException | InterruptedException gone) { /* the client stopped reading */ }
                x.close();
            });
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        String url(String path) { return "http://127.0.0.1:" + s.getAddress().getPort() + path; }
    }

    // ----- helpers -----
    Server server;
    @After public void stop() throws Exception {
        if (server != null) { server.hold.countDown(); server.s.stop(0); }
        Field inst = DlEngine.class.getDeclaredField("inst"); inst.setAccessible(true); inst.set(null, null); // no downloads leak into later test classes
    }

    /** The app as a user starts it, with a fresh download engine and a MediaStore to save into. */
    static MainActivity start() throws Exception {
        Field inst = DlEngine.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20); // 4 GiB free
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Opens a web page in the current tab, so the tab has its WebView. */
    static MainActivity.Tab page(MainActivity a) { a.openUrl("https://site.example/files"); ShadowLooper.idleMainLooper(); return a.tab(); }

    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder b = new StringBuilder();
                for (DlCore.Item i : DlEngine.get(RuntimeEnvironment.getApplication()).all())
                    b.append(" [").append(i.name).append(" status ").append(i.status).append(' ').append(i.error).append(' ').append(i.note).append(' ').append(i.blocked).append(']');
                fail("Timed out waiting for " + what + b);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latest() { ShadowLooper.idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(AlertDialog d, int button) { d.getButton(button).performClick(); ShadowLooper.idleMainLooper(); }

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) views(((ViewGroup) v).getChildAt(k), type, out);
        return out;
    }

    static TextView text(View root, String s) {
        for (TextView t : views(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    static byte[] saved(MainActivity a, DlCore.Item i) throws IOException {
        try (InputStream in = a.getContentResolver().openInputStream(Uri.parse(i.finalUri))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] k = new byte[8192];
            for (int n; (n = in.read(k)) > 0; ) b.write(k, 0, n);
            return b.toByteArray();
        }
    }

    static byte[] bytes(String head, int size) {
        byte[] b = new byte[size];
        for (int k = 0; k < size; k++) b[k] = (byte) (k * 31 + 7);
        System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, head.length());
        return b;
    }

    static DlCore.Item only(DlEngine e) { assertEquals(1, e.all().size()); return e.all().get(0); }

    // ----- the page's download callback -> ask -> New download dialog -> saved file -----
    @Test public void pageDownloadGoesThroughTheDialogToANamedFile() throws Exception {
        server = new Server(0);
        byte[] pdf = bytes("%PDF-1.7\n", 3000);
        server.files.put("/get.php", pdf);
        MainActivity a = start();
        shadowOf(page(a).wv).getDownloadListener().onDownloadStart(server.url("/get.php?id=7"), "UA/1",
                "attachment; filename*=UTF-8''Quarterly%20Report.pdf", "application/pdf", pdf.length);
        AlertDialog ask = latest(); // no dlPerm remembered for the page's site: asked first
        assertTrue(text(ask.getWindow().getDecorView(), "Download from site.example?") != null);
        press(ask, AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = latest();
        assertEquals("Quarterly Report.pdf", views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        DlEngine e = a.dl().e;
        waitFor("the finished download", () -> !e.all().isEmpty() && e.all().get(0).status == 3);
        DlCore.Item i = only(e);
        assertEquals("Quarterly Report.pdf", i.name);
        assertArrayEquals(pdf, saved(a, i));
    }

    // ----- the manager lists the finished download; Remove with Delete file deletes it -----
    @Test public void managerListsAFinishedDownloadAndRemoveDeletesIt() throws Exception {
        server = new Server(0);
        byte[] zip = bytes("PK\u0003\u0004", 2000);
        server.files.put("/files/maps.zip", zip);
        MainActivity a = start();
        DlEngine e = a.dl().e;
        e.add(server.url("/files/maps.zip"), "UA/1", "", "", "maps.zip", "", false, false, false, 1, 0, true);
        waitFor("the finished download", () -> only(e).status == 3);
        DlCore.Item i = only(e);
        a.showDownloads();
        View page = a.dl().page.getWindow().getDecorView();
        assertTrue(text(page, "maps.zip") != null && text(page, "Completed") != null);
        views(page, View.class, new ArrayList<>()).stream().filter(v -> "Options for maps.zip".contentEquals(String.valueOf(v.getContentDescription())))
                .findFirst().get().performClick();
        AlertDialog menu = latest();
        List<CharSequence> rows = new ArrayList<>();
        for (CharSequence c : shadowOf(menu).getItems()) rows.add(c);
        shadowOf(menu).clickOnItem(rows.indexOf("Remove"));
        press(latest(), AlertDialog.BUTTON_POSITIVE); // Delete file
        assertTrue(e.all().isEmpty());
        try { saved(a, i); fail("the file is still there"); } catch (FileNotFoundException gone) { /* deleted */ }
        assertNull(text(page, "maps.zip"));
        assertTrue(text(page, "No downloads yet") != null);
    }

    // ----- a prepared HLS stream (init + two segments) ends as one MP4 -----
    @Test @Config(shadows = {LoopbackIsPublic.class, WholeFileExtractor.class})
    public void hlsPlanEndsInOneFile() throws Exception {
        server = new Server(8080, 8443); // the public media transport only uses the usual web ports
        byte[] init = bytes("\0\0\0\u0018ftypisom", 600), s1 = bytes("moof-1", 900), s2 = bytes("moof-2", 700);
        server.files.put("/v/init.mp4", init);
        server.files.put("/v/seg1.m4s", s1);
        server.files.put("/v/seg2.m4s", s2);
        String list = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:4\n#EXT-X-DISCONTINUITY-SEQUENCE:0\n#EXT-X-MAP:URI=\"init.mp4\"\n"
                + "#EXTINF:4,\nseg1.m4s\n#EXTINF:4,\nseg2.m4s\n#EXT-X-ENDLIST\n";
        MainActivity a = start();
        MainActivity.Tab t = page(a);
        // The plan as StreamPrepareUi builds it from the fetched playlist; its network chooser is never
        // shown (StreamPrepareUi.startPair lacks show()), so the test hands the plan on where start() would.
        new StreamPrepareUi(a, a.mediaQuality(), "Trip clip").deliver(StreamPlan.hlsMedia(server.url("/v/clip.m3u8"), list),
                t, t.wv, t.permissionEpoch, t.url, "UA/1", false);
        AlertDialog dialog = latest();
        assertEquals("Trip clip.mp4", views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        DlEngine e = a.dl().e;
        waitFor("the merged file", () -> !e.all().isEmpty() && (e.all().get(0).status == 3 || e.all().get(0).status == 4));
        DlCore.Item i = only(e);
        assertEquals(i.error, 3, i.status);
        assertEquals("Trip clip.mp4", i.name);
        assertEquals("video/mp4", i.mime);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(init); whole.write(s1); whole.write(s2);
        assertArrayEquals(whole.toByteArray(), saved(a, i));
    }

    // ----- the resume rule: a paused ranged download continues from its partial file -----
    @Test public void pausedDownloadResumesWithARangeFromThePartialFile() throws Exception {
        server = new Server(0);
        byte[] body = bytes("\u001f\u008b", 200_000);
        server.files.put("/big.gz", body);
        server.holdPath = "/big.gz";
        MainActivity a = start();
        DlEngine e = a.dl().e;
        DlCore.Item i = e.add(server.url("/big.gz"), "UA/1", "", "", "big.gz", "", false, false, false, 1, 0, true);
        waitFor("half of the bytes", () -> i.done.get() == body.length / 2);
        e.pause(i.id);
        waitFor("the pause", () -> i.status == 2 && !i.running);
        server.hold.countDown();
        assertEquals(body.length, new File(i.tmp).length());
        e.resume(i.id);
        waitFor("the finished download", () -> i.status == 3);
        assertTrue(server.asked.toString(), server.asked.contains("/big.gz bytes=100000-199999"));
        assertEquals(1, server.asked.stream().filter(s -> s.equals("/big.gz bytes=0-199999")).count());
        assertArrayEquals(body, saved(a, i));
    }

    // ----- naming and type rules the downloads rest on -----
    @Test public void namesComeFromDispositionUrlMimeAndSniffedBytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File pdf = new File(dir, "a"), apk = new File(dir, "b"), mp4 = new File(dir, "c"), other = new File(dir, "d");
        Files.write(pdf.toPath(), bytes("%PDF-1.4", 64));
        Files.write(mp4.toPath(), bytes("\0\0\0\u0018ftypisom", 64));
        Files.write(other.toPath(), bytes("hello", 64));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) { z.putNextEntry(new ZipEntry("AndroidManifest.xml")); z.write(1); z.closeEntry(); }
        assertEquals("application/pdf", DownloadType.sniff(pdf).mime);
        assertEquals("apk", DownloadType.sniff(apk).ext);
        assertEquals("video/mp4", DownloadType.sniff(mp4).mime);
        assertNull(DownloadType.sniff(other));
        String u = "https://h.example/dl/get.php?id=1";
        // RFC 8187 filename* wins over filename; a plain name may be RFC 2047 encoded; directories are dropped.
        assertEquals("Résumé.pdf", DownloadType.name(null, u, "attachment; filename=\"x.pdf\"; filename*=UTF-8''R%C3%A9sum%C3%A9.pdf", null, null));
        assertEquals("Café.txt", DownloadType.name(null, u, "attachment; filename=\"=?UTF-8?B?Q2Fmw6kudHh0?=\"", null, null));
        assertEquals("passwd", DownloadType.name(null, u, "attachment; filename=\"../../etc/passwd\"", null, null));
        // A script or placeholder name takes the sniffed type's extension, else the MIME's; a specific one stays.
        assertEquals("get.pdf", DownloadType.name("download.bin", u, null, "application/octet-stream", DownloadType.sniff(pdf)));
        assertEquals("photo.jpg", DownloadType.name(null, "https://h.example/a/photo", null, "image/jpeg; charset=x", null));
        assertEquals("notes.txt", DownloadType.name("notes.txt", u, null, "application/pdf", DownloadType.sniff(pdf)));
        // Unsafe characters: no right-to-left override, no path separators, no leading dots.
        assertEquals("invoicefdp.exe", DownloadType.name("invoice\u202efdp.exe", u, null, null, null));
        assertEquals("a_b_c.pdf", DownloadType.name("..a/b:c.pdf", u, null, null, null));
    }
}
