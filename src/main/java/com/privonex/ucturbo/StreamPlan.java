package com.privonex.ucturbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class StreamPlan {
  static final int MAX_SEGMENTS = 10_000;
  final List<Track> tracks = new ArrayList<>();
  String source = "";

  String json() throws JSONException {
    JSONArray arr = new JSONArray();
    for (Track t : tracks) {
      JSONArray segs = new JSONArray();
      for (Segment s : t.segments) {
        segs.put(s.json());
      }
      arr.put(new JSONObject()
          .put("kind", t.kind)
          .put("mime", t.mime)
          .put("codec", t.codec)
          .put("id", t.id)
          .put("width", t.width)
          .put("height", t.height)
          .put("initialized", t.initialized)
          .put("segments", segs));
    }
    return new JSONObject().put("source", source).put("tracks", arr).toString();
  }

  static StreamPlan parse(String json) throws JSONException, IOException {
    if (json.length() > 4 * 1024 * 1024) throw new IOException("Segment plan too large");
    JSONObject o = new JSONObject(json);
    StreamPlan p = new StreamPlan();
    p.source = o.getString("source");
    if (!DetectedMedia.safe(p.source)) throw new IOException("Invalid source");
    JSONArray ts = o.getJSONArray("tracks");
    if (ts.length() < 1 || ts.length() > 2) {
      throw new IOException("Expected one video and optional one audio track");
    }
    for (int i = 0; i < ts.length(); i++) {
      JSONObject ro = ts.getJSONObject(i);
      Track t = new Track();
      t.kind = ro.getString("kind");
      t.mime = ro.getString("mime");
      t.codec = ro.optString("codec");
      t.id = ro.optString("id");
      t.width = ro.optInt("width");
      t.height = ro.optInt("height");
      t.initialized = ro.getBoolean("initialized");
      if (!t.initialized || (!t.mime.equals("video/mp4") && !t.mime.equals("audio/mp4"))) {
        throw new IOException("Unsupported track plan");
      }
      JSONArray segs = ro.getJSONArray("segments");
      if (segs.length() < 2 || segs.length() > MAX_SEGMENTS) {
        throw new IOException("Invalid segment count");
      }
      for (int j = 0; j < segs.length(); j++) {
        JSONObject so = segs.getJSONObject(j);
        Segment s = new Segment(so.getString("url"));
        if (!DetectedMedia.safe(s.url)) throw new IOException("Invalid segment URL");
        s.start = so.optLong("start", -1);
        s.length = so.optLong("length", -1);
        if ((s.start != -1 || s.length != -1)
            && (s.start < 0 || s.length <= 0 || s.length > Long.MAX_VALUE - s.start)) {
          throw new IOException("Invalid segment range");
        }
        t.segments.add(s);
      }
      p.tracks.add(t);
    }
    return p;
  }

  static String url(String base, String uri) throws IOException {
    String out = MediaManifest.resolve(base, uri);
    if (out.isEmpty()) throw new IOException("Invalid segment source URL");
    return out;
  }

  /** Parses one finished HLS media playlist; only initialized fMP4 segments are accepted. */
  static StreamPlan hlsMedia(String source, String text) throws IOException {
    if (text.length() > 1_048_576 || !text.trim().startsWith("#EXTM3U")) {
      throw new IOException("Invalid HLS playlist");
    }
    if (!text.contains("#EXT-X-ENDLIST")) {
      throw new IOException("Live or unfinished HLS cannot be saved by this finite downloader");
    }
    StreamPlan p = new StreamPlan();
    p.source = source;
    Track t = new Track();
    t.mime = "video/mp4";
    String pendingUri = "";
    long nextRangeStart = 0;
    long pendingLen = -1, pendingStart = -1;
    boolean pendingAtExplicitOffset = false;
    boolean pendingAfterRange = false, pendingExtInf = false;
    for (String line : text.split("\\r?\\n")) {
      String trimmed = line.trim();
      if ((trimmed.startsWith("#EXT-X-KEY:")
            && !"NONE".equals(MediaManifest.attrs(trimmed.substring(trimmed.indexOf(':') + 1)).get("METHOD")))
          || trimmed.startsWith("#EXT-X-SESSION-KEY:")) {
        throw new IOException("Encrypted HLS is unsupported");
      }
      if (trimmed.equals("#EXT-X-DISCONTINUITY")
          || trimmed.startsWith("#EXT-X-GAP")
          || trimmed.startsWith("#EXT-X-I-FRAMES-ONLY")) {
        throw new IOException("Discontinuous, gap or I-frame-only HLS is unsupported");
      }
      if (trimmed.startsWith("#EXT-X-MAP:")) {
        if (t.initialized || !t.segments.isEmpty()) {
          throw new IOException("Changing HLS initialization is unsupported");
        }
        Map<String, String> a =
            MediaManifest.attrs(trimmed.substring(trimmed.indexOf(':') + 1));
        String uri = a.get("URI");
        if (uri == null) throw new IOException("Missing HLS initialization");
        Segment init = new Segment(url(p.source, uri));
        String range = a.get("BYTERANGE");
        if (range != null) {
          final long[] parsedRange = range(range, 0, true);
          init.start = parsedRange[0];
          init.length = parsedRange[1];
        }
        t.segments.add(init);
        t.initialized = true;
      } else if (trimmed.startsWith("#EXT-X-BYTERANGE:")) {
        final long[] parsedRange =
            range(trimmed.substring(trimmed.indexOf(':') + 1), nextRangeStart, false);
        pendingStart = parsedRange[0];
        pendingLen = parsedRange[1];
        pendingAtExplicitOffset = trimmed
            .substring(trimmed.indexOf(':') + 1)
            .contains("@");
      } else if (trimmed.startsWith("#EXTINF:")) {
        pendingExtInf = true;
      } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        if (!pendingExtInf) {
          throw new IOException("HLS master must be resolved to a selected media playlist");
        }
        if (!t.initialized) {
          // TS/ADTS segments cannot be merged by this MP4 pipeline.
          throw new IOException("Only initialized fMP4 HLS is supported by the current remux pipeline. TS/ADTS cannot be merged here yet.");
        }
        Segment s = new Segment(url(p.source, trimmed));
        if (pendingLen >= 0) {
          if (!pendingAtExplicitOffset && (!pendingAfterRange || !s.url.equals(pendingUri))) {
            throw new IOException("Implicit HLS range requires same resource");
          }
          s.start = pendingStart;
          s.length = pendingLen;
          nextRangeStart = s.start + s.length;
        }
        pendingAfterRange = pendingLen >= 0;
        pendingUri = s.url;
        t.segments.add(s);
        if (t.segments.size() > MAX_SEGMENTS) throw new IOException("Too many segments");
        pendingExtInf = false;
        pendingLen = -1;
        pendingStart = -1;
      }
    }
    if (t.segments.size() < 2 || pendingExtInf || pendingLen >= 0) {
      throw new IOException("Incomplete HLS segment plan");
    }
    p.tracks.add(t);
    return p;
  }

  static long[] range(String value, long implicitStart, boolean required) throws IOException {
    try {
      String[] pieces = value.split("@", -1);
      if (pieces.length > 2 || (required && pieces.length != 2)) {
        throw new Exception();
      }
      long len = Long.parseLong(pieces[0]);
      long start = pieces.length == 2 ? Long.parseLong(pieces[1]) : implicitStart;
      if (len <= 0 || start < 0 || len > Long.MAX_VALUE - start) {
        throw new Exception();
      }
      return new long[] {start, len};
    } catch (Exception e) {
      throw new IOException("Invalid segment byte range");
    }
  }

  /** Parses a DASH manifest with DTDs and external entities disabled. */
  static Document xml(String text) throws Exception {
    if (text.length() > 1_048_576
        || text.contains("<!DOCTYPE")
        || text.contains("<!ENTITY")) {
      throw new IOException("Unsafe DASH XML");
    }
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setXIncludeAware(false);
    f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }

  static List<Element> children(Element p, String name) {
    List<Element> out = new ArrayList<>();
    for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName())) out.add((Element) n);
    }
    return out;
  }

  static Element child(Element p, String name) {
    List<Element> v = children(p, name);
    return v.isEmpty() ? null : v.get(0);
  }

  static String base(String inherited, Element e) throws IOException {
    List<Element> v = children(e, "BaseURL");
    if (v.size() > 1) throw new IOException("Multiple DASH base routes are unsupported");
    return v.isEmpty() ? inherited : url(inherited, v.get(0).getTextContent().trim());
  }

  static List<Track> dashTracks(String source, String text) throws Exception {
    Document d = xml(text);
    Element root = d.getDocumentElement();
    if (!"MPD".equals(root.getLocalName()) || "dynamic".equals(root.getAttribute("type"))) {
      throw new IOException("Only finite static DASH supported");
    }
    if (d.getElementsByTagNameNS("*", "ContentProtection").getLength() > 0) {
      throw new IOException("Protected DASH unsupported");
    }
    List<Element> periods = children(root, "Period");
    if (periods.size() != 1) throw new IOException("Only single-period DASH supported");
    Element period = periods.get(0);
    String mpdBase = base(base(source, root), period);
    List<Track> out = new ArrayList<>();
    for (Element set : children(period, "AdaptationSet")) {
      String setBase = base(mpdBase, set);
      for (Element rep : children(set, "Representation")) {
        Track t = new Track();
        t.id = rep.getAttribute("id");
        t.mime = MediaManifest.value(rep, set, "mimeType");
        t.codec = MediaManifest.value(rep, set, "codecs");
        t.kind = t.mime.startsWith("audio/") || "audio".equals(MediaManifest.value(rep, set, "contentType"))
            ? "audio" : "video";
        t.width = MediaManifest.number(MediaManifest.value(rep, set, "width"));
        t.height = MediaManifest.number(MediaManifest.value(rep, set, "height"));
        if (!t.mime.equals("video/mp4") && !t.mime.equals("audio/mp4")) continue;
        String repBase = base(setBase, rep);
        Element list = child(rep, "SegmentList");
        if (list == null) list = child(set, "SegmentList");
        if (list == null) {
          Element tmpl = child(rep, "SegmentTemplate");
          if (tmpl == null) tmpl = child(set, "SegmentTemplate");
          if (tmpl != null) {
            template(t, tmpl, repBase, rep, root, period);
            if (t.segments.size() > 1) out.add(t);
            if (out.size() > 80) {
              throw new IOException("Too many DASH representations");
            }
          }
          continue;
        }
        Element init = child(list, "Initialization");
        if (init == null) continue;
        Segment first =
            new Segment(init.hasAttribute("sourceURL") ? url(repBase, init.getAttribute("sourceURL")) : repBase);
        applyDashRange(first, init.getAttribute("range"));
        t.segments.add(first);
        t.initialized = true;
        for (Element s : children(list, "SegmentURL")) {
          Segment seg = new Segment(url(repBase, s.getAttribute("media")));
          applyDashRange(seg, s.getAttribute("mediaRange"));
          t.segments.add(seg);
          if (t.segments.size() > MAX_SEGMENTS) throw new IOException("Too many DASH segments");
        }
        if (t.segments.size() > 1) out.add(t);
        if (out.size() > 80) {
          throw new IOException("Too many DASH representations");
        }
      }
    }
    if (out.isEmpty()) {
      throw new IOException("No supported fMP4 SegmentList representation. No supported finite SegmentList/SegmentTemplate representation");
    }
    return out;
  }

  /** Strictly expands only $$, $RepresentationID$, $Bandwidth$, $Time$ and $Number[%0Nd]$. */
  static String substitute(
      String template, String id, String bandwidth, long number, long time) throws IOException {
    String s = template.replace("$$", "\u0001");
    s = s.replace("$RepresentationID$", id).replace("$Bandwidth$", bandwidth)
        .replace("$Time$", Long.toString(time));
    Matcher m = Pattern.compile("\\$Number(?:%0([1-9][0-9]?)d)?\\$").matcher(s);
    StringBuffer b = new StringBuffer();
    while (m.find()) {
      String v = m.group(1) == null
          ? Long.toString(number)
          : String.format(Locale.ROOT, "%0" + m.group(1) + "d", number);
      m.appendReplacement(b, Matcher.quoteReplacement(v));
    }
    m.appendTail(b);
    s = b.toString();
    if (s.contains("$")) throw new IOException("Unsupported DASH template token");
    return s.replace('\u0001', '$');
  }

  static long positive(String value, long fallback) throws IOException {
    if (value.isEmpty()) return fallback;
    try {
      long r = Long.parseLong(value);
      if (r < 0) throw new Exception();
      return r;
    } catch (Exception e) {
      throw new IOException("Invalid DASH numeric value");
    }
  }

  static double duration(String v) throws IOException {
    Matcher m = Pattern.compile("PT(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?")
        .matcher(v);
    if (!m.matches()) throw new IOException("Unsupported DASH duration");
    double r = 0;
    int i = 1;
    for (int mult : new int[] {3600, 60, 1}) {
      if (m.group(i) != null) r += Double.parseDouble(m.group(i)) * mult;
      i++;
    }
    if (r <= 0 || r > 86_400) throw new IOException("DASH duration out of supported bounds");
    return r;
  }

  /** Expands a finite SegmentTemplate, either from its SegmentTimeline or from a fixed segment duration. */
  static void template(Track t, Element tmpl, String base, Element rep, Element root, Element period)
      throws IOException {
    String init = tmpl.getAttribute("initialization"), media = tmpl.getAttribute("media");
    if (init.isEmpty() || media.isEmpty()) return;
    String id = rep.getAttribute("bandwidth");
    long timescale = positive(tmpl.getAttribute("timescale"), 1);
    long first = positive(tmpl.getAttribute("startNumber"), 1);
    if (timescale <= 0) throw new IOException("Invalid DASH timescale");
    t.segments.add(new Segment(url(base, substitute(init, t.id, id, first, 0))));
    t.initialized = true;
    Element tl = child(tmpl, "SegmentTimeline");
    if (tl != null) {
      long time = 0;
      long number = first;
      for (Element s : children(tl, "S")) {
        long dur = positive(s.getAttribute("d"), 0);
        if (dur <= 0) throw new IOException("Invalid DASH timeline duration");
        if (s.hasAttribute("t")) time = positive(s.getAttribute("t"), 0);
        long repeat = positive(s.getAttribute("r"), 0);
        if (repeat >= MAX_SEGMENTS) throw new IOException("DASH repeat exceeds segment limit");
        for (long i = 0; i <= repeat; i++) {
          if (t.segments.size() >= MAX_SEGMENTS || time > Long.MAX_VALUE - dur || number == Long.MAX_VALUE) {
            throw new IOException("DASH timeline too large");
          }
          t.segments.add(new Segment(url(base, substitute(media, t.id, id, number, time))));
          time += dur;
          number++;
        }
      }
      return;
    }
    long dur = positive(tmpl.getAttribute("duration"), 0);
    if (dur <= 0) throw new IOException("DASH template duration unavailable");
    String total = period.getAttribute("duration");
    if (total.isEmpty()) total = root.getAttribute("mediaPresentationDuration");
    long count = (long) Math.ceil((duration(total) * timescale) / (double) dur);
    if (count < 1 || count >= MAX_SEGMENTS) throw new IOException("DASH segment count out of supported bounds");
    for (long i = 0; i < count; i++) {
      if (i > Long.MAX_VALUE / dur || first > Long.MAX_VALUE - i) {
        throw new IOException("DASH time or sequence overflow");
      }
      t.segments.add(new Segment(url(base, substitute(media, t.id, id, first + i, i * dur))));
    }
  }

  static void applyDashRange(Segment segment, String rangeValue) throws IOException {
    if (rangeValue.isEmpty()) return;
    try {
      String[] p = rangeValue.split("-", -1);
      long first = Long.parseLong(p[0]);
      long last = Long.parseLong(p[1]);
      if (p.length != 2 || first < 0 || last < first
          || last == Long.MAX_VALUE) throw new Exception();
      segment.start = first;
      segment.length = last - first + 1;
    } catch (Exception e) {
      throw new IOException("Invalid DASH byte range");
    }
  }

  static final class Track {
    String kind = "video", mime = "", codec = "", id = "";
    int width, height;
    boolean initialized;
    final List<Segment> segments = new ArrayList<>();
  }

  static final class Segment {
    String url;
    long start = -1, length = -1;

    Segment(String url) {
      this.url = url;
    }

    JSONObject json() throws JSONException {
      return new JSONObject().put("url", url).put("start", start).put("length", length);
    }
  }
}
