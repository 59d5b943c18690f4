// Part of the stand-in NAS (stubs/nas): RSS sites and their items (SYNO.DownloadStation.RSS.Site and
// RSS.Feed), read from the RSS 2.0 files named by nas.rss with the JDK's XML parser; refresh re-reads them.
package nas;

import static nas.NasServer.map;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;

final class Rss {
    private static final class Site {
        final int id;
        final Path file;
        volatile String title = "";
        volatile boolean updating;
        volatile long lastUpdate;
        volatile List<Map<String, Object>> items = List.of();

        Site(int id, Path file) {
            this.id = id;
            this.file = file;
        }
    }

    private final List<Site> sites = new ArrayList<>();
    private final Executor pool;

    Rss(Conf c, Path data, Executor pool) {
        this.pool = pool;
        for (String name : c.list("nas.rss", "rss_linux.xml,rss_movies.xml")) {
            Site s = new Site(sites.size() + 1, data.resolve(name).toAbsolutePath());
            load(s);
            sites.add(s);
        }
    }

    /** Parses the site's file; when it can't be read the items it had stay. */
    private static void load(Site s) {
        try (InputStream in = Files.newInputStream(s.file)) {
            Document doc = Sources.xml(in);
            Element channel = (Element) doc.getElementsByTagName("channel").item(0);
            List<Map<String, Object>> items = new ArrayList<>();
            NodeList nodes = channel.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
                String link = text(item, "link"), url = enclosure != null ? enclosure.getAttribute("url") : link;
                long size = enclosure != null && !enclosure.getAttribute("length").isEmpty()
                        ? Long.parseLong(enclosure.getAttribute("length")) : 0;
                long time = text(item, "pubDate").isEmpty() ? 0
                        : ZonedDateTime.parse(text(item, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
                items.add(map("title", text(item, "title"), "time", time, "size", size, "download_uri", url,
                        "external_link", link));
            }
            items.sort(Comparator.comparing(m -> -(Long) m.get("time")));
            s.title = text(channel, "title");
            s.items = items;
        } catch (Exception e) {
            System.err.println("stand-in NAS: cannot read " + s.file + ": " + e);
        }
        s.lastUpdate = System.currentTimeMillis() / 1000;
        s.updating = false;
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private Site site(String id) throws NasError {
        for (Site s : sites) if (String.valueOf(s.id).equals(id == null ? null : id.trim())) return s;
        throw new NasError(404);
    }

    Object site(Req r) throws NasError {
        switch (r.method) {
            case "list":
                List<Object> out = new ArrayList<>();
                for (Site s : sites) {
                    // The url returned is the local file's file: URI, not the feed's web address
                    // that Download Station reports.
                    out.add(map("id", s.id, "title", s.title, "url", s.file.toUri().toString(),
                            "is_updating", s.updating, "last_update", s.lastUpdate));
                }
                // Paging is not supported in this stub: every site comes back, with offset 0 and
                // total equal to the list size, whereas the real list method takes offset and
                // limit arguments.
                return map("total", out.size(), "offset", 0, "sites", out);
            case "refresh":
                List<Site> chosen = new ArrayList<>();
                for (String id : r.ids()) chosen.add(site(id));
                for (Site s : chosen) {
                    s.updating = true;
                    pool.execute(() -> load(s));
                }
                return null;
            default:
                throw new NasError(103);
        }
    }

    Object feed(Req r) throws NasError {
        Req.only(r, "list", null);
        List<Map<String, Object>> items = site(r.p("id")).items;
        // Like the site list, this returns every item with offset 0 and ignores the offset and
        // limit arguments that the real feed list accepts.
        return map("total", items.size(), "offset", 0, "feeds", items);
    }
}
