/*
 * Checks the plug-in's scheduling and delivery: each test registers notifications through
 * AlarmReceive, then either inspects the shadow AlarmManager's schedule or fires the due alarms
 * with a chosen app importance and inspects what the shadow NotificationManager shows. setUp must
 * create the Unity activity first, since the test reads its Context from
 * UnityPlayer.currentActivity. JUnit builds a new instance, and so a new plugin, for each test.
 */
package com.sollavex.androidLocalPush;

import static com.sollavex.androidLocalPush.UnityHostExample.fireDueAlarms;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiveTest
{
	private final AlarmReceive plugin = new AlarmReceive();
	private Context context;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;

	@Before
	public void setUp()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		context = UnityPlayer.currentActivity.getApplicationContext();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void regist(int id)
	{
		// Id n gets key kn, title Tn, message Mn, the time 03:0n on 2 Jan 2030 and the colour
		// argb(255, n, 20, 30), so each id's values can be told apart.
		plugin.RegistLocalNotification(String.valueOf(id), "k" + id, "T" + id, "M" + id, "2030/1/2/3/" + id, 255, id, 20, 30);
	}

	@Test
	public void scheduleSetsRtcAlarmAtLocalTimeAndReplacesSameId()
	{
		regist(7);
		// Registering id 7 again with a new date must leave one alarm at the new time, so a same
		// id replaces the earlier alarm.
		plugin.RegistLocalNotification("7", "k", "T", "M", "2031/3/5/14/30", 255, 0, 0, 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The expected time uses the default time zone, so the date text is local time; 3 maps to
		// MARCH, so months count from 1.
		assertEquals(new GregorianCalendar(2031, Calendar.MARCH, 5, 14, 30).getTimeInMillis(), alarm.triggerAtTime);
	}

	@Test
	public void removeCancelsOnlyThatId()
	{
		regist(1);
		regist(2);
		plugin.RemoveLocalNotification("1");
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The PendingIntent's saved intent carries PushId as an int; getting 2 shows id 1's alarm
		// was the one removed.
		assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("PushId", 0));
	}

	@Test
	public void deliverInBackgroundShowsEachNotificationOpeningItsOwnIds()
	{
		regist(1);
		regist(2);
		fireDueAlarms(context, RunningAppProcessInfo.IMPORTANCE_CACHED);
		assertEquals(2, shown.size());
		for (int id = 1; id <= 2; id++)
		{
			// The posted notification id equals the numeric PushId.
			Notification notification = shown.getNotification(id);
			assertEquals("T" + id, notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("M" + id, notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(Color.argb(255, id, 20, 30), notification.color);
			assertEquals("push_icon", context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
			// Masking tests only the auto-cancel bit, so other flags may also be set.
			assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
			// A tap must open UnityPlayerActivity carrying the same id and key the notification
			// was registered with.
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(id, tap.getIntExtra("PushId", 0));
			assertEquals("k" + id, tap.getStringExtra("NotificationKey"));
		}
	}

	@Test
	public void deliverInForegroundShowsNothing()
	{
		regist(1);
		// In the foreground the alarm still fires, but nothing may be posted.
		fireDueAlarms(context, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		assertEquals(0, shown.size());
	}

	@Test
	public void cancelAllRemovesShownNotifications()
	{
		regist(1);
		fireDueAlarms(context, RunningAppProcessInfo.IMPORTANCE_CACHED);
		assertEquals(1, shown.size());
		// CancelAll must also clear notifications already shown, not only pending alarms.
		plugin.CancelAll();
		assertEquals(0, shown.size());
	}
}
