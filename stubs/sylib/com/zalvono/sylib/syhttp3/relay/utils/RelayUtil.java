/*
 * Stand-in for the maker's library (plain stand-in: there is no relay service here). It records
 * the relay info the app adds, and resolves only the relay ids that a system property
 * "sylib.relay.<id>" names, e.g. -Dsylib.relay.mynas=http://127.0.0.1:5000.
 */
package com.zalvono.sylib.syhttp3.relay.utils;

import com.zalvono.sylib.syhttp3.relay.RelayRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayUtil {
    private static final String PROPERTY_PREFIX = "sylib.relay.";

    /** protocol -> {package name, service ids, ping paths}, as added. */
    private static final Map<String, Object[]> sRelayInfo = new HashMap<>();
    /** relay id -> the record it was last resolved to. */
    private static final Map<String, RelayRecord> sRecords = new HashMap<>();

    public static synchronized void clearAllRelayRecords() {
        sRecords.clear();
    }

    public static synchronized void addRelayInfo(String pkgName, String protocol, String[] serviceIds,
                                                 String[] pingPaths) {
        sRelayInfo.put(protocol, new Object[]{pkgName, serviceIds, pingPaths});
    }

    /**
     * True for a host that is neither an IP literal nor a dotted or "localhost" name.
     */
    public static boolean isQuickConnectId(String host) {
        return host != null && !host.isEmpty() && host.indexOf('.') < 0 && host.indexOf(':') < 0
                && !host.startsWith("[") && !"localhost".equalsIgnoreCase(host);
    }

    /**
     * The record of the id, resolved once and kept until cleared; null when no property names it.
     */
    public static synchronized RelayRecord getRelayRecord(String id) {
        RelayRecord record = sRecords.get(id);
        if (record == null) {
            record = resolve(id);
            if (record != null) {
                sRecords.put(id, record);
            }
        }
        return record;
    }

    /**
     * Resolves every kept id again and keeps the new records. Returns {old, new} for each id whose
     * real URL changed.
     */
    public static synchronized List<RelayRecord[]> refreshRelayRecords() {
        List<RelayRecord[]> changed = new ArrayList<>();
        for (Map.Entry<String, RelayRecord> entry : sRecords.entrySet()) {
            RelayRecord newRecord = resolve(entry.getKey());
            RelayRecord oldRecord = entry.getValue();
            if (newRecord != null && !newRecord.getRealURL().toString().equals(oldRecord.getRealURL().toString())) {
                entry.setValue(newRecord);
                changed.add(new RelayRecord[]{oldRecord, newRecord});
            }
        }
        return changed;
    }

    private static RelayRecord resolve(String id) {
        String url = System.getProperty(PROPERTY_PREFIX + id);
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            return new RelayRecord(id, new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
