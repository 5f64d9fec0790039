package com.valbevia.utils;

/**
 * In-app notifications by id. No screen of this app observes one, so a post reaches no one.
 */
public class NotificationCenter {

    /**
     * Gallery albums loaded. Args: guid (int), photo albums (ArrayList of MediaController.AlbumEntry),
     * camera album id (Integer, may be null), video albums, camera video album id (may be null).
     */
    public static final int albumsDidLoaded = 1;

    private static final NotificationCenter Instance = new NotificationCenter();

    public static NotificationCenter getInstance() {
        return Instance;
    }

    public void postNotificationName(int id, Object... args) {
    }
}
