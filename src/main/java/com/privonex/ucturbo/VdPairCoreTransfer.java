/*
 * Fetches one track of a public pair into a new temporary file under root, running a separate
 * DlCore item with one connection, no browser cookies, and network limits copied from the parent
 * item. Its Env wrapper adds child progress to the parent's starting byte count and blocks the
 * transfer if the probed size differs from expected. A daemon watcher also polls parent.stop every
 * 100 ms to stop the child. The order is guard, probe, guard, size check, run, guard, then a
 * completeness check; any failure throws and leaves the file's bytes on disk.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Single-connection public-only adapter that fetches one pair track through DlCore. */
final class VdPairCoreTransfer implements VdPublicPairJob.Transfer {
    final DlCore.Item parent;
    final DlCore.Env env;
    final File root;

    VdPairCoreTransfer(DlCore.Item parent, DlCore.Env env, File root) {
        this.parent = parent;
        this.env = env;
        this.root = root;
    }

    /**
     * A parent stop or an offline network throws without changing state. A network block first
     * stops the parent with code 3.
     */
    void guard() throws IOException {
        if (parent.stop != 0)
            throw new IOException("Pair stopped; source bytes kept");
        if (!env.online())
            throw new IOException("Offline; source bytes kept");
        String block = env.networkBlock(parent);
        if (!block.isEmpty()) {
            DlCore.stopNow(parent, 3);
            throw new IOException(block);
        }
    }

    @Override
    public void fetch(File temporary, String source, long expected) throws Exception {
        guard();
        VdPublicPairPlan.checked(source);
        VdPublicPairJob.owned(root, temporary);
        // An existing file is never resumed or overwritten here.
        if (temporary.exists())
            throw new IOException("Partial source retained; explicit recovery needed");
        // The size must be known and at most 512 MiB, which is 536870912 bytes.
        if (expected <= 0 || expected > 512L * 1024 * 1024)
            throw new IOException("Exact source size unavailable");
        DlCore.Item item = new DlCore.Item();
        item.url = source;
        item.tmp = temporary.getAbsolutePath();
        item.name = "public-track.mp4";
        item.category = "Video";
        item.mime = "video/mp4";
        item.ua = "RABEX-Media-Download/1.0";
        item.publicMediaTransport = true;
        item.noNormalCookies = true;
        item.maxConn = 1;
        item.conns = 1;
        item.networkMode = parent.networkMode;
        item.videoDownloaderPolicy = parent.videoDownloaderPolicy;
        item.wifiOnly = parent.wifiOnly;
        item.limitKBs = parent.limitKBs;
        // Progress accumulates across tracks: if the parent already shows 1000 bytes and the child
        // reaches 200, the parent reports 1200.
        final long baseline = parent.done.get();
        DlCore core = new DlCore(new DlCore.Env() {
            @Override
            public String cookie(String u) {
                // Every cookie lookup throws, so the child request cannot carry browser cookies.
                throw new IllegalStateException(
                    "Public pair must not access browser cookies");
            }

            @Override
            public long freeSpace(File destination) {
                return env.freeSpace(destination);
            }

            @Override
            public String networkBlock(DlCore.Item current) {
                if (parent.stop != 0)
                    DlCore.stopNow(current, parent.stop);
                // Once the child has probed a total other than expected, every network check
                // blocks; before that, the parent's block rules apply.
                return current.probed && current.total != expected
                    ? "Selected track size changed; transfer blocked"
                    : env.networkBlock(parent);
            }

            @Override
            public void changed(DlCore.Item current) {
                parent.done.set(baseline + current.done.get());
                parent.speed = current.speed;
                env.changed(parent);
            }

            @Override
            public boolean online() {
                return env.online();
            }
        });
        AtomicBoolean stopWatcher = new AtomicBoolean();
        // The watcher catches a parent stop even while DlCore is not calling networkBlock.
        Thread watcher = new Thread(() -> {
            while (!stopWatcher.get()) {
                if (parent.stop != 0) {
                    DlCore.stopNow(item, parent.stop);
                    break;
                }
                try { Thread.sleep(100); }
                catch (InterruptedException stop) { break; }
            }
        }, "vd-pair-stop");
        watcher.setDaemon(true);
        watcher.start();
        try {
            core.probe(item);
            guard();
            if (item.total != expected)
                throw new IOException("Source size changed before transfer");
            core.run(item);
            guard();
            // Completion requires status 7, quiescent writers, and both file length and counted
            // bytes equal to expected.
            if (item.status != 7 || !item.writersQuiescent ||
                    temporary.length() != expected || item.done.get() != expected)
                throw new IOException("Source transfer incomplete; bytes kept");
        } finally {
            // Runs on every outcome: it ends the watcher and repeats any stop set on the child
            // item.
            stopWatcher.set(true);
            watcher.interrupt();
            if (item.stop != 0) DlCore.stopNow(item, item.stop);
        }
    }
}
