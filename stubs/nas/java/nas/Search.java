// Part of the stand-in NAS (stubs/nas): torrent search (SYNO.DownloadStation.BTSearch) over the small
// catalogue in stubs/nas/data. A search finds its hits over nas.search.seconds, then is finished.
package nas;

import static nas.NasServer.map;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;

final class Search {
    private static final String ALL = "_allcat_";

    private record Item(String title, String category, long size, String date, int seeds, int peers, int leechs,
                        String download_uri, String external_link, String module) {}

    private record Catalogue(String about, List<Item> items) {}

    private record Job(long started, List<Integer> hits) {}

    private final List<Item> catalogue;
    private final long millis;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private int next;

    Search(Conf c, Path data) {
        millis = c.num("nas.search.seconds", 4) * 1000L;
        try (Reader in = Files.newBufferedReader(data.resolve(c.get("nas.search.catalogue", "btsearch.json")))) {
            catalogue = NasServer.GSON.fromJson(in, Catalogue.class).items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Object call(Req r) throws NasError {
        switch (r.method) {
            case "start":
                String keyword = String.valueOf(r.p("keyword")).trim().toLowerCase(Locale.ROOT);
                if (r.p("keyword") == null || keyword.isEmpty()) throw new NasError(401);
                List<Integer> hits = new ArrayList<>();
                for (int i = 0; i < catalogue.size(); i++) {
                    String title = catalogue.get(i).title.toLowerCase(Locale.ROOT);
                    boolean all = true;
                    for (String word : keyword.split("\\s+")) all &= title.contains(word);
                    if (all) hits.add(i);
                }
                String id = "search_" + ++next;
                jobs.put(id, new Job(System.currentTimeMillis(), hits));
                return map("taskid", id);
            case "list":
                return list(r, job(r, 404));
            case "getCategory":
                List<Object> categories = new ArrayList<>();
                categories.add(map("id", ALL, "title", "All"));
                found(job(r, 403)).stream().map(i -> catalogue.get(i).category).distinct().sorted()
                        .forEach(cat -> categories.add(map("id", cat, "title", cat)));
                return map("categories", categories);
            case "clean":
                jobs.remove(r.p("taskid"));
                return null;
            default:
                throw new NasError(103);
        }
    }

    private Job job(Req r, int missing) throws NasError {
        Job j = jobs.get(r.p("taskid"));
        if (j == null) throw new NasError(missing);
        return j;
    }

    /** The hits found so far: they come in evenly until the search's time is up. */
    private List<Integer> found(Job j) {
        long elapsed = System.currentTimeMillis() - j.started;
        int n = elapsed >= millis ? j.hits.size() : (int) (j.hits.size() * elapsed / millis);
        return j.hits.subList(0, n);
    }

    private Object list(Req r, Job j) {
        String category = r.p("filter_category");
        List<Integer> rows = new ArrayList<>();
        for (int i : found(j)) if (category == null || category.equals(ALL) || catalogue.get(i).category.equals(category)) rows.add(i);
        Comparator<Integer> order = switch (String.valueOf(r.p("sort_by")).toUpperCase(Locale.ROOT)) {
            case "TITLE" -> Comparator.comparing(i -> catalogue.get(i).title.toLowerCase(Locale.ROOT));
            case "SIZE" -> Comparator.comparingLong(i -> catalogue.get(i).size);
            case "DATE" -> Comparator.comparing(i -> catalogue.get(i).date);
            case "SEEDS" -> Comparator.comparingInt(i -> catalogue.get(i).seeds);
            case "PEERS" -> Comparator.comparingInt(i -> catalogue.get(i).peers);
            default -> null;
        };
        if (order != null) rows.sort("DESC".equalsIgnoreCase(r.p("sort_direction")) ? order.reversed() : order);
        int offset = Math.min(number(r.p("offset"), 0), rows.size());
        int limit = number(r.p("limit"), -1);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), offset + limit);
        List<Object> items = new ArrayList<>();
        for (int i : rows.subList(offset, end)) {
            Item it = catalogue.get(i);
            items.add(map("id", i, "title", it.title, "size", it.size, "date", it.date, "seeds", it.seeds,
                    "peers", it.peers, "leechs", it.leechs, "download_uri", it.download_uri,
                    "external_link", it.external_link, "module_id", it.module, "module_title", it.module));
        }
        boolean finished = System.currentTimeMillis() - j.started >= millis;
        return map("finished", finished, "total", rows.size(), "offset", offset, "items", items);
    }

    private static int number(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
