package com.valbevia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.valbevia.ValbeViaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for the camera and for attachments. Photos go to the app's Pictures folder and videos to
 * its Movies folder on external storage (getExternalFilesDir), which the FileProvider
 * "com.valbevia.provider" shares with the camera app.
 */
public class FileUtils {

    private static File newFile(String type, String prefix, String ext) {
        File dir = ValbeViaApp.getContext().getExternalFilesDir(type);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, prefix + date + ext);
    }

    /**
     * A new .jpg path for a photo, or null when external storage is not available.
     */
    public static File generatePicturePath() {
        return newFile(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
    }

    /**
     * A new .mp4 path for a video, or null when external storage is not available.
     */
    public static File generateVideoPath() {
        return newFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
    }

    /**
     * Lets the media scanner index the file so the gallery shows it.
     */
    public static void addMediaToGallery(String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(ValbeViaApp.getContext(), new String[]{path}, null, null);
    }

    /**
     * The local file behind a file:// or content:// Uri. A content Uri with no file path of its
     * own is copied into the cache. Never null; when nothing can be read the file does not exist.
     */
    public static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).exists()) {
                        return new File(path);
                    }
                }
            } catch (Exception e) {
                // No DATA column: fall through to the copy.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            String copy = copyFileToCache(uri, "file");
            if (copy != null) {
                return new File(copy);
            }
        }
        return new File(uri.getPath() != null ? uri.getPath() : "");
    }

    /**
     * Copies what the Uri points at into the app's cache and returns the new path, or null. The
     * copy keeps the name the provider gives; without one it is named by time with ext.
     */
    public static String copyFileToCache(Uri uri, String ext) {
        Context context = ValbeViaApp.getContext();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // Unnamed.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.length() == 0 || name.contains("/")) {
            name = System.currentTimeMillis() + "." + ext;
        }
        File dir = new File(context.getCacheDir(), "attachments");
        dir.mkdirs();
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            file.delete();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The MIME type for the file's extension; application/octet-stream when it is unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }
}
