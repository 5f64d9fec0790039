/*
 * Keeps a repeating alarm that starts ReadRssService at the interval stored in AppPreferences, and
 * starts that service directly whenever this receiver fires. Both static methods build the same
 * PendingIntent, with the same request code and service component, so cancelAlarm and
 * scheduleAlarms address one alarm. The AlarmManager is fetched once and cached in a shared static
 * field.
 */
package com.valbevia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbevia.ValbeViaApp;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.services.ReadRssService;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

	public static AlarmManager mgr;
	public static final int requestCode = 1002;

	public BootCompletedIntentReceiver() {

	}

	public static void cancelAlarm(Context context) {
		PendingIntent pi = PendingIntent.getService(context, requestCode,
				new Intent(context, ReadRssService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (mgr == null) {
			mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		mgr.cancel(pi);
	}

	public static void scheduleAlarms(Context context, boolean force) {
		if (mgr == null) {
			mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		PendingIntent pi = PendingIntent.getService(context, requestCode,
				new Intent(context, ReadRssService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// This parses as force || (both off). So force=true cancels the alarm even when features
		// are enabled, and the alarm repeats only when force is false and notifications or
		// messages are on.
		if (force || !AppPreferences.INSTANCE.isEnableNotifications()
				&& !AppPreferences.INSTANCE.isEnableMessages()) {
			mgr.cancel(pi);
		} else {
			long interval = AppPreferences.INSTANCE.getIntervalNotifications();
			// The first trigger is 5000 ms of uptime after boot, so when scheduled later than that
			// it fires at once and then every interval milliseconds, without waking a sleeping
			// device.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 5000,
					interval, pi);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = ValbeViaApp.getContext();
		Intent serviceIntent = new Intent(appContext, ReadRssService.class);

		if (AppPreferences.INSTANCE.isEnableMessages()
				|| AppPreferences.INSTANCE.isEnableNotifications())
			appContext.startService(serviceIntent);

		// Only the boot broadcast re-arms the alarm; any other broadcast only starts the service.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			scheduleAlarms(appContext, false);
		}
	}

}
