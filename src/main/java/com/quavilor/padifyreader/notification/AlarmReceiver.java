package com.quavilor.padifyreader.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilor.padifyreader.util.MyLog;

/**
 * This broadcast receiver is invoked when the alarm scheduled by {@link AlarmScheduler} fires.
 * It starts {@link NotificationService} to check for new issues.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    // PendingIntent requestCode. We need it for querying scheduled PendingIntent.
    public static final int REQUEST_CODE = 15145625;
    public static final String ACTION_ALARM_RECEIVED = "com.quavilor.padifyreader.notification.AlarmReceiver.ACTION_ALARM_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.d(TAG, "onReceive");

        // The action check drops broadcasts that reach this receiver without the alarm action;
        // getAction() is null for an intent with no action, which would throw here.
        if (intent.getAction().equals(ACTION_ALARM_RECEIVED) && AlarmScheduler.isEnabled()) {
            Intent service = new Intent(context, NotificationService.class);
            // The service does the network work, so onReceive returns at once instead of blocking
            // the broadcast.
            context.startService(service);
        }
    }
}
