/*
 * Each test starts the StandInServer, signs in and opens ChatActivity through open, which sets the
 * url, groupId, thread_id, thread_name and thread_fbid extras; openGroup uses group thread 2001.
 * Server effects arrive asynchronously, so tests poll MessengerState with await rather than
 * asserting right after a click. The controller field lets tearDown pause, stop and destroy
 * whatever activity a test opened, and last reads a thread's newest message from the server state.
 */
package com.valbevia.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;
import com.valbevia.ui.fragment.ColorPickerFragment;
import com.valbevia.views.components.EmojiView;
import com.valbevia.views.components.SizeCoordinatorLayout;
import com.valbevia.widget.SCMessageComposer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.find;
import static com.valbevia.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen as MessengerActivity opens it, against the stand-in server: the thread page,
 * the composer (send, like, typing, emoji panel), the thread menu, the page's JS bridge and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Group threads carry a "cid.g." id in the tid parameter, while one-to-one threads use
     * "cid.c." with both user ids.
     */
    static final String GROUP_URL = "https://m.facebook.com/messages/read/?tid=cid.g.2001";

    StandInServer server;
    MessengerState state;
    ActivityController<ChatActivity> controller;
    ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        state = server.messenger;
        signIn();
    }

    @After
    public void tearDown() {
        // controller stays null when a test ends before calling open, hence the check.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    ChatActivity open(String url, int groupId, String threadId, String name, String fbid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("groupId", groupId);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("thread_name", name);
        intent.putExtra("thread_fbid", fbid);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return activity = controller.get();
    }

    ChatActivity openGroup() {
        return open(GROUP_URL, 1, "cid.g.2001", "Weekend hike", "2001");
    }

    EditText field() {
        return (EditText) activity.findViewById(R.id.messages);
    }

    MessengerState.Message last(String fbid) {
        MessengerState.ChatThread thread = state.find(fbid);
        // Needs the thread to exist and hold at least one message; after a delete find returns
        // null.
        return thread.messages.get(thread.messages.size() - 1);
    }

    /**
     * Identifies an ImageButton's current icon by the resource its drawable was created from.
     */
    static int drawableRes(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openThreadTitlesWallpapersLoadsPageAndThemesItWithTheBubbleColour() throws Exception {
        // Wallpaper 2 selects the bg2 background checked below; no theme is set, so the default
        // theme applies.
        AppPreferences.INSTANCE.setWallpepers(2);
        open("https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1002", -1, null, "Chidi Okafor", "1002");

        assertEquals(R.style.DefaultTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("Chidi Okafor", activity.getSupportActionBar().getTitle());
        assertEquals(R.drawable.bg2, shadowOf(activity.findViewById(R.id.parentPanel).getBackground()).getCreatedFromResId());
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1002", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().contains("BB10"));
        // The thread history from the server gives the outgoing bubble colour, ARGB less alpha.
        await(() -> "FF7E29".equals(activity.thread_colors));

        // The client answers the first style sheet request itself: the body starts with a comment
        // naming the requested host and path and adds rules in the thread colour, here FF7E29.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse css = client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/a.css");
        String text = new Scanner(css.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(text.startsWith("/* static.xx.fbcdn.net/rsrc.php/a.css */"));
        assertTrue(text.contains("background: #FF7E29"));
        assertTrue(text.contains("border: 1px solid #FF7E29 "));
        // Only the first style sheet of a page load is themed.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/b.css"));
    }

    @Test
    public void offlineShowsTheErrorPageAndNoSessionAsksNoHistory() {
        // Theme 2 maps to DraculaTheme; with no session and no network the screen loads the
        // bundled error page and sends no request.
        AppPreferences.INSTANCE.setThemes(2);
        AppSession.CURRENT.logout();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        openGroup();

        assertEquals(R.style.DraculaTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("file:///android_asset/error.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void sendTrimmedTextByButtonImeActionAndCtrlEnter() throws Exception {
        openGroup();
        // Surrounding spaces are trimmed before sending, and the field empties at once, before the
        // server has the message.
        field().setText("  Hello all  ");
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("", field().getText().toString());
        await(() -> "Hello all".equals(last("2001").body));
        // The sender is the signed-in user, 1000.
        assertEquals("1000", last("2001").senderId);

        field().setText("By the IME");
        field().onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> "By the IME".equals(last("2001").body));

        field().setText("By Ctrl+Enter");
        // Ctrl gets no ACTION_UP, so it is still held when Enter arrives, which makes the pair a
        // send.
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> "By Ctrl+Enter".equals(last("2001").body));
    }

    @Test
    public void blankTextSendsTheLikeStickerAndNoSessionSendsNothing() throws Exception {
        open("https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001", -1, null, "Bea Lindqvist", "1001");
        // Whitespace-only text counts as blank: the button sends the like sticker and leaves the
        // field as it was.
        field().setText("   ");
        activity.findViewById(R.id.btnSend).performClick();
        await(() -> "369239263222822".equals(last("1001").stickerId));
        assertEquals("   ", field().getText().toString());

        AppSession.CURRENT.logout();
        int calls = server.calls.size();
        field().setText("Anyone?");
        activity.findViewById(R.id.btnSend).performClick();
        // The 200 ms pause gives any background request time to appear in server.calls before the
        // count is compared.
        Thread.sleep(200);
        assertEquals(calls, server.calls.size());
    }

    @Test
    public void typingSwapsLikeForSendHidesVideoAndNotifiesTypingOncePerFiveSeconds() throws Exception {
        openGroup();
        SCMessageComposer composer = (SCMessageComposer) activity.findViewById(R.id.sc_composer_message);
        // The replacement listener counts needSendTyping calls in typing[0] and still forwards
        // onMessageSend, so sending works as before.
        final int[] typing = {0};
        composer.setMessageComposerListener(new SCMessageComposer.MessageComposerListener() {
            public void onMessageSend(CharSequence message) { activity.onMessageSend(message); }
            public void needSendTyping() { typing[0]++; }
            public void onTextChanged(CharSequence text, boolean bigChange) { }
            public void onWindowSizeChanged(int size) { }
            public void didPressedAttachButton() { }
            public void didPressedAttachVideo() { }
        });
        ImageButton send = (ImageButton) activity.findViewById(R.id.btnSend);
        View video = activity.findViewById(R.id.btnVideo);

        // Two edits within five seconds produce a single typing notice.
        field().setText("H");
        field().append("i");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // With text present the button shows the send icon and the video button hides.
        assertEquals(R.drawable.sc_ic_send_white, drawableRes(send));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(1, typing[0]);

        // Sending restarts the five second window.
        send.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Sending empties the field, so the like icon and video button return, and the next text
        // sends a second typing notice right away.
        assertEquals(R.drawable.sc_composer_like_button, drawableRes(send));
        assertEquals(View.VISIBLE, video.getVisibility());
        field().setText("Next");
        assertEquals(2, typing[0]);
    }

    @Test
    public void emojiPanelTakesTheKeyboardHeightInsertsAtCursorDeletesAndClearsRecentAfterConfirming() throws Exception {
        openGroup();
        SCMessageComposer composer = (SCMessageComposer) activity.findViewById(R.id.sc_composer_message);
        // The layout reports the keyboard open twice at 600 px, then closed: the height is kept.
        SizeCoordinatorLayout.SizeCoordinatorLayoutDelegate sizes = ReflectionHelpers.getField(activity.findViewById(R.id.coordinator), "delegate");
        sizes.onSizeChanged(600, false);
        sizes.onSizeChanged(600, false);
        sizes.onSizeChanged(0, false);
        // The kept height is stored as "kbd_height" in the "emoji" preferences and used to size
        // the panel.
        assertEquals(600, activity.getSharedPreferences("emoji", 0).getInt("kbd_height", 0));

        field().setText("ab");
        // The cursor sits between "a" and "b", where the emoji goes.
        field().setSelection(1);
        activity.findViewById(R.id.btnEmoticon).performClick();
        ViewGroup sizeNotifier = (ViewGroup) activity.findViewById(R.id.sizeNotifier);
        EmojiView emojiView = (EmojiView) sizeNotifier.getChildAt(0);
        assertTrue(composer.isPopupShowing());
        // The panel takes the stored 600 px, and the emoticon button switches to the keyboard
        // icon.
        assertEquals(600, emojiView.getLayoutParams().height);
        assertEquals(R.drawable.ic_msg_panel_kb, drawableRes((ImageButton) activity.findViewById(R.id.btnEmoticon)));

        // The panel's first child holds the tab strip at index 0 and the emoji grid at index 1.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) emojiView.getChildAt(0)).getChildAt(0);
        GridView grid = (GridView) ((ViewGroup) emojiView.getChildAt(0)).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        assertEquals("a\uD83D\uDE00b", field().getText().toString());
        // Tab 2 acts as backspace and removes the inserted emoji as a whole, leaving "ab".
        tabs.getChildAt(2).performClick();
        assertEquals("ab", field().getText().toString());

        // A long press on tab 0 asks before clearing recents; idling runs the confirmed action,
        // which leaves an empty "recents" string.
        tabs.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ClearRecentEmoji), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", activity.getSharedPreferences("emoji", 0).getString("recents", null));
    }

    @Test
    public void bubbleColourPickedIsSavedOnTheServerAndReloadsAndRefreshReloads() throws Exception {
        openGroup();
        shadowOf(activity).clickMenuItem(R.id.menu_bubble_colors);
        // Idling commits the picker fragment so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        ColorPickerFragment picker = (ColorPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerFragment");
        // The second swatch sets F44336 locally, is saved on the server in lowercase with a
        // leading '#', and reloads the page once.
        find(picker.getDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(1).performClick();
        assertEquals("F44336", activity.thread_colors);
        await(() -> "#f44336".equals(state.find("2001").color));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh reloads once more, so the count reaches 2.
        assertEquals(2, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void callsAskTheirPermissionsThenOpenTheCallScreen() {
        openGroup();
        shadowOf(activity).clickMenuItem(R.id.only_call);
        // A voice call asks with request code 7; granting both audio permissions and reporting the
        // result opens the call screen with only_call set.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("2001", call.getStringExtra("thread_fbid"));
        assertEquals(1, call.getIntExtra("groupId", 0));
        assertTrue(call.getBooleanExtra("only_call", false));

        // Video also needs the camera; a refusal opens nothing.
        shadowOf(activity).clickMenuItem(R.id.video_call);
        // Video asks with code 8 because it also needs the camera.
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal the only started activities are permission requests, so no call screen
        // opened.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    @Test
    public void leaveGroupAfterConfirmingLeavesOnTheServerAndCloses() throws Exception {
        openGroup();
        shadowOf(activity).clickMenuItem(R.id.leaveGroups);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming leave shows a progress dialog, removes user 1000 from the group and adds an
        // unsubscribe log message.
        assertEquals("Leaving this conversation...", progress.getContentView().getText().toString());
        await(() -> !state.find("2001").participantIds.contains("1000"));
        assertEquals("log:unsubscribe", last("2001").logType);
        // The screen closes only after a delay, which idling three seconds covers.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void archiveMarkUnreadAndDeleteReachTheServerEachWithItsOwnProgressText() throws Exception {
        open("https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001", -1, null, "Bea Lindqvist", "1001");
        MessengerState.ChatThread bea = state.find("1001");
        // Starting from 0 makes the mark-unread effect visible as a count of 1.
        bea.unreadCount = 0;
        shadowOf(activity).clickMenuItem(R.id.archivedThread);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Archiving this conversation...", progress.getContentView().getText().toString());
        await(() -> bea.archived);

        shadowOf(activity).clickMenuItem(R.id.markAsUnread);
        // The same progress dialog is reused, each action setting its own text.
        assertTrue(progress.isShowing());
        assertEquals("Loading...", progress.getContentView().getText().toString());
        await(() -> bea.unreadCount == 1);

        shadowOf(activity).clickMenuItem(R.id.deleteThread);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Deleting this conversation...", progress.getContentView().getText().toString());
        await(() -> state.find("1001") == null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsBridgeReadsTokenStatusAndOpensLinksMessagesAndPhotos() {
        openGroup();
        // The page's bridge object is registered under the name "adv".
        ChatActivity.WebViewJavaScriptInterface adv = (ChatActivity.WebViewJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("adv");
        activity.isLoadingMessage = true;
        // Finishing the thread load clears isLoadingMessage and runs page script that passes
        // fb_dtsg back through adv.fbDtsg, which stores it in the session.
        adv.onMessageThreadLoaded();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isLoadingMessage);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("adv.fbDtsg(fb_dtsg)"));
        adv.fbDtsg("fresh");
        assertEquals("fresh", AppSession.CURRENT.getFbDtsg());
        // Tags are stripped and the first letter capitalised before the status becomes the
        // subtitle.
        adv.onStatusChange("active <b>5m</b> ago");
        assertEquals("Active 5m ago", activity.getSupportActionBar().getSubtitle().toString());

        // Relative links get the site's host prepended and open in OnePageActivity.
        adv.openLink("/profile.php?id=1001");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnePageActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://m.facebook.com/profile.php?id=1001", link.getStringExtra("url"));

        // thread_id comes from the tid parameter, without the refid that follows it.
        adv.openMessageLink("/messages/read/?tid=cid.g.2001&refid=12", "2001", 1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cid.g.2001", chat.getStringExtra("thread_id"));
        assertEquals("2001", chat.getStringExtra("thread_fbid"));
        assertEquals(1, chat.getIntExtra("groupId", 0));

        adv.openMessagePhoto("https://scontent.xx.fbcdn.net/p.jpg");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("Weekend hike", photo.getStringExtra("thread_name"));

        // A page titled "Facebook" keeps the thread's name; a link with no host leaves the app.
        shadowOf(activity.webView).getWebChromeClient().onReceivedTitle(activity.webView, "Facebook");
        assertEquals("Weekend hike", activity.toolbar.getTitle());
        // Returning true keeps the view from loading the link; a view intent is started instead.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "sms:5550100"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aLookAlikeHostOrALinkNoAppOpensLeavesTheView() {
        openGroup();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A host that only ends in a known name is not treated as the app's own, so
        // BrowserActivity opens it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://notfbcdn.net/a"));
        assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With checkActivities on, starting an intent no app resolves fails in the shadow;
        // shouldOverrideUrlLoading still returns true, so the view does not load the market link.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example"));
    }

    @Test
    public void backClosesTheEmojiPanelThenGoesBackInThePageThenFinishes() {
        openGroup();
        SCMessageComposer composer = (SCMessageComposer) activity.findViewById(R.id.sc_composer_message);
        activity.findViewById(R.id.btnEmoticon).performClick();
        // Back goes through three stages in order: close the emoji panel, step back in page
        // history, then finish.
        shadowOf(activity.webView).setCanGoBack(true);

        activity.onBackPressed();
        assertFalse(composer.isPopupShowing());
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDialogShownInPlaceOfAnotherStaysTheVisibleOne() {
        openGroup();
        Dialog first = new Dialog(activity);
        Dialog second = new Dialog(activity);
        activity.showDialog(first);
        // Showing the second dialog in place of the first dismisses the first; the second stays up
        // and is the one getVisibleDialog reports.
        activity.showDialog(second, true, null);
        ShadowLooper.idleMainLooper();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals(second, activity.getVisibleDialog());
    }
}
