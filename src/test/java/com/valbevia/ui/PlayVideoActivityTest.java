/*
 * Builds PlayVideoActivity with a VideoUrl extra and checks the ExoPlayer held in mPlayer through
 * pause, resume, multi-window, a new Intent, the download button and the interstitial counter. The
 * control bar is read by child index: rewind, play/pause, fast forward, position text and
 * download. open does not destroy an earlier activity, so each test destroys its controller before
 * it ends, which releases the player.
 */
package com.valbevia.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.valbevia.R;
import com.valbevia.ValbeViaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.valbevia.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video screen as the feed pages open it (extra VideoUrl): the player on the url with its
 * controls, its state across pause and resume, multi-window, and the download button.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    /**
     * The query string is kept in the download request, and the .mp4 extension shows up in the
     * VIDEO_ file name.
     */
    static final String VIDEO = "https://video.xx.fbcdn.net/v/t42/7_n.mp4?efg=1";

    ActivityController<PlayVideoActivity> controller;
    PlayVideoActivity activity;

    PlayVideoActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("VideoUrl", VIDEO);
        controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return activity = controller.get();
    }

    /** The control bar: rewind, play/pause, fast forward, position, download. */
    ViewGroup controls() {
        // The control bar is the player view's second child.
        return (ViewGroup) activity.mExoPlayerView.getChildAt(1);
    }

    String position() {
        // The position text is the control bar's fourth child.
        return ((TextView) controls().getChildAt(3)).getText().toString();
    }

    @Test
    public void playsTheVideoAndKeepsPositionAndPlayStateAcrossPauseAndResume() {
        open();
        assertTrue(activity.mPlayer.getPlayWhenReady());
        // The play/pause button describes its next action, so it reads "Pause" while playing.
        assertEquals("Pause", controls().getChildAt(1).getContentDescription());

        // Fast forward from the start moves 15000 ms, shown as "0:15".
        controls().getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0:15", position());
        controls().getChildAt(1).performClick();
        assertFalse(activity.mPlayer.getPlayWhenReady());

        // Pausing releases the player and clears mPlayer. Resuming builds a new one at the saved
        // position, 15000 ms, and still paused, so the button reads "Play".
        controller.pause();
        assertNull(activity.mPlayer);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.mPlayer.getPlayWhenReady());
        assertEquals(15000, activity.mPlayer.getCurrentPosition());
        assertEquals("0:15", position());
        assertEquals("Play", controls().getChildAt(1).getContentDescription());
        controller.pause().stop().destroy();
    }

    @Test
    public void inMultiWindowThePlayerKeepsPlayingWhilePausedUntilTheScreenCloses() {
        open();
        SimpleExoPlayer player = activity.mPlayer;
        // Both the shadow's mode flag and the callback are needed: the callback turns the window
        // background black, and pause checks the mode flag.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // In multi-window the screen stays visible while paused, so the same player keeps playing;
        // it is only released on stop and destroy.
        controller.pause();
        assertSame(player, activity.mPlayer);
        assertTrue(player.getPlayWhenReady());
        controller.stop().destroy();
        assertNull(activity.mPlayer);
    }

    @Test
    public void aNewIntentTakesItsOwnVideo() {
        open();
        String other = "https://video.xx.fbcdn.net/v/t42/8_n.mp4";
        // The new Intent arrives between pause and resume and replaces the url, so the download
        // that follows fetches the second video.
        controller.pause().newIntent(new Intent().putExtra("VideoUrl", other)).resume();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.my_exo_download).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(other, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void downloadNeedsTheNetworkAndStorageAndQueuesTheVideo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected state is saved here so it can be put back after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        open();
        activity.findViewById(R.id.my_exo_download).performClick();
        // Offline, a tap does nothing at all, not even a permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.my_exo_download).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Online but without storage access, the tap asks for it; a denial shows the permission
        // snackbar.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), snackbar(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        String name = shadowOf(request).getTitle().toString();
        // The name is VIDEO_ followed by digits and .mp4, saved under Pictures/ValbeVia, and the
        // snackbar text is the same one the image download uses.
        assertTrue(name, name.matches("VIDEO_\\d+\\.mp4"));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Pictures/ValbeVia/" + name));
        assertEquals(VIDEO, shadowOf(request).getUri().toString());
        assertEquals(activity.getString(R.string.context_download_image_progress), snackbar(activity));

        // With the permission held, a tap queues the download at once.
        activity.findViewById(R.id.my_exo_download).performClick();
        assertEquals(2, shadowOf(dm).getRequestCount());
        controller.pause().stop().destroy();
    }

    /**
     * Counts interstitial requests by their failure lines in the log; in these runs every request
     * ends in a No fill failure logged under the ValbeVia tag.
     */
    static int adRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValbeVia")) {
            if (item.msg.equals("Ad failed to load in PlayVideoActivity: No fill")) count++;
        }
        return count;
    }

    @Test
    public void everyFifthOpenAsksForAnInterstitialWhileAdsAreOn() {
        // Opens 1 to 4 log nothing, and the fifth logs one request. Opens 6 to 10 run with ads
        // off, so the count stays at 1 even on the tenth. The open count therefore survives each
        // destroy.
        for (int i = 1; i <= 10; i++) {
            ValbeViaApp.isShowAds = i <= 5;
            open();
            assertEquals(i < 5 ? 0 : 1, adRequests());
            controller.pause().stop().destroy();
        }
    }
}
