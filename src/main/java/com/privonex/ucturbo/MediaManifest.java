/*
 * Parses HLS master playlists and DASH MPD documents into Quality entries for display. hls walks
 * playlist lines, holding each #EXT-X-STREAM-INF's attributes until the next non-comment line
 * supplies its URI. dash reads Representation elements, falling back to attributes on the parent
 * element. Both throw IOException for bodies over 1,048,576 characters and for protected or
 * encrypted content, and both keep at most 80 entries.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class MediaManifest {
    static final class Quality {
        String url = "", codec = "", audio = "unknown", kind = "";
        int width, height;
        /**
         * -1 marks a missing or unparsable bandwidth; label shows bandwidth only when it is
         * positive.
         */
        long bandwidth = -1;
        String fps = "";

        /**
         * For height 720, kind HLS segmented, bandwidth 2000000, no fps or codec and audio not
         * declared, this gives 720p | HLS segmented | 2000000 bit/s | Audio: not declared.
         */
        String label() {
            String resolution = height > 0 ? height + "p" : "Resolution unknown";
            String rate = bandwidth > 0 ? " | " + bandwidth + " bit/s" : "";
            String frames = fps.isEmpty() ? "" : " | " + fps + " fps";
            String codecs = codec.isEmpty() ? "" : " | " + codec;
            return resolution + " | " + kind + rate + frames + codecs + " | Audio: " + audio;
        }
    }

    static Map<String, String> attrs(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        // A value is either quoted, so commas inside such as a CODECS list survive, or runs to the
        // next comma. Surrounding quotes are stripped, and a repeated name keeps its last value.
        Matcher match = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").matcher(body);
        while (match.find()) map.put(match.group(1), match.group(2).replaceAll("^\"|\"$", ""));
        return map;
    }

    static int number(String value) {
        // Null or unparsable input gives 0, which label treats as an unknown resolution.
        try { return Integer.parseInt(value); } catch (Exception e) { return 0; }
    }

    static long rate(String value) {
        try { return Long.parseLong(value); } catch (Exception e) { return -1; }
    }

    static String resolve(String base, String value) {
        try {
            java.net.URI uri = new java.net.URI(base).resolve(value);
            String resolved = uri.toString();
            // Relative URIs resolve against the manifest URL; a result DetectedMedia.safe rejects,
            // or any parse error, becomes an empty string, which hls then drops.
            return DetectedMedia.safe(resolved) ? resolved : "";
        } catch (Exception e) {
            return "";
        }
    }

    static List<Quality> hls(String manifestUrl, String body) throws IOException {
        // Because of trim, whitespace before #EXTM3U is tolerated.
        if (body.length() > 1 << 20 || !body.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not a supported HLS manifest");
        }
        List<Quality> out = new ArrayList<>();
        Map<String, String> pending = null;
        for (String raw : body.split("\\r?\\n")) {
            String line = raw.trim();
            // Only METHOD NONE passes; any other or missing METHOD aborts the whole parse.
            if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> key = attrs(line.substring(line.indexOf(':') + 1));
                if (!"NONE".equals(key.get("METHOD"))) throw new IOException("Encrypted HLS is not analyzed");
            } else if (line.startsWith("#EXT-X-SESSION-KEY:")) {
                throw new IOException("Protected HLS is not analyzed");
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // These attributes wait for the next URI line; a second STREAM-INF before that
                // replaces them.
                pending = attrs(line.substring(line.indexOf(':') + 1));
            } else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
                Quality item = new Quality();
                item.url = resolve(manifestUrl, line);
                item.kind = "HLS segmented";
                item.codec = pending.getOrDefault("CODECS", "");
                item.fps = pending.getOrDefault("FRAME-RATE", "");
                item.bandwidth = rate(pending.get("BANDWIDTH"));
                // A RESOLUTION of 1280x720 gives width 1280 and height 720; a value that does not
                // split into two parts leaves both 0.
                String[] dims = pending.getOrDefault("RESOLUTION", "").split("x");
                if (dims.length == 2) { item.width = number(dims[0]); item.height = number(dims[1]); }
                item.audio = pending.containsKey("AUDIO") ? "separate audio group " + pending.get("AUDIO") : "not declared";
                if (!item.url.isEmpty() && out.size() < 80) out.add(item);
                // Cleared so each STREAM-INF pairs with one URI only.
                pending = null;
            }
        }
        // When no variant survives, as in a playlist without STREAM-INF tags, the manifest itself
        // is offered as a single entry.
        if (out.isEmpty()) {
            Quality generic = new Quality();
            generic.url = manifestUrl;
            generic.kind = "HLS segmented";
            generic.audio = "unknown";
            out.add(generic);
        }
        return out;
    }

    static List<Quality> dash(String manifestUrl, String body) throws Exception {
        // This text check rejects DOCTYPE and ENTITY declarations before a parser is built; the
        // features set below also forbid doctypes and external entities.
        if (body.length() > 1 << 20 || body.contains("<!DOCTYPE") || body.contains("<!ENTITY"))
            throw new IOException("Unsafe or oversized DASH manifest");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
        // With namespace awareness on, the local name is MPD whether or not the root carries a
        // namespace.
        if (!"MPD".equals(doc.getDocumentElement().getLocalName())) throw new IOException("Not DASH");
        // A ContentProtection element in any namespace, anywhere in the document, rejects the
        // whole manifest.
        if (doc.getElementsByTagNameNS("*", "ContentProtection").getLength() > 0)
            throw new IOException("Protected DASH is not analyzed");
        List<Quality> out = new ArrayList<>();
        NodeList reps = doc.getElementsByTagNameNS("*", "Representation");
        for (int i = 0; i < Math.min(reps.getLength(), 80); i++) {
            Element rep = (Element) reps.item(i);
            // In DASH the parent is normally the AdaptationSet, whose attributes value() uses when
            // the Representation omits them.
            Element set = rep.getParentNode() instanceof Element ? (Element) rep.getParentNode() : rep;
            Quality item = new Quality();
            item.kind = "DASH representation";
            item.width = number(value(rep, set, "width"));
            item.height = number(value(rep, set, "height"));
            item.codec = value(rep, set, "codecs");
            item.fps = value(rep, set, "frameRate");
            // Bandwidth is read only from the Representation itself, never from the parent.
            item.bandwidth = rate(rep.getAttribute("bandwidth"));
            String kind = value(rep, set, "contentType"), mime = value(rep, set, "mimeType");
            item.audio = kind.equals("audio") || mime.startsWith("audio/") ? "audio-only"
                    : kind.equals("video") || mime.startsWith("video/") ? "video track; audio separate or unknown"
                    : "unknown";
            // DASH entries carry the manifest URL, not a per-representation URL.
            item.url = manifestUrl;
            out.add(item);
        }
        if (out.isEmpty()) throw new IOException("No DASH representations found");
        return out;
    }

    /**
     * An attribute on the Representation wins even when empty; otherwise the parent's value is
     * used, which DOM returns as an empty string when absent.
     */
    static String value(Element rep, Element set, String name) {
        return rep.hasAttribute(name) ? rep.getAttribute(name) : set.getAttribute(name);
    }
}
