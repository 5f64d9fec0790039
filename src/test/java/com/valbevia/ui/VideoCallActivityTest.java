/*
 * Robolectric tests that build the call activity through open, read its WebView through shadows,
 * and idle the main looper after each step whose effect may be posted. webView and lastUrl fetch
 * the web view by id and the last URL it was asked to load. Request is a fake permission request
 * that records whether the page's chrome client granted or denied it. Each test opens its own
 * activity.
 */
package com.valbevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbevia.R;
import com.valbevia.ValbeViaApp;
import com.valbevia.preferences.AppSession;
import com.valbevia.server.StandInServer;
import com.valbevia.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen as the chat's call buttons open it (thread_fbid, groupId, only_call): the call
 * page, the page's camera and microphone request, its CSS and local images, the double-tap
 * immersive toggle and leaving through the confirmation dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

    /**
     * Replaced by every open call, so it drives the activity opened last; the permission test uses
     * it to end the call.
     */
    ActivityController<VideoCallActivity> controller;

    /**
     * A null fbid gives the error page; otherwise groupId -1 gives the one-to-one call and another
     * value (1 in the first test) the group call.
     */
    VideoCallActivity open(String fbid, int groupId, boolean onlyCall) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("title_key", "Bea").putExtra("thread_fbid", fbid).putExtra("groupId", groupId).putExtra("only_call", onlyCall);
        controller = Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
        // Runs what setup left posted on the main looper, so the first page load is recorded
        // before a test reads lastUrl.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static WebView webView(VideoCallActivity activity) {
        return (WebView) activity.findViewById(R.id.video_webview);
    }

    /**
     * Only the most recent loadUrl is kept, so this reads the page chosen last.
     */
    static String lastUrl(VideoCallActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void loadsTheOneToOneOrGroupCallAndTheErrorPageWithoutAThread() {
        VideoCallActivity call = open("1002", -1, true);
        // fbid 1002 becomes peer_id=1002 and onlyCall true becomes audio_only=true; the title is
        // the cancel_call string, not the title_key extra.
        assertEquals("https://www.facebook.com/videocall/incall/?peer_id=1002&is_caller=true&audio_only=true", lastUrl(call));
        assertEquals(call.getString(R.string.cancel_call), call.getTitle());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(call).getSettings().getMixedContentMode());
        // fbid 2001 with groupId 1 becomes GROUP:2001, and onlyCall false becomes has_video=1.
        assertEquals("https://www.facebook.com/groupcall/GROUP:2001/?has_video=1", lastUrl(open("2001", 1, false)));
        assertEquals("file:///android_asset/call_error.html", lastUrl(open(null, -1, false)));
    }

    /**
     * Its getResources always asks for both camera and microphone, so a full grant has length 2.
     */
    static class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() {
            return origin;
        }

        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    @Test
    public void onlyTheCallSiteGetsCameraAndMicrophone() {
        VideoCallActivity call = open("1002", -1, false);
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // Another origin is denied and leaves the audio mode normal.
        Request other = new Request("https://news.example");
        shadowOf(webView(call)).getWebChromeClient().onPermissionRequest(other);
        assertTrue(other.denied);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        Request site = new Request("https://www.facebook.com");
        shadowOf(webView(call)).getWebChromeClient().onPermissionRequest(site);
        // Idling lets any work posted by the grant finish before the audio checks.
        ShadowLooper.idleMainLooper();
        assertEquals(2, site.granted.length);
        assertFalse(site.denied);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // Ending the call gives the device its audio back.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void firstStyleSheetGetsTheCallStyleAndLocalImagesComeFromTheApp() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        StandInServer server = new StandInServer().start();
        try {
            // Cleared so the cache entry checked below can only come from this request.
            ValbeViaApp.resourcesCache.clear();
            AppSession.CURRENT.setUserName("bea");
            VideoCallActivity call = open("1002", -1, false);
            WebViewClient client = shadowOf(webView(call)).getWebViewClient();
            // The page start comes first; after it only the first style sheet is rewritten, and
            // the second gets null, which lets the WebView fetch it itself.
            client.onPageStarted(webView(call), "https://www.facebook.com/videocall/incall/", null);
            String url = "https://static.xx.fbcdn.net/rsrc.php/v3/call.css";
            WebResourceResponse css = client.shouldInterceptRequest(webView(call), url);
            // The \A delimiter makes the whole stream one token.
            String text = new Scanner(css.getData(), "UTF-8").useDelimiter("\\A").next();
            // Expected: a comment with the URL minus its scheme, the sheet's body, a blank line,
            // then the raw video_style text.
            assertEquals("/* static.xx.fbcdn.net/rsrc.php/v3/call.css */\nbody{margin:0;font-family:sans-serif}\n\n"
                    + Utils.readRawFile(R.raw.video_style, call), text);
            assertEquals(text, ValbeViaApp.resourcesCache.get(url));
            assertNull(client.shouldInterceptRequest(webView(call), "https://static.xx.fbcdn.net/rsrc.php/v3/other.css"));

            // A lite_file host is answered from the app, and a decodable bitmap shows image bytes
            // came back.
            WebResourceResponse image = client.shouldInterceptRequest(webView(call), "https://lite_file/ic_avatar/a.png");
            assertNotNull(BitmapFactory.decodeStream(image.getData()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void doubleTapShowsTheBarsAgainAfterTheyHid() {
        VideoCallActivity call = open("1002", -1, false);
        // 400 ms of looper time lets the bars hide on their own.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(call.getSupportActionBar().isShowing());
        assertEquals(4871, webView(call).getSystemUiVisibility());

        // Two taps 100 ms apart, each a down and an up 50 ms later at one point, make the double
        // tap; the toast shows at once, while the bars return only after another 300 ms.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            webView(call).dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            webView(call).dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals(call.getString(R.string.exit_voice_call_instructions), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(call.getSupportActionBar().isShowing());
        assertEquals(1536, webView(call).getSystemUiVisibility());
    }

    @Test
    public void leavingAsksFirst() {
        VideoCallActivity call = open("1002", -1, false);
        // Back opens the confirmation dialog instead of finishing; its negative button only
        // dismisses it.
        call.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(call.isFinishing());

        // The home item asks again with a new dialog, whose positive button finishes the activity.
        shadowOf(call).clickMenuItem(android.R.id.home);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        ((AlertDialog) again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(call.isFinishing());
    }
}
