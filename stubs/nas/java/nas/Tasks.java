// Part of the stand-in NAS (stubs/nas): download tasks kept in memory. SYNO.DownloadStation.Task and
// Statistic, and the DownloadStation2 Task create, Task.List, Task.BT.File and Captcha calls. A task's
// transfer is computed from the clock: its bytes grow at nas.task.speed (less any speed limit set) while
// it downloads, until it is finished, or seeding for BT.
package nas;

import static nas.NasServer.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;
import nas.NasServer.Upload;
import nas.Sources.Part;
import nas.Sources.Source;

final class Tasks {
    private static final long WAIT_MS = 1000;
    /** Digits 0-9 of the captcha image, 3x5 dots each, read row by row from the top bit. */
    private static final int[] DIGITS = {0b111101101101111, 0b010110010010111, 0b111001111100111,
            0b111001111001111, 0b101101111001001, 0b111100111001111, 0b111100111101111,
            0b111001001001001, 0b111101111101111, 0b111101111001111};

    private static final class Task {
        final String id, username;
        final Source src;
        final long created = System.currentTimeMillis();
        String dest, status = "waiting", errorDetail, captcha;
        boolean captchaSolved;
        long changed = created, since = created, uploaded, speedDown, speedUp;

        Task(String id, Source src, String dest, String username) {
            this.id = id;
            this.src = src;
            this.dest = dest;
            this.username = username;
        }

        boolean bt() { return src.type.equals("bt"); }

        long size() { return src.parts.stream().filter(p -> p.wanted).mapToLong(p -> p.size).sum(); }

        long done() { return src.parts.stream().filter(p -> p.wanted).mapToLong(p -> p.done).sum(); }

        void status(String s, String detail, long now) {
            status = s;
            errorDetail = detail;
            changed = now;
        }
    }

    /** A DownloadStation2 file list waiting for the user's choice of files. */
    private record Pending(Source src, String dest, String username) {}

    private final Shares shares;
    private final Settings settings;
    private final long speed;
    private final Random random = new Random();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Pending> lists = new LinkedHashMap<>();
    private int nextTask, nextList;

    Tasks(Conf c, Shares shares, Settings settings) {
        this.shares = shares;
        this.settings = settings;
        speed = Long.parseLong(c.get("nas.task.speed", "1048576"));
    }

    Object task(Req r) throws NasError {
        long now = tickAll();
        Set<String> add = new HashSet<>(Arrays.asList(String.valueOf(r.p("additional")).split(",")));
        switch (r.method) {
            case "list":
                List<Object> all = new ArrayList<>();
                for (Task t : tasks.values()) all.add(json(t, add));
                return map("total", all.size(), "offset", 0, "tasks", all);
            case "getinfo":
                List<Object> found = new ArrayList<>();
                for (String id : r.ids()) found.add(json(get(id), add));
                return map("tasks", found);
            case "create":
                List<Source> srcs = new ArrayList<>();
                for (Upload u : r.files.values()) srcs.add(Sources.fromFile(u.filename(), u.bytes()));
                if (srcs.isEmpty()) {
                    for (String u : String.valueOf(r.p("uri")).split(",")) if (!u.isBlank()) srcs.add(Sources.fromUri(u));
                }
                addAll(srcs, r.str("destination"), r.account);
                return null;
            case "pause":
            case "resume":
            case "delete":
                return op(r, now);
            case "edit":
                Task t = get(r.p("id"));
                t.dest = destination(r.str("destination"), t.src.type.equals("emule"));
                return null;
            default:
                throw new NasError(103);
        }
    }

    Object statistic(Req r) throws NasError {
        Req.only(r, "getinfo", null);
        tickAll();
        long down = 0, up = 0, emuleDown = 0, emuleUp = 0;
        for (Task t : tasks.values()) {
            if (t.src.type.equals("emule")) {
                emuleDown += t.speedDown;
                emuleUp += t.speedUp;
            } else {
                down += t.speedDown;
                up += t.speedUp;
            }
        }
        return map("speed_download", down, "speed_upload", up, "emule_speed_download", emuleDown,
                "emule_speed_upload", emuleUp);
    }

