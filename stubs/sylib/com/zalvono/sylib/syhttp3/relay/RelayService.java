/*
 * Stand-in for the maker's library (plain stand-in: there is no relay service here). When started,
 * it resolves the known relay ids again (RelayUtil), calls onConnectivityChanged for each record
 * whose real URL changed, then stops itself.
 */
package com.zalvono.sylib.syhttp3.relay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

public abstract class RelayService extends Service {

    public abstract void onConnectivityChanged(String serverId, RelayRecord oldRecord, RelayRecord newRecord);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (RelayRecord[] change : RelayUtil.refreshRelayRecords()) {
            onConnectivityChanged(change[1].getServerId(), change[0], change[1]);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
