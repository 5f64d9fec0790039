package com.valbevia.utils;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * In-app notifications: observers register for an id, and each post of that id calls them on the
 * main thread.
 */
public class NotificationCenter {

    /**
     * Gallery albums loaded. Args: guid (int), photo albums (ArrayList of MediaController.AlbumEntry),
     * camera album id (Integer, may be null), video albums, camera video album id (may be null).
     */
    public static final int albumsDidLoaded = 1;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    private static volatile NotificationCenter Instance = null;

    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public static NotificationCenter getInstance() {
        NotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new NotificationCenter();
                }
            }
        }
        return localInstance;
    }

    /**
     * Call on the main thread.
     */
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> objects = observers.get(id);
        if (objects == null) {
            return;
        }
        // A copy, so an observer may remove itself while being called.
        for (NotificationCenterDelegate delegate : new ArrayList<>(objects)) {
            delegate.didReceivedNotification(id, args);
        }
    }
}
