/*
 * Coordinates the feed, subscriptions and purchase flags for the reader. When online, a feed
 * request downloads through Downloader, first clearing all unpacked publications and the saved
 * feed if the URL differs from the last one; when offline, it returns the saved feed. Purchase
 * updates change publications in the shared in-memory list from PublicationStorageHelper, save it
 * and tell the Cordova web view of CarouselActivity about the new state. Lookups scan that same
 * list, and authorization combines the purchase manager's checks with the publication's own flags.
 */
package com.quavilor.padifyreader.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavilor.padifyreader.Config;
import com.quavilor.padifyreader.PadifyReaderApp;
import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.inapp.PurchaseManager;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationList;
import com.quavilor.padifyreader.model.SubscriptionItem;
import com.quavilor.padifyreader.plugin.PublicationHelper;
import com.quavilor.padifyreader.service.AssetDownloadService;
import com.quavilor.padifyreader.util.NetworkUtil;
import com.quavilor.padifyreader.util.PersistanceManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.cordova.CordovaWebView;

public class PublicationManager {

    public interface Callback {
        public void OnPublicationListReady(PublicationList publicationList);

        public void OnPublicationListFailed(String errorMsg);
    }

    public static void getPublicationList(final String url, final Callback callback) {
        if (NetworkUtil.hasNetworkConnection()) {
            String localUrl = PersistanceManager.getString("local_feed_url");
            // When the URL differs from the stored one, the download waits until the clear
            // finishes and the saved feed is dropped, so the merge finds no old entries to carry
            // status from; with no stored URL it downloads directly.
            if (localUrl != null && !url.equals(localUrl)) {
                CacheCleaner.removeAllPublications(new CacheCleaner.CleanFinishCallback() {
                    @Override
                    public void onDeleteComplete() {
                        PublicationStorageHelper.removePublicationFeed();
                        Downloader.downloadPublicationsFeed(url, callback);
                    }
                });
            } else {
                Downloader.downloadPublicationsFeed(url, callback);
            }
        } else {
            // Offline, the saved feed is passed to the ready callback as is, without a network
            // request.
            callback.OnPublicationListReady(PublicationStorageHelper.getAllPublication());
        }
    }
    
    public static boolean checkIfSubscriptionById(String id) {
        boolean res = false;
        SubscriptionItem[] subscriptions = Config.getSubscriptionItems();
        // Returns true on the first offer whose sku equals id.
        for (SubscriptionItem sub: subscriptions) {
            if (sub.getId().equals(id)) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    public static boolean updateSubscriptionExpiryById(String id, long purchaseDate) {
        boolean res = true;
        SubscriptionItem[] subscriptions = Config.getSubscriptionItems();
        for (SubscriptionItem sub: subscriptions) {
            if (sub.getId().equals(id)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(purchaseDate);
                // Calendar.add clamps to the end of the month where needed: a Jan 31 purchase with
                // a one-month duration expires on the last day of February.
                if (sub.getDurationUnit().equals("month")) {
                    cal.add(Calendar.MONTH, sub.getDuration());
                } else if (sub.getDurationUnit().equals("year")) {
                    cal.add(Calendar.YEAR, sub.getDuration());
                } else {
                    // An unknown unit still saves an expiry, equal to the purchase time itself,
                    // and the method still returns true.
                    Log.d("PublicationManager", "Invalid duration unit supplied -" + sub.getDurationUnit());
                }
                PersistanceManager.saveLong("subscriptionExpiry", cal.getTimeInMillis());
                return res;
            }
        }
        // Only reached when no offer matches; nothing is saved.
        Log.d("PublicationManager", "No subscription matches ID -" + id);
        res = false;
        return res;
    }
    
    public static void updateIssuesToPurchased(Activity act) {
        
        // The activity must be a CarouselActivity, or the cast throws ClassCastException.
        CordovaWebView webView = ((CarouselActivity) act).getWebView();
        PublicationList publicationList = PublicationStorageHelper.getAllPublication(); 
        ArrayList<Publication> iterablePublicationList = publicationList.getItems();
        Log.d("PublicationManager", "Update all issues to purchased");
        // Each publication is flagged and announced to the web view one by one; the feed is saved
        // once after the loop.
        for (Publication pub : iterablePublicationList) {
            pub.setPurchased(true);
            PublicationStorageHelper.updatePublication(pub);
            PublicationHelper.sendPurchaseStatusChange(webView, pub.getId(), pub.isPurchased());
        }
        PublicationStorageHelper.savePublicationFeeds(publicationList);
    }
    
    public static void updateIssuePurchasedState(Activity act, Publication pub, boolean status) {
        
        CordovaWebView webView = ((CarouselActivity) act).getWebView();
        Log.d("PublicationManager", "Update one issue to purchased -" + status);
        pub.setPurchased(status);
        PublicationStorageHelper.updatePublication(pub);
        // Saves before notifying, so the web view is told only after the new flag is stored.
        PublicationStorageHelper.savePublicationFeeds(PublicationStorageHelper.getAllPublication());
        PublicationHelper.sendPurchaseStatusChange(webView, pub.getId(), pub.isPurchased());
    }

    public static Publication getPublicationById(String id) {
        Publication pub = null;
        PublicationList publicationList = PublicationStorageHelper.getAllPublication();
        // Returns the first publication with this id, or null if none matches.
        for (Publication item : publicationList.getItems()) {
            if (item.getId().equals(id)) {
                pub = item;
                break;
            }
        }
        return pub;
    }

    public static Publication getPublicationByUuid(String uuid) {
        Publication pub = null;
        PublicationList publicationList = PublicationStorageHelper.getAllPublication();
        for (Publication item : publicationList.getItems()) {
            if (item.getUuid().equals(uuid)) {
                pub = item;
                break;
            }
        }
        return pub;
    }

    public static Publication getPublicationByWebURL(String webURL) {
        Publication pub = null;
        PublicationList publicationList = PublicationStorageHelper.getAllPublication();
        for (Publication item : publicationList.getItems()) {
            // Publications without a webURL are skipped: the lookup value is the receiver of equals.
            if (webURL.equals(item.getWebURL())) {
                pub = item;
                break;
            }
        }
        return pub;
    }

    public static void updatePublicationStatus(Publication pub) {
        PublicationStorageHelper.updatePublication(pub);
    }

    public static void requestPublicationDownloadInBackground(Context context, Publication publicationToDownload) {

        Intent intent = new Intent(context, AssetDownloadService.class);
        // The publication goes in as a Serializable extra, next to the app-wide result receiver.
        intent.putExtra("result_receiver", PadifyReaderApp.getResultReceiver());
        intent.putExtra("publication_to_download", publicationToDownload);
        context.startService(intent);
    }

    public static boolean isAuthorized(Publication publication) {
        // Checks run in order and stop at the first true one, so for a subscriber the
        // per-publication purchase lookup is never reached.
        return ((PurchaseManager.isSubscriber() ||
        		PurchaseManager.hasPurchasedPublication(publication.getId()) ||
                publication.isFree() || publication.isPurchased()));
    }

    public static boolean isPurchasedOrSubscriber(Publication publication) {
        // Same as isAuthorized, except that free publications don't count.
        return ((PurchaseManager.isSubscriber() ||
        		PurchaseManager.hasPurchasedPublication(publication.getId()) ||
                publication.isPurchased()));
    }
}
