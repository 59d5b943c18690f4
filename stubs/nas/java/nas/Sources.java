// Part of the stand-in NAS (stubs/nas): what a download task is made from, read from a URL, a magnet or
// ed2k link, or an uploaded .torrent (bencode) or .nzb (XML) file: type, title, files and trackers.
package nas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import nas.NasServer.NasError;

final class Sources {
    private static final long MB = 1024 * 1024;

    static final class Part {
        final String name;
        final long size;
        long done;
        boolean wanted = true;

        Part(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /** type: bt, emule, nzb, http or ftp. */
    static final class Source {
        final String type, title, uri;
        final List<Part> parts = new ArrayList<>();
        final List<String> trackers = new ArrayList<>();

        Source(String type, String title, String uri) {
            this.type = type;
            this.title = title;
            this.uri = uri;
        }
    }

    private Sources() {}

    static Source fromUri(String uri) throws NasError {
        String u = uri.trim(), scheme = u.replaceFirst("^([A-Za-z0-9+.-]+):.*", "$1").toLowerCase();
        switch (scheme) {
            case "magnet":
                return magnet(u);
            case "ed2k":
                // ed2k://|file|<name>|<size>|<hash>|/
                String[] f = u.split("\\|");
                if (f.length < 5 || !f[1].equals("file")) throw new NasError(1906);
                Source e = new Source("emule", decode(f[2]), u);
                try {
                    e.parts.add(new Part(e.title, Long.parseLong(f[3])));
                } catch (NumberFormatException x) {
                    throw new NasError(1906);
                }
                return e;
            case "http", "https", "ftp", "ftps", "sftp", "thunder", "flashget", "qqdl":
                String path = u.replaceFirst("[?#].*", "").replaceFirst("/+$", "");
                String name = decode(path.substring(path.lastIndexOf('/') + 1));
                if (name.isEmpty() || name.contains(":")) name = u;
                Source s = new Source(scheme.contains("ftp") ? "ftp" : "http", name, u);
                // Nothing is fetched here: the size is derived from the URL, so each link keeps its own.
                s.parts.add(new Part(name, 8 * MB + Math.floorMod(u.hashCode(), 512) * MB));
                return s;
            case "file":
                throw new NasError(408);
            default:
                throw new NasError(1900);
        }
    }

    private static Source magnet(String u) throws NasError {
        Map<String, String> p = new LinkedHashMap<>();
        List<String> trackers = new ArrayList<>();
        for (String kv : u.substring(u.indexOf('?') + 1).split("&")) {
            String[] pair = kv.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[0].equals("tr")) trackers.add(decode(pair[1]));
            else p.putIfAbsent(pair[0], decode(pair[1]));
        }
        String xt = p.getOrDefault("xt", "");
        if (!xt.startsWith("urn:btih:")) throw new NasError(1900);
        Source s = new Source("bt", p.getOrDefault("dn", xt.substring(9)), u);
        // Without an xl length the size is made from a hash of the xt text, giving 8 to 519 MB
        // (floorMod gives 0 to 511, plus 8), while a real client learns the size from the torrent
        // metadata its peers send.
        long size = p.getOrDefault("xl", "").matches("\\d+") ? Long.parseLong(p.get("xl"))
                : 8 * MB + Math.floorMod(xt.hashCode(), 512) * MB;
        s.parts.add(new Part(s.title, size));
        s.trackers.addAll(trackers);
        return s;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** An uploaded file: a .torrent (1905 when unreadable) or an .nzb (1904); anything else is 1903. */
    static Source fromFile(String fileName, byte[] bytes) throws NasError {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".nzb")) return nzb(fileName, bytes);
        if (!lower.endsWith(".torrent") && (bytes.length == 0 || bytes[0] != 'd')) throw new NasError(1903);
        try {
            Map<?, ?> top = (Map<?, ?>) bdecode(bytes, new int[]{0});
            Map<?, ?> info = (Map<?, ?>) top.get("info");
            String name = (String) info.get("name");
            Source s = new Source("bt", name, "file://" + fileName);
            if (info.get("files") instanceof List<?> files) {
                for (Object o : files) {
                    Map<?, ?> f = (Map<?, ?>) o;
                    s.parts.add(new Part(name + "/" + String.join("/", (List<String>) f.get("path")), (Long) f.get("length")));
                }
            } else {
                s.parts.add(new Part(name, (Long) info.get("length")));
            }
            if (top.get("announce") instanceof String a) s.trackers.add(a);
            if (top.get("announce-list") instanceof List<?> tiers) {
                for (Object tier : tiers) for (Object a : (List<?>) tier) if (!s.trackers.contains(a)) s.trackers.add((String) a);
            }
            return s;
        } catch (RuntimeException e) {
            throw new NasError(1905);
        }
    }

    /** One bencoded value at pos[0]: Long, String (UTF-8), List or Map; pos[0] moves past it. */
    private static Object bdecode(byte[] b, int[] pos) {
        byte c = b[pos[0]];
        if (c == 'i') {
            int end = indexOf(b, 'e', pos[0]);
            long v = Long.parseLong(new String(b, pos[0] + 1, end - pos[0] - 1, StandardCharsets.US_ASCII));
            pos[0] = end + 1;
            return v;
        }
        if (c == 'l' || c == 'd') {
            pos[0]++;
            List<Object> items = new ArrayList<>();
            while (b[pos[0]] != 'e') items.add(bdecode(b, pos));
            pos[0]++;
            if (c == 'l') return items;
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < items.size(); i += 2) m.put((String) items.get(i), items.get(i + 1));
            return m;
        }
        int colon = indexOf(b, ':', pos[0]);
        int n = Integer.parseInt(new String(b, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
        pos[0] = colon + 1 + n;
        return new String(b, colon + 1, n, StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] b, char c, int from) {
        for (int i = from; i < b.length; i++) if (b[i] == c) return i;
        throw new IllegalArgumentException("truncated");
    }

    private static Source nzb(String fileName, byte[] bytes) throws NasError {
        try {
            Document doc = xml(new ByteArrayInputStream(bytes));
            Source s = new Source("nzb", fileName.replaceFirst("(?i)\\.nzb$", ""), "file://" + fileName);
            NodeList files = doc.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                Element f = (Element) files.item(i);
                Matcher quoted = Pattern.compile("\"([^\"]+)\"").matcher(f.getAttribute("subject"));
                long size = 0;
                NodeList segs = f.getElementsByTagName("segment");
                for (int j = 0; j < segs.getLength(); j++) size += Long.parseLong(((Element) segs.item(j)).getAttribute("bytes"));
                s.parts.add(new Part(quoted.find() ? quoted.group(1) : f.getAttribute("subject"), size));
            }
            if (s.parts.isEmpty()) throw new NasError(1904);
            return s;
        } catch (Exception e) {
            throw new NasError(1904);
        }
    }

    /** The XML parser at hand; a DTD or external entity the file names is read as empty, never fetched. */
    static Document xml(InputStream in) throws Exception {
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return b.parse(in);
    }
}
