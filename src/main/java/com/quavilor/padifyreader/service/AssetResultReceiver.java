/*
 * Relays results from the download service to one callback, on the thread of the Handler given at
 * construction. The service sends progress, status-change and error codes with the EXTRA_ keys as
 * bundle keys, and onReceiveResult forwards code and bundle unchanged.
 */
package com.quavilor.padifyreader.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

public class AssetResultReceiver extends ResultReceiver {

    private static final String TAG = "AssetResultReceiver";

    public static final int RESULT_DOWNLOAD_STARTED = 1;
    public static final int RESULT_DOWNLOAD_PROGRESS = 2;
    public static final int RESULT_DOWNLOAD_FINISHED = 3;
    public static final int RESULT_DOWNLOAD_STATUS_CHANGE = 4;
    public static final int RESULT_DOWNLOAD_ERROR = 5;
    public static final int RESULT_LOAD_NEW_ISSUE_AVAILABLE = 6;
    
    public static final String EXTRA_RESULT_FEED = "feed_list";
    public static final String EXTRA_PUBLICATION = "publication_to_download";
    public static final String EXTRA_PUBLICATION_DOWNLOAD_PROGRESS = "publication_download_progress";

    /**
     * Set after construction; while it is null, arriving results are logged and dropped, not
     * queued.
     */
    private OnResultReceivedCallback callback;

    public AssetResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onResultReceived(resultCode, resultData);
        } else {
            Log.d(TAG, "result receiver callback is null");
        }
    }

    public void setCallback(OnResultReceivedCallback callback) {
        this.callback = callback;
    }

    public interface OnResultReceivedCallback {
        public void onResultReceived(int resultCode, Bundle resultData);
    }
}
