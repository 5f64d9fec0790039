/*
 * Scans the device media store on a background thread and groups images and videos into albums by
 * bucket, then hands the results to the UI thread through a notification. It also plays one audio
 * file at a time in a reused MediaPlayer slot. loadGalleryPhotosAlbums makes a PhotoEntry per
 * cursor row and collects the entries into AlbumEntry lists, with an all-items album and a camera
 * album placed first. It passes everything to broadcastNewPhotos, which keeps at most one pending
 * UI runnable; that runnable publishes the all-photos album through the static allPhotosAlbumEntry
 * field and posts albumsDidLoaded with the caller's guid. The controller itself is a lazily
 * created singleton reached through getInstance.
 */
package com.valbevia.model;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaController {

    /**
     * Next value handed out by generateObserverTag; it starts at 0 and goes up by one per call.
     */
    private int lastTag = 0;
    /**
     * Volatile so that the unlocked first read in getInstance sees an object that another thread
     * has fully built and published.
     */
    private static volatile MediaController Instance = null;
    /**
     * Player from the latest audioPlayer call; the next call releases it before making a new one.
     */
    private MediaPlayer audioPlayer = null;
    private AudioTrack audioTrackPlayer = null;

    /**
     * Plain data holder for one image result with no logic; callers fill and read its public
     * fields directly.
     */
    public static class SearchImage {
        public int type;
        public int date;
        public String id;
        public int width;
        public int height;
        public int size;
        public String imageUrl;
        public String thumbUrl;
        public String localUrl;
        public String imagePath;
        public String thumbPath;
        public CharSequence caption;
    }

    /**
     * Groups the PhotoEntry items of one bucket in scan order, with a second index by imageId; the
     * scan also builds all-items albums, which use bucketId 0.
     */
    public static class AlbumEntry {
        public int bucketId;
        public String bucketName;
        /**
         * Set once at construction; the scan passes the first row seen for the bucket, and with
         * newest-first sorting that is the most recent item.
         */
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();
        /**
         * Keyed by PhotoEntry.imageId; a repeated id replaces the map value while the photos list
         * keeps both entries.
         */
        public HashMap<Integer, PhotoEntry> photosByIds = new HashMap<Integer, PhotoEntry>();
        public boolean isVideo;

        public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto, boolean isVideo) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
            this.isVideo = isVideo;
        }

        /**
         * Updates the list and the map together, so adding only through this method keeps them in
         * step.
         */
        public void addPhoto(PhotoEntry photoEntry) {
            photos.add(photoEntry);
            photosByIds.put(photoEntry.imageId, photoEntry);
        }
    }

    /**
     * Written only by the UI-thread runnable from broadcastNewPhotos; null until the first result
     * arrives, and null again after a scan that found no usable image.
     */
    public static AlbumEntry allPhotosAlbumEntry;

    /**
     * One image or video row from the media store, with path taken from the DATA column. The
     * constructor does not set thumbPath, imagePath or caption, so they stay null until a caller
     * assigns them.
     */
    public static class PhotoEntry {
        public int bucketId;
        public int imageId;
        public long dateTaken;
        public String path;
        public String thumbPath;
        public String imagePath;
        public int orientation;
        public boolean isVideo;
        public CharSequence caption;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
            this.isVideo = isVideo;
        }
    }

    /**
     * Plain holder for one audio item, with an optional linked MessageObject.
     */
    public static class AudioEntry {
        public long id;
        public String author;
        public String genre;
        public String title;
        public String path;
        public int duration;
        public MessageObject messageObject;
    }

    /**
     * Columns read for images; indexes are looked up by name with getColumnIndex, so the order of
     * this array does not matter.
     */
    private static final String[] projectionPhotos = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * Same columns as projectionPhotos but without ORIENTATION, which is why video entries get
     * orientation 0.
     */
    private static final String[] projectionVideo = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN
    };

    /**
     * Pending delivery runnable, guarded by the MediaController class lock. Because it is
     * cancelled before a new one is posted, only the newest result reaches listeners when two
     * scans finish before the UI thread runs.
     */
    private static Runnable broadcastPhotosRunnable;

    /**
     * Static synchronized, so it locks MediaController.class, the same lock taken inside run;
     * reading, cancelling and replacing broadcastPhotosRunnable therefore happen as one step.
     */
    private static synchronized void broadcastNewPhotos(final int guid, final ArrayList<AlbumEntry> albumsSorted, final Integer cameraAlbumIdFinal, final ArrayList<AlbumEntry> videoAlbumsSorted, final Integer cameraAlbumVideoIdFinal, final AlbumEntry allPhotosAlbumFinal, int delay) {
        if (broadcastPhotosRunnable != null) {
            AndroidUtils.cancelRunOnUIThread(broadcastPhotosRunnable);
        }
        AndroidUtils.runOnUIThread(broadcastPhotosRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later call does not try to cancel a runnable that has already
                // run; a newer runnable stays.
                synchronized (MediaController.class) {
                    if (broadcastPhotosRunnable == this) broadcastPhotosRunnable = null;
                }
                // Assigned before the notification so anything reacting to albumsDidLoaded already
                // sees the new all-photos album.
                allPhotosAlbumEntry = allPhotosAlbumFinal;
                // Arguments in order are guid, photo albums, camera photo bucket id, video albums
                // and camera video bucket id; either camera id is null when no bucket matched the
                // camera folder.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.albumsDidLoaded, guid, albumsSorted, cameraAlbumIdFinal, videoAlbumsSorted, cameraAlbumVideoIdFinal);
            }
        }, delay);
    }


    /**
     * Double-checked locking: the local copy avoids a second volatile read on the fast path, and
     * the re-check under the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /**
     * Plays the file at directory + separator + fileName. prepare() is synchronous, so the caller
     * blocks until the source is ready. The player is kept until the next call releases it; a
     * failure is printed and its player released.
     */
    public void audioPlayer(String directory, String fileName) {
        // Releasing the old player first means a second call stops the sound from the first one.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        MediaPlayer mPlayer = audioPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(directory + File.separator + fileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.release();
        }
    }

    /**
     * Post-increment returns the value before adding one, so the first call yields 0 and the
     * second yields 1.
     */
    public int generateObserverTag() {
        return lastTag++;
    }

    /**
     * Scans images, then videos, on a new thread and ends by calling broadcastNewPhotos with delay
     * 0. It does this even without permission or after a failed query, so the lists may be empty
     * or partial and allPhotosAlbum may be null.
     */
    public static void loadGalleryPhotosAlbums(final int guid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lists are filled locally on the worker thread and passed on only after both
                // scans, so the UI thread never receives them half built.
                ArrayList<AlbumEntry> photoAlbumsSorted = new ArrayList<AlbumEntry>();
                ArrayList<AlbumEntry> videoAlbumsSorted = new ArrayList<AlbumEntry>();
                HashMap<Integer, AlbumEntry> photoAlbums = new HashMap<Integer, AlbumEntry>();
                AlbumEntry allPhotosAlbum = null;

                // Stays null if the DCIM directory cannot be resolved; then no album is moved to
                // the front. The trailing slash makes the prefix test match only files inside
                // Camera: ".../DCIM/CameraBackup/a.jpg" does not start with ".../DCIM/Camera/".
                String cameraFolder = null;
                try {
                    cameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
                } catch (Exception e) {
                }

                Integer cameraAlbumId = null;
                Cursor cursor = null;
                try {
                    // Before Android M read access is granted at install time, so the query always
                    // runs there; from M on it runs only when READ_EXTERNAL_STORAGE is granted,
                    // and otherwise the photo lists stay empty.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ValbeViaApp.getContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // Sorted by DATE_TAKEN descending, so the first row of each bucket is its
                        // newest image and becomes its cover.
                        cursor = MediaStore.Images.Media.query(ValbeViaApp.getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                        if (cursor != null) {
                            int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                            int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                            int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                            while (cursor.moveToNext()) {
                                int imageId = cursor.getInt(imageIdColumn);
                                int bucketId = cursor.getInt(bucketIdColumn);
                                String bucketName = cursor.getString(bucketNameColumn);
                                String path = cursor.getString(dataColumn);
                                long dateTaken = cursor.getLong(dateColumn);
                                int orientation = cursor.getInt(orientationColumn);

                                // Rows with no file path are skipped, so they join no album and
                                // never become a cover.
                                if (path == null || path.length() == 0) {
                                    continue;
                                }

                                PhotoEntry photoEntry = new PhotoEntry(bucketId, imageId, dateTaken, path, orientation, false);

                                // Created on the first usable row; with no images it stays null
                                // and is never added to photoAlbumsSorted.
                                if (allPhotosAlbum == null) {
                                    allPhotosAlbum = new AlbumEntry(0, LocaleController.getString("AllPhotos", R.string.AllPhotos), photoEntry, false);
                                    photoAlbumsSorted.add(0, allPhotosAlbum);
                                }
                                if (allPhotosAlbum != null) {
                                    allPhotosAlbum.addPhoto(photoEntry);
                                }

                                // The first row of a bucket creates its album and fixes that
                                // album's place in photoAlbumsSorted.
                                AlbumEntry albumEntry = photoAlbums.get(bucketId);
                                if (albumEntry == null) {
                                    albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry, false);
                                    photoAlbums.put(bucketId, albumEntry);
                                    // the camera album goes first
                                    if (cameraAlbumId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                                        // Inserting at 0 pushes the all-photos album to index 1.
                                        // Example: rows from Screenshots, then Camera give
                                        // [AllPhotos, Screenshots] and then [Camera, AllPhotos,
                                        // Screenshots]. Only the first matching bucket moves to
                                        // the front; later matches are appended.
                                        photoAlbumsSorted.add(0, albumEntry);
                                        cameraAlbumId = bucketId;
                                    } else {
                                        photoAlbumsSorted.add(albumEntry);
                                    }
                                }
                                albumEntry.addPhoto(photoEntry);
                            }
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    // Closed in finally so the cursor is released even when the scan stops early;
                    // a Throwable during the scan is swallowed and the albums built so far are
                    // kept.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                }

                cursor = null;
                // A fresh map, so video albums never merge into a photo album that has the same
                // bucketId.
                photoAlbums = new HashMap<Integer, AlbumEntry>();
                AlbumEntry allVideoAlbum = null;
                Integer cameraAlbumVideoId = null;
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ValbeViaApp.getContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // Uses the same newest-first order, so each video album's cover is again
                        // its most recent item.
                        cursor = MediaStore.Images.Media.query(ValbeViaApp.getContext().getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideo, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                        if (cursor != null) {
                            int imageIdColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                            int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                            int bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                            int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                            int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                            while (cursor.moveToNext()) {
                                int imageId = cursor.getInt(imageIdColumn);
                                int bucketId = cursor.getInt(bucketIdColumn);
                                String bucketName = cursor.getString(bucketNameColumn);
                                String path = cursor.getString(dataColumn);
                                long dateTaken = cursor.getLong(dateColumn);

                                if (path == null || path.length() == 0) {
                                    continue;
                                }

                                // Videos reuse PhotoEntry with isVideo true and orientation 0,
                                // since projectionVideo has no orientation column.
                                PhotoEntry photoEntry = new PhotoEntry(bucketId, imageId, dateTaken, path, 0, true);

                                if (allVideoAlbum == null) {
                                    // The all-videos album also uses bucketId 0 and starts at the
                                    // front of videoAlbumsSorted.
                                    allVideoAlbum = new AlbumEntry(0, LocaleController.getString("AllVideo", R.string.AllVideo), photoEntry, true);
                                    videoAlbumsSorted.add(0, allVideoAlbum);
                                }
                                if (allVideoAlbum != null) {
                                    allVideoAlbum.addPhoto(photoEntry);
                                }

                                AlbumEntry albumEntry = photoAlbums.get(bucketId);
                                if (albumEntry == null) {
                                    albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry, true);
                                    photoAlbums.put(bucketId, albumEntry);
                                    // Same camera rule as for photos, tracked by its own id, so
                                    // the camera video bucket moves ahead of the all-videos album.
                                    if (cameraAlbumVideoId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                                        videoAlbumsSorted.add(0, albumEntry);
                                        cameraAlbumVideoId = bucketId;
                                    } else {
                                        videoAlbumsSorted.add(albumEntry);
                                    }
                                }
                                albumEntry.addPhoto(photoEntry);
                            }
                        }
                    }
                } catch (Throwable e) {

                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {

                        }
                    }
                }
                // Only the all-photos album goes to the static field; the all-videos album is
                // reachable only as an element of videoAlbumsSorted.
                broadcastNewPhotos(guid, photoAlbumsSorted, cameraAlbumId, videoAlbumsSorted, cameraAlbumVideoId, allPhotosAlbum, 0);
            }
        });
        // Lowest priority, so scanning a large library gives way to the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
