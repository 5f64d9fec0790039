/*
 * Checks BootCompletedIntentReceiver using Robolectric's shadow alarm manager and its record of
 * started services. A boot broadcast must start ReadRssService and schedule a repeating
 * ELAPSED_REALTIME alarm that reruns it, and scheduleAlarms and cancelAlarm must then leave no
 * alarm pending. The second test checks that other broadcasts only start the service, and that a
 * boot with both notification kinds off does nothing. Each test starts with the receiver's static
 * mgr cleared.
 */
package com.valbevia.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valbevia.preferences.AppPreferences;
import com.valbevia.services.ReadRssService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedIntentReceiverTest {

    Application app;
    AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A static field keeps its value across tests in the same JVM, so it is cleared here to
        // stop an AlarmManager from an earlier test's application carrying over.
        BootCompletedIntentReceiver.mgr = null;
    }

    @Test
    public void bootStartsTheCheckAndRepeatsItAtTheStoredIntervalUntilCancelled() {
        // Only notifications are turned off here, yet the boot is still expected to start the
        // service and schedule the alarm. The second test turns messages off as well and expects
        // nothing to run.
        AppPreferences.INSTANCE.setEnableNotifications(false);
        AppPreferences.INSTANCE.setIntervalNotifications(15 * 60 * 1000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(ReadRssService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // 5000 is the expected first trigger time, in elapsed-realtime milliseconds. The interval
        // must equal the 15-minute value stored above, 900000 ms.
        assertEquals(5000, alarm.getTriggerAtMs());
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(ReadRssService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Called with true, scheduleAlarms is expected to remove the pending alarm. The call with
        // false followed by cancelAlarm must also end with no alarm pending.
        BootCompletedIntentReceiver.scheduleAlarms(app, true);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        BootCompletedIntentReceiver.scheduleAlarms(app, false);
        BootCompletedIntentReceiver.cancelAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void otherBroadcastsOnlyStartTheCheckAndNothingRunsWithBothKindsOff() {
        // Calls onReceive directly, so the broadcast does not go through the manifest's intent
        // filter.
        new BootCompletedIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(ReadRssService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        AppPreferences.INSTANCE.setEnableNotifications(false);
        AppPreferences.INSTANCE.setEnableMessages(false);
        new BootCompletedIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
