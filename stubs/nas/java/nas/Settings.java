// Part of the stand-in NAS (stubs/nas): the download settings and schedule
// (SYNO.DownloadStation.Info getinfo/getconfig/setserverconfig, SYNO.DownloadStation.Schedule), kept in memory.
package nas;

import static nas.NasServer.map;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;

final class Settings {
    private static final List<String> DESTINATIONS = List.of("default_destination", "emule_default_destination");

    private final Shares shares;
    private final Auth auth;
    private final boolean emule;
    /** Speed limits in KB/s (0 = none) and the default destinations. */
    private final Map<String, Object> config = new LinkedHashMap<>();
    private boolean schedule, emuleSchedule;

    Settings(Conf c, Shares shares, Auth auth) {
        this.shares = shares;
        this.auth = auth;
        emule = c.flag("nas.emule", true);
        for (String k : List.of("bt_max_download", "bt_max_upload", "http_max_download", "ftp_max_download",
                "nzb_max_download", "emule_max_download", "emule_max_upload")) config.put(k, 0L);
        String dest = c.get("nas.default.destination", "downloads");
        for (String k : DESTINATIONS) config.put(k, dest);
    }

    boolean emule() {
        return emule;
    }

    /** A speed limit in bytes/s, 0 when none. */
    long limit(String key) {
        return (Long) config.getOrDefault(key, 0L) * 1024;
    }

    String destination(boolean forEmule) {
        return (String) config.get(DESTINATIONS.get(forEmule ? 1 : 0));
    }

    Object info(Req r) throws NasError {
        switch (r.method) {
            case "getinfo":
                return map("is_manager", auth.isManager(r.account));
            case "getconfig":
                Map<String, Object> out = new LinkedHashMap<>(config);
                out.put("emule_enabled", emule);
                out.put("emule_destination", config.get(DESTINATIONS.get(1)));
                return out;
            case "setserverconfig":
                Map<String, Object> changed = new LinkedHashMap<>();
                for (String k : config.keySet()) {
                    String v = r.str(k);
                    if (!r.params.containsKey(k)) continue;
                    // Other users may change only the default destinations.
                    if (!DESTINATIONS.contains(k) && !auth.isManager(r.account)) throw new NasError(105);
                    if (DESTINATIONS.contains(k)) {
                        changed.put(k, v == null || v.isEmpty() ? "" : shares.destination(v));
                        continue;
                    }
                    try {
                        long n = v == null || v.isEmpty() ? 0 : Long.parseLong(v);
                        if (n < 0) throw new NasError(501);
                        changed.put(k, n);
                    } catch (NumberFormatException e) {
                        throw new NasError(501);
                    }
                }
                config.putAll(changed);
                return null;
            default:
                throw new NasError(103);
        }
    }

    Object schedule(Req r) throws NasError {
        switch (r.method) {
            case "getconfig":
                return map("enabled", schedule, "emule_enabled", emuleSchedule);
            case "setconfig":
                if (r.params.containsKey("enabled")) schedule = r.yes("enabled");
                if (r.params.containsKey("emule_enabled")) emuleSchedule = r.yes("emule_enabled");
                return null;
            default:
                throw new NasError(103);
        }
    }
}
