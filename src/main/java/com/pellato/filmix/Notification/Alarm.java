/*
 * Schedules a repeating broadcast to NotificationReceiver, which checks stored series for new
 * episodes.
 */
package com.pellato.filmix.Notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Alarm {
    public static void Start(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at once and then every 60 000 ms, waking the device. The fixed request code 0
        // makes a repeat call replace this alarm rather than add a second one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60*1000, pi);
    }
}
