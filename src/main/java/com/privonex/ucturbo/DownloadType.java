package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Download naming and file types: the real type from a file's first bytes, and a safe file name from
 * the current name, the URL, Content-Disposition (RFC 6266) and the MIME type.
 */
final class DownloadType {
    private DownloadType() {}

    /** A detected type: bare MIME token and the extension without its dot. */
    static final class Type {
        final String mime, ext;
        Type(String mime, String ext) { this.mime = mime; this.ext = ext; }
        @Override public String toString() { return mime + " ." + ext; }
    }

    /** {mime, extension}; the first row of a MIME gives its extension. */
    static final String[][] TYPES = {
        {"application/pdf", "pdf"}, {"image/jpeg", "jpg"}, {"image/png", "png"}, {"image/gif", "gif"},
        {"image/webp", "webp"}, {"image/heic", "heic"}, {"image/heif", "heif"}, {"image/avif", "avif"},
        {"image/bmp", "bmp"}, {"image/tiff", "tif"}, {"image/svg+xml", "svg"}, {"image/x-icon", "ico"},
        {"video/mp4", "mp4"}, {"video/x-m4v", "m4v"}, {"video/webm", "webm"}, {"video/x-matroska", "mkv"},
        {"video/quicktime", "mov"}, {"video/3gpp", "3gp"}, {"video/x-msvideo", "avi"}, {"video/x-flv", "flv"},
        {"video/mp2t", "ts"}, {"video/mpeg", "mpg"}, {"video/ogg", "ogv"}, {"audio/mpeg", "mp3"},
        {"audio/mp4", "m4a"}, {"audio/x-m4a", "m4a"}, {"audio/aac", "aac"}, {"audio/ogg", "ogg"},
        {"audio/opus", "opus"}, {"audio/flac", "flac"}, {"audio/x-flac", "flac"}, {"audio/wav", "wav"},
        {"audio/x-wav", "wav"}, {"audio/webm", "weba"}, {"audio/amr", "amr"}, {"audio/midi", "mid"},
        {"application/zip", "zip"}, {"application/x-zip-compressed", "zip"}, {"application/vnd.rar", "rar"},
        {"application/x-rar-compressed", "rar"}, {"application/x-7z-compressed", "7z"}, {"application/gzip", "gz"},
        {"application/x-gzip", "gz"}, {"application/x-bzip2", "bz2"}, {"application/x-xz", "xz"},
        {"application/x-tar", "tar"}, {"application/vnd.android.package-archive", "apk"},
        {"application/epub+zip", "epub"}, {"application/msword", "doc"}, {"application/vnd.ms-excel", "xls"},
        {"application/vnd.ms-powerpoint", "ppt"},
        {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"},
        {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"},
        {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"},
        {"application/vnd.oasis.opendocument.text", "odt"}, {"application/vnd.oasis.opendocument.spreadsheet", "ods"},
        {"application/vnd.oasis.opendocument.presentation", "odp"}, {"application/rtf", "rtf"}, {"text/rtf", "rtf"},
        {"text/plain", "txt"}, {"text/html", "html"}, {"application/xhtml+xml", "xhtml"}, {"text/css", "css"},
        {"text/csv", "csv"}, {"text/calendar", "ics"}, {"text/vcard", "vcf"}, {"text/x-vcard", "vcf"},
        {"application/json", "json"}, {"application/xml", "xml"}, {"text/xml", "xml"}, {"text/javascript", "js"},
        {"application/javascript", "js"}, {"application/vnd.apple.mpegurl", "m3u8"}, {"application/x-mpegurl", "m3u8"},
        {"audio/mpegurl", "m3u8"}, {"audio/x-mpegurl", "m3u8"}, {"application/dash+xml", "mpd"},
        {"application/x-bittorrent", "torrent"}, {"application/java-archive", "jar"}, {"font/ttf", "ttf"},
        {"font/otf", "otf"}, {"font/woff", "woff"}, {"font/woff2", "woff2"}};

    /** Extensions that name one kind of content. */
    static final String[] SAME = {"jpg jpeg jpe jfif", "tif tiff", "htm html shtml", "mp4 m4v", "m4a m4b",
        "mov qt", "mkv webm", "ogg oga opus", "heic heif", "3gp 3gpp 3g2", "gz tgz", "mp3 mpga", "aac adts",
        "ts m2ts mts", "mpg mpeg", "m3u8 m3u", "mid midi", "xml xsd"};

    /** MIME types that say nothing about the content. */
    static final Set<String> GENERIC_MIME = new HashSet<>(Arrays.asList("", "application/octet-stream",
        "binary/octet-stream", "application/binary", "application/unknown", "application/x-unknown",
        "application/download", "application/x-download", "application/force-download", "application/save",
        "application/x-msdownload-unknown", "content/unknown", "unknown/unknown"));
    /** Placeholder base names, compared without a " (n)" counter. */
    static final Set<String> GENERIC_BASE = new HashSet<>(Arrays.asList("", "download", "downloads",
        "downloadfile", "file", "index", "default", "unknown", "untitled", "unnamed", "noname", "attachment",
        "get", "getfile", "view", "dl", "blob"));
    /** Extensions that describe no content: placeholders, partial files and server scripts. */
    static final Set<String> GENERIC_EXT = new HashSet<>(Arrays.asList("bin", "tmp", "part", "crdownload",
        "download", "unknown", "php", "php3", "php4", "php5", "asp", "aspx", "ashx", "axd", "jsp", "jspx",
        "cgi", "do", "action"));

    // ---- MIME ----

    /** The bare lower-case type/subtype of a Content-Type value, or "" when there is none. */
    static String mime(String raw) { return DetectedMedia.mimeToken(raw); }

    static boolean genericMime(String raw) { return GENERIC_MIME.contains(mime(raw)); }

    /** The usual extension of a MIME type, or "" when it has none here. */
    static String extFor(String raw) {
        String m = mime(raw);
        for (String[] t : TYPES) if (t[0].equals(m)) return t[1];
        return "";
    }

    static Type type(String mime) { return new Type(mime, extFor(mime)); }

    // ---- names ----

    /**
     * Lower-case extension without the dot, or "". Follows DlEngine.uniqueName (a dot that is not first,
     * at most 7 characters after it) and needs a letter, so "v1.2" and "Mr. Smith" have none.
     */
    static String ext(String name) {
        if (name == null) return "";
        int d = name.lastIndexOf('.');
        if (d <= 0 || name.length() - d > 8) return "";
        String e = name.substring(d + 1);
        return e.matches("[A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*") ? e.toLowerCase(Locale.ROOT) : "";
    }

    /** True when both extensions name the same kind of content ("jpeg" and "jpg"). Empty never fits. */
    static boolean compatible(String ext, String typeExt) {
        if (ext == null || typeExt == null || ext.isEmpty() || typeExt.isEmpty()) return false;
        String a = ext.toLowerCase(Locale.ROOT), b = typeExt.toLowerCase(Locale.ROOT);
        if (a.equals(b)) return true;
        for (String s : SAME) { Set<String> g = new HashSet<>(Arrays.asList(s.split(" "))); if (g.contains(a) && g.contains(b)) return true; }
        return false;
    }

    /**
     * True for a name that says nothing about the file: empty, a placeholder ("downloadfile.bin",
     * "download (2)") or a server script ("get.php").
     */
    static boolean genericName(String name) {
        if (name == null || name.trim().isEmpty()) return true;
        String n = name.trim(), e = ext(n);
        if (GENERIC_EXT.contains(e)) return true;
        String base = (e.isEmpty() ? n : n.substring(0, n.length() - e.length() - 1)).replaceAll(" \\(\\d+\\)$", "");
        return GENERIC_BASE.contains(base.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The file name for a download. A current name that is not generic is kept; otherwise the first
     * non-generic of the Content-Disposition name and the URL's last path segment is used. When the
     * name has no extension or a generic one, the sniffed type's extension is used, else the MIME's,
     * else the current name's. A specific extension is never replaced. The result passes safe().
     */
    static String name(String current, String url, String disposition, String mime, Type sniffed) {
        String cur = current == null ? "" : current.trim(), n = null, first = null;
        if (!genericName(cur)) n = cur;
        else for (String c : new String[]{dispositionName(disposition), urlName(url), cur}) {
            if (c == null || c.trim().isEmpty()) continue;
            if (first == null) first = c.trim();
            if (!genericName(c)) { n = c.trim(); break; }
        }
        if (n == null) n = first == null ? "download" : first;
        String e = ext(n);
        if (e.isEmpty() || GENERIC_EXT.contains(e)) {
            String want = sniffed != null && !sniffed.ext.isEmpty() ? sniffed.ext : extFor(mime);
            String ce = ext(cur);
            if (want.isEmpty() && !ce.isEmpty() && !GENERIC_EXT.contains(ce)) want = ce;
            if (!want.isEmpty()) {
                String base = e.isEmpty() ? n : n.substring(0, n.length() - e.length() - 1);
                while (base.endsWith(".")) base = base.substring(0, base.length() - 1);
                n = (base.trim().isEmpty() ? "download" : base) + "." + want;
            }
        }
        return safe(n);
    }

    /**
     * A name that any Android file system takes: invisible format characters (such as right-to-left
     * overrides that disguise an extension) are removed; path separators, reserved and control
     * characters become "_"; leading dots and trailing dots or spaces go; the name is cut to 255 UTF-8
     * bytes, keeping the extension. Empty gives "download".
     */
    static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("\\p{Cf}", "").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);
        while (s.endsWith(".") || s.endsWith(" ")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) return "download";
        if (s.getBytes(StandardCharsets.UTF_8).length > 255) {
            String e = ext(s), x = e.isEmpty() ? "" : "." + s.substring(s.length() - e.length());
            String base = s.substring(0, s.length() - x.length());
            int room = 255 - x.getBytes(StandardCharsets.UTF_8).length, end = 0;
            for (int i = 0, used = 0; i < base.length(); ) {
                int cp = base.codePointAt(i), len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (used + len > room) break;
                used += len; i += Character.charCount(cp); end = i;
            }
            s = base.substring(0, end).trim() + x;
        }
        return s;
    }

    /** The URL's last path segment, percent-decoded as UTF-8 (left as is when that fails); "" if none. */
    static String urlName(String url) {
        if (url == null) return "";
        String u = url.trim();
        int cut = u.length();
        for (char c : new char[]{'?', '#'}) { int i = u.indexOf(c); if (i >= 0 && i < cut) cut = i; }
        u = u.substring(0, cut);
        int scheme = u.indexOf("://");
        if (scheme < 0) return "";
        int path = u.indexOf('/', scheme + 3);
        if (path < 0) return "";
        String seg = u.substring(u.lastIndexOf('/') + 1);
        String d = decode(seg, StandardCharsets.UTF_8);
        return d == null ? seg : d;
    }

    static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /**
     * The file name a Content-Disposition value gives (RFC 6266): filename* (RFC 8187, charset'lang'
     * percent-encoded) wins over filename. A plain filename may carry RFC 2047 words, %-escaped UTF-8
     * or raw UTF-8 read as ISO-8859-1, and is decoded from those. Any directory part is dropped.
     * Null when there is no usable name.
     */
    static String dispositionName(String cd) {
        if (cd == null) return null;
        String plain = null, star = null;
        int i = cd.indexOf(';');
        while (i >= 0 && i < cd.length()) {
            int eq = cd.indexOf('=', i + 1), semi = cd.indexOf(';', i + 1);
            if (eq < 0) break;
            if (semi >= 0 && semi < eq) { i = semi; continue; }
            String key = cd.substring(i + 1, eq).trim().toLowerCase(Locale.ROOT);
            int p = eq + 1;
            while (p < cd.length() && cd.charAt(p) == ' ') p++;
            StringBuilder v = new StringBuilder();
            if (p < cd.length() && cd.charAt(p) == '"') {
                for (p++; p < cd.length() && cd.charAt(p) != '"'; p++) {
                    if (cd.charAt(p) == '\\' && p + 1 < cd.length()) p++;
                    v.append(cd.charAt(p));
                }
                int next = cd.indexOf(';', p);
                i = next < 0 ? cd.length() : next;
            } else {
                int next = cd.indexOf(';', p);
                v.append(cd, p, next < 0 ? cd.length() : next);
                i = next < 0 ? cd.length() : next;
            }
            String val = v.toString().trim();
            if (key.equals("filename*") && star == null) star = extValue(val);
            else if (key.equals("filename") && plain == null) plain = val;
        }
        String n = star != null ? star : plain == null ? null : plainValue(plain);
        if (n == null) return null;
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1).trim();
        return n.isEmpty() || n.equals(".") || n.equals("..") ? null : n;
    }

    /** charset'language'value of RFC 8187; null when the charset is unknown or the bytes do not decode. */
    static String extValue(String v) {
        int a = v.indexOf('\''), b = a < 0 ? -1 : v.indexOf('\'', a + 1);
        if (b < 0) return null;
        try { return decode(v.substring(b + 1), Charset.forName(v.substring(0, a).trim())); }
        catch (RuntimeException e) { return null; }
    }

    static String plainValue(String v) {
        if (v.contains("=?")) {
            // White space between two encoded words is not part of the text.
            Matcher m = ENCODED_WORD.matcher(v.replaceAll("\\?=\\s+=\\?", "?==?")); StringBuffer out = new StringBuffer(); boolean any = false;
            while (m.find()) {
                String word = encodedWord(m.group(1), m.group(2), m.group(3));
                if (word == null) return v;
                m.appendReplacement(out, Matcher.quoteReplacement(word)); any = true;
            }
            m.appendTail(out);
            if (any) return out.toString();
        }
        if (v.matches(".*%[0-9A-Fa-f]{2}.*")) { String d = decode(v, StandardCharsets.UTF_8); if (d != null) return d; }
        return latin1Utf8(v);
    }

    static String encodedWord(String charset, String enc, String text) {
        try {
            Charset cs = Charset.forName(charset);
            byte[] b = enc.equalsIgnoreCase("B") ? android.util.Base64.decode(text, android.util.Base64.DEFAULT)
                    : decodeBytes(text.replace('_', ' ').replace('=', '%'));
            return strict(b, cs);
        } catch (RuntimeException e) { return null; }
    }

    /** Text that is UTF-8 bytes read as ISO-8859-1 is read again as UTF-8; other text stays. */
    static String latin1Utf8(String v) {
        boolean high = false;
        for (int i = 0; i < v.length(); i++) { char c = v.charAt(i); if (c > 0xFF) return v; if (c >= 0x80) high = true; }
        if (!high) return v;
        String d = strict(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return d == null ? v : d;
    }

    /** %XX escapes become bytes, other characters their UTF-8 bytes. */
    static byte[] decodeBytes(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 3;
            } else {
                int j = s.indexOf('%', i + 1); if (j < 0) j = s.length();
                byte[] p = s.substring(i, j).getBytes(StandardCharsets.UTF_8); b.write(p, 0, p.length); i = j;
            }
        }
        return b.toByteArray();
    }

    static boolean hex(char c) { return Character.digit(c, 16) >= 0 && c < 128; }

    /** Percent-decoded text in the charset, or null when the bytes are not valid in it. */
    static String decode(String s, Charset cs) { return strict(decodeBytes(s), cs); }

    static String strict(byte[] b, Charset cs) {
        try {
            return cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) { return null; }
    }

    // ---- sniffing ----

    /**
     * The type the file's first bytes show, or null when they match no known signature. ZIP files are
     * looked into, so APK, EPUB, OOXML and OpenDocument files get their own type.
     */
    static Type sniff(File f) throws IOException {
        byte[] b = new byte[4096]; int n = 0;
        try (InputStream in = new FileInputStream(f)) { for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r; }
        if (at(b, n, 0, "%PDF-")) return type("application/pdf");
        if (at(b, n, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return type("image/png");
        if (at(b, n, 0, 0xFF, 0xD8, 0xFF)) return type("image/jpeg");
        if (at(b, n, 0, "GIF87a") || at(b, n, 0, "GIF89a")) return type("image/gif");
        if (at(b, n, 0, "RIFF")) {
            if (at(b, n, 8, "WEBP")) return type("image/webp");
            if (at(b, n, 8, "WAVE")) return type("audio/wav");
            if (at(b, n, 8, "AVI ")) return type("video/x-msvideo");
        }
        if (at(b, n, 4, "ftyp") && n >= 12) {
            String brand = new String(b, 8, 4, StandardCharsets.ISO_8859_1);
            if (brand.startsWith("M4A") || brand.startsWith("M4B")) return type("audio/mp4");
            if (brand.startsWith("M4V")) return type("video/x-m4v");
            if (brand.equals("qt  ")) return type("video/quicktime");
            if (brand.startsWith("3gp") || brand.startsWith("3g2")) return type("video/3gpp");
            if (brand.matches("hei[cxms]|hev[cxms]")) return type("image/heic");
            if (brand.equals("mif1") || brand.equals("msf1")) return type("image/heif");
            if (brand.equals("avif") || brand.equals("avis")) return type("image/avif");
            return type("video/mp4");
        }
        if (at(b, n, 0, 0x1A, 0x45, 0xDF, 0xA3))
            return type(new String(b, 0, n, StandardCharsets.ISO_8859_1).contains("webm") ? "video/webm" : "video/x-matroska");
        if (at(b, n, 0, "OggS")) return type("audio/ogg");
        if (at(b, n, 0, "fLaC")) return type("audio/flac");
        if (at(b, n, 0, "FLV", 0x01)) return type("video/x-flv");
        if (at(b, n, 0, "ID3")) return type("audio/mpeg");
        if (n >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0) {
            int layer = (b[1] >> 1) & 3;
            if (layer == 0 && (b[1] & 0xF0) == 0xF0) return type("audio/aac");
            if (layer != 0 && (b[2] & 0xF0) != 0xF0 && (b[2] & 0x0C) != 0x0C) return type("audio/mpeg");
        }
        if (n > 376 && b[0] == 0x47 && b[188] == 0x47 && b[376] == 0x47) return type("video/mp2t");
        if (at(b, n, 0, "PK", 3, 4) || at(b, n, 0, "PK", 5, 6) || at(b, n, 0, "PK", 7, 8)) return zip(f);
        if (at(b, n, 0, "Rar!", 0x1A, 0x07)) return type("application/vnd.rar");
        if (at(b, n, 0, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C)) return type("application/x-7z-compressed");
        if (at(b, n, 0, 0x1F, 0x8B)) return type("application/gzip");
        if (at(b, n, 0, "BZh") && n > 3 && b[3] >= '1' && b[3] <= '9') return type("application/x-bzip2");
        if (at(b, n, 0, 0xFD, '7', 'z', 'X', 'Z', 0x00)) return type("application/x-xz");
        if (at(b, n, 257, "ustar")) return type("application/x-tar");
        if (at(b, n, 0, "II*", 0) || at(b, n, 0, "MM", 0, '*')) return type("image/tiff");
        if (at(b, n, 0, "BM") && at(b, n, 6, 0, 0, 0, 0)) return type("image/bmp");
        if (at(b, n, 0, "{\\rtf")) return type("application/rtf");
        // Text formats: a UTF-8 byte-order mark and leading white space are skipped.
        String t = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        if (t.startsWith("\u00EF\u00BB\u00BF")) t = t.substring(3);
        t = t.trim(); String lower = t.toLowerCase(Locale.ROOT);
        if (t.startsWith("#EXTM3U")) return type("application/vnd.apple.mpegurl");
        if (lower.startsWith("<!doctype html") || lower.startsWith("<html") || lower.startsWith("<head") || lower.startsWith("<body"))
            return type("text/html");
        if (lower.startsWith("<svg") || lower.startsWith("<?xml") && lower.contains("<svg")) return type("image/svg+xml");
        if (lower.startsWith("<?xml") && t.contains("<MPD")) return type("application/dash+xml");
        return null;
    }

    /** The kind of ZIP: from its "mimetype" entry (EPUB, OpenDocument) or its known entries; plain ZIP otherwise. */
    static Type zip(File f) {
        try (ZipFile z = new ZipFile(f)) {
            ZipEntry m = z.getEntry("mimetype");
            if (m != null && m.getSize() > 0 && m.getSize() < 128) {
                byte[] b = new byte[(int) m.getSize()]; int n = 0;
                try (InputStream in = z.getInputStream(m)) { for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r; }
                String declared = new String(b, 0, n, StandardCharsets.US_ASCII).trim();
                if (!extFor(declared).isEmpty()) return type(mime(declared));
            }
            if (z.getEntry("AndroidManifest.xml") != null) return type("application/vnd.android.package-archive");
            if (z.getEntry("word/document.xml") != null) return type("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            if (z.getEntry("xl/workbook.xml") != null) return type("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            if (z.getEntry("ppt/presentation.xml") != null) return type("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        } catch (IOException | RuntimeException ignored) { /* a cut or damaged archive is still a ZIP */ }
        return type("application/zip");
    }

    static boolean at(byte[] b, int n, int off, String ascii) {
        if (off + ascii.length() > n) return false;
        for (int i = 0; i < ascii.length(); i++) if ((b[off + i] & 0xFF) != ascii.charAt(i)) return false;
        return true;
    }

    static boolean at(byte[] b, int n, int off, int... v) {
        if (off + v.length > n) return false;
        for (int i = 0; i < v.length; i++) if ((b[off + i] & 0xFF) != v[i]) return false;
        return true;
    }

    static boolean at(byte[] b, int n, int off, String ascii, int... v) {
        return at(b, n, off, ascii) && at(b, n, off + ascii.length(), v);
    }
}
