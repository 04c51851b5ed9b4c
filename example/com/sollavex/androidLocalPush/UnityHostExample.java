// The start: the Unity host's part under Robolectric. Calls the plug-in with the -D inputs, fires the
// alarms with the app in the background, prints the notifications shown, then calls CancelAll.
package com.sollavex.androidLocalPush;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Both helpers act only on the shadow system services, so nothing runs on a device and the 2030
 * alarm dates are reached at once instead of waited for.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/** Sets the app's importance, then fires the due alarms. */
	static void fireDueAlarms(Context context, int importance)
	{
		// Only this app's package is reported as running, with the given importance; the tests use
		// IMPORTANCE_CACHED to get notifications shown and IMPORTANCE_FOREGROUND to get none.
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
		app.importance = importance;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// fireAlarm takes the alarm off the schedule, which lets this loop end; alarms fire in
		// trigger-time order, whatever the clock says.
		while (alarms.peekNextScheduledAlarm() != null)
		{
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		}
		// Firing only sends the PendingIntents; receivers run when the main looper is drained
		// here, so notifications exist only after this line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run()
	{
		// setup() runs onCreate, which sets UnityPlayer.currentActivity before the next line reads
		// it.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		AlarmReceive plugin = new AlarmReceive();
		for (String id : System.getProperty("ids", "1,2").split(","))
		{
			// Each id gets key plus id (id 2 gives key2); the date reads
			// year/month/day/hour/minute, and the colour bytes 255,255,128,0 print as #FFFF8000.
			plugin.RegistLocalNotification(id, "key" + id, System.getProperty("title", "Title"), System.getProperty("message", "Message")
				, System.getProperty("date", "2030/1/1/9/0"), 255, 255, 128, 0);
		}
		if (System.getProperty("remove") != null)
		{
			// Removal comes before firing, so the removed id never shows in the printout.
			plugin.RemoveLocalNotification(System.getProperty("remove"));
		}
		fireDueAlarms(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : nm.getActiveNotifications())
		{
			Notification notification = shown.getNotification();
			System.out.printf("notification %d: %s / %s, colour #%08X; a tap opens with %s%n", shown.getId(), notification.extras.getString(Notification.EXTRA_TITLE)
				, notification.extras.getString(Notification.EXTRA_TEXT), notification.color, shadowOf(notification.contentIntent).getSavedIntent().getExtras());
		}
		// CancelAll runs after printing; the next line should then report 0 shown.
		plugin.CancelAll();
		System.out.println("after CancelAll: " + nm.getActiveNotifications().length + " shown");
	}
}
