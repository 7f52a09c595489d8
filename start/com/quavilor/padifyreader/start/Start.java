/*
 * Boots the app under Robolectric and steps through its start-up in real time. The asset config
 * gives the feed server's port, and the carousel is built from the launcher intent. Real sleeps
 * let background work finish before the main looper is idled, and a Page then plays the web
 * content's first plugin call. The feed server is a child process that the finally block ends.
 */
package com.quavilor.padifyreader.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavilor.padifyreader.activity.CarouselActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.Scanner;

/**
 * Starts the app under Robolectric, its host here: boots the application from the manifest,
 * registers the store stand-in, starts the feed server stand-in on config.json's port, launches
 * the carousel, waits past its 3-second purchase-manager timer, plays the page's first call and
 * prints what happened. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.registerStore(app);
        // The \A delimiter makes next() return the whole asset as one token.
        JSONObject config = new JSONObject(new Scanner(app.getAssets().open("config.json")).useDelimiter("\\A").next());
        String opdsURL = config.getString("opdsURL");
        // The port comes from opdsURL itself, so the URL must name one; URL.getPort gives -1 when
        // it does not.
        Process feedServer = Host.startFeedServer(new java.net.URL(opdsURL).getPort());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, launcher).setup().get();
            print("application: " + app.getClass().getName());
            print("carousel loaded: " + shadowOf(carousel.getWebView()).getLastLoadedUrl());
            print("plugin registered: " + carousel.getWebView().pluginManager.getPlugin("PublicationHelper").getClass().getName());

            // A real sleep rather than a looper idle, because the timer counts wall-clock time.
            // After it, up to 100 polls of 50 ms (5 s in all) wait for the subscription manager.
            Thread.sleep(3000);
            for (int i = 0; i < 100 && carousel.getSubscriptionManager() == null; i++) {
                Thread.sleep(50);
            }
            // Runs the main-looper work posted in the meantime, so its results are in place before
            // they are printed.
            shadowOf(Looper.getMainLooper()).idle();
            print("purchase manager: " + (carousel.getPurchaseManager() != null) + ", subscription manager: " + (carousel.getSubscriptionManager() != null));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ResponseHandler")) {
                print("billing: " + item.msg);
            }
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            print("daily alarm set for " + new Date(alarm.getTriggerAtMs()) + ", repeating every " + alarm.getIntervalMs() + " ms");

            // The constructor already sends the bridge's gap_init prompt, so the carousel's web
            // view must be set up first.
            Page page = new Page(carousel.getWebView());
            page.exec("publicationList", new JSONArray().put(opdsURL).toString());
            print("page got for publicationList " + opdsURL + ":");
            // waitFor gives up after about 10 s and prints whatever has arrived, whether or not it
            // holds the text.
            print(page.waitFor("publications"));
        } finally {
            feedServer.destroy();
        }
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
