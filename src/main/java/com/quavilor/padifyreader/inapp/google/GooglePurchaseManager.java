package com.quavilor.padifyreader.inapp.google;

import android.app.Activity;
import android.util.Log;

import com.quavilor.padifyreader.inapp.PurchaseManager;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.util.PersistanceManager;

/**
 * purchase observer class
 * monitors, restores and handles purchase process
 */
public class GooglePurchaseManager  {


    /**
     * Log tag; some calls in this class pass the same literal directly.
     */
    private static final String TAG = "GooglePurchaseObserver";
    /**
     * Preference key marking that a restore finished with RESULT_OK. It gates restoreTransactions.
     */
    private static final String ALREADY_RESTORED_TRANSACTIONS = "already_restored_transactions";


    /**
     * true if single in-app purchases are supported
     */
    private boolean isSinglePurchaseSupported;

    /**
     * true if subscriptions purchases are supported
     */
    private boolean isSubscriptionSupported;

    /**
     * in app billing service used for billing requests
     */
    private BillingService mBillingService;
    private GooglePurchaseObserver mGooglePurchaseObserver;
    private PurchaseManager.OnPurchaseListener onPurchaseListener;



    /**
     * Creates the Google Purchase observer
     *
     * @param activity activity to use as a context
     * @param onPurchaseListener purchase listener for callbacks
     */
    public GooglePurchaseManager(Activity activity, PurchaseManager.OnPurchaseListener onPurchaseListener) {
        this.onPurchaseListener = onPurchaseListener;
        // Must be replaced with the app's real public key from the Play Console before purchases
        // can be verified.
        String publisherKey = "YOUR_PLAY_CONSOLE_PUBLIC_KEY";

        // public key needs to be generated from your google play developer account
        Security.setPublisherKey(publisherKey);


        // The context must be set before the checkBillingSupported calls below.
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        mGooglePurchaseObserver = new GooglePurchaseObserver(activity);

        // The values stored here are the request results. The observer overwrites them later when
        // the asynchronous responses arrive.
        isSinglePurchaseSupported = mBillingService.checkBillingSupported("inapp");
        isSubscriptionSupported = mBillingService.checkBillingSupported("subs");
        // The listener is called during construction with these first values, and again from the
        // observer.
        onPurchaseListener.onBillingSupported(isSinglePurchaseSupported, isSubscriptionSupported);
    }

    /**
     * sends off a purchase request to the Google API which handles the response for you
     *
     * @param sku id that corresponds to the item that is to be purchased
     * @return true when the command was executed successfully, otherwise false
     */
    public boolean buySinglePublication(String sku) {
        return mBillingService.requestPurchase(sku, "inapp", null);
    }

    public boolean buySubscription(String sub) {
        // The result is inverted, unlike buySinglePublication: true means the request failed.
        return !mBillingService.requestPurchase(sub, "subs", null);
    }

    /**
     * checks if a certain product id has been purchased
     *
     * @param productId product id to check
     * @return true if purchased, otherwise false
     */
    public static boolean hasPurchasedPublication(String productId) {
        // A product id with no stored flag counts as not purchased.
        return PersistanceManager.getBoolean(productId, false);
    }

    /**
     * gets the current status of a subscribed subscription
     *
     * @return returns null if not purchased, otherwise {@link Consts.PurchaseState#PURCHASED}
     */
    public static Consts.PurchaseState getSubscriptionStatus() {
        // Only the "subscription" key is read. The per-product state saved by ResponseHandler is
        // not consulted.
        boolean purchased =  PersistanceManager.getBoolean("subscription",false);

        if(purchased) {
            return Consts.PurchaseState.PURCHASED;
        }else {
            return null;
        }
    }

    /**
     * @return true, if the user is a subscriber, otherwise false
     */
    public static boolean isSubscriber() {

        return PersistanceManager.getBoolean("subscription",false);
    }

