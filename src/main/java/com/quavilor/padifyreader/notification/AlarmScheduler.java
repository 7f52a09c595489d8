package com.quavilor.padifyreader.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavilor.padifyreader.util.DateHelpers;
import com.quavilor.padifyreader.util.MyLog;

import java.util.Date;

/**
 * This class schedules alarm for NotificationService.
 *
 */
public class AlarmScheduler {

    public static final String TAG = "NotificationScheduler";

    private static final int TIME_FROM = 1;
    private static final int TIME_TO = 11;

    private static final long REPEAT_INTERVAL = AlarmManager.INTERVAL_DAY;

    /**
     * Schedules a daily alarm at the next update time between {@link #TIME_FROM} and {@link #TIME_TO}.
     *
     * @param context of app
     */
    public static void schedule(Context context) {
        // Cancelling first means a repeat call replaces the alarm rather than leaving a second
        // schedule behind.
        stop(context); // let's first stop existing alarm

        // The first trigger falls in the TIME_FROM to TIME_TO window; later triggers repeat one
        // day apart from that first time.
        Date date = DateHelpers.getNextUpdateTime(TIME_FROM, TIME_TO);
        PendingIntent pendingIntent = getPendingIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the check runs even while
        // asleep.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), REPEAT_INTERVAL, pendingIntent);

		MyLog.d(TAG, "alarm is NOT set | setting it for: " + date.toGMTString());
    }

    /**
     * Stops existing alarm.
     *
     * @param context of app
     */
    public static void stop(Context context) {
        PendingIntent pendingIntent = getPendingIntent(context);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both the alarm and the PendingIntent itself are cancelled, so a later lookup with
        // FLAG_NO_CREATE finds nothing.
        manager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Helper method for creating the {@link PendingIntent} that targets {@link AlarmReceiver}
     *
     * @param context of app
     * @return {@link PendingIntent} for {@link AlarmReceiver}
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_ALARM_RECEIVED);
        // The request code and action must match in every lookup, otherwise cancel and
        // isAlreadySet would refer to a different PendingIntent.
        return PendingIntent.getBroadcast(context,
                AlarmReceiver.REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checks if the alarm is already scheduled.
     */
    private static boolean isAlreadySet(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_ALARM_RECEIVED);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the null test
        // tells whether an alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                AlarmReceiver.REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent != null;
    }

    /**
     * Every caller gates on this, and it always returns true here.
     */
    public static boolean isEnabled() {
        return true;
    }
}
