/*
 * Schedules local notifications from Unity through AlarmManager and posts them when the alarm
 * fires. RegistLocalNotification turns a slash-separated year/month/day/hour/minute string into a
 * Calendar time. It packs the title, message, id, key and ARGB colour into an Intent aimed back at
 * this receiver, and onReceive reads those extras to build the notification. The numeric push id
 * serves as both PendingIntent request code and notification id, which lets
 * RemoveLocalNotification cancel by id alone. The scheduling calls go through
 * UnityPlayer.currentActivity, so they need a live Unity activity.
 */
package com.sollavex.androidLocalPush;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.List;

public class AlarmReceive extends BroadcastReceiver {

		
	/**
	 * Checks only the first running-process entry: true when it is this package at foreground
	 * importance, false for an empty list.
	 */
	public static boolean isRunningProcess( Context context, String packageName)
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List< ActivityManager.RunningAppProcessInfo > procInfos = manager.getRunningAppProcesses();
	    if(procInfos.isEmpty())
	        return false;
	    return ((procInfos.get(0).processName.equals(packageName)) && (procInfos.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
	}
	
	public void CancelAll()
	{
		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Clears notifications already shown; scheduled alarms stay set and will still post later.
		nm.cancelAll();
		
	}
	
	public void RegistLocalNotification( String pushId, String notificationKey, String title, String content, String date
											, int alpha, int red, int green, int blue )
	{
		Calendar c = Calendar.getInstance();
		
		Log.d("sollavex_push", date) ;
		
		// Needs at least five integer fields; fewer throws ArrayIndexOutOfBoundsException, and
		// non-numeric text throws NumberFormatException.
		String[] arrDate = date.split("/");
		
		c.set(Calendar.YEAR, Integer.parseInt(arrDate[0]) );
		// The input month is 1-based and Calendar months are 0-based, so "3" becomes index 2.
		c.set(Calendar.MONTH, Integer.parseInt(arrDate[1])-1 );
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arrDate[2]) );
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrDate[3]) );
		c.set(Calendar.MINUTE, Integer.parseInt(arrDate[4]) );
		// Seconds and milliseconds are zeroed so the alarm fires at the start of the minute
		// instead of inheriting them from the current time.
		c.set(Calendar.SECOND, 0) ;			
		c.set(Calendar.MILLISECOND, 0) ;	
	
		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceive.class );

		intent.putExtra("Title", title); 
		intent.putExtra("Message", content); 	
		// pushId must parse as an int; it is the PendingIntent request code and later the
		// notification id, so one id keeps at most one pending alarm.
		intent.putExtra("PushId", Integer.parseInt(pushId) );	
		intent.putExtra("NotificationKey", notificationKey);
		intent.putExtra("Alpha", alpha);
		intent.putExtra("Red", red);
		intent.putExtra("Green", green);
		intent.putExtra("Blue", blue);
	
	    AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE) ;
	    // PendingIntent matching ignores extras, so cancelling with the same request code first
	    // replaces any earlier alarm for this id.
	    am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, Integer.parseInt(pushId), intent,  PendingIntent.FLAG_UPDATE_CURRENT));
	    // RTC does not wake a sleeping device; a time already past fires at once.
	    am.set(AlarmManager.RTC, c.getTimeInMillis(), PendingIntent.getBroadcast(UnityPlayer.currentActivity, Integer.parseInt(pushId), intent, PendingIntent.FLAG_UPDATE_CURRENT));
	    
	}
	
	public void RemoveLocalNotification( String pushId )
	{
		// An Intent without extras still matches the registered one, since only component and
		// request code are compared.
		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceive.class );
		
	    AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE) ;
	    am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, Integer.parseInt(pushId), intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}	
		
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// While the app is in the foreground the alarm is only logged and no notification is
		// posted.
		if (isRunningProcess(context, context.getPackageName()))
		{
			Log.d("sollavex_push", "App is Running");
		}
		else
		{		
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			Intent actIntent =  new Intent (context, UnityPlayerActivity.class );
		
	        Log.d("FTS_Push","Push ID : " + intent.getIntExtra("PushId", 0) );
	        actIntent.putExtra("PushId", intent.getIntExtra("PushId", 0) ) ;
	        
	        Log.d("FTS_Push","Notification Key" + intent.getStringExtra("NotificationKey") );
	        actIntent.putExtra("NotificationKey", intent.getStringExtra("NotificationKey") ) ;
	        
	        
			
			// 푸쉬가 열렸을때는 Activity가 열리게 한다.
			PendingIntent pending = PendingIntent.getActivity(context, intent.getIntExtra("PushId", 0), actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int icon_app_id;
			
			// getIdentifier returns 0 when the named drawable does not exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				icon_app_id = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName() );
			}
			else 
			{
				icon_app_id = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName() );
			}
		
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setTicker(intent.getStringExtra("Message"))
				.setContentTitle(intent.getStringExtra("Title"))
				.setContentText(intent.getStringExtra("Message"))
				.setSmallIcon( icon_app_id ) 
				.setColor( Color.argb(intent.getIntExtra("Alpha", 255), intent.getIntExtra("Red", 128)
					,intent.getIntExtra("Green", 128), intent.getIntExtra("Blue", 128)) )
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pending)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND);
			
			// Posting with an id already shown replaces that notification; a missing PushId extra
			// falls back to 0.
			nm.notify( intent.getIntExtra("PushId", 0), builder.build());
		}
	}
}
