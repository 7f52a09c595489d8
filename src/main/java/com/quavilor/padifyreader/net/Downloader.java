/*
 * Starts a feed download on the serial AsyncTask executor and records the start time as soon as
 * the task is queued, not when it finishes.
 */
package com.quavilor.padifyreader.net;

import android.os.AsyncTask;

import com.quavilor.padifyreader.util.PersistanceManager;

public class Downloader {

    public static void downloadPublicationsFeed(String feedUrl, PublicationManager.Callback callback) {
        // The stored URL is what PublicationManager compares against to detect a feed change.
        PersistanceManager.saveString("local_feed_url", feedUrl);
        new FeedDownloaderTask(feedUrl, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        PersistanceManager.saveLong("last_feed_download_time", System.currentTimeMillis());
    }
}