    /** DownloadStation2 create: URLs or uploaded files; with create_list, BT/NZB sources become file lists. */
    Object task2(Req r) throws NasError {
        Req.only(r, "create", null);
        List<Source> srcs = new ArrayList<>();
        String type = r.str("type");
        if (!String.valueOf(r.p("type")).trim().startsWith("\"")) throw new NasError(501); // a JSON string, as DS2 values are
        if ("file".equals(type)) {
            for (String tag : r.strs("file")) {
                Upload u = r.files.get(tag);
                if (u == null) throw new NasError(408);
                srcs.add(Sources.fromFile(u.filename(), u.bytes()));
            }
        } else if ("url".equals(type)) {
            for (String u : r.strs("url")) srcs.add(Sources.fromUri(u));
        }
        if (srcs.isEmpty()) throw new NasError(501);
        String dest = r.str("destination");
        List<Source> direct = new ArrayList<>(), listed = new ArrayList<>();
        for (Source s : srcs) {
            boolean hasList = s.type.equals("bt") || s.type.equals("nzb");
            (r.yes("create_list") && hasList ? listed : direct).add(s);
        }
        if (!listed.isEmpty()) destination(dest, false);
        List<String> taskIds = addAll(direct, dest, r.account), listIds = new ArrayList<>();
        for (Source s : listed) {
            String id = "list_" + ++nextList;
            lists.put(id, new Pending(s, dest, r.account));
            listIds.add(id);
        }
        return map("list_id", listIds, "lists", listIds, "task_id", taskIds, "tasks", taskIds);
    }

