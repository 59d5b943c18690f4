// Part of the stand-in NAS (stubs/nas): a small working replacement for the NAS's JSON web API that the
// app talks to. This class starts it (HTTP, HTTPS, the UDP answer to FindHost), reads the settings and
// routes each call by its api field to the class for that area.
package nas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NasServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One area's handler: returns the reply's data (null for none, byte[] for an image). */
    interface Handler {
        Object call(Req r) throws NasError;
    }

    private record Api(String path, int min, int max, boolean open, Handler handler) {}

    private final Conf conf;
    private final Map<String, Api> apis = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nas");
        t.setDaemon(true);
        return t;
    });
    private final Auth auth;
    private final Shares shares;
    private final Tasks tasks;
    private HttpServer http;
    private HttpsServer https;
    private DatagramSocket udp;

    /**
     * Starts a NAS in this process, with stubs/nas/nas.properties (or -Dnas.properties=file) overridden by
     * -Dnas.* system properties and then by the given overrides. A port of 0 takes any free port.
     */
    public static NasServer start(Properties overrides) throws IOException {
        Properties p = new Properties();
        Path file = Path.of(System.getProperty("nas.properties", "stubs/nas/nas.properties"));
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                p.load(in);
            }
        }
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("nas.")) p.setProperty(k, System.getProperty(k));
        }
        if (overrides != null) p.putAll(overrides);
        NasServer s = new NasServer(new Conf(p));
        s.open();
        return s;
    }

    public static void main(String[] args) throws Exception {
        NasServer s = start(new Properties());
        System.out.println("Stand-in NAS: http " + s.httpPort() + ", https " + s.httpsPort()
                + ", udp " + s.udpPort() + ", root " + s.root());
        Thread.currentThread().join();
    }

    private NasServer(Conf c) {
        conf = c;
        Path data = Path.of(c.get("nas.data", "stubs/nas/data"));
        auth = new Auth(c);
        shares = new Shares(c);
        Settings settings = new Settings(c, shares, auth);
        tasks = new Tasks(c, shares, settings);
        Search search = new Search(c, data);
        Rss rss = new Rss(c, data, pool);
        api("SYNO.API.Info", "query.cgi", 1, 1, true, this::query);
        api("SYNO.API.Auth", "auth.cgi", 1, 6, true, auth::auth);
        api("SYNO.API.Encryption", "entry.cgi", 1, 1, true, auth::encryption);
        api("SYNO.Core.Desktop.Timeout", "entry.cgi", 1, 1, false, r -> Req.only(r, "check", null));
        api("SYNO.Core.File", "entry.cgi", 1, 1, false, shares::call);
        api("SYNO.DownloadStation.Info", "DownloadStation/info.cgi", 1, 2, false, settings::info);
        api("SYNO.DownloadStation.Schedule", "DownloadStation/schedule.cgi", 1, 1, false, settings::schedule);
        api("SYNO.DownloadStation.Task", "DownloadStation/task.cgi", 1, 2, false, tasks::task);
        api("SYNO.DownloadStation.Statistic", "DownloadStation/statistic.cgi", 1, 1, false, tasks::statistic);
        if (c.flag("nas.btsearch", true))
            api("SYNO.DownloadStation.BTSearch", "DownloadStation/btsearch.cgi", 1, 1, false, search::call);
        api("SYNO.DownloadStation.RSS.Site", "DownloadStation/RSSsite.cgi", 1, 1, false, rss::site);
        api("SYNO.DownloadStation.RSS.Feed", "DownloadStation/RSSfeed.cgi", 1, 1, false, rss::feed);
        if (c.flag("nas.ds2", true)) {
            api("SYNO.DownloadStation2.Task", "entry.cgi", 1, 1, false, tasks::task2);
            api("SYNO.DownloadStation2.Task.List", "entry.cgi", 1, 1, false, tasks::list2);
            api("SYNO.DownloadStation2.Task.BT.File", "entry.cgi", 1, 1, false, tasks::btFile);
            api("SYNO.DownloadStation2.Captcha", "entry.cgi", 1, 1, false, tasks::captcha);
            api("SYNO.Entry.Request", "entry.cgi", 1, 1, false, this::compound);
        }
    }

    private void api(String name, String path, int min, int max, boolean open, Handler h) {
        apis.put(name, new Api(path, min, max, open, h));
    }

    private void open() throws IOException {
        String host = conf.get("nas.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(host, conf.num("nas.http.port", 5000)), 0);
        https = HttpsServer.create(new InetSocketAddress(host, conf.num("nas.https.port", 5001)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
        }
        udp = new DatagramSocket(new InetSocketAddress(host, conf.num("nas.udp.port", 9999)));
        pool.execute(this::answerFindHost);
    }

    private SSLContext ssl() throws IOException {
        char[] pw = conf.get("nas.keystore.password", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(conf.get("nas.keystore", "stubs/nas/data/nas.p12")))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** FindHost's question: the datagram FIND_NAS, answered by a JSON datagram with the name and both ports. */
    private void answerFindHost() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if (!"FIND_NAS".equals(new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII).trim())) continue;
                byte[] out = GSON.toJson(map("name", conf.get("nas.name", "StandInNAS"), "port", httpPort(),
                        "https_port", httpsPort())).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad datagram
            }
        }
    }

    public String host() { return http.getAddress().getHostString(); }
    public int httpPort() { return http.getAddress().getPort(); }
    public int httpsPort() { return https.getAddress().getPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public Path root() { return shares.root; }

    /** The code that a task's captcha image shows, as a user reads it off the picture; null when none is asked. */
    public synchronized String captchaCode(String taskId) { return tasks.captchaCode(taskId); }

    public void stop() {
        http.stop(0);
        https.stop(0);
        udp.close();
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/webapi/")) {
                webapi(ex);
            } else if (path.equals("/webman/3rdparty/DownloadStation/config") || path.equals("/webman/pingpong.cgi")) {
                send(ex, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void webapi(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, Upload> files = new LinkedHashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && b.find()) multipart(body, b.group(1), p, files);
        else form(new String(body, StandardCharsets.UTF_8), p);
        String sid = p.get("_sid");
        Matcher c = Pattern.compile("(?:^|;)\\s*id=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        if (c.find()) sid = c.group(1);

        Req r = new Req(p, files, sid);
        Object out;
        synchronized (this) {
            out = envelope(r);
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        if (out instanceof byte[] image) send(ex, 200, "image/png", image);
        else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private Object envelope(Req r) {
        try {
            Object data = call(r);
            if (data instanceof byte[]) return data;
            return map("success", true, "data", data);
        } catch (NasError e) {
            return map("success", false, "error", map("code", e.code));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return map("success", false, "error", map("code", 100));
        }
    }

    /** The checks every call passes: known api (102), version in range (104), live session (106). */
    private Object call(Req r) throws NasError {
        Api a = apis.get(r.api);
        if (a == null) throw new NasError(102);
        if (r.version < a.min || r.version > a.max) throw new NasError(104);
        if (!a.open) {
            r.account = auth.account(r.sid);
            if (r.account == null) throw new NasError(106);
        }
        return a.handler.call(r);
    }

    private Object query(Req r) throws NasError {
        Req.only(r, "query", null);
        String q = r.p("query");
        List<String> wanted = q == null || q.equals("all") ? null : Arrays.asList(q.split(","));
        Map<String, Object> out = new LinkedHashMap<>();
        // SYNO.API.Info lists only the APIs registered in this class, with their version ranges, a
        // far smaller set than a real NAS reports.
        apis.forEach((name, a) -> {
            if (wanted == null || wanted.contains(name))
                out.put(name, map("path", a.path, "minVersion", a.min, "maxVersion", a.max));
        });
        return out;
    }

    /** SYNO.Entry.Request: runs each call of the compound list in order, as if sent alone. */
    private Object compound(Req r) throws NasError {
        Req.only(r, "request", null);
        List<Object> results = new ArrayList<>();
        boolean fail = false;
        for (JsonElement e : r.array("compound")) {
            Map<String, String> p = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(kv -> p.put(kv.getKey(),
                    kv.getValue().isJsonPrimitive() ? kv.getValue().getAsString() : kv.getValue().toString()));
            Req sub = new Req(p, Map.of(), r.sid);
            Map<String, Object> one = map("api", sub.api, "method", sub.method, "version", sub.version);
            try {
                one.put("data", call(sub));
                one.put("success", true);
            } catch (NasError err) {
                one.put("success", false);
                one.put("error", map("code", err.code));
                fail = true;
            }
            results.add(one);
        }
        return map("has_fail", fail, "result", results);
    }

    static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Upload> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name == null) continue;
            if (filename != null) files.put(name, new Upload(filename, bytes));
            else p.putIfAbsent(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** An ordered map of the given key/value pairs; pairs whose value is null are left out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    record Upload(String filename, byte[] bytes) {}

    /** An error reply {"success":false,"error":{"code":N}}. */
    static final class NasError extends Exception {
        final int code;

        NasError(int code) {
            super("error " + code, null, false, false);
            this.code = code;
        }
    }

    /** The settings: nas.properties, overridden by -Dnas.* and by the in-process overrides. */
    static final class Conf {
        private final Properties p;

        Conf(Properties p) { this.p = p; }

        String get(String k, String def) { return p.getProperty(k, def).trim(); }
        int num(String k, int def) { return Integer.parseInt(get(k, Integer.toString(def))); }
        boolean flag(String k, boolean def) { return Boolean.parseBoolean(get(k, Boolean.toString(def))); }

        List<String> list(String k, String def) {
            List<String> out = new ArrayList<>();
            for (String s : get(k, def).split(",")) if (!s.isBlank()) out.add(s.trim());
            return out;
        }
    }

    /** One call: api, method, version and its parameters (DS2 values may be JSON text). */
    static final class Req {
        final String api, method;
        final int version;
        final Map<String, String> params;
        final Map<String, Upload> files;
        final String sid;
        String account, setCookie;

        Req(Map<String, String> params, Map<String, Upload> files, String sid) {
            this.params = params;
            this.files = files;
            this.sid = sid;
            api = params.get("api");
            method = String.valueOf(params.get("method"));
            int v;
            try {
                v = Integer.parseInt(params.get("version"));
            } catch (NumberFormatException e) {
                v = -1;
            }
            version = v;
        }

        /** For an api with a single method: 103 for any other. */
        static Object only(Req r, String method, Object data) throws NasError {
            if (!r.method.equals(method)) throw new NasError(103);
            return data;
        }

        String p(String k) { return params.get(k); }

        /** A plain or JSON-quoted string; missing, JSON null and "null" give null. */
        String str(String k) throws NasError {
            String v = params.get(k);
            if (v == null) return null;
            v = v.trim();
            try {
                if (v.startsWith("\"")) v = GSON.fromJson(v, String.class);
            } catch (RuntimeException e) {
                throw new NasError(501);
            }
            return v == null || v.equals("null") ? null : v;
        }

        boolean yes(String k) { return List.of("true", "yes").contains(String.valueOf(params.get(k)).trim()); }

        JsonArray array(String k) throws NasError {
            try {
                return JsonParser.parseString(params.get(k)).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new NasError(501);
            }
        }

        List<String> strs(String k) throws NasError {
            List<String> out = new ArrayList<>();
            for (JsonElement e : array(k)) if (!e.isJsonNull()) out.add(e.getAsString());
            return out;
        }

        List<Integer> ints(String k) throws NasError {
            List<Integer> out = new ArrayList<>();
            try {
                for (JsonElement e : array(k)) out.add(e.getAsInt());
            } catch (RuntimeException e) {
                throw new NasError(501);
            }
            return out;
        }

        /** The comma list of ids that DownloadStation calls send (a trailing comma is usual). */
        List<String> ids() {
            List<String> out = new ArrayList<>();
            for (String s : String.valueOf(params.getOrDefault("id", "")).split(",")) if (!s.isBlank()) out.add(s.trim());
            return out;
        }
    }
}
