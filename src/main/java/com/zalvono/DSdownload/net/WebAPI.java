/*
 * Keeps one shared table of the server's web APIs, mapping each name to its path and version
 * range, together with the HTTP client and the encrypted persistent cookie store that requests
 * use. The table starts with only the info/query entry. setKnownAPIs replaces it with the server's
 * answer and serializes that answer to a private file, and getKnownAPI falls back to the file when
 * a name is missing in memory. getConnectURL joins the login host with an API path. The cookie
 * store is created with the client, so the cookie methods see null until getHttpClient has run
 * once.
 */
package com.zalvono.DSdownload.net;

import android.content.Context;
import android.util.Log;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.utils.DownloadSharedPreferences;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.QueryVo;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.CipherPersistentCookieStore;
import com.zalvono.sylib.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WebAPI {
    public static final String ALL = "all";
    public static final String API = "api";
    public static final String API_AUTH = "SYNO.API.Auth";
    public static final String API_CORE_DESKTOP_TIMEOUT = "SYNO.Core.Desktop.Timeout";
    public static final String API_CORE_FILE = "SYNO.Core.File";
    public static final String API_DLSTATION_BTSEARCH = "SYNO.DownloadStation.BTSearch";
    public static final String API_DLSTATION_INFO = "SYNO.DownloadStation.Info";
    public static final String API_DLSTATION_RSS_FEED = "SYNO.DownloadStation.RSS.Feed";
    public static final String API_DLSTATION_RSS_SITE = "SYNO.DownloadStation.RSS.Site";
    public static final String API_DLSTATION_SCHEDULE = "SYNO.DownloadStation.Schedule";
    public static final String API_DLSTATION_STATISTIC = "SYNO.DownloadStation.Statistic";
    public static final String API_DLSTATION_TASK = "SYNO.DownloadStation.Task";
    public static final String API_DLSTATION2_TASK = "SYNO.DownloadStation2.Task";
    public static final String API_DLSTATION2_TASK_LIST = "SYNO.DownloadStation2.Task.List";
    public static final String API_DLSTATION2_CAPTCHA = "SYNO.DownloadStation2.Captcha";
    public static final String API_DLSTATION2_TASK_BT_FILE = "SYNO.DownloadStation2.Task.BT.File";

    public static final String API_ENCRYPTION = "SYNO.API.Encryption";
    public static final String API_QUERY = "SYNO.API.Info";
    public static final String API_REQUEST = "SYNO.Entry.Request";
    /**
     * Created lazily by getInstance; the constructor seeds the API table.
     */
    private static WebAPI sInstance = null;

    public static final String BASE_URL = "webapi";
    public static final String METHOD = "method";
    public static final String QUERY_PATH = "query.cgi";
    private static final String TAG = WebAPI.class.getSimpleName();
    public static final String VERSION = "version";
    private Context mContext;
    private HashMap<String, API> mKnownAPIs;
    /**
     * Replaced each time a client is built, so it belongs to the newest client; null before the
     * first build.
     */
    private PersistentCookieStore mCookieStore;
    /**
     * volatile so that the unlocked read in getHttpClient sees a client fully built by another
     * thread; resetHttpClient sets it back to null.
     */
    private volatile SyHttpClient mHttpClient;
    /**
     * Set only by setKnownAPIs, from whether the server lists SYNO.DownloadStation2.Task; false
     * until then.
     */
    private boolean isSupportDownloadStation2 = false;

    /**
     * One entry of the server's API table: the CGI path under /webapi and the lowest and highest
     * version it accepts.
     */
    public class API implements Serializable {
        private static final long serialVersionUID = 1L;
        private int maxVersion;
        private int minVersion;
        private String path;

        public int getMaxVersion() {
            return maxVersion;
        }

        public int getMinVersion() {
            return minVersion;
        }

        public String getPath() {
            return path;
        }

        public API(int maxVer, int minVer, String aPath) {
            maxVersion = maxVer;
            minVersion = minVer;
            path = aPath;
        }
    }

    /**
     * Double-checked locking: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each building one.
     */
    public static WebAPI getInstance() {
        if (sInstance == null) {
            synchronized (WebAPI.class) {
                if (sInstance == null)
                    sInstance = new WebAPI();
            }
        }
        return sInstance;
    }

    private WebAPI() {
        // The context from App is used for the private cache directory and for preferences.
        mContext = App.getContext();
        resetKnownAPIs();
    }

    public SyHttpClient getHttpClient() {
        // Reads the volatile field once into a local, so the value tested and the value returned
        // are the same.
        SyHttpClient client = mHttpClient;
        if (client == null) {
            synchronized (WebAPI.class) {
                if (mHttpClient == null) {
                    mHttpClient = createStandardHttpClient();
                }
                client = mHttpClient;
            }
        }
        return client;
    }

    /**
     * The next getHttpClient builds a new client with the current settings and a new cookie store;
     * callers already holding the old client keep it.
     */
    public void resetHttpClient() {
        synchronized (WebAPI.class) {
            mHttpClient = null;
        }
    }

    private SyHttpClient createStandardHttpClient() {
        // Assigned before the client is built, so the CookieManager below, getCookieStore and
        // getSessionId all share this store.
        mCookieStore = new CipherPersistentCookieStore(mContext);
        SyHttpClient client = new SyHttpClient();

        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        // Certificate checks follow the stored user choices read here; later changes take effect
        // only after resetHttpClient.
        client.setVerifyCertificate(Utils.needVerifyCertificate(mContext));
        client.setCookieHandler(new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL));
        client.setVerifyCertificateFingerprint(DownloadSharedPreferences.getInstance(mContext).isVerifyCertFingerprint());
        return client;
    }

    public URL getConnectURL(API api) throws MalformedURLException {
        URL url = App.getLoginDiskStationURL();
        if (url == null) {
            throw new IllegalArgumentException("loginUrl == null");
        } else {
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();

            return new URL(protocol, host, port, "/" + BASE_URL + "/" + (api.getPath()));
        }
    }

    /**
     * True when the table holds at most the seed query entry, that is, no server table has been
     * loaded.
     */
    public boolean isEmpty() {
        return mKnownAPIs == null || mKnownAPIs.size() <= 1;
    }

    /**
     * Recreates the seed table if the field is null, so lookups never run on a null map.
     */
    public HashMap<String, API> getKnownAPIs() {
        if (mKnownAPIs == null) {
            mKnownAPIs = new HashMap<String, API>();
            mKnownAPIs.put(API_QUERY,
                    new API(1, 1, QUERY_PATH));
        }
        return mKnownAPIs;
    }

    /**
     * Seed entry: version 1 of SYNO.API.Info at query.cgi, the one API needed to ask the server
     * for the rest.
     */
    public void resetKnownAPIs() {
        mKnownAPIs = new HashMap<String, API>();
        mKnownAPIs.put(API_QUERY,
                new API(1, 1, QUERY_PATH));
    }

    /**
     * Returns null when the name is found in neither the memory table nor the cached file.
     */
    public API getKnownAPI(String key) {
        API api = getKnownAPIs().get(key);
        if (api != null)
            return api;

        // Same file that setKnownAPIs writes: "map" inside the app-private "webapi" directory.
        File file = new File(mContext.getDir(BASE_URL, Context.MODE_PRIVATE), "map");

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The whole memory table is replaced by the cached copy, even if the key is still not
            // found in it.
            mKnownAPIs = (HashMap<String, API>) ois.readObject();
            ois.close();
            api = getKnownAPIs().get(key);
            if (api != null)
                return api;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException: fetch webapi from internal storage failed");
        } catch (IOException e) {
            Log.e(TAG, "IOException: fetch webapi from internal storage failed");
        } finally {
            try {
                // Closing the raw stream here also covers the path where readObject threw before
                // ois.close ran.
                if (fis != null) fis.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException: fetch webapi from internal storage failed");
            }
        }
        return null;
    }

    /**
     * queryVo's map becomes the memory table, or the seed table when that map is null; the value
     * from queryVo is what gets written to the cache file.
     */
    public void setKnownAPIs(QueryVo queryVo) {
        HashMap<String, API> data = mKnownAPIs = queryVo.getData();
        if (mKnownAPIs == null)
            resetKnownAPIs();

        if (mKnownAPIs.get(API_DLSTATION2_TASK) != null) {
            isSupportDownloadStation2 = true;
        } else {
            isSupportDownloadStation2 = false;
        }
        // Written on every call, so the cache follows the latest server answer.
        File file = new File(mContext.getDir(BASE_URL, Context.MODE_PRIVATE), "map");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            Log.e(TAG, "cache webapi in internal storage failed");
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "cache webapi in internal storage failed");
            }
        }
    }

    public boolean isSupportedDownloadStation2() {
        return isSupportDownloadStation2;
    }

    /**
     * Compares the highest SYNO.API.Auth version the server reports with
     * APIAuth.API_VERSION_6_TRUST_DEVICE; the Auth entry must be findable through getKnownAPI.
     */
    public boolean canSupportTrustDevice() {
        int version = getKnownAPI(WebAPI.API_AUTH).getMaxVersion();

        if (version < APIAuth.API_VERSION_6_TRUST_DEVICE)
            return false;
        else
            return true;
    }

    /**
     * Does nothing before the first client is built.
     */
    public void clearCookieStore() {
        if (mCookieStore != null) {
            mCookieStore.removeAll();
        }
    }

    /**
     * The session id is the value of the first cookie named "id", compared case-insensitively; the
     * method returns null when there is no store, no such cookie, or the URL cannot become a URI.
     */
    public String getSessionId(URL url) {
        if (mCookieStore == null) {
            return null;
        } else {
            try {
                String host = url.getHost();

                // A QuickConnect id is not a real host, so cookies are looked up under the address
                // in its relay record.
                if (RelayUtil.isQuickConnectId(host)) {
                    RelayRecord relayRecord = RelayUtil.getRelayRecord(host);
                    url = relayRecord.getRealURL();
                }

                List<HttpCookie> arrCookie = mCookieStore.get(url.toURI());
                for (HttpCookie cookie : arrCookie) {
                    if (cookie.getName().equalsIgnoreCase("id")) {
                        return cookie.getValue();
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(TAG, "getSessionId", e);
            }
        }

        return null;
    }

    public PersistentCookieStore getCookieStore() {
        return mCookieStore;
    }
}