    Object list2(Req r) throws NasError {
        if (!r.method.equals("get") && !r.method.equals("download")) throw new NasError(103);
        String id = r.str("list_id");
        Pending p = lists.get(id);
        if (p == null) throw new NasError(1910);
        List<Part> parts = p.src.parts;
        if (r.method.equals("get")) {
            List<Object> files = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) files.add(map("index", i, "name", parts.get(i).name, "size", parts.get(i).size));
            long size = parts.stream().mapToLong(f -> f.size).sum();
            return map("list_id", id, "title", p.src.title, "type", p.src.type, "size", size, "files", files);
        }
        List<Integer> selected = r.ints("selected");
        if (selected.isEmpty()) throw new NasError(501);
        for (int i : selected) if (i < 0 || i >= parts.size()) throw new NasError(501);
        for (int i = 0; i < parts.size(); i++) parts.get(i).wanted = selected.contains(i);
        String dest = r.str("destination");
        List<String> ids = addAll(List.of(p.src), dest != null ? dest : p.dest, p.username);
        lists.remove(id);
        return map("task_id", ids);
    }

    Object btFile(Req r) throws NasError {
        if (!r.method.equals("list") && !r.method.equals("set")) throw new NasError(103);
        long now = tickAll();
        Task t = get(r.str("task_id"));
        if (!t.bt()) throw new NasError(1913);
        List<Part> parts = t.src.parts;
        if (r.method.equals("list")) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                Part f = parts.get(i);
                // Priority is always normal in this list, and set changes only wanted.
                items.add(map("index", i, "name", f.name, "size", f.size, "size_downloaded", f.done,
                        "wanted", f.wanted, "priority", "normal"));
            }
            return map("items", items, "total", items.size());
        }
        List<Integer> index = r.ints("index");
        for (int i : index) if (i < 0 || i >= parts.size()) throw new NasError(501);
        for (int i : index) parts.get(i).wanted = r.yes("wanted");
        if ((t.status.equals("finished") || t.status.equals("seeding")) && t.done() < t.size())
            t.status("downloading", null, now);
        return null;
    }

    /** Captcha download (a PNG of the code) and set (the right code lets the task download). */
    Object captcha(Req r) throws NasError {
        if (!r.method.equals("download") && !r.method.equals("set")) throw new NasError(103);
        long now = tickAll();
        Task t = get(r.str("id"));
        if (!t.status.equals("captcha_needed")) throw new NasError(405);
        if (r.method.equals("download")) return png(t.captcha);
        if (!t.captcha.equals(String.valueOf(r.str("captcha")).trim())) throw new NasError(501);
        t.captchaSolved = true;
        t.captcha = null;
        t.status("downloading", null, now);
        return null;
    }

    String captchaCode(String id) {
        tickAll();
        Task t = tasks.get(id);
        return t == null ? null : t.captcha;
    }

    private Task get(String id) throws NasError {
        Task t = id == null ? null : tasks.get(id.trim());
        if (t == null) throw new NasError(404);
        return t;
    }

    /** Checks every source and destination first, so that a bad one creates no task at all. */
    private List<String> addAll(List<Source> srcs, String dest, String username) throws NasError {
        List<String> dests = new ArrayList<>(), ids = new ArrayList<>();
        for (Source s : srcs) {
            boolean emule = s.type.equals("emule");
            if (emule && !settings.emule()) throw new NasError(1906);
            for (Task t : tasks.values()) if (emule && t.src.uri.equals(s.uri)) throw new NasError(409);
            dests.add(destination(dest, emule));
        }
        for (int i = 0; i < srcs.size(); i++) {
            Task t = new Task("dbid_" + ++nextTask, srcs.get(i), dests.get(i), username);
            tasks.put(t.id, t);
            ids.add(t.id);
        }
        return ids;
    }

    /** "", "null" or none: the default destination (406 when there is none). */
    private String destination(String dest, boolean emule) throws NasError {
        if (dest == null || dest.isEmpty() || dest.equals("null") || dest.equals("/null")) dest = settings.destination(emule);
        if (dest == null || dest.isEmpty()) throw new NasError(406);
        return shares.destination(dest);
    }

    /** pause/resume/delete over a comma list; the reply's error is set only when every id failed. */
    private Object op(Req r, long now) throws NasError {
        List<String> ids = r.ids();
        List<Object> out = new ArrayList<>();
        int failed = 0, last = 0;
        for (String id : ids) {
            Task t = tasks.get(id);
            int err = t == null ? 404 : switch (r.method) {
                case "pause" -> pause(t, now);
                case "resume" -> resume(t, now);
                default -> delete(t, r.yes("force_complete"), now);
            };
            out.add(map("id", id, "error", err));
            if (err != 0) {
                failed++;
                last = err;
            }
        }
        if (failed > 0 && failed == ids.size()) throw new NasError(last);
        return out;
    }

    private int pause(Task t, long now) {
        if (!List.of("waiting", "downloading", "seeding", "captcha_needed").contains(t.status)) return 405;
        t.status("paused", null, now);
        t.speedDown = t.speedUp = 0;
        return 0;
    }

    private int resume(Task t, long now) {
        if (t.status.equals("finished") && t.bt()) t.status("seeding", null, now);
        else if (t.status.equals("paused") || t.status.equals("error")) t.status("waiting", null, now);
        else return 405;
        return 0;
    }

    /** force_complete keeps the task, stopped and finished with what it has; otherwise it is removed. */
    private int delete(Task t, boolean force, long now) {
        if (!force) {
            tasks.remove(t.id);
            return 0;
        }
        if (t.status.equals("finished") || t.status.equals("seeding")) return 405;
        t.status("finished", null, now);
        t.speedDown = t.speedUp = 0;
        return 0;
    }

    private long tickAll() {
        long now = System.currentTimeMillis();
        for (Task t : tasks.values()) tick(t, now);
        return now;
    }

    /** Brings a task up to now: waiting ends after a second, bytes grow while downloading. */
    private void tick(Task t, long now) {
        long dt = now - t.since;
        t.since = now;
        // A waiting task moves on one second after its last status change, and only the URI text
        // picks what happens next: one containing "broken" fails with broken_link, and one
        // containing "captcha" asks for a five-digit code until that code is solved. A real server
        // decides this by contacting the link.
        if (t.status.equals("waiting") && now - t.changed >= WAIT_MS) {
            long start = t.changed + WAIT_MS;
            String uri = t.src.uri.toLowerCase();
            if (uri.contains("broken")) {
                t.status("error", "broken_link", start);
            } else if (uri.contains("captcha") && !t.captchaSolved) {
                t.captcha = String.format("%05d", random.nextInt(100000));
                t.status("captcha_needed", null, start);
            } else {
                t.status("downloading", null, start);
            }
            dt = now - start;
        }
        boolean down = t.status.equals("downloading");
        t.speedDown = down ? speed(t, now, false) : 0;
        t.speedUp = t.bt() && (down || t.status.equals("seeding")) ? speed(t, now, true) : 0;
        long grow = t.speedDown * dt / 1000;
        for (Part p : t.src.parts) {
            if (!p.wanted) continue;
            long n = Math.min(grow, p.size - p.done);
            p.done += n;
            grow -= n;
        }
        t.uploaded += t.speedUp * dt / 1000;
        if (down && t.done() >= t.size()) {
            t.status(t.bt() ? "seeding" : "finished", null, now);
            t.speedDown = 0;
        }
    }

    /** nas.task.speed (a quarter of it up), 80-120 % changing each second, within the speed limits set. */
    private long speed(Task t, long now, boolean up) {
        // Speeds are computed here rather than measured. The download rate is nas.task.speed times
        // 8 to 12 tenths, changing each second per task, and the upload rate is a quarter of that.
        // With the default 1048576 and a phase of 2, the download rate is 1048576 * 10 / 10 =
        // 1048576 bytes per second.
        long base = (up ? speed / 4 : speed) * (8 + Math.floorMod(now / 1000 + t.id.hashCode(), 5)) / 10;
        String type = t.src.type;
        long limit = settings.limit(up ? (type.equals("emule") ? "emule_max_upload" : "bt_max_upload") : type + "_max_download");
        return limit > 0 ? Math.min(base, limit) : base;
    }

    private Map<String, Object> json(Task t, Set<String> add) {
        Map<String, Object> a = new LinkedHashMap<>();
        if (add.contains("detail")) {
            // Priority is always auto and the seeder, leecher and peer counts are always 0 in this
            // stub, where a real server reports the task's own values.
            a.put("detail", map("destination", t.dest, "uri", t.src.uri, "create_time", t.created / 1000,
                    "priority", "auto", "connected_seeders", 0, "connected_leechers", 0, "total_peers", 0));
        }
        if (add.contains("transfer")) {
            a.put("transfer", map("size_downloaded", t.done(), "size_uploaded", t.uploaded,
                    "speed_download", t.speedDown, "speed_upload", t.speedUp));
        }
        if (add.contains("file")) {
            List<Object> files = new ArrayList<>();
            for (Part p : t.src.parts) {
                files.add(map("filename", p.name, "size", p.size, "size_downloaded", p.done, "priority", "normal",
                        "wanted", p.wanted));
            }
            a.put("file", files);
        }
        if (add.contains("tracker")) {
            List<Object> trackers = new ArrayList<>();
            boolean active = t.status.equals("downloading") || t.status.equals("seeding");
            for (String url : t.src.trackers) {
                // Every tracker shows Success while the task downloads or seeds, and an empty
                // status otherwise, though no tracker is ever contacted.
                trackers.add(map("url", url, "status", active ? "Success" : "", "update_timer", 0, "seeds", 0, "peers", 0));
            }
            a.put("tracker", trackers);
        }
        // The peer list is always empty here, since no peers exist.
        if (add.contains("peer")) a.put("peer", List.of());
        Object extra = t.errorDetail == null ? null : map("error_detail", t.errorDetail, "unzip_progress", 0);
        return map("id", t.id, "type", t.src.type, "title", t.src.title, "size", t.size(), "status", t.status,
                "username", t.username, "status_extra", extra, "additional", a);
    }

    private static byte[] png(String code) {
        int s = 6, w = (code.length() * 4 + 1) * s, h = 7 * s;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int col = x / s - 1, row = y / s - 1, i = col < 0 ? -1 : col / 4, c = col % 4;
                boolean ink = i >= 0 && i < code.length() && c < 3 && row >= 0 && row < 5
                        && ((DIGITS[code.charAt(i) - '0'] >> (14 - row * 3 - c)) & 1) == 1;
                img.setRGB(x, y, ink ? 0x202020 : 0xF0F0F0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
