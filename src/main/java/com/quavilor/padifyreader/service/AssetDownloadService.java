/*
 * Downloads a publication's zip archive on the IntentService worker thread, unpacks it into the
 * publication's storage folder and reports each step through the ResultReceiver passed in the
 * intent. onHandleIntent checks the receiver, the publication and free space. downloadPublication
 * then streams the archive to a cache file, hands it to processDownloadedAsset for unzipping, and
 * moves the status through downloading, unpacking and ready. Every status change goes through
 * sendStatusUpdate, which saves the feed list before notifying the receiver. The static cancel
 * flag is shared between cancelDownload and the running download loop.
 */
package com.quavilor.padifyreader.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.quavilor.padifyreader.Config;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.util.StorageUtil;
import com.quavilor.padifyreader.util.Unzipper;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AssetDownloadService extends IntentService {

    private static final String TAG = "AssetDownloadService";

    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    /**
     * Replaced by each handled intent; the send helpers use it without a null check, so they must
     * only run after onHandleIntent has stored a non-null receiver.
     */
    private ResultReceiver receiver;
    /**
     * Static and volatile so cancelDownload can raise it from another thread without the service
     * instance; the download loop reads it once per chunk.
     */
    private static volatile boolean cancel = false;

    public AssetDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver == null) {
            Log.d(TAG, "Result receiver is empty, so can't proceed further");
            return;
        }

        Publication publication = (Publication) intent
                .getSerializableExtra(AssetResultReceiver.EXTRA_PUBLICATION);
        if (publication == null) {
            Log.d(TAG, "No publication has sent to download. Stopping here...");
            return;
        }

        // Compared against the archive and extracted sizes together, because the archive and its
        // unpacked contents sit on disk together while unpacking.
        if (publication.getExtractedSize() + publication.getArchiveItem().getSizeInByte() > StorageUtil.getAvailableSpace(this)) {
            Log.d(TAG, "Not enough space to download this publication");
            sendError(publication, Config.ERROR_CODE_NOT_ENOUGH_DISK_SPACE, "Not enough space to download this publication");
            return;
        }

        downloadPublication(publication);

    }

    private void downloadPublication(Publication publication) {
    	// Cleared at the start of every download, so a cancel raised before this point is
    	// discarded and does not stop the new download.
    	cancel = false;
    	// Kept so a failed download or unpack puts the publication back to its earlier status
    	// instead of leaving it as downloading or unpacking.
    	PublicationState originalState = publication.getStatus();
        try {
            long startTime = System.currentTimeMillis();
            Log.d(TAG, "Beginning downloading publication: " + publication.getId());

            publication.setStatus(PublicationState.downloading);
            sendStatusUpdate(publication);

            URL url = new URL(publication.getArchiveItem().getAssetUrl());

            URLConnection connection = url.openConnection();
            connection.connect();
            // An int that is -1 when the server sends no length; the progress block below then
            // never runs, and only the final 100 is reported.
            int fileSize = connection.getContentLength();

            // Setup variables
            InputStream input = new BufferedInputStream(connection.getInputStream());

            String assetFileLocation = PublicationStorageHelper
                    .getZippedCacheFileLocation(publication);
            OutputStream output = new FileOutputStream(assetFileLocation);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int progressTrack = -1;

            while ((count = input.read(data)) != -1) {
            	// On cancel the status becomes available rather than originalState, and the partly
            	// written archive is deleted so no incomplete file is left.
            	if(cancel) {
            		publication.setStatus(PublicationState.available);
            		sendStatusUpdate(publication);
            		output.flush();
                    output.close();
                    input.close();
                    StorageUtil.deleteFile(assetFileLocation);
            		return;
            	}
                if (fileSize > 0) {
                    total += count;
                    // For example, 2,048,000 bytes read of a 4,096,000-byte file give 50.
                    int progress = (int) ((total * 100) / fileSize);
                    // progressTrack rises by one per report, so a report goes out on each chunk
                    // until it catches up with progress / 5; at progress 12 the check is 2 > -1
                    // and sends, and a later chunk at 13 still passes as 2 > 0.
                    if (((progress / 5) > progressTrack)) {
                        sendProgress(publication, progress);
                        progressTrack++;
                    }
                }
                output.write(data, 0, count);
            }
            sendProgress(publication, 100);

            // Close connection
            output.flush();
            output.close();
            input.close();

            publication.setStatus(PublicationState.unpacking);
            sendStatusUpdate(publication);

            boolean successfullyProcessed = processDownloadedAsset(publication, assetFileLocation);
            // On failure processDownloadedAsset has already sent error 2, and the status goes back
            // to the state it had, as on a download failure.
            if (!successfullyProcessed) {
                publication.setStatus(originalState);
                sendStatusUpdate(publication);
            } else {
                publication.setStatus(PublicationState.ready);
                
                // Save the related publication modified date
        		SharedPreferences sharedPref = this.getSharedPreferences("modifiedDatesForUUID", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = sharedPref.edit();
        		editor.putString(publication.getUuid(), publication.getArchiveItem().getModifiedDate());
        		// commit writes synchronously, so the modified date is stored before the ready
        		// status is saved and sent below.
        		editor.commit();
        		
                sendStatusUpdate(publication);

                Log.d(TAG, "Download completed. Time required: "
                        + (System.currentTimeMillis() - startTime) + " ms");
            }
        } catch (IOException e) {
            e.printStackTrace();

            publication.setStatus(originalState);
            sendStatusUpdate(publication);

            sendError(publication, Config.ERROR_CODE_DOWNLOAD_FAILED, "Unable to download, please try later!");
        }
    }

    /**
     * Returns false after sending a file-corrupt error if unzipping throws.
     */
    private boolean processDownloadedAsset(Publication publication, String assetFileLocation) {
        String assetUnzippedLocation = PublicationStorageHelper
                .getUnzippedPublicationLocation(publication);

        Unzipper unzipper = new Unzipper(assetFileLocation, assetUnzippedLocation);

        boolean result = true;
        try {
            unzipper.unzip();
        } catch (IOException e) {
            sendError(publication, Config.ERROR_CODE_FILE_CORRUPT, "Unable process file");
            result = false;
        }

        // The archive is deleted whether or not unzipping succeeded, so a failed unpack needs a
        // fresh download.
        StorageUtil.deleteFile(assetFileLocation);

        return result;
    }

    /**
     * Names the publication only by its id, while progress and status messages carry the whole
     * serialized publication.
     */
    private void sendError(Publication publication, int errorID, String message) {
        Log.d(TAG, "Sending error : " + errorID + " (" + message + ")");

        Bundle resultData = new Bundle();
        resultData.putString("id", publication.getId());
        resultData.putInt("error_code", errorID);
        resultData.putString("error_message", message);
        receiver.send(AssetResultReceiver.RESULT_DOWNLOAD_ERROR, resultData);
    }

    private void sendProgress(Publication publication, int progress) {
        Log.d(TAG, "Download progress: " + progress);

        Bundle resultData = new Bundle();
        resultData.putSerializable(AssetResultReceiver.EXTRA_PUBLICATION, publication);
        resultData.putInt(AssetResultReceiver.EXTRA_PUBLICATION_DOWNLOAD_PROGRESS, progress);
        receiver.send(AssetResultReceiver.RESULT_DOWNLOAD_PROGRESS, resultData);
    }

    private void sendStatusUpdate(Publication publication) {
        Log.d(TAG, "Updated publication status to: " + publication.getStatus());
        
        // The shared record is updated and every publication's feed saved before the receiver
        // hears of the new status.
        PublicationManager.updatePublicationStatus(publication);
        PublicationStorageHelper.savePublicationFeeds(PublicationStorageHelper.getAllPublication());
        
        Bundle resultData = new Bundle();
        resultData.putSerializable(AssetResultReceiver.EXTRA_PUBLICATION, publication);
        receiver.send(AssetResultReceiver.RESULT_DOWNLOAD_STATUS_CHANGE, resultData);
    }
    
    /**
     * Only sets the flag; the running loop acts on it at its next chunk.
     */
    public static void cancelDownload() {
    	cancel = true;
    }

}
