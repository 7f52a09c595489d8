/*
 * Downloads the publication feed JSON in the background, parses it with Gson and merges it with
 * the locally stored feed, and that merge also replaces and saves the stored feed. The result goes
 * to the callback on the main thread. On success the callback gets the merged list; when the URL
 * is malformed, the download fails or the JSON can't be parsed, it gets the exception message. A
 * null result is the only failure signal, and the callback is used without a null check.
 */
package com.quavilor.padifyreader.net;

import android.os.AsyncTask;

import com.quavilor.padifyreader.model.PublicationList;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FeedDownloaderTask extends AsyncTask<Void, Void, PublicationList> {

    private PublicationManager.Callback callback;
    /**
     * Set in the background step and read in onPostExecute to report why the list is null.
     */
    private String errorMsg;
    private String feedUrl;

    public FeedDownloaderTask(String feedUrl, PublicationManager.Callback callback) {
        this.feedUrl = feedUrl;
        this.callback = callback;
    }

    @Override
    protected PublicationList doInBackground(Void... voids) {
        PublicationList list;
        try {
            URL url = new URL(feedUrl);
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            String data = getStringFromStream(is);
            Gson gson = new Gson();

            PublicationList publicationList = gson.fromJson(data, PublicationList.class);

            // an empty feed yields an empty list instead of a failure
            list = new PublicationList();
            if (publicationList != null) {
                // Carries local status and purchased flags over to the new entries before the list
                // is returned.
                list = PublicationStorageHelper.syncDownloadedFeedWithLocalFeed(publicationList);
            }

        } catch (MalformedURLException e) {
            errorMsg = e.getMessage();
            list = null;
        } catch (IOException | JsonParseException e) {
            // A body that is not JSON, such as an HTML error page, fails like a download.
            errorMsg = e.getMessage();
            list = null;
        }
        return list;
    }

    @Override
    protected void onPostExecute(PublicationList list) {
        if (list != null) {
            callback.OnPublicationListReady(list);
        } else {
            callback.OnPublicationListFailed(errorMsg);
        }
    }

    /**
     * Line breaks are dropped, which is fine for JSON; a read error is passed on, and the stream is
     * closed either way.
     */
    private String getStringFromStream(InputStream is) throws IOException {
        // Uses the platform default charset to decode the body.
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder data = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                data.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            r.close();
        }
        return data.toString();
    }
}
