/*
 * Opens PhotoViewActivity with a "url" extra and, optionally, a "thread_name" or "title" extra,
 * then checks the title text, the image Picasso loads from the StandInServer, the overflow menu's
 * copy and save items, the share button, and the storage permission path into DownloadManager. The
 * helpers find views by position: the title is the action bar's first child, the close button its
 * second, the overflow button the view tagged 0, and the image the fragment view's first child.
 * Moving these views in the layout breaks the helpers. Menu items are fired by their ids, 2 for
 * copy and 3 for save.
 */
package com.valbevia.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.snackbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo screen as the chat opens it (url and thread_name) and as the feed pages open it (url
 * and title): the picture, the title, copy link, save and share.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    /**
     * The query string is dropped from the path the server records, kept in the download request,
     * and the .png extension is reused in the saved file name.
     */
    static final String PHOTO = "https://scontent.xx.fbcdn.net/v/t1/5_n.png?size=40x30";

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null key adds no title extra, which is the case where the app's name is shown.
     */
    static PhotoViewActivity open(String url, String key, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("url", url);
        if (key != null) intent.putExtra(key, title);
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String title(PhotoViewActivity activity) {
        return ((TextView) activity.actionBar.getChildAt(0)).getText().toString();
    }

    static ImageView photo(PhotoViewActivity activity) {
        return (ImageView) ((ViewGroup) activity.fragmentView).getChildAt(0);
    }

    @Test
    public void showsTheChatPhotoFromTheServerUnderItsTitleAndBackCloses() throws Exception {
        PhotoViewActivity activity = open(PHOTO, "thread_name", "Weekend hike");
        assertEquals("Weekend hike", title(activity));
        // Polls at most 250 rounds of 20 ms sleep plus 50 ms of looper time, about five seconds of
        // real waiting. It stops as soon as a drawable is set.
        for (int i = 0; i < 250 && photo(activity).getDrawable() == null; i++) {
            // Picasso hands finished images on in batches, after a delay on its own looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(photo(activity).getDrawable());
        // The server records each request's host and path without the scheme or the query.
        assertEquals("scontent.xx.fbcdn.net/v/t1/5_n.png", server.calls.get(0).hostPath);

        // The feed pages send "title"; with neither the app's name shows.
        assertEquals("Trip", title(open(PHOTO, "title", "Trip")));
        // Opening with a null key sends neither title extra.
        assertEquals(activity.getString(R.string.app_name), title(open(PHOTO, null, null)));

        // The second child of the action bar is the close button.
        activity.actionBar.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copiesAndSharesTheLink() {
        // A scheme-relative link with an HTML-escaped ampersand; both the copied and the shared
        // link come out with https: in front and a plain &.
        PhotoViewActivity activity = open("//scontent.xx.fbcdn.net/v/t1/6_n.jpg?a=1&amp;b=2", "thread_name", "Bea");
        // The overflow button is tagged 0; item 2 in its popup copies the link.
        activity.actionBar.findViewWithTag(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link goes on the clipboard as a URI item, not as plain text.
        assertEquals("https://scontent.xx.fbcdn.net/v/t1/6_n.jpg?a=1&b=2", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals(activity.getString(R.string.lbl_text_copied), snackbar(activity));

        // Sharing sends the same normalized link as plain text.
        activity.shareButton.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://scontent.xx.fbcdn.net/v/t1/6_n.jpg?a=1&b=2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveAsksForStorageAndADenialShowsASnackbar() {
        PhotoViewActivity activity = open(PHOTO, "thread_name", "Bea");
        activity.actionBar.findViewWithTag(0).performClick();
        // Item 3 saves; without the permission held, it asks for storage with request code 1.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial shows a snackbar and queues nothing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), snackbar(activity));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void grantedSaveQueuesTheNamedDownload() {
        // The permission is granted before opening, so the granted result queues the download
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoViewActivity activity = open(PHOTO, "thread_name", "Bea");
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        String name = shadowOf(request).getTitle().toString();
        // The name is IMG_ followed by digits, with the extension taken from the url's path, here
        // .png, and it is saved under Pictures/MeetChat.
        assertTrue(name, name.matches("IMG_\\d+\\.png"));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Pictures/MeetChat/" + name));
        // The request keeps the original url, query included.
        assertEquals(PHOTO, shadowOf(request).getUri().toString());
        assertEquals(activity.getString(R.string.context_download_image_progress), snackbar(activity));

        // The download manager takes web links only; anything else is an error.
        activity = open("/photo.php?fbid=5", "thread_name", "Bea");
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.lbl_error), snackbar(activity));
        // Still one request on the DownloadManager read from the first screen, so the relative
        // link queued nothing.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void anEmptyUrlClosesTheScreen() {
        // An empty url makes the screen finish during setup.
        PhotoViewActivity activity = open("", "thread_name", "Bea");
        assertTrue(activity.isFinishing());
    }
}
