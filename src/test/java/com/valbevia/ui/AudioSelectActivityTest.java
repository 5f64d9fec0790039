/*
 * Each test signs in, empties the shared Rows table, registers Rows as the provider for the
 * "media" authority and grants READ_EXTERNAL_STORAGE so the picker may query it. The first test
 * goes through the chat's attach dialog to capture the exact intent ChatActivity starts, builds
 * the picker from it, selects rows and checks what reaches the server; the second covers an empty
 * table, a restart cycle and Cancel. Rows and file are shared with ChatAttachmentsTest.
 */
package com.valbevia.ui;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.valbevia.R;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;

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

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.findText;
import static com.valbevia.TestSupport.signIn;
import static com.valbevia.ui.ChatAttachmentsTest.Rows;
import static com.valbevia.ui.ChatAttachmentsTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music picker the chat's attach menu opens: the device's music from MediaStore (rows the
 * test's provider serves), multi-selection, Done handing the files to the chat, which uploads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSelectActivityTest {

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        signIn();
        // Rows.rows is static, so clearing it keeps rows from an earlier test out of this one's
        // query.
        Rows.rows.clear();
        Robolectric.setupContentProvider(Rows.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Rows arrive asynchronously and clicks need laid-out child views, so each poll idles the main
     * looper for 50 ms and waits until both the adapter count and the child count reach the
     * target.
     */
    static void awaitRows(final AudioSelectActivity audio, final int count) throws Exception {
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return audio.listView.getAdapter().getItemCount() == count && audio.listView.getChildCount() == count;
        });
    }

    @Test
    public void pickedMusicIsHandedToTheChatOnDoneAndUploadedThere() throws Exception {
        // The sizes 300 and 400 are checked against the uploaded data lengths at the end, telling
        // the two files apart.
        File lake = file("lake.wav", 300);
        File river = file("river.wav", 400);
        // A duration of 215999 ms shows as "3:35": 215.999 s truncates to 215 s, which is 3
        // minutes 35 seconds.
        Rows.row("_id", 7L, "artist", "Ana", "title", "Lake", "_data", lake.getPath(), "duration", 215999L, "album", "Blue");
        Rows.row("_id", 9L, "artist", "Ben", "title", "River", "_data", river.getPath(), "duration", 61000L, "album", "Green");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("url", "https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001");
        intent.putExtra("thread_fbid", "1001");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat.get().findViewById(R.id.btnAttach).performClick();
        ((View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Music").getParent()).performClick();
        Intent started = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(AudioSelectActivity.class.getName(), started.getComponent().getClassName());

        AudioSelectActivity audio = Robolectric.buildActivity(AudioSelectActivity.class, started).setup().get();
        awaitRows(audio, 2);
        assertTrue(findText(audio.listView.getChildAt(0), "Lake") != null);
        assertTrue(findText(audio.listView.getChildAt(0), "3:35") != null);
        // Row 1 is clicked twice, toggling it off and leaving one selection; a third click selects
        // it again, so the bottom bar shows 2.
        audio.listView.getChildAt(0).performClick();
        audio.listView.getChildAt(1).performClick();
        audio.listView.getChildAt(1).performClick();
        assertEquals(1, audio.selectedAudios.size());
        audio.listView.getChildAt(1).performClick();
        assertTrue(findText(audio.bottomLayout, "2") != null);
        // Done finishes the picker and hands the chosen files back to the chat, which does the
        // uploading.
        audio.bottomLayout.doneButton.performClick();
        assertTrue(audio.isFinishing());

        MessengerState.ChatThread bea = server.messenger.find("1001");
        // The thread already holds two messages, so four means both audio messages arrived.
        await(() -> bea.messages.size() == 4);
        int uploadRequests = 0;
        for (StandInServer.Call call : server.calls) {
            if (call.hostPath.endsWith("upload.php")) uploadRequests++;
        }
        // Both files go up in a single upload request.
        assertEquals(1, uploadRequests);
        for (MessengerState.Message message : bea.messages.subList(2, 4)) {
            MessengerState.Upload upload = server.messenger.uploads.get(message.attachmentIds.get(0));
            assertEquals("audio", upload.kind);
            // Each new message's first attachment id finds its upload, and the file name picks the
            // expected size.
            assertEquals(upload.fileName.equals("lake.wav") ? 300 : 400, upload.data.length);
        }
        chat.pause().stop().destroy();
    }

    @Test
    public void withoutMusicItSaysSoSurvivesLeavingAndComingBackAndCancelCloses() throws Exception {
        // No rows were added, so the query returns an empty cursor.
        ActivityController<AudioSelectActivity> controller = Robolectric.buildActivity(AudioSelectActivity.class).setup();
        AudioSelectActivity audio = controller.get();
        // The query has ended once the spinner gives way to the text.
        await(() -> findText(audio.progressView, audio.getString(R.string.no_audio)).getVisibility() == View.VISIBLE);
        // The progress view stays visible because it is the container that holds the no-audio
        // text.
        assertEquals(0, audio.listView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, audio.progressView.getVisibility());

        // Coming back, the framework queries the screen's managed cursors again: none may be closed.
        controller.pause().stop().restart().start().resume();
        for (android.database.Cursor cursor : shadowOf(audio).getManagedCursors()) assertFalse(cursor.isClosed());
        // Cancel closes the picker without a selection.
        audio.bottomLayout.cancelButton.performClick();
        assertTrue(audio.isFinishing());
    }
}
