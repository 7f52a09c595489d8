/*
 * Owns the locally stored publication feed: a single static PublicationList, loaded lazily from a
 * JSON string in PersistanceManager and kept in memory until removePublicationFeed clears it.
 * Updates change that in-memory list, and savePublicationFeeds must be called to write it back as
 * JSON. A newly downloaded feed is merged with the cached one, taking over local status and
 * purchase flags, then becomes the cache and is saved. It also builds the cache and files paths
 * for a publication's zip and unpacked content, refusing any path that resolves outside its base
 * directory.
 */
package com.quavilor.padifyreader.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavilor.padifyreader.PadifyReaderApp;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationList;
import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.util.MyLog;
import com.quavilor.padifyreader.util.PersistanceManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

public class PublicationStorageHelper {

    private static final String TAG = "PublicationStorageHelper";
    private final static String KEY_OPDS_FEED = "feed";
    /**
     * Must be set before getLocalPublicationModifiedDate is called, which reads SharedPreferences
     * through it.
     */
    public static Context context;

    private static PublicationList publicationList;

    public static PublicationList getAllPublication() {
        // The JSON is parsed once; after that every caller gets and changes the same list object.
        if (publicationList == null) {
            Gson gson = new Gson();
            publicationList = gson.fromJson(PersistanceManager.getString(KEY_OPDS_FEED), PublicationList.class);
        }
        return publicationList;
    }

    /**
     * Replaces a single publication in the in-memory publication list; does not save the list.
     */
    public static void updatePublication(Publication pub) {
        MyLog.d(TAG, "updating publication status:" + pub.getId() + " " + pub.getStatus());
        PublicationList pubList = getAllPublication();

        // Keeps looping after a match, so every entry with this id is replaced.
        for (int i = 0, l = pubList.getItems().size(); i < l; i++) {
            Publication data = pubList.getItems().get(i);
            if (data.getId().equals(pub.getId())) {
                pubList.getItems().set(i, pub);
            }
        }
    }

    public static PublicationList syncDownloadedFeedWithLocalFeed(PublicationList newPublicationList) {

        for (Publication publication : newPublicationList.getItems()) {
            // Reads the cache, which still holds the old feed at this point; it is replaced only
            // after the loop.
            Publication srcP = getLocalCopyOfThisPublication(publication);
            if (srcP != null) { //it is existing
                //localcpy have new modified date , then mark publication as update
                publication.setStatus(srcP.getStatus());
                publication.setPurchased(srcP.isPurchased());
                if (srcP.getStatus() == PublicationState.ready) {
                    String localModifiedTime = getLocalPublicationModifiedDate(publication);
                    // Compares the date stored for this uuid with the archive's modified date: a
                    // stored 2020-04-01 against a remote 2020-05-01 marks the publication as
                    // update.
                    String remoteModifiedTime = publication.getArchiveItem().getModifiedDate();
                    MyLog.d(TAG, "Local file modified at - " + localModifiedTime);
                    MyLog.d(TAG, "Remote file modified at - " + remoteModifiedTime);
                    if (localModifiedTime != null && !localModifiedTime.equals(remoteModifiedTime)) {
                        publication.setStatus(PublicationState.update);
                        MyLog.d(TAG, "Update available for " + publication.getId());
                    }
                }
            }
        }
        publicationList = newPublicationList;

        savePublicationFeeds(newPublicationList);
        return newPublicationList;
    }

    public static void resetDownloadingStatusInLocalFeed() {
        PublicationList pubList = getAllPublication();
        if (pubList != null) {
            for (Publication publication : pubList.getItems()) {
                // Only downloading entries are reset to available; every other status is kept, and
                // the list is saved even if nothing changed.
                if (publication.getStatus() == PublicationState.downloading) {
                    publication.setStatus(PublicationState.available);
                }
            }
            savePublicationFeeds(pubList);
        }
    }

    public static String getLocalPublicationModifiedDate(Publication publication) {
        SharedPreferences sharedPref = context.getSharedPreferences("modifiedDatesForUUID", Context.MODE_PRIVATE);
        return sharedPref.getString(publication.getUuid(), ""); //if no date empty will be returned
    }

    public static String getZippedCacheFileLocation(Publication p) {
        File baseDir = PadifyReaderApp.getAppContext().getCacheDir();
        String downloadedPubLocalLocation = baseDir + "/" + p.getId() + ".zip";
        // Zip files go to the app cache directory, named after the publication id.
        return requireWithinDirectory(baseDir, downloadedPubLocalLocation);
    }

    public static String getUnzippedPublicationLocation(Publication p) {
        File baseDir = PadifyReaderApp.getAppContext().getFilesDir();
        String unzippedPubLocalLocation = baseDir + "/" + p.getId() + "/www/";
        return requireWithinDirectory(baseDir, unzippedPubLocalLocation);
    }

    private static String requireWithinDirectory(File baseDir, String path) {
        try {
            // The trailing separator stops a sibling such as files2 from passing as inside files;
            // an id like ../x resolves outside the base and throws IllegalArgumentException.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!new File(path).getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid publication location: " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid publication location: " + path, e);
        }
        return path;
    }

    public static String getLocalPublicationLocation(String path) {
        return path;
    }

    public static void savePublicationFeeds(PublicationList newPublicationList) {
        Log.d(TAG, "saving full publication list...");
        PersistanceManager.saveString(KEY_OPDS_FEED, new Gson().toJson(newPublicationList));
    }

    public static void removePublicationFeed() {
        Log.d(TAG, "removing publication feed...");
        PersistanceManager.removeString(KEY_OPDS_FEED);
        // Clearing the cache makes the next getAllPublication read storage again.
        publicationList = null;
    }

    private static Publication getLocalCopyOfThisPublication(Publication p) {
        Publication publication = null;
        PublicationList pubList = getAllPublication();
        if (pubList != null && pubList.getItems() != null) {
            for (Publication data : pubList.getItems()) {
                // Matches on id only; the first match is returned, or null when no feed is stored.
                if (data.getId().equals(p.getId())) {
                    publication = data;
                    break;
                }
            }
        }
        return publication;
    }
}
