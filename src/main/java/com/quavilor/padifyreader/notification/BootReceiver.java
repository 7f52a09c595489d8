package com.quavilor.padifyreader.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilor.padifyreader.util.MyLog;

/**
 * This broadcast receiver is invoked after the device has booted and reschedules the alarm
 * for {@link NotificationService}.
 *
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.d(TAG, "onReceive");

        if (AlarmScheduler.isEnabled()) {
            // Alarms do not survive a reboot, so the daily schedule is set up again after boot.
            AlarmScheduler.schedule(context);
        }
    }
}
