/*
 * Drives the daily new-issue check end to end under Robolectric. A boot broadcast schedules a
 * repeating alarm, and firing that alarm's PendingIntent reaches AlarmReceiver, which starts
 * NotificationService. The host then runs that service, and it downloads the feed from the stored
 * local_feed_url. Tests seed the stored feed and its address through PersistanceManager before
 * runDailyCheck. They then count posted notifications and read the next started service to see
 * which issue went to AssetDownloadService. Result code 6 on the app's result receiver carries the
 * feed list sent while the carousel is closed.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.notification.AlarmReceiver;
import com.quavilor.padifyreader.notification.NotificationService;
import com.quavilor.padifyreader.service.AssetDownloadService;
import com.quavilor.padifyreader.service.AssetResultReceiver;
import com.quavilor.padifyreader.start.Host;
import com.quavilor.padifyreader.util.PersistanceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J13: the daily alarm looks for new issues.
 */
public class DailyCheckTest extends AppHarness {

    /**
     * A stored feed with a single issue, so a served feed that also lists a later issue is what
     * the check treats as new.
     */
    private static final String STORED_FEED = "{\"publications\":[{\"id\":\"issue-2026-11\",\"uuid\":\"" + FREE + "\",\"DCIssued\":\"2026-11-01\"}]}";

    /**
     * Robolectric's shadow of the real AlarmManager, which exposes the scheduled alarms so a test
     * need not wait for them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Counts every notification posted so far, read from the shadow NotificationManager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /**
     * Boot sets the alarm, the alarm fires, and the host runs the service it starts until the
     * feed download has been handled.
     */
    private void runDailyCheck() throws Exception {
        // The boot broadcast is limited to this package, so only the app's own receivers get it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        // Sending the scheduled PendingIntent fires the alarm now instead of at its trigger time.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        // Robolectric records started services without running them, so the host runs them
        // explicitly.
        Host.runStartedServices(app);
        CountDownLatch downloaded = new CountDownLatch(1);
        // Queuing a countdown on AsyncTask's serial executor and waiting for it ensures that tasks
        // queued before it, such as the feed download, have finished; the ten-second limit keeps a
        // stuck task from hanging the test.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        downloaded.await(10, TimeUnit.SECONDS);
        // A final idle delivers results the finished task posted back to the main looper.
        idle();
    }

    @Test
    public void bootSetsTheAlarmForTomorrowBetween1And11RepeatingDaily() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_YEAR is compared with now plus one day; Calendar.add rolls the month or year
        // over, so this also holds at a month end.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // The hour must lie in [1, 11): for example, 10:59 passes and 11:00 fails.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 1 && at.get(Calendar.HOUR_OF_DAY) < 11);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    }

    @Test
    public void onlyTheAlarmsActionStartsTheCheck() {
        // An explicit intent to AlarmReceiver with a foreign action must start nothing, so the
        // receiver acts only on its own action.
        app.sendBroadcast(new Intent("another.action").setClass(app, AlarmReceiver.class));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Here the receiver is reached by package and action alone, through its intent filter.
        app.sendBroadcast(new Intent(AlarmReceiver.ACTION_ALARM_RECEIVED).setPackage(app.getPackageName()));
        idle();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNewIssueWhileTheCarouselIsClosedIsNotifiedSentAndDownloaded() throws Exception {
        PersistanceManager.saveString("feed", STORED_FEED);
        PersistanceManager.saveString("local_feed_url", feedUrl("feed.json"));
        final Bundle[] sent = new Bundle[1];
        PadifyReaderApp.getResultReceiver().setCallback(new AssetResultReceiver.OnResultReceivedCallback() {
            @Override
            public void onResultReceived(int resultCode, Bundle resultData) {
                // Only result code 6 is kept; other results on the same receiver are ignored.
                if (resultCode == 6) {
                    sent[0] = resultData;
                }
            }
        });

        runDailyCheck();

        assertEquals(1, notifications());
        // The feed list sent along with result 6 still includes the issue already in the stored
        // feed.
        assertTrue(sent[0].getString("feed_list").contains("issue-2026-11"));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(AssetDownloadService.class.getName(), download.getComponent().getClassName());
        // The issue missing from the stored feed is the one handed to the download service.
        assertEquals("issue-2026-12", ((Publication) download.getSerializableExtra("publication_to_download")).getId());
    }

    @Test
    public void issuesWithoutAReadableDateAreSortedAfterTheNewestDatedOne() throws Exception {
        PersistanceManager.saveString("feed", STORED_FEED);
        // undated.json serves issues without a readable date, yet the dated later issue is still
        // the one downloaded, so undated entries sort after it.
        PersistanceManager.saveString("local_feed_url", feedUrl("undated.json"));

        runDailyCheck();

        assertEquals(1, notifications());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("issue-2026-12", ((Publication) download.getSerializableExtra("publication_to_download")).getId());
    }

    @Test
    public void nothingIsNotifiedWithoutANewIssueWithTheCarouselOpenOrOffline() throws Exception {
        // Two checks in a row start with no stored feed; neither may post a notification.
        PersistanceManager.saveString("local_feed_url", feedUrl("feed.json"));
        runDailyCheck();
        assertEquals(0, notifications());
        runDailyCheck();
        assertEquals(0, notifications());

        // The feed is stored again after each newStart, before the case's own condition (open
        // carousel, then offline) is set up.
        newStart();
        PersistanceManager.saveString("feed", STORED_FEED);
        startCarousel();
        runDailyCheck();
        assertEquals(0, notifications());

        newStart();
        PersistanceManager.saveString("feed", STORED_FEED);
        // Offline, the feed can't be downloaded, so there is nothing to compare with the stored
        // one.
        setOnline(false);
        runDailyCheck();
        assertEquals(0, notifications());
    }
}