    /**
     * attach purchase observer
     */
    public void registerPurchaseObserver() {
        ResponseHandler.register(mGooglePurchaseObserver);
    }

    /**
     * detach purchase observer
     */
    public void unregisterPurchaseObserver() {
        ResponseHandler.unregister(mGooglePurchaseObserver);
    }


    /**
     * observer class that hooks into the android communication broadcast
     */
    private class GooglePurchaseObserver extends PurchaseObserver {

        public GooglePurchaseObserver(Activity activity) {
            super(activity);
        }


        /**
         * A null type is treated as "inapp". Only in-app support starts a restore. The listener
         * always receives both current flags.
         */
        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.e("GooglePurchaseObserver", "onBillingSupported: " + supported + " | type: " + type);
            if (type == null || type.equals("inapp")) {
                isSinglePurchaseSupported = supported;

                if (isSinglePurchaseSupported) {
                    restoreTransactions();
                }
            } else if (type.equals("subs")) {
                isSubscriptionSupported = supported;

            }
            onPurchaseListener.onBillingSupported(isSinglePurchaseSupported, isSubscriptionSupported);
        }

        /**
         * Subscriptions are passed to the listener without being stored locally. For other
         * products, only PURCHASED stores true; refunded and canceled both store false.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload, String orderId) {
            Log.e(TAG, "onPurchaseStateChange - id: " + productId + " | state: " + purchaseState.name());
            if (PublicationManager.checkIfSubscriptionById(productId)) {
                onPurchaseListener.onSubscriptionStateChanged(purchaseState, orderId, productId, purchaseTime);
            } else {
                if (purchaseState == Consts.PurchaseState.PURCHASED) {

                    PersistanceManager.saveBoolean(productId, true);
                } else {
                    PersistanceManager.saveBoolean(productId, false);
                }



                onPurchaseListener.onItemStateChanged(productId, purchaseState);
            }
        }

        /**
         * RESULT_OK only means the request reached the server. Every other code is reported as a
         * failure, carrying the code name.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, "onRequestPurchaseResponse: " + request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "onRequestPurchaseResponse: purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                onPurchaseListener.onPurchaseFailed("Error response with code: " + responseCode.name(), request.mProductId);
                Log.d(TAG, "onRequestPurchaseResponse: user canceled purchase");
            } else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {

                onPurchaseListener.onPurchaseFailed("Error response with code: " + responseCode.name(), request.mProductId);

                Log.d(TAG, "onRequestPurchaseResponse: user canceled purchase");
            } else {
                Log.d(TAG, "onRequestPurchaseResponse: purchase failed");

                onPurchaseListener.onPurchaseFailed("Error response with code: " + responseCode.name(), request.mProductId);
            }
        }

        /**
         * The restore is marked done only on RESULT_OK, so a failed restore is retried on the next
         * call.
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                PersistanceManager.saveBoolean(ALREADY_RESTORED_TRANSACTIONS, true);
                Log.d(TAG, "onRestoreTransactionsResponse: completed RestoreTransactions request");
            } else {
                Log.d(TAG, "onRestoreTransactionsResponse: RestoreTransactions error: " + responseCode);
            }
        }
    }


    /**
     * restores previous transactions, if they have not been restored yet
     */
    public boolean restoreTransactions() {

        // The getLong and currentTimeMillis results below are discarded, so only this flag decides
        // the outcome.
        boolean restored = PersistanceManager.getBoolean(ALREADY_RESTORED_TRANSACTIONS);
        // Ask Android to restore all of the user's transactions. Our security
        // and correctness layers prevent unauthorized purchases.
        PersistanceManager.getLong("subscriptionExpiry");
        System.currentTimeMillis();
        if (!restored) {
            return mBillingService.restoreTransactions();
        }
        // false here means no request was sent because a restore already completed.
        return false;
    }


    /**
     * must be called to avoid binding leaks
     */
    public void onDestroy() {
        mBillingService.unbind();
    }
}
