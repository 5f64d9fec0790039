/*
 * Lazily builds one shared instance that holds a partial wake lock and hands out increasing
 * integer ids. getInstance uses double-checked locking on a volatile field. The constructor asks
 * the power service for a wake lock and leaves it null if that fails.
 */
package com.valbevia.tgnet;

import android.content.Context;
import android.os.PowerManager;

import com.valbevia.ValbeViaApp;

public class ConnectionsManager {


    private static volatile ConnectionsManager Instance = null;

    public static ConnectionsManager getInstance() {
        ConnectionsManager localInstance = Instance;
        if (localInstance == null) {
            synchronized (ConnectionsManager.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ConnectionsManager();
                }
            }
        }
        return localInstance;
    }

    private PowerManager.WakeLock wakeLock;

    public ConnectionsManager() {
        try {
            PowerManager pm = (PowerManager) ValbeViaApp.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
            // Not reference counted, so one release undoes any number of acquires.
            wakeLock.setReferenceCounted(false);
        } catch (Exception e) {
        }

    }

    public native static void native_setJava(boolean useJavaByteBuffers);
    private int lastClassGuid = 1;
    /**
     * Returns the counter before incrementing it: 1 on the first call, then 2.
     */
    public int generateClassGuid() {
        return lastClassGuid++;
    }

}
