/*
 * Copies each bundled OCR language model from assets into a tessdata folder under the app's files
 * directory and returns that folder. Each model is written to a .tmp file, checked against a fixed
 * SHA-256 digest and a minimum size, then renamed into place, so a partly written or altered file
 * never takes the final name. The method is synchronized so concurrent calls don't write the same
 * temp file.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class TessdataInstaller {
    static final String[] MODELS = {"eng.traineddata", "hin.traineddata"};
    private TessdataInstaller() {}
    static File dir(Context c) { return new File(c.getFilesDir(), "tessdata"); }

    static synchronized File ensure(Context c) throws IOException {
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("OCR data storage unavailable");
        for (String m : MODELS) {
            File out = new File(d, m);
            InputStream in;
            try {
                in = c.getAssets().open("tessdata/" + m);
            } catch (IOException e) {
                // The asset is opened before the installed copy is checked, so a build without the
                // asset fails even if the model is already on disk.
                throw new IOException("OCR language model " + m + " is not bundled in this build");
            }
            try {
                String expected = m.startsWith("eng")
                        ? "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2"
                        : "4c73ffc59d497c186b19d1e90f5d721d678ea6b2e277b719bee4e2af12271825";
                if (out.isFile() && expected.equals(hash(out))) continue; // already installed and verified
                File tmp = new File(d, m + ".tmp");
                try {
                    try (FileOutputStream fo = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) != -1) fo.write(buf, 0, n);
                        // Syncing before hashing and renaming makes the verified bytes reach
                        // storage before the file gets its final name.
                        fo.getFD().sync();
                    }
                    if (!expected.equals(hash(tmp))) throw new IOException("OCR data integrity check failed");
                    if (tmp.length() < 100000) {
                        throw new IOException("OCR language model " + m + " is incomplete");
                    }
                    if (!tmp.renameTo(out)) {
                        throw new IOException("OCR data install failed for " + m);
                    }
                } catch (Throwable e) { tmp.delete(); throw e; }
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
        return d;
    }

    static String hash(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) != -1) md.update(b, 0, n);
            }
            StringBuilder out = new StringBuilder();
            // Each byte is masked to 0..255 and written as two lower-case hex digits, giving a
            // 64-character string comparable to the expected values.
            for (byte x : md.digest()) out.append(String.format(Locale.US, "%02x", x & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }
}
