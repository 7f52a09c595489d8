package com.quavilor.padifyreader.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quavilor.padifyreader.PadifyReaderApp;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationList;
import com.quavilor.padifyreader.net.Downloader;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.service.AssetResultReceiver;
import com.quavilor.padifyreader.util.MyLog;
import com.quavilor.padifyreader.util.NetworkUtil;
import com.quavilor.padifyreader.util.PersistanceManager;
import com.google.gson.Gson;

/**
 * This service is responsible for checking for new issues. If there is new issue then it requests
 * issue so it can be downloaded in background.
 *
 */
public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    private PublicationList localPublicationList;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "NotificationService -> starting");

        // Without a connection nothing is downloaded and no callback runs.
        if (NetworkUtil.hasNetworkConnection()) {
		    // The feed address is read from persisted settings under "local_feed_url".
		    String localUrl = PersistanceManager.getString("local_feed_url");
		    // Taken before the download replaces the stored list with the new one.
		    localPublicationList = PublicationStorageHelper.getAllPublication();
		    Downloader.downloadPublicationsFeed(localUrl, onDownloadCallback);
		} else {
		    stopSelf();
		}

        // START_STICKY asks the system to restart the service if it is killed before the check is
        // done; the service stops itself once it is.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the publication feed download has finished.
     */
    private PublicationManager.Callback onDownloadCallback = new PublicationManager
            .Callback() {

        @Override
        public void OnPublicationListReady(PublicationList newPublicationList) {

            if (newPublicationList != null && localPublicationList != null) {
                MyLog.d(TAG, "OnPublicationListDownloaded: newList: " + newPublicationList.getItems().size() + " | localList: " + localPublicationList.getItems().size());

                boolean isNewIssue = isNewIssueAvailable(newPublicationList, localPublicationList);
                // A non-null carousel activity means the catalog is open, so no notification is
                // shown then.
                boolean isInCarouselActivity = PadifyReaderApp.getCarouselActivity() != null;

                if (isNewIssue && !isInCarouselActivity) {
                    MyLog.d(TAG, "There is a new issue available");
                    NotificationPresenter.showNotificationOnNewIssueAvailable(NotificationService.this);

                    // Send the local list to the app.
		    		Bundle data = new Bundle();
		    		data.putString("feed_list", new Gson().toJson(localPublicationList));
		    		// This result carries the serialized local list under "feed_list" to the
		    		// app's result receiver.
		    		PadifyReaderApp.getResultReceiver().send(AssetResultReceiver.RESULT_LOAD_NEW_ISSUE_AVAILABLE, data);

                    // Download the most recent issue.
                    Publication latestIssue = newPublicationList.getSortedPublicationsAsRecentFirst().get(0);
                    PublicationManager.requestPublicationDownloadInBackground(getApplicationContext(), latestIssue);
                }
            }
            stopSelf();
        }

        @Override
        public void OnPublicationListFailed(String message) {
            MyLog.d(TAG, "Publication List Download failed");
            stopSelf();
        }
    };

    /**
     * Returns true as soon as one id in the new feed is absent from the local list; null lists or
     * an empty new list give false. The inner scan makes this quadratic in list size.
     */
    private boolean isNewIssueAvailable(PublicationList newPublicationList, PublicationList localPublicationList) {
        boolean answer = false;

        if (newPublicationList != null && localPublicationList != null) {
            for (Publication newIssue : newPublicationList.getItems()) {
                boolean isExist = false;

                for (Publication publication : localPublicationList.getItems()) {
                    if (newIssue.getId().equals(publication.getId())) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    answer = true;
                    break;
                }
            }
        }

        return answer;
    }
}
