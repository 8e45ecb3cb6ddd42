/*
 * Moves a download job's active output file and its ".stream" work path into a per-job operation
 * directory under a recovery inventory, and can move them back, recording each step in an
 * operation.json ledger. group finds or creates the operation, reconcile retains the two paths and
 * restore returns them. Each move is followed by a ledger write, so a run cut short can be
 * repeated from the recorded phase: pending, work-retained, complete, then restoring,
 * output-restored, restored. activeBytes, inventory and export read the same ledgers, while
 * inside, checkTree and bytes refuse symbolic links and paths outside the root.
 */
package com.privonex.ucturbo;

import java.nio.file.Files;
import java.nio.file.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class StreamRecovery {
    /**
     * Rejects a child whose canonical path is not strictly below root (the root itself fails) or
     * that is itself a symbolic link; Path.startsWith compares whole name elements, so /data/app2
     * is not inside /data/app.
     */
    static void inside(File root, File child) throws IOException {
        Path rootPath = root.getCanonicalFile().toPath();
        Path childPath = child.getCanonicalFile().toPath();
        if (!childPath.startsWith(rootPath) || childPath.equals(rootPath)
                || Files.isSymbolicLink(child.toPath()))
            throw new IOException("Recovery path outside app download root");
    }

    /**
     * Writes to a sibling ".next" file, forces it to disk, then renames it over the ledger, so a
     * reader sees the old or the new ledger, never a half-written one.
     */
    static void write(File ledger, JSONObject detail) throws Exception {
        File next = new File(ledger.getPath() + ".next");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(detail.toString().getBytes("UTF-8"));
            out.getFD().sync();
        }
        if (!next.renameTo(ledger))
            throw new IOException("Cannot persist recovery operation");
    }

    /**
     * Finds or creates the job's operation without moving any file.
     */
    static File begin(File root, File tmp, File inventory, long job,
            String action) throws Exception {
        return group(root, tmp, inventory, job, action, false);
    }

    /**
     * Finds or creates the operation, then retains the job's paths through reconcile.
     */
    static File group(File root, File tmp, File inventory, long job,
            String action) throws Exception {
        return group(root, tmp, inventory, job, action, true);
    }

    static File group(File root, File tmp, File inventory, long job,
            String action, boolean reconcile) throws Exception {
        inside(root, tmp);
        File workPartial = new File(tmp.getPath() + ".stream");
        inside(root, workPartial);
        if (!inventory.isDirectory() && !inventory.mkdirs())
            throw new IOException("Cannot create recovery inventory");
        if (Files.isSymbolicLink(inventory.toPath()))
            throw new IOException("Recovery root cannot be symbolic link");
        // An unfinished operation for the same job and canonical tmp path is reused, the first by
        // directory name winning; pending or work-retained ones are resumed when reconcile is set,
        // and restore phases are returned untouched.
        for (File old : inventory(inventory)) {
            JSONObject detail = detail(old);
            String operationPhase = detail.optString("phase");
            if (detail.optLong("job") == job
                    && tmp.getCanonicalPath().equals(detail.optString("tmp"))
                    && !operationPhase.equals("complete")
                    && !operationPhase.equals("restored")) {
                if (reconcile && (operationPhase.equals("pending")
                        || operationPhase.equals("work-retained")))
                    reconcile(root, old);
                return old;
            }
        }
        // hadWork and hadOutput record what existed at creation, so later moves know whether a
        // missing source is an error.
        File operation = Files.createTempDirectory(inventory.toPath(), "job-" + job + "-")
                .toFile();
        JSONObject detail = new JSONObject()
                .put("job", job).put("action", action)
                .put("created", System.currentTimeMillis())
                .put("tmp", tmp.getCanonicalPath())
                .put("work", workPartial.getCanonicalPath())
                .put("phase", "pending")
                .put("hadWork", workPartial.exists())
                .put("hadOutput", tmp.exists());
        write(new File(operation, "operation.json"), detail);
        if (reconcile)
            reconcile(root, operation);
        return operation;
    }

    /**
     * If the destination exists and the source is gone, the move counts as already done, letting a
     * repeated run skip steps finished before a crash; if both exist it throws rather than
     * overwrite. A missing source throws only when required.
     */
    static void move(File from, File to, boolean required) throws IOException {
        if (to.exists()) {
            if (from.exists())
                throw new IOException("Both active and retained paths exist; reconcile manually");
            return;
        }
        if (!from.exists()) {
            if (required)
                throw new IOException("Recovery source disappeared");
            return;
        }
        if (!from.renameTo(to))
            throw new IOException("Retention incomplete; bytes kept at indexed active/retained paths");
    }

    /**
     * If a run stops after the work rename but before the ledger write, the phase is still
     * pending; the next run finds the work destination present and its source gone, so move
     * returns and the phase advances. The first argument is the root the recorded paths must lie
     * inside.
     */
    static void reconcile(File inventory, File operation) throws Exception {
        checkTree(operation);
        if (Files.isSymbolicLink(operation.toPath()))
            throw new IOException("Recovery operation cannot be symbolic link");
        File ledger = new File(operation, "operation.json");
        // The ledger is capped at 64 KiB before it is read into memory.
        if (ledger.length() > 64 * 1024)
            throw new IOException("Recovery ledger too large");
        JSONObject detail = new JSONObject(new String(Files.readAllBytes(
                ledger.toPath()), "UTF-8"));
        // Restore phases belong to restore; finished sets return unchanged, and any other phase
        // throws before anything moves.
        if (detail.optString("phase").equals("restoring")
                || detail.optString("phase").equals("output-restored"))
            throw new IOException("Restore phase must use the restricted Restore endpoint");
        if (detail.optString("phase").equals("complete")
                || detail.optString("phase").equals("restored"))
            return;
        if (!detail.optString("phase").equals("pending")
                && !detail.optString("phase").equals("work-retained"))
            throw new IOException("Unknown recovery phase; no movement");
        File active = new File(detail.getString("tmp"));
        File activeWork = new File(detail.getString("work"));
        inside(inventory, active);
        inside(inventory, activeWork);
        move(activeWork, new File(operation, "work"), detail.getBoolean("hadWork"));
        detail.put("phase", "work-retained");
        write(ledger, detail);
        move(active, new File(operation, "output"), detail.getBoolean("hadOutput"));
        detail.put("phase", "complete");
        write(ledger, detail);
    }

    /**
     * Reverses reconcile, output first and then work, writing the phase around each move so a
     * repeated call resumes from restoring or output-restored. Only a call starting from complete
     * refuses existing active paths, since later phases may already have moved one back.
     */
    static void restore(File inventory, File operation) throws Exception {
        checkTree(operation);
        File ledger = new File(operation, "operation.json");
        JSONObject detail = new JSONObject(new String(Files.readAllBytes(
                ledger.toPath()), "UTF-8"));
        String restorePhase = detail.optString("phase");
        if (restorePhase.equals("restored"))
            return;
        if (!restorePhase.equals("complete") && !restorePhase.equals("restoring")
                && !restorePhase.equals("output-restored"))
            throw new IOException("Finish retention before restoring");
        File active = new File(detail.getString("tmp"));
        File activeWork = new File(detail.getString("work"));
        inside(inventory, active); inside(inventory, activeWork);
        if (restorePhase.equals("complete") && (active.exists() || activeWork.exists()))
            throw new IOException("Active destination already exists; restore does not overwrite");
        detail.put("phase", "restoring");
        write(ledger, detail);
        move(new File(operation, "output"), active, detail.getBoolean("hadOutput"));
        detail.put("phase", "output-restored");
        write(ledger, detail);
        move(new File(operation, "work"), activeWork, detail.getBoolean("hadWork"));
        detail.put("phase", "restored");
        write(ledger, detail);
    }

    static JSONObject detail(File recoverySet) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(recoverySet,
                "operation.json").toPath()), "UTF-8"));
    }

    /**
     * True when either canonical path equals or contains the other: /a and /a/b overlap, /a/b and
     * /a/c do not.
     */
    static boolean overlaps(File a, File b) throws IOException {
        Path pa = a.getCanonicalFile().toPath();
        Path pb = b.getCanonicalFile().toPath();
        return pa.startsWith(pb) || pb.startsWith(pa);
    }

    /**
     * Depth-first walk that throws on the first symbolic link at any depth or on a directory that
     * cannot be listed; a plain file lists as null and ends the recursion.
     */
    static void checkTree(File node) throws IOException {
        if (Files.isSymbolicLink(node.toPath()))
            throw new IOException("Symbolic link in stream storage");
        File[] children = node.listFiles();
        if (node.isDirectory() && children == null)
            throw new IOException("Unreadable stream directory");
        if (children != null)
            for (File child : children)
                checkTree(child);
    }

    /**
     * Counts bytes still at the job's active output and work paths; complete and restored sets
     * count as zero.
     */
    static long activeBytes(File inventory, File operation) throws Exception {
        JSONObject detail = detail(operation);
        String bytesPhase = detail.optString("phase");
        if (bytesPhase.equals("complete") || bytesPhase.equals("restored"))
            return 0;
        File active = new File(detail.getString("tmp"));
        File activeWork = new File(detail.getString("work"));
        inside(inventory, active); inside(inventory, activeWork);
        return bytes(active) + bytes(activeWork);
    }

    /**
     * A missing path is neither file nor directory and counts as zero; the check before each
     * addition throws instead of letting the long sum wrap negative.
     */
    static long bytes(File node) throws IOException {
        if (Files.isSymbolicLink(node.toPath()))
            throw new IOException("Symbolic link in recovery");
        if (node.isFile()) return node.length();
        File[] children = node.listFiles();
        if (node.isDirectory() && children == null)
            throw new IOException("Unreadable recovery directory");
        long sum = 0;
        if (children != null)
            for (File child : children) {
                long childBytes = bytes(child);
                if (Long.MAX_VALUE - sum < childBytes)
                    throw new IOException("Recovery byte overflow");
                sum += childBytes;
            }
        return sum;
    }

    /**
     * Keeps only direct, non-link subdirectories holding an operation.json file. A root that is
     * not a directory yields an empty list; a directory that cannot be listed throws.
     */
    static List<File> inventory(File root) throws IOException {
        ArrayList<File> out = new ArrayList<>();
        File[] all = root.listFiles();
        if (root.isDirectory() && all == null)
            throw new IOException("Recovery inventory unreadable");
        if (all != null)
            for (File file : all)
                if (file.isDirectory()
                        && !Files.isSymbolicLink(file.toPath())
                        && new File(file, "operation.json").isFile())
                    out.add(file);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    static void export(File operation, OutputStream output) throws IOException {
        try {
            JSONObject detail = detail(operation);
            if (!detail.optString("phase").equals("complete"))
                throw new IOException("Only a fully retained set can be exported. Pending/partial/restored sets are not complete recovery copies");
            if (detail.getBoolean("hadWork") && !new File(operation, "work").isDirectory())
                throw new IOException("Expected retained work payload missing");
            if (detail.getBoolean("hadOutput") && !new File(operation, "output").isFile())
                throw new IOException("Expected retained output payload missing");
            checkTree(operation);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Invalid recovery ledger", error);
        }
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            archive(operation, operation, zip);
        }
    }

    /**
     * One entry per regular file, named relative to the operation directory and copied in 64 KiB
     * chunks; directories add no entry, so empty ones are absent from the archive.
     */
    static void archive(File root, File node, ZipOutputStream zip) throws IOException {
        if (Files.isSymbolicLink(node.toPath()))
            throw new IOException("Cannot export symbolic link");
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children == null)
                throw new IOException("Unreadable recovery export directory");
            for (File child : children) archive(root, child, zip);
            return;
        }
        String name = root.toPath().relativize(node.toPath()).toString();
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(node)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1;)
                zip.write(buffer, 0, n);
        }
        zip.closeEntry();
    }
}
