/*
 * Builds bounded, read-only text previews of ZIP-based Office files. Reader indexes every entry
 * name once when constructed, then either lists entries or, through preview, pulls chosen XML
 * parts with read and parses them with xml using a handler that collects text. One Reader shares a
 * single five-second deadline and one running byte count across all its reads, so later parts get
 * whatever budget earlier ones left. Output limits in append surface as IOException, which
 * handlers wrap in SAXException to get through the parser.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class OfficeContent {
    /**
     * Checked against File.length before the ZipFile is opened.
     */
    static final long MAX_FILE = 32L * 1024 * 1024;
    /**
     * Caps each part's declared size and the bytes actually read from it, while MAX_TOTAL caps
     * bytes read across all parts of one Reader.
     */
    static final long MAX_XML = 2L * 1024 * 1024;
    static final long MAX_TOTAL = 8L * 1024 * 1024;
    /**
     * MAX_TEXT bounds each StringBuilder passed to append, not one total across builders.
     */
    static final int MAX_ENTRIES = 1000, MAX_TEXT = 200000, MAX_SHARED = 10000;
    /**
     * Strips every non-digit and parses the rest, so "ppt/slides/slide12.xml" gives 12; callers
     * pass only names already matched against a one-to-five-digit pattern whose prefix has no
     * digits, so the result is non-empty and fits an int.
     */
    static int number(String s) { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
    /**
     * Accepts a name only if it is 1 to 512 chars, relative, free of backslash, NUL and colon, and
     * has no "." or ".." segment; "word/document.xml" passes, "../x" and "/x" fail.
     */
    static boolean safe(String n) { if (n == null || n.isEmpty() || n.length() > 512 || n.startsWith("/") || n.contains("\\") || n.indexOf(0) >= 0 || n.indexOf(':') >= 0) return false; for (String p : n.split("/")) if (p.equals("..") || p.equals(".")) return false; return true; }
    /**
     * Checks before appending, so a builder never passes MAX_TEXT: at 199,990 chars it accepts 10
     * more but throws on 11.
     */
    static void append(StringBuilder sb, String s) throws IOException { if (sb.length() + s.length() > MAX_TEXT) throw new IOException("Preview text limit"); sb.append(s); }
    /**
     * Namespace-aware parsing lets handlers compare local names such as "t" and "p" whatever the
     * prefix. DOCTYPE is refused, external entities are off and any resolver call throws, and
     * recoverable errors are rethrown like fatal ones, so a malformed part ends the preview.
     */
    static void xml(byte[] b, DefaultHandler h) throws Exception {
        SAXParserFactory f = SAXParserFactory.newInstance(); f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); f.setFeature("http://xml.org/sax/features/external-general-entities", false); f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader r = f.newSAXParser().getXMLReader(); r.setEntityResolver((p, s) -> { throw new SAXException("External entity refused"); }); r.setContentHandler(h); r.setErrorHandler(new DefaultHandler() { public void error(SAXParseException e) throws SAXException { throw e; } public void fatalError(SAXParseException e) throws SAXException { throw e; } }); r.parse(new InputSource(new ByteArrayInputStream(b)));
    }
    static final class Reader implements Closeable {
        /**
         * The deadline is set once at construction, so five seconds cover indexing and every later
         * read together.
         */
        final ZipFile z; final Map<String, ZipEntry> e = new LinkedHashMap<>(); final long deadline = System.nanoTime() + 5_000_000_000L; long consumed;
        /**
         * A 1001st entry, a name failing safe, or a repeated name aborts; the ZipFile is closed
         * before rethrowing because the caller never gets an object to close.
         */
        Reader(File f) throws IOException { if (!f.isFile() || f.length() > MAX_FILE) throw new IOException("ZIP input limit"); z = new ZipFile(f); try { for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) { check(); ZipEntry x = en.nextElement(); if (e.size() >= MAX_ENTRIES || !safe(x.getName()) || e.containsKey(x.getName())) throw new IOException("Unsafe or excessive ZIP entries"); e.put(x.getName(), x); } } catch (Throwable t) { z.close(); throw t; } }
        /**
         * Called inside every loop so a thread interrupt or the expired deadline stops work with
         * an IOException.
         */
        void check() throws IOException { if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new IOException("Preview stopped"); }
        /**
         * Reads no entry data; a declared size of -1 is shown as unknown.
         */
        String listing() throws IOException { StringBuilder sb = new StringBuilder("ZIP contents (not extracted)\n"); for (ZipEntry x : e.values()) { check(); append(sb, x.getName() + "  [" + (x.getSize() < 0 ? "unknown" : Long.toString(x.getSize())) + " bytes]\n"); } return sb.toString(); }
        // Rejects parts whose declared size or compression ratio is too large, then caps the bytes actually read.
        byte[] read(String n) throws IOException { check(); ZipEntry x = e.get(n); if (x == null || x.isDirectory()) throw new IOException("Missing Office part"); long declared = x.getSize(), compressed = x.getCompressedSize(); if (declared > MAX_XML || (declared > 64L * 1024 && compressed > 0 && declared / compressed > 100)) throw new IOException("Expanded XML limit"); try (InputStream in = z.getInputStream(x); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; int k; while ((k = in.read(b)) != -1) { check(); consumed += k; if (out.size() + k > MAX_XML || consumed > MAX_TOTAL) throw new IOException("XML byte limit"); out.write(b, 0, k); } return out.toByteArray(); } }
        String preview(String kind) throws Exception {
            if (!e.containsKey("[Content_Types].xml")) throw new IOException("Not OOXML");
            if ("docx".equals(kind)) { Text t = new Text(); xml(read("word/document.xml"), t); return "DOCX text only. Layout and images omitted.\n\n" + t.out; }
            // Slide names are sorted numerically, so slide10 follows slide9 rather than slide1;
            // each slide gets a fresh Text and is appended under "Slide N" within the MAX_TEXT
            // budget.
            if ("pptx".equals(kind)) { List<String> sl = new ArrayList<>(); for (String n : e.keySet()) if (n.matches("ppt/slides/slide[0-9]{1,5}\\.xml")) sl.add(n); Collections.sort(sl, (a, b) -> Integer.compare(number(a), number(b))); if (sl.isEmpty()) throw new IOException("No slides"); StringBuilder sb = new StringBuilder("PPTX text only. Slide layout and images omitted.\n"); for (String n : sl) { Text t = new Text(); xml(read(n), t); append(sb, "\nSlide " + number(n) + "\n" + t.out); } return sb.toString(); }
            if (!"xlsx".equals(kind)) throw new IOException("Unsupported content preview");
            // Builds the shared-string table in si order, so index k in a cell refers to the k-th
            // si; text of every t run inside one si is joined. The part is optional, leaving the
            // list empty so any "s" cell then fails its lookup.
            final List<String> shared = new ArrayList<>(); if (e.containsKey("xl/sharedStrings.xml")) xml(read("xl/sharedStrings.xml"), new DefaultHandler() { StringBuilder cur; boolean t; public void startElement(String u, String l, String q, Attributes a) throws SAXException { if (l.equals("si")) cur = new StringBuilder(); if (l.equals("t")) t = true; } public void characters(char[] c, int s, int n) throws SAXException { if (t && cur != null) { if (cur.length() + n > MAX_TEXT) throw new SAXException("String limit"); cur.append(c, s, n); } } public void endElement(String u, String l, String q) throws SAXException { if (l.equals("t")) t = false; if (l.equals("si")) { if (shared.size() >= MAX_SHARED) throw new SAXException("Shared string limit"); shared.add(cur.toString()); cur = null; } } });
            List<String> sheets = new ArrayList<>(); for (String n : e.keySet()) if (n.matches("xl/worksheets/sheet[0-9]{1,5}\\.xml")) sheets.add(n);
            Collections.sort(sheets, (a, b) -> Integer.compare(number(a), number(b)));
            if (sheets.isEmpty()) throw new IOException("No worksheets");
            final StringBuilder out = new StringBuilder("XLSX stored cell values only. Formulas not evaluated; cached values may be stale. Sheet numbers are part-file numbers, not workbook names/order.\n");
            for (String n : sheets) {
                append(out, "\nWorksheet part " + number(n) + "\n");
                // Each c start records its t type and r reference, and both v and inline t text
                // are captured. For type "s" the value is an index: v "2" prints the third shared
                // string, and a non-numeric or out-of-range index aborts. Each value becomes a
                // line like "B3 = 42", using ? when r is absent.
                xml(read(n), new DefaultHandler() { String type = "", ref = ""; boolean v; StringBuilder sb; public void startElement(String u, String l, String q, Attributes a) { if (l.equals("c")) { type = a.getValue("t"); ref = a.getValue("r"); } if (l.equals("v") || l.equals("t")) { v = true; sb = new StringBuilder(); } } public void characters(char[] c, int s, int n) throws SAXException { if (v) { if (sb.length() + n > MAX_TEXT) throw new SAXException("Cell limit"); sb.append(c, s, n); } } public void endElement(String u, String l, String q) throws SAXException { if (l.equals("v") || l.equals("t")) { v = false; String val = sb.toString(); if ("s".equals(type)) try { val = shared.get(Integer.parseInt(val)); } catch (Exception ex) { throw new SAXException("Invalid shared string", ex); } try { append(out, (ref == null ? "?" : ref) + " = " + val + "\n"); } catch (IOException ex) { throw new SAXException(ex); } } } });
            }
            return out.toString();
        }
        @Override public void close() throws IOException { z.close(); }
    }
    /**
     * Collects characters only inside t elements and adds a newline at each p end, wrapping the
     * append limit's IOException so SAX propagates it.
     */
    static final class Text extends DefaultHandler { final StringBuilder out = new StringBuilder(); boolean t; public void startElement(String u, String l, String q, Attributes a) { if (l.equals("t")) t = true; } public void characters(char[] c, int s, int n) throws SAXException { if (t) try { append(out, new String(c, s, n)); } catch (IOException e) { throw new SAXException(e); } } public void endElement(String u, String l, String q) throws SAXException { if (l.equals("t")) t = false; if (l.equals("p")) try { append(out, "\n"); } catch (IOException e) { throw new SAXException(e); } } }
}
