/*
 * Tests the thread colour list screen against StandInServer. open builds the screen and, through
 * awaitThreads, waits until the list holds the expected count and answered reports that loading
 * ended. The test registers itself on the EventBus in setUp and unregisters in tearDown, so
 * onEvent collects each settings change posted meanwhile. The cases cover cell contents, picking
 * and copying a colour, paging by offset, failures that end in the empty text, and a response
 * handed over from a background thread.
 */
package com.valbevia.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;
import com.valbevia.utils.Utils;
import com.valbevia.views.cells.ThreadColorCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.find;
import static com.valbevia.TestSupport.findText;
import static com.valbevia.TestSupport.signIn;
import static com.valbevia.TestSupport.unplug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListThreadColorActivityTest {

    StandInServer server;
    ActivityController<ListThreadColorActivity> controller;
    ListThreadColorActivity activity;
    /**
     * Filled by onEvent in the order the bus delivers events; the colour test reads the first
     * entry.
     */
    final List<UiEvent.ChangeSettingsThreadDelegate> changes = new ArrayList<>();

    @Subscribe
    public void onEvent(UiEvent.ChangeSettingsThreadDelegate event) {
        changes.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        signIn();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    void open(int threads) throws Exception {
        // Builds and resumes the screen, then waits for the given thread count and the end of
        // loading.
        controller = Robolectric.buildActivity(ListThreadColorActivity.class).setup();
        activity = controller.get();
        awaitThreads(threads);
    }

    void awaitThreads(final int count) throws Exception {
        // Both conditions are needed, because the count alone can match while a request is still
        // being answered.
        await(() -> activity.threadsItems.size() == count && answered());
    }

    /** The list's request is answered: the empty view has gone from its progress to its text. */
    boolean answered() {
        // True only once loading is over and the NoColors text inside the empty view is visible.
        return !activity.isLoading && findText(activity.emptyView, activity.getString(R.string.NoColors)).getVisibility() == View.VISIBLE;
    }

    ThreadColorCell cell(int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so only on-screen
        // positions can be read here.
        return (ThreadColorCell) activity.listView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void cellsShowNameCountAndColourThenATapSavesThePickedColour() throws Exception {
        open(3);

        // Newest first: Bea (no colour), the group (its name), Chidi (#FF7E29).
        ThreadColorCell bea = cell(0);
        assertEquals("Bea Lindqvist", bea.nameTextView.getText().toString());
        assertEquals("2", bea.countTextView.getText().toString());
        assertEquals("Default", bea.colorTextView.getText().toString());
        // A thread with no colour shows Default on a #0083FF background.
        assertEquals(Color.parseColor("#0083FF"), ((ColorDrawable) bea.colorTextView.getBackground()).getColor());
        assertEquals("Weekend hike", cell(1).nameTextView.getText().toString());
        assertEquals("#FF7E29", cell(2).colorTextView.getText().toString());

        bea.performClick();
        // Runs the work the click posted, so the picker fragment exists before it is looked up by
        // tag.
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerFragment");
        GridLayout swatches = find(picker.getDialog().getWindow().getDecorView(), GridLayout.class);
        // The second swatch is #F44336.
        swatches.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        MessengerState.ChatThread thread = server.messenger.find("1001");
        // The server stores the colour in lower case, while the cell below shows it in upper case.
        await(() -> "#f44336".equals(thread.color));
        assertEquals(4, changes.get(0).which);
        // Advances the main looper a second so any delayed work, such as the toast, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Changed Thread Colors", ShadowToast.getTextOfLatestToast());
        assertEquals("#F44336", cell(0).colorTextView.getText().toString());

        activity.onBackPressed();
        // Back after a change hands RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void overflowCopiesTheColour() throws Exception {
        open(3);
        cell(2).moreButton.performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ThreadColorMoreOverflow");
        // The overflow entry's text includes the cell's colour, here the third thread's #FF7E29.
        TextView copy = findText(sheet.getDialog().getWindow().getDecorView(), "Copy Color #FF7E29");
        copy.performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#FF7E29", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Color Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfForty() throws Exception {
        long now = System.currentTimeMillis();
        // Adds 42 one-to-one threads, each older than the existing three, for 45 in all: a first
        // page of 40, then a second page of 5.
        for (int i = 0; i < 42; i++) {
            String id = String.valueOf(5000 + i);
            server.messenger.addPerson(new MessengerState.Person(id, "Person " + i, "person" + i));
            server.messenger.addMessage(server.messenger.oneToOne(id), id, "Hi " + i, now - 1000000 - i);
        }
        open(40);

        // Scrolling far past the end asks for the next page at offset 40.
        activity.listView.scrollBy(0, 100000);
        awaitThreads(45);
        // A scroll after the short page must not start another request.
        activity.listView.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        // The second page was short: it was the last one.
        assertTrue(activity.isFinished);
        List<String> offsets = new ArrayList<>();
        // Reads the call list under its lock, since the server appends to it as requests arrive.
        synchronized (server.calls) {
            for (StandInServer.Call call : server.calls) {
                if (call.hostPath.equals("www.messenger.com/ajax/mercury/threadlist_info.php")) offsets.add(call.param("inbox[offset]"));
            }
        }
        // Exactly two list requests, at offsets 0 and 40; none follows the short page.
        assertEquals(java.util.Arrays.asList("0", "40"), offsets);
    }

    @Test
    public void failedRequestShowsTheEmptyText() throws Exception {
        // With the server unplugged the request fails, yet the empty view must still switch from
        // progress to its text.
        unplug(server);
        controller = Robolectric.buildActivity(ListThreadColorActivity.class).setup();
        activity = controller.get();
        await(this::answered);

        assertEquals(0, activity.listView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertTrue(findText(activity.emptyView, activity.getString(R.string.NoColors)).isShown());
    }

    @Test
    public void anErrorStatusShowsTheEmptyText() throws Exception {
        // Under a path the server does not know, it answers 404 with an empty body.
        System.setProperty("valbevia.server", System.getProperty("valbevia.server") + "gone/");
        // Opened directly instead of through open, since no threads will arrive to count.
        controller = Robolectric.buildActivity(ListThreadColorActivity.class).setup();
        activity = controller.get();
        await(this::answered);
        assertEquals(0, activity.listView.getAdapter().getItemCount());
    }

    @Test
    public void aPageReachesTheListOnTheMainThread() throws Exception {
        open(3);
        // Fetches a real first page on the test thread so it can be handed to onResponse by hand.
        Response page = new OkHttpClient().newCall(new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/mercury/threadlist_info.php"))
                .post(new FormBody.Builder().add("inbox[offset]", "0").build()).build()).execute();
        // Marked as loading, so the test can see that the flag is cleared only on the main thread.
        activity.isLoading = true;
        // Delivers the response from a separate thread; join makes sure onResponse has returned
        // before the checks.
        Thread network = new Thread(() -> activity.onResponse(null, page));
        network.start();
        network.join();
        // The adapter reads the list on the main thread: until that runs, list and flag stay as they are.
        assertEquals(3, activity.threadsItems.size());
        assertTrue(activity.isLoading);
        ShadowLooper.idleMainLooper();
        // The three threads of the page are appended to the three already shown: 3 + 3 = 6.
        assertEquals(6, activity.threadsItems.size());
        assertFalse(activity.isLoading);
    }
}
