/*
 * Drives the chat screen's attach menu under Robolectric, from each entry through to
 * StandInServer. setUp starts the server, signs in and opens the chat for thread 1001. Each test
 * taps an entry with attach, takes the screen the chat started with nextStarted or run, and
 * answers it with receiveResult. It then waits with awaitUploaded or await until the thread holds
 * the new message and its upload. Rows answers the document and contact pickers; its static rows
 * are cleared in setUp because they outlive a single test.
 */
package com.valbevia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.R;
import com.valbevia.event.ObserverEvent;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;
import com.valbevia.views.components.ChatAttachAlert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.findText;
import static com.valbevia.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each entry of the chat's attach menu, from the composer's attach button to the stand-in
 * server: the camera, gallery, document and contact pickers are played by the test through
 * Robolectric's started-activity results and a content provider of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    /**
     * A content provider whose rows and file the tests set (here and in AudioSelectActivityTest):
     * columns not in a row read null.
     */
    public static class Rows extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees what the test added; each map
         * is one row of column name to value, kept in insertion order.
         */
        static final List<Map<String, Object>> rows = new ArrayList<>();
        /**
         * The one file returned for every openFile call, whatever Uri is asked for; a test sets it
         * before the chat reads a picked Uri.
         */
        static File file;

        public boolean onCreate() { return true; }
        /**
         * Builds the cursor from the caller's projection alone and ignores selection, args and
         * order. For example, a row added as row("_display_name", "report.pdf") and queried with
         * [_display_name, _size] comes back as one row [report.pdf, null].
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        /**
         * Ignores both the Uri and the mode: the single shared file is always opened read-only.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Type, insert, delete and update report nothing and change nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Takes alternating column names and values, so row("display_name", "X", "data1", "+1")
         * adds one two-column row. An odd count fails on the missing last value, and a name that
         * is not a String fails the cast.
         */
        static void row(Object... pairs) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
            rows.add(row);
        }
    }

    StandInServer server;
    /**
     * The thread with id 1001 that the chat shows; assertions read its messages list.
     */
    MessengerState.ChatThread bea;
    ActivityController<ChatActivity> controller;
    ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        bea = server.messenger.find("1001");
        signIn();
        // Rows is static and shared by all tests, so rows left by an earlier test are dropped
        // before this one adds its own.
        Rows.rows.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // The extras name the thread to open; thread_fbid matches the id looked up above.
        intent.putExtra("url", "https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001");
        intent.putExtra("thread_name", "Bea Lindqvist");
        intent.putExtra("thread_fbid", "1001");
        // setup runs the chat through create, start and resume, so its views exist before any
        // attach button tap.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the chat through the rest of its lifecycle, then shuts the server down.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Grants on the application's shadow, so the chat's own permission checks pass and no request
     * is queued.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Writes size zero bytes under the app's files directory, replacing any file of that name;
     * only name and length matter to the assertions.
     */
    static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Taps the attach button, then the menu entry with this title. */
    ChatAttachAlert attach(String entry) {
        activity.findViewById(R.id.btnAttach).performClick();
        // The menu is read back as the latest dialog, so it must be the one the click just showed.
        ChatAttachAlert alert = (ChatAttachAlert) ShadowDialog.getLatestDialog();
        ((View) findText(alert.getWindow().getDecorView(), entry).getParent()).performClick();
        return alert;
    }

    /** The next screen the chat started, skipping the system's permission screen. */
    ShadowActivity.IntentForResult nextStarted() {
        // Robolectric queues each started-for-result screen, permission requests included. Those
        // are skipped until a real screen turns up, or until null when nothing else was started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /** Runs a picker screen the chat opened; it hands its choice back and closes. */
    <T extends Activity> T run(Class<T> screen) {
        // Takes the next queued screen, so a later nextStarted sees whatever the picker itself
        // starts.
        Intent intent = nextStarted().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Runs the picker with the chat's own intent so it gets the same extras; setup takes it to
        // resume, where it may already start a screen and finish.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits through await until an upload with this file name and kind exists and the thread's
     * last message lists its id. The uploads map is iterated under its own lock so the loop
     * doesn't race the server adding entries.
     */
    void awaitUploaded(final String fileName, final String kind) throws Exception {
        await(() -> {
            synchronized (server.messenger.uploads) {
                for (MessengerState.Upload upload : server.messenger.uploads.values()) {
                    if (upload.fileName.equals(fileName) && upload.kind.equals(kind)
                            && !bea.messages.isEmpty() && last().attachmentIds.contains(upload.id)) return true;
                }
            }
            return false;
        });
    }

    /** The camera app writes to the file that the provider's Uri names in the app's folder. */
    void camera(Uri output, String folder, int size) throws IOException {
        // Maps the Uri to the file the chat will read back: the Uri's last segment inside the
        // app's external folder for that media type.
        File target = new File(activity.getExternalFilesDir(folder), output.getLastPathSegment());
        // The folder must already exist, which shows the chat prepared it before starting the
        // camera.
        assertTrue(target.getParentFile().isDirectory());
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Fails when the thread has no messages; callers check for emptiness first or wait for a
     * message.
     */
    MessengerState.Message last() {
        return bea.messages.get(bea.messages.size() - 1);
    }

    @Test
    public void attachMenuShowsSevenEntriesAndAMissingPermissionIsAskedThenTheEntryRuns() {
        activity.findViewById(R.id.btnAttach).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof ChatAttachAlert && alert.isShowing());
        // Every entry title must appear as text somewhere in the dialog's view tree.
        for (String entry : new String[]{"Camera", "Gallery", "Video", "Music", "File", "Contact", "Location"}) {
            assertTrue(entry, findText(alert.getWindow().getDecorView(), entry) != null);
        }
        alert.dismiss();

        // READ_CONTACTS is not granted yet, so the tap asks for it with request code 5 instead of
        // opening the picker.
        attach("Contact");
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the chat starts nothing.
        assertNull(nextStarted());

        // The grant is recorded on the shadow before the granted result arrives, so any check the
        // chat makes agrees with the result.
        grant(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, nextStarted().intent.getAction());
    }

    @Test
    public void cameraPhotoAndVideoAreWrittenThroughTheFileProviderAndUploaded() throws Exception {
        // FileProvider keeps the folders it read for an earlier test's app.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // With both permissions granted, the photo request goes out with code 0 and an output Uri
        // under the app's provider authority.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        attach("Camera");
        ShadowActivity.IntentForResult photo = nextStarted();
        assertEquals(0, photo.requestCode);
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.valbevia.provider", output.getAuthority());
        String photoName = output.getLastPathSegment();
        // Acts as the camera app: it writes 2048 bytes where the Uri points, then returns OK with
        // no data intent, because the photo sits at the promised Uri.
        camera(output, Environment.DIRECTORY_PICTURES, 2048);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        awaitUploaded(photoName, "image");
        // The upload holds the whole file, all 2048 bytes, read back through the provider.
        assertEquals(2048, server.messenger.uploads.get(last().attachmentIds.get(0)).data.length);

        attach("Video");
        ShadowActivity.IntentForResult video = nextStarted();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals(2, video.requestCode);
        // The capture is capped at 1536 × 1024 × 1024 = 1,610,612,736 bytes.
        assertEquals(1536L * 1024 * 1024, video.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        Uri videoOutput = video.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        camera(videoOutput, Environment.DIRECTORY_MOVIES, 4096);
        // This time the result carries an empty intent; the chat still uploads the file at the
        // output Uri it asked for.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent());
        awaitUploaded(videoOutput.getLastPathSegment(), "video");
    }

    @Test
    public void aCameraResultWithoutItsFilePathShowsTheError() {
        // As after the chat was recreated while the camera app was open.
        for (int requestCode : new int[]{0, 2}) {
            // Cleared each round so the check reads this round's toast, not the last one.
            ShadowToast.reset();
            activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
            assertEquals(activity.getString(R.string.unsupported_attachment), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void galleryOpensTheSystemChooserAndUploadsThePickButNotACancelOrAnEmptyResult() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        attach("Gallery");
        assertTrue(run(PhotoAlbumPickerActivity.class).isFinishing());
        ShadowActivity.IntentForResult chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The call count taken before the results proves that neither a cancel nor an OK without
        // data reaches the server; the empty OK also shows the error toast.
        int calls = server.calls.size();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.unsupported_attachment), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls.size());

        File picked = file("beach.png", 3000);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Lets the main thread show the progress dialog for the upload before it is read back.
        ShadowLooper.idleMainLooper();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Uploading sharing file...", progress.getContentView().getText().toString());
        awaitUploaded("beach.png", "image");
    }

    @Test
    public void documentOpensTheSystemPickerAndUploadsACacheCopyOfAProviderFile() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Rows serves the authority of the Uri picked below. The file is stored under a name
        // unlike the display name, so the uploaded name must come from _display_name.
        Robolectric.setupContentProvider(Rows.class, "com.example.docs");
        Rows.file = file("stored-under-an-id", 5000);
        Rows.row("_display_name", "report.pdf");
        attach("File");
        run(DocumentSelectActivity.class);
        ShadowActivity.IntentForResult picker = nextStarted();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertEquals(21, picker.requestCode);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/document/7")));
        awaitUploaded("report.pdf", "file");
        // The provider's getType returns null, so application/pdf can only come from the .pdf
        // display name.
        assertEquals("application/pdf", server.messenger.uploads.get(last().attachmentIds.get(0)).contentType);
    }

    @Test
    public void eachPickedContactIsSentAsNameAndPhoneText() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        // Rows answers the contacts authority: two rows with one name and different numbers sit
        // behind the single picked Uri.
        Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        Rows.row("display_name", "Dana Weiss", "data1", "+1 555 0100");
        Rows.row("display_name", "Dana Weiss", "data1", "+1 555 0199");
        attach("Contact");
        ShadowActivity.IntentForResult picker = nextStarted();
        assertEquals(31, picker.requestCode);
        assertEquals("vnd.android.cursor.dir/phone_v2", picker.intent.getType());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/9")));
        // The thread already holds two messages, so four means one text per row; the two may
        // arrive in either order, so contains is used.
        await(() -> bea.messages.size() == 4);
        List<String> bodies = Arrays.asList(bea.messages.get(2).body, bea.messages.get(3).body);
        assertTrue(bodies.contains("Dana Weiss\n+1 555 0100"));
        assertTrue(bodies.contains("Dana Weiss\n+1 555 0199"));
    }

    @Test
    public void locationSendsTheStaticMapOfTheDevicesFixWithTheMapsLink() throws Exception {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // An enabled network provider with a fresh last-known fix gives the location screen
        // coordinates to read.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        attach("Location");
        LocationActivity location = run(LocationActivity.class);
        // The fix is shown with six decimals, so 48.8584 reads 48.858400.
        assertEquals("48.858400, 2.294500", ((TextView) location.findViewById(R.id.location_text)).getText().toString());
        location.findViewById(R.id.location_send).performClick();
        assertTrue(location.isFinishing());

        // Waits for the last message to carry an attachment, which is the map image.
        await(() -> !bea.messages.isEmpty() && !last().attachmentIds.isEmpty());
        // The body is the localized label, the six-decimal coordinates, and a link that uses the
        // raw values 48.8584,2.2945.
        assertEquals(activity.getString(R.string.location_my_location) + "\n48.858400, 2.294500\nhttps://maps.google.com?q=48.8584,2.2945", last().body);
        boolean mapFetched = false;
        for (StandInServer.Call call : server.calls) {
            // Any staticmap call centred on the fix counts; |= keeps a match once one is found.
            mapFetched |= call.hostPath.equals("maps.googleapis.com/maps/api/staticmap") && "48.8584,2.2945".equals(call.param("center"));
        }
        assertTrue(mapFetched);
        assertEquals("image", server.messenger.uploads.get(last().attachmentIds.get(0)).kind);
    }

    @Test
    public void smallFilesGoInOneRequestAndLargeOnesOneByOneEachSentWithItsIds() throws Exception {
        // Four text files of 10 to 40 bytes, plus one of 1536 × 1024 = 1,572,864 bytes.
        ArrayList<File> files = new ArrayList<>(Arrays.asList(file("a.txt", 10), file("b.txt", 20), file("c.txt", 30), file("d.txt", 40), file("big.bin", 1536 * 1024)));
        // Posting the selection event starts the send directly, without the menu or a picker.
        EventBus.getDefault().post(new ObserverEvent.FileSelectActivityDelegate("file", files));
        // Each file comes back as its own message, the small ones added within a millisecond too.
        await(() -> bea.messages.size() == 7);

        List<Integer> partsPerRequest = new ArrayList<>();
        for (StandInServer.Call call : server.calls) {
            if (call.hostPath.equals("upload.messenger.com/ajax/mercury/upload.php")) partsPerRequest.add(call.parts.size());
        }
        // Exactly two upload requests: one carries the four small files as four parts, the other
        // carries the large file alone.
        assertEquals(2, partsPerRequest.size());
        assertTrue(partsPerRequest.contains(4) && partsPerRequest.contains(1));
        Map<String, Integer> sizes = new LinkedHashMap<>();
        // Messages 2 to 6 are the five new ones after the two the thread already had; each one's
        // first attachment gives that file's uploaded size.
        for (MessengerState.Message message : bea.messages.subList(2, 7)) {
            MessengerState.Upload upload = server.messenger.uploads.get(message.attachmentIds.get(0));
            sizes.put(upload.fileName, upload.data.length);
        }
        assertEquals(Integer.valueOf(10), sizes.get("a.txt"));
        assertEquals(Integer.valueOf(20), sizes.get("b.txt"));
        assertEquals(Integer.valueOf(40), sizes.get("d.txt"));
        assertEquals(Integer.valueOf(1536 * 1024), sizes.get("big.bin"));
    }
}
