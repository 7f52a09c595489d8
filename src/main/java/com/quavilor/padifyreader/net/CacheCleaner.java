/*
 * Deletes unpacked publications from device storage on background AsyncTasks and reports back
 * through an optional callback. Both entry points queue their task on the serial executor, so
 * removals run one after another in call order. Each deleted publication is reset to available and
 * written into the in-memory feed, the whole feed is saved again, and the callback fires on the
 * main thread once the task ends.
 */
package com.quavilor.padifyreader.net;

import android.os.AsyncTask;
import android.util.Log;

import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationList;
import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.util.StorageUtil;

import java.util.ArrayList;

public class CacheCleaner {

    private static final String TAG = "CacheCleaner";

    public interface CleanFinishCallback {
        public void onDeleteComplete();
    }

    public static void removeAllPublications(CleanFinishCallback finishCallback) {
        Log.d(TAG, "remove all Publications");
        // Returns at once; the work happens on a background thread.
        new RemoveDownloadedPublicationsTask(finishCallback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void removePublication(Publication publication, CleanFinishCallback finishCallback) {
        Log.d(TAG, "remove single Publication");
        new RemovePublicationsTask(publication, finishCallback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private static void deletePublication(Publication p) {
        // Only publications in these three states are cleared; any other state, such as
        // downloading, is left as it is.
        if (p.getStatus() == PublicationState.ready || p.getStatus() == PublicationState.update ||
                p.getStatus() == PublicationState.clearing) {
            String path = PublicationStorageHelper.getUnzippedPublicationLocation(p);
            StorageUtil.deleteDirectory(path);
            p.setStatus(PublicationState.available);
            PublicationStorageHelper.updatePublication(p);
            // Saves after every single publication, so clearing N publications rewrites the feed N
            // times.
            PublicationStorageHelper.savePublicationFeeds(PublicationStorageHelper.getAllPublication());
        }

    }

    private static class RemovePublicationsTask extends AsyncTask<Void, Void, String> {

        private Publication publication;
        private CleanFinishCallback finishCallback;

        public RemovePublicationsTask(Publication publication, CleanFinishCallback finishCallback) {
            this.publication = publication;
            this.finishCallback = finishCallback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            deletePublication(publication);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The callback runs even when the state check deleted nothing.
            if (finishCallback != null) {
                finishCallback.onDeleteComplete();
            }
        }
    }

    private static class RemoveDownloadedPublicationsTask extends AsyncTask<Void, Void, String> {

        private CleanFinishCallback finishCallback;

        public RemoveDownloadedPublicationsTask(CleanFinishCallback finishCallback) {
            this.finishCallback = finishCallback;
        }

        @Override
        protected String doInBackground(Void... args) {

            PublicationList pubList = PublicationStorageHelper.getAllPublication();

            // Without a stored feed nothing is deleted, but the callback still fires.
            if (pubList != null) {
                ArrayList<Publication> publications = pubList.getItems();
                for (Publication data : publications) {
                    deletePublication(data);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (finishCallback != null) {
                finishCallback.onDeleteComplete();
            }
        }
    }
}
