/*
 * Downloads a media stream described by a JSON plan and stores it in a working directory next to
 * item.tmp, with one piece file per track segment. It then joins each track's pieces and muxes the
 * tracks into item.tmp. Saved state lets the job resume after an interruption: plan.json pins the
 * plan, piece markers record size, SHA-256 and source URL, track markers record length, and
 * checkpoints hold unfinished child downloads. Each segment runs as a child DlCore.Item, and a
 * wrapping Env relays stops and progress to the parent. A mismatch with saved state raises
 * RestartFailure, and no saved bytes are overwritten.
 */
package com.privonex.ucturbo;

import java.nio.file.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SegmentedMediaJob {
    /**
     * Thrown when saved state no longer matches; classifyRestart turns it into
     * item.restartRequired.
     */
    static final class RestartFailure extends IOException { RestartFailure(String message) { super(message); } }
    final DlCore.Env env;
    SegmentedMediaJob(DlCore.Env env) { this.env = env; }

    /**
     * Runs before each segment and on every copied buffer, so a stop or network block ends the job
     * within one read. A non-empty block reason first stops the item with code 3, which the catch
     * in run maps to status 0.
     */
    void guard(DlCore.Item item) throws IOException {
        if (item.stop != 0) throw new IOException("Stream paused; saved segments kept");
        String reason = env.networkBlock(item);
        if (!reason.isEmpty()) { DlCore.stopNow(item,3); throw new IOException(reason); }
    }

    /**
     * The catch at the end maps item.stop values 1, 3 and 2 to status 2, 0 and 6. Any other value
     * gives status 4, with the exception message as the error.
     */
    void run(DlCore.Item item, String planJson) {
        try {
            StreamPlan plan;
            // A plan that fails to parse is reported as a restart case, not as the parser's own
            // error.
            try { plan = StreamPlan.parse(planJson); }
            catch (Exception e) { throw new RestartFailure("Saved stream plan is invalid; export or restart working state"); }
            File dir = new File(item.tmp + ".stream");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Stream storage unavailable");
            StreamRecovery.checkTree(dir);
            File planFile = new File(dir, "plan.json");
            // Writes plan.json on the first run. Later runs need the exact same text, because file
            // names are only track and segment indexes into the plan.
            if (planFile.exists()) {
                String stored = new String(Files.readAllBytes(planFile.toPath()), "UTF-8");
                if (!stored.equals(planJson)) throw new RestartFailure("Saved stream plan differs. Existing segments kept.");
            } else try (FileOutputStream out = new FileOutputStream(planFile)) {
                out.write(planJson.getBytes("UTF-8")); out.getFD().sync();
            }
            item.status = 1; item.error = ""; item.total = -1; item.done.set(0); item.ranges=true;
            long done = 0; List<File> trackFiles = new ArrayList<>();
            for (int t=0;t<plan.tracks.size();t++) {
                StreamPlan.Track track = plan.tracks.get(t);
                List<File> pieces = new ArrayList<>();
                for (int s=0;s<track.segments.size();s++) {
                    guard(item);
                    StreamPlan.Segment seg = track.segments.get(s);
                    // For example, track 1 segment 4 uses 1-4.piece, 1-4.complete and
                    // 1-4.checkpoint.
                    File piece = new File(dir, t+"-"+s+".piece");
                    File marker = new File(dir, t+"-"+s+".complete");
                    // A piece counts as finished only when it has a marker. If its size, hash or
                    // URL differs from the marker, the job stops rather than refetching.
                    if (piece.isFile() && marker.isFile()) {
                        JSONObject record = new JSONObject(new String(Files.readAllBytes(marker.toPath()), "UTF-8"));
                        if (record.getLong("size") != piece.length() || !record.getString("sha256").equals(hash(piece)) || !record.getString("source").equals(seg.url)) throw new RestartFailure("Saved segment identity changed");
                        done += piece.length(); item.done.set(done); pieces.add(piece); continue;
                    }
                    // The child writes to piece path plus .partial, so a half-written segment is
                    // never taken for a finished piece.
                    DlCore.Item child = new DlCore.Item(); child.url=seg.url; child.tmp=piece.getAbsolutePath()+".partial";
                    File checkpoint = new File(dir, t+"-"+s+".checkpoint");
                    // Resumes an unranged segment from its checkpoint. A checkpoint for another
                    // URL or path, or one flagged for restart, throws.
                    restore(child, checkpoint);
                    child.publicMediaTransport=true; child.ua="RABEX-Media-Download/1.0"; child.referer=item.referer;
                    child.noNormalCookies=item.noNormalCookies; child.networkMode=item.networkMode;
                    child.videoDownloaderPolicy=item.videoDownloaderPolicy; child.wifiOnly=item.wifiOnly;
                    child.limitKBs=item.limitKBs; child.maxConn=1; child.name="media-piece.bin"; child.category="Other";
                    // before is the byte total of earlier pieces, so parent progress equals before
                    // plus the child's count. segI is the one-based segment number shown in the
                    // note.
                    long before=done; int segI = s + 1;
                    DlCore.Env pieceEnv = new DlCore.Env() {
                        public long freeSpace(File p){return env.freeSpace(p);} public boolean online(){return env.online();}
                        public String networkBlock(DlCore.Item current){if(item.stop!=0)DlCore.stopNow(current,item.stop);return env.networkBlock(item);}
                        public String cookie(String u){return item.noNormalCookies?"":env.cookie(u);}
                        // Saves the checkpoint on every child update. If saving fails, the child
                        // is stopped with code 1, so the download does not go on without a
                        // resumable record.
                        public void changed(DlCore.Item current){try{checkpoint(current,checkpoint);}catch(Exception e){DlCore.stopNow(current,1);current.error="Segment checkpoint could not be saved";}item.done.set(before+current.done.get());item.speed=current.speed;item.note="Segment "+segI+"; total size unknown until fetched";env.changed(item);}
                    };
                    DlCore pieceCore = new DlCore(pieceEnv);
                    AtomicBoolean complete = new AtomicBoolean();
                    // Polls the parent every 100 ms and copies its stop code to the child, even
                    // while the child makes no Env calls. Exits once complete is set or the thread
                    // is interrupted.
                    Runnable stopBridge = () -> { while(!complete.get()) { if(item.stop!=0){ DlCore.stopNow(child,item.stop); break; } try{Thread.sleep(100);}catch(InterruptedException e){break; } } };
                    Thread bridge = new Thread(stopBridge, "stream-stop"); bridge.setDaemon(true); bridge.start();
                    try { if(seg.start>=0) range(item,child,seg); else pieceCore.run(child); }
                    finally { complete.set(true); bridge.interrupt(); }
                    // Only a child with no restart flag, stopped writers and status 7 is promoted
                    // to a piece.
                    if(child.restartRequired) throw new RestartFailure(child.note.isEmpty()?"Segment requires restart; saved bytes kept":child.note);
                    if(!child.writersQuiescent) throw new RestartFailure("Segment writer has not stopped");
                    if(child.status!=7) throw new IOException(child.error.isEmpty()?"Segment stopped; completed pieces kept":child.error);
                    guard(item);
                    // guard runs again, so a stop during the fetch takes effect before the commit.
                    // The rename comes before the marker, so a piece left without a marker is
                    // never treated as finished.
                    if(!new File(child.tmp).renameTo(piece)) throw new IOException("Could not save completed segment");
                    try (FileOutputStream out=new FileOutputStream(marker)) { out.write(new JSONObject().put("size",piece.length()).put("sha256",hash(piece)).put("source",seg.url).toString().getBytes("UTF-8")); out.getFD().sync(); }
                    done += piece.length(); item.done.set(done); pieces.add(piece);
                }
                if(track.kind.equals("audio"))track.mime="audio/mp4";
                File trackFile=new File(dir,"track-"+t+".mp4");
                File trackMarker=new File(dir,"track-"+t+".complete");
                // A track whose completion marker matches its size is reused as is. Other existing
                // track, mux or output files are never overwritten; each case needs a restart.
                if(trackFile.exists()&&trackMarker.isFile()&&new String(Files.readAllBytes(trackMarker.toPath()),"UTF-8").trim().equals(Long.toString(trackFile.length()))){trackFiles.add(trackFile);continue;}
                if(trackFile.exists())throw new RestartFailure("Existing assembled track retained; restart required before reassembly");
                // Pieces are appended in segment order. A track file cut short here has no marker,
                // so the next run asks for a restart instead of appending to it.
                try(FileOutputStream out=new FileOutputStream(trackFile)) {
                    byte[] b=new byte[65536];
                    // keeps 16 MiB of free space in reserve while assembling
                    for(File p:pieces) try(InputStream in=new FileInputStream(p)){int r;while((r=in.read(b))!=-1){guard(item);if(env.freeSpace(dir)<r+16777216L)throw new IOException("Not enough assembly storage");out.write(b,0,r);}}
                    out.getFD().sync();
                }
                // The marker holds the length as decimal text, which the reuse check compares
                // after trimming.
                try(FileOutputStream out=new FileOutputStream(trackMarker)){out.write(Long.toString(trackFile.length()).getBytes("UTF-8"));out.getFD().sync();}
                trackFiles.add(trackFile);
            }
            // The tracks are muxed into mux.mp4 first and then renamed onto item.tmp, so item.tmp
            // only ever appears as a finished file.
            guard(item); item.note="Validating media tracks and merging MP4"; env.changed(item);
            File output=new File(dir,"mux.mp4");
            if(output.exists()) throw new RestartFailure("Existing mux output retained; restart required");
            MediaTrackMux.mux(trackFiles,output,item); guard(item);
            if(new File(item.tmp).exists()) throw new RestartFailure("Output path already exists; kept without overwriting");
            if(!output.renameTo(new File(item.tmp))) throw new IOException("Could not save merged output");
            item.total=new File(item.tmp).length(); item.done.set(item.total); item.mime="video/mp4"; item.category="Video"; item.status=7; item.verify="Media tracks extracted and merged; native playback not yet tested"; env.changed(item);
        } catch(Exception e){classifyRestart(item,e);item.status=item.stop==1?2:item.stop==3?0:item.stop==2?6:4;if(item.status==4)item.error=e.getMessage();item.speed=0;env.changed(item);}
    }

    /**
     * Only RestartFailure, JSON errors and DlCore.IntegrityErr set the flag; other exceptions
     * leave it as it was.
     */
    static void classifyRestart(DlCore.Item item, Exception error) {
        if (error instanceof RestartFailure || error instanceof JSONException || error instanceof DlCore.IntegrityErr) item.restartRequired = true;
    }

    /**
     * Writes file.tmp, syncs it and renames it over the checkpoint, so a crash mid-write leaves
     * the old checkpoint untouched. Each segment is stored as [start, end, pos].
     */
    static void checkpoint(DlCore.Item item, File file) throws Exception {
        JSONObject root = new JSONObject().put("url", item.url).put("tmp", item.tmp)
                .put("total", item.total).put("done", item.done.get()).put("etag", item.etag)
                .put("lm", item.lastMod).put("ranges", item.ranges).put("probed", item.probed)
                .put("restartRequired", item.restartRequired);
        JSONArray segments = new JSONArray();
        synchronized (item.segs) { for (DlCore.Seg segment : item.segs) segments.put(new JSONArray().put(segment.start).put(segment.end).put(segment.pos)); }
        root.put("segs", segments);
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(root.toString().getBytes("UTF-8")); out.getFD().sync(); }
        if (!temp.renameTo(file)) throw new IOException("Cannot persist segment checkpoint");
    }

    /**
     * Does nothing if the file is absent. Size is capped at 1048576 bytes, url and tmp must match,
     * and a saved restart flag throws before any segments are appended to item.segs.
     */
    static void restore(DlCore.Item item, File file) throws Exception {
        if (!file.exists()) return;
        if (file.length() > 1_048_576L) throw new IOException("Checkpoint too large");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        if (!item.url.equals(root.getString("url")) || !item.tmp.equals(root.getString("tmp"))) throw new RestartFailure("Segment checkpoint source/path differs");
        item.total = root.optLong("total", -1); item.done.set(root.optLong("done", 0));
        item.etag = root.optString("etag"); item.lastMod = root.optString("lm");
        item.ranges = root.optBoolean("ranges"); item.probed = root.optBoolean("probed");
        item.restartRequired = root.optBoolean("restartRequired");
        if (item.restartRequired) throw new RestartFailure("Segment requires explicit restart; saved bytes kept");
        JSONArray segments = root.getJSONArray("segs");
        for (int i=0;i<segments.length();i++){JSONArray r=segments.getJSONArray(i);DlCore.Seg s=new DlCore.Seg(r.getLong(0),r.getLong(1));s.pos=r.getLong(2);item.segs.add(s);}
    }

    /**
     * Reads in 64 KiB blocks and returns 64 lowercase hex characters.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(InputStream in=new FileInputStream(file)){byte[] b=new byte[65536];int r;while((r=in.read(b))!=-1)digest.update(b,0,r);}
        StringBuilder out=new StringBuilder();for(byte b:digest.digest())out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();
    }

    /**
     * Fetches exactly one range with no resume. For start 1000 and length 500 the request is
     * bytes=1000-1499, and the reply must be a 206 with exactly that Content-Range and no content
     * encoding.
     */
    void range(DlCore.Item item, DlCore.Item child, StreamPlan.Segment segment) throws Exception {
        guard(item);
        if(new File(child.tmp).exists())throw new RestartFailure("Partial ranged segment requires explicit restart; bytes kept");
        DownloadConnection connection=new DownloadConnection(new URL(segment.url),true); item.sockets.add(connection); child.sockets.add(connection);
        // Reads are capped at the bytes still owed. An early end, or one extra byte afterwards,
        // fails the segment. The delay is the larger of the item and global reservations, and the
        // thread sleeps only when that exceeds 5000000 ns.
        try{connection.setConnectTimeout(10000);connection.setReadTimeout(10000);connection.setRequestProperty("Range","bytes="+segment.start+"-"+(segment.start+segment.length-1));connection.setRequestProperty("Accept-Encoding","identity");connection.setRequestProperty("User-Agent","RABEX-Media-Download/1.0");if(connection.getResponseCode()!=206)throw new RestartFailure("Segment byte range unavailable; no fallback");long[]range=DlCore.contentRange(connection);if(range[0]!=segment.start||range[1]!=segment.start+segment.length-1)throw new RestartFailure("Segment range differs from selected manifest");DlCore.rangeLength(connection,range[0],range[1]);if(connection.getContentEncoding()!=null&&!connection.getContentEncoding().equalsIgnoreCase("identity"))throw new RestartFailure("Compressed segment range rejected");try(InputStream in=connection.getInputStream();FileOutputStream out=new FileOutputStream(child.tmp)){byte[]b=new byte[65536];long copied=0;while(copied<segment.length){guard(item);int r=in.read(b,0,(int)Math.min(b.length,segment.length-copied));if(r<0)throw new RestartFailure("Segment ended early");if(env.freeSpace(new File(child.tmp).getParentFile())<r+16777216L)throw new IOException("Not enough segment storage");out.write(b,0,r);copied+=r;child.done.set(copied);long ns=Math.max(child.lim.reserve(r,item.limitKBs>0?item.limitKBs*1024L:0),DlCore.GLOBAL.reserve(r,DlCore.globalLimitBps));if(ns>5_000_000)Thread.sleep(ns/1_000_000);}if(in.read()!=-1)throw new RestartFailure("Segment range exceeded declared bytes");out.getFD().sync();}child.status=7;}
        finally{item.sockets.remove(connection);child.sockets.remove(connection);connection.disconnect();}
    }
}
