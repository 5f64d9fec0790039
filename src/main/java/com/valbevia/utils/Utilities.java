package com.valbevia.utils;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background work and ids.
 */
public class Utilities {

    /**
     * A worker thread that runs the runnables posted to it one after another, in order.
     */
    public static class DispatchQueue {

        private final ExecutorService executor;

        public DispatchQueue(final String threadName) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, threadName);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }

        public void postRunnable(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    private static final SecureRandom random = new SecureRandom();
    private static long lastThreadingId;

    /**
     * A new client message id: the epoch milliseconds in the high bits and 22 random bits below,
     * as a decimal string. Each call gives a larger id than the one before.
     */
    public static synchronized String generateOfflineThreadingID() {
        long id = (System.currentTimeMillis() << 22) | (random.nextInt() & 0x3FFFFF);
        if (id <= lastThreadingId) {
            id = lastThreadingId + 1;
        }
        lastThreadingId = id;
        return String.valueOf(id);
    }
}
