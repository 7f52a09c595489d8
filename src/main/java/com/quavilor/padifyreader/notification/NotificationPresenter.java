/*
 * Posts a single notification that opens CarouselActivity when tapped and is cleared once tapped.
 */
package com.quavilor.padifyreader.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavilor.padifyreader.R;
import com.quavilor.padifyreader.activity.CarouselActivity;

/**
 * Shows the notifications of the daily new-issue check.
 */
public class NotificationPresenter {

    /**
     * A fixed id, so a second post replaces the notification on show instead of adding another.
     */
    private static final int NOTIFICATION_ID_NEW_ISSUE = 1;

    /**
     * Posts a notification that opens the carousel.
     */
    public static void showNotificationOnNewIssueAvailable(Context context) {
        Intent intent = new Intent(context, CarouselActivity.class);
        // NEW_TASK lets the activity start from a context that isn't an activity; CLEAR_TOP
        // removes activities above an existing carousel.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it each
        // time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("A new issue is available")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID_NEW_ISSUE, notification);
    }
}
