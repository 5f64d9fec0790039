/*
 * Drives the settings screen under Robolectric by clicking its rows, then checks what each click
 * leaves behind: values in the shared AppPreferences singleton, the screen's own views, posted
 * notifications, scheduled alarms, started or stopped services and started activities. The test
 * object registers itself on the default EventBus in setUp and unregisters in tearDown, so the two
 * subscriber methods collect text-size and text-style events into a list that the font test reads
 * by position. Small helpers open the screen, click a view and drain the main looper, pick an
 * entry from the newest dialog's list, and run the PIN screen so its result code is handed back to
 * the settings screen.
 */
package com.valbevia.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.receiver.BootCompletedIntentReceiver;
import com.valbevia.services.FastServerConnection;
import com.valbevia.services.ReadRssService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Same singleton the screen reads and writes: a value set here before open() is what the
     * screen starts from, and what a click stores is read back here.
     */
    final AppPreferences prefs = AppPreferences.INSTANCE;
    /**
     * Filled in arrival order by the two subscribers; the font test relies on index 0 holding the
     * size event and index 1 the style event.
     */
    final List<Object> events = new ArrayList<>();

    /**
     * Called by the bus for each posted size event, but only while this object is registered, that
     * is between setUp and tearDown.
     */
    @Subscribe
    public void onEvent(UiEvent.UpdateTextSizeEvent event) {
        events.add(event);
    }

    /**
     * Same as the size subscriber, for style events; both append to the one list, so their order
     * in it is their posting order.
     */
    @Subscribe
    public void onEvent(UiEvent.UpdateTextStyleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // The receiver keeps the AlarmManager of the first app; each test has its own.
        BootCompletedIntentReceiver.mgr = null;
        // Registration happens before any test opens the screen, so events posted while the screen
        // starts up or handles a click reach the list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is a single shared instance, so without this a finished test object
        // would keep collecting events from later tests.
        EventBus.getDefault().unregister(this);
    }

    SettingsActivity open() {
        // setup() takes the screen through create, start and resume, so views are bound and
        // resume-time checks, such as switching off a lock that has no code, have already run.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Click handlers may post work to the main looper; idling runs that work so the caller's
        // assertions see its effects.
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestDialog() {
        // Fails the test unless the newest dialog is still showing, so a dismissed dialog from an
        // earlier click is never used by mistake.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(int position) {
        ListView list = latestDialog().getListView();
        // The row view is built from the adapter so the click has a real child view; the position
        // is passed as both position and id, so the list listener sees the same index whichever it
        // reads.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchRowsFlipTheirSettings() {
        SettingsActivity activity = open();

        click(activity, R.id.pref_open_links);
        assertFalse(prefs.isAllowInside());
        assertFalse(activity.cBoxOpenLinks.isChecked());
        // The sounds check box is clicked directly rather than through a row id, and the stored
        // sounds flag follows it to false.
        activity.cBoxGeneralSounds.performClick();
        assertFalse(prefs.isEnableNotificationsSounds());

        click(activity, R.id.pref_quickbar);
        assertTrue(prefs.isQuicbar());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning the quick bar on posts exactly one notification through the screen's
        // NotificationManager; the second click on the same row removes it, leaving none.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        click(activity, R.id.pref_quickbar);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void fontSizeAndStyleListsStoreTheChoiceAndTellTheScreens() {
        // Stored before open() so the font row's value text is built from index 3 while the screen
        // is created.
        prefs.setFontSize(3);
        SettingsActivity activity = open();
        assertEquals("Extra large", activity.tvValueFonts.getText().toString());

        click(activity, R.id.pref_fonts_size);
        // The size list has four entries, indices 0 to 3; choosing index 2 stores 2, relabels the
        // row and posts one size event.
        assertEquals(4, latestDialog().getListView().getCount());
        choose(2);
        assertEquals(2, prefs.getFontSize());
        assertEquals("Large", activity.tvValueFonts.getText().toString());
        assertTrue(events.get(0) instanceof UiEvent.UpdateTextSizeEvent);

        click(activity, R.id.pref_fonts_style);
        choose(3);
        assertEquals(3, prefs.getFontStyle());
        assertEquals("Monospace", activity.tvValueFontsStyle.getText().toString());
        assertTrue(events.get(1) instanceof UiEvent.UpdateTextStyleEvent);

        // Picking the current entry again changes nothing and tells nobody.
        click(activity, R.id.pref_fonts_style);
        choose(3);
        assertEquals(2, events.size());
    }

    /** Runs the PIN screen the row started, enters the codes, and hands its result back. */
    static CustomPinActivity pin(SettingsActivity activity, ShadowActivity.IntentForResult request, String... codes) {
        // Each call builds a fresh PIN activity from the same request intent, so nothing typed in
        // an earlier call, such as a first code awaiting confirmation, carries over.
        CustomPinActivity pin = Robolectric.buildActivity(CustomPinActivity.class, request.intent).setup().get();
        // Codes are entered one after another; when setting a PIN the first is the new code and
        // the second its confirmation, as the enable steps below show.
        for (String code : codes) {
            ((EditText) pin.findViewById(R.id.pin_code)).setText(code);
            pin.findViewById(R.id.pin_confirm).performClick();
        }
        // Whatever result code the PIN screen holds at this point is delivered to the settings
        // screen with no data intent, so rejected attempts reach it too.
        shadowOf(activity).receiveResult(request.intent, shadowOf(pin).getResultCode(), null);
        return pin;
    }

    static String pinError(CustomPinActivity pin) {
        TextView error = (TextView) pin.findViewById(R.id.pin_error);
        // Returns null while the error view is hidden, so a caller can tell "no error" apart from
        // an empty message.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void lockRowSetsThenDisablesThePin() {
        SettingsActivity activity = open();

        click(activity, R.id.pref_lock);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        // With no lock on, the row asks the PIN screen for type 0; once a lock is set, the next
        // click asks for type 1 and the screen then checks against the stored code.
        assertEquals(0, enable.intent.getIntExtra("type", -1));
        // "12" fails the length check; the mismatched pair 1234/4321 keeps the PIN screen open and
        // leaves the lock off.
        CustomPinActivity pin = pin(activity, enable, "12");
        assertEquals(pin.getString(R.string.pin_too_short), pinError(pin));
        pin = pin(activity, enable, "1234", "4321");
        assertEquals(pin.getString(R.string.pin_mismatch), pinError(pin));
        assertFalse(pin.isFinishing());
        assertFalse(prefs.isLockSecurity());
        // Only a matching pair stores the code and turns the lock on, which also checks the lock
        // box.
        pin(activity, enable, "1234", "1234");
        assertEquals("1234", prefs.getLockSecurityCode());
        assertTrue(prefs.isLockSecurity());
        assertTrue(activity.cBoxLock.isChecked());

        click(activity, R.id.pref_lock);
        ShadowActivity.IntentForResult disable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, disable.intent.getIntExtra("type", -1));
        // A wrong code shows an error and leaves the lock on; the stored 1234 turns it off and
        // unchecks the box.
        pin = pin(activity, disable, "9999");
        assertEquals(pin.getString(R.string.pin_wrong), pinError(pin));
        assertTrue(prefs.isLockSecurity());
        pin(activity, disable, "1234");
        assertFalse(prefs.isLockSecurity());
        assertFalse(activity.cBoxLock.isChecked());
    }

    @Test
    public void lockWithoutAStoredCodeIsSwitchedOffOnResume() {
        // The lock flag is set with no code stored, so once the screen has resumed both the flag
        // and its check box read false.
        prefs.setLockSecurity(true);
        SettingsActivity activity = open();
        assertFalse(prefs.isLockSecurity());
        assertFalse(activity.cBoxLock.isChecked());
    }

    @Test
    public void notificationSwitchesStartOrStopTheReaderAndTellTheServer() {
        // Taken from the application context, where the alarms the screen schedules or cancels are
        // recorded.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        SettingsActivity activity = open();

        // General off while messages stay on: the reader keeps running.
        click(activity, R.id.pref_general_notification);
        assertFalse(activity.cBoxGeneralNotifications.isChecked());
        assertEquals(View.GONE, activity.lnNotificationSounds.getVisibility());
        assertEquals(View.VISIBLE, activity.lnSyncNotifications.getVisibility());
        // Each notification switch change sends one settings update to the server service.
        assertSettingsSent(activity);
        // Nothing is stopped yet, because message notifications are still on.
        assertNull(shadowOf(activity).getNextStoppedService());

        // Both off: the reader stops and its alarm is cancelled.
        click(activity, R.id.pref_message_notifications);
        assertFalse(prefs.isEnableMessages());
        assertEquals(View.GONE, activity.lnSyncNotifications.getVisibility());
        assertEquals(ReadRssService.class.getName(), name(shadowOf(activity).getNextStoppedService()));
        // Cancelling the reader's alarm leaves no scheduled alarm at all.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertSettingsSent(activity);

        // General on again: the reader starts and repeats at the stored interval.
        click(activity, R.id.pref_general_notification);
        assertEquals(ReadRssService.class.getName(), name(shadowOf(activity).getNextStartedService()));
        // The repeat interval read back from the alarm here is 300000 ms.
        assertEquals(300000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertSettingsSent(activity);
    }

    static void assertSettingsSent(Activity activity) {
        // Consumes the next entry of the started-service queue, so any service started earlier
        // must already be taken, as the reader check does just before the last call in the
        // notification test.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FastServerConnection.class.getName(), name(service));
        assertEquals("update_settings_action", service.getAction());
    }

    static String name(Intent intent) {
        // Only works for explicit intents; an intent without a component would throw here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void ringtoneAndSyncRowsStoreTheirChoice() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Position 4 is stored before opening, so the sync row first shows the one-hour label.
        prefs.setIntervalNotificationsPosition(4);
        SettingsActivity activity = open();

        click(activity, R.id.pref_general_ringtone);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Delivering RESULT_OK with the picked URI makes the screen store that URI in string form.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getNotificationRingtone());
        assertEquals("Check for new notifications every 1 hour", activity.tvValueSync.getText().toString());

        click(activity, R.id.pref_sync_notifications);
        // Choosing position 2 stores the position and its interval of 900000 ms, relabels the row
        // as 15 minutes, and restarts the reader with an alarm at that interval.
        choose(2);
        assertEquals(2, prefs.getIntervalNotificationsPosition());
        assertEquals(900000L, prefs.getIntervalNotifications());
        assertEquals("Check for new notifications every 15 minutes", activity.tvValueSync.getText().toString());
        assertEquals(ReadRssService.class.getName(), name(shadowOf(activity).getNextStartedService()));
        assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void backgroundAboutAndReviewRowsOpenTheirScreens() {
        SettingsActivity activity = open();
        click(activity, R.id.pref_chat_background);
        assertEquals(WallpapersActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));

        click(activity, R.id.pref_about_apps);
        TextView message = (TextView) latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("ValbeVia"));

        click(activity, R.id.pref_write_review);
        // The review row shows a thank-you toast and opens the get_app_store string as a VIEW
        // intent.
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.get_app_store), store.getDataString());
    }

    @Test
    public void logoutAfterYesClearsTheSessionAndOpensLogin() {
        // Cookie, user id, push flag and a web view cookie are all set first, so the test can see
        // that logout clears each one.
        AppSession.CURRENT.setCookie("c_user=1000; xs=1");
        AppSession.CURRENT.setUserId("1000");
        prefs.setRegisterPushUserSucceed(true);
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1000");
        SettingsActivity activity = open();

        click(activity, R.id.pref_logout);
        // Logout runs only after the positive button; the looper is idled so posted work finishes
        // before the checks.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FastServerConnection.class.getName(), service.getComponent().getClassName());
        assertEquals("update_logout_action", service.getAction());
        // The user id set above travels to the server service in the facebookId extra.
        assertEquals("1000", service.getStringExtra("facebookId"));
        assertFalse(prefs.isRegisterPushUserSucceed());
        assertNull(AppSession.CURRENT.getCookie());
        assertNull(AppSession.CURRENT.getUserId());
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        // Logout also stops the reader service, finishes the screen and starts the login screen.
        assertEquals(ReadRssService.class.getName(), name(shadowOf(activity).getNextStoppedService()));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }
}
