package com.quavilor.padifyreader.inapp;

import android.app.Activity;

import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.inapp.google.GooglePurchaseManager;

/**
 * Front end for in-app billing. Every call is forwarded to GooglePurchaseManager, so callers never
 * depend on the Google classes directly.
 */
public class PurchaseManager {

    private GooglePurchaseManager googlePurchaseManager;

    /**
     * Creating the Google manager already checks billing support and calls onBillingSupported on
     * the listener, so the listener must be ready before this constructor runs.
     */
    public PurchaseManager(Activity activity, OnPurchaseListener onPurchaseListener) {
        // here we set the wanted type of billing
        googlePurchaseManager = new GooglePurchaseManager(activity, onPurchaseListener);
    }


    //+++++++++++++++++++++++++ Method calls to asynchronous billing +++++++++++++++++++++++++

    /**
     * send a request for purchasing a publication
     * @param productId the product id
     * @return true when the command was executed successfully, otherwise false
     */
    public boolean buySinglePublication(String productId) {
        // The result only says whether the request was sent. The purchase outcome arrives later
        // through OnPurchaseListener.
        return googlePurchaseManager.buySinglePublication(productId);
    }

    /**
     * send a request for purchasing a subscription
     * @param subscriptionId the subscription id
     * @return the negated result of the billing request
     */
    public boolean buySubscription(String subscriptionId) {
        // GooglePurchaseManager negates the billing result, so true here means the request did not
        // go through.
        return googlePurchaseManager.buySubscription(subscriptionId);
    }


    /**
     * Restore in-app transactions in case of re-install or whatever
     */
    public boolean restoreTransactions() {
        // Returns false without contacting the billing service once a restore has already
        // completed successfully.
        return googlePurchaseManager.restoreTransactions();
    }

    //+++++++++++++++++++++++++ Method calls to synchronous billing +++++++++++++++++++++++++

    /**
     * checks if a certain product id has been purchased
     * @param productId product id to check
     * @return true if purchased, otherwise false
     */
    public static boolean hasPurchasedPublication(String productId) {
        // Reads a locally stored flag; returns false for products never recorded as purchased.
        return GooglePurchaseManager.hasPurchasedPublication(productId);
    }

    /**
     * gets the current status of a subscribed subscription
     * @return returns null if not purchased, otherwise
     *         {@link com.quavilor.padifyreader.inapp.google.Consts.PurchaseState#PURCHASED}
     */
    public static Consts.PurchaseState getSubscriptionStatus() {
        // Returns PURCHASED or null only. Refunded and canceled states are never reported here.
        return GooglePurchaseManager.getSubscriptionStatus();
    }

    /**
     * @return true, if the user is a subscriber, otherwise false
     */
    public static boolean isSubscriber() {
        // Same stored "subscription" flag as getSubscriptionStatus, returned as a boolean.
        return GooglePurchaseManager.isSubscriber();
    }


    //+++++++++++++++++++++++++ Other observer logic +++++++++++++++++++++++++

    /**
     * call in onStart()
     */
    public void onStart() {
        // Responses reach the listener only while the observer is registered. Results that arrive
        // between onStop and the next onStart are not delivered to this observer.
        googlePurchaseManager.registerPurchaseObserver();
    }

    /**
     * call in onStop()
     */
    public void onStop() {
        // Clears the shared observer slot in ResponseHandler, whichever observer is currently set.
        googlePurchaseManager.unregisterPurchaseObserver();
    }

    /**
     * call in onDestroy()
     */
    public void onDestroy() {
        // Unbinds the billing service; skipping this leaks the service binding.
        googlePurchaseManager.onDestroy();
    }


    //+++++++++++++++++++++++++ Listener and interfaces +++++++++++++++++++++++++

    /**
     * listener used for handling purchases
     */
    public interface OnPurchaseListener {
        /**
         * called when observer received a response from retrieving if the in-app type and the subscription type is supported
         * @param isInAppSupported true if the type "in-app" is supported, otherwise false
         * @param isSubSupported true if the type "subscription" is supported, otherwise false
         */
        void onBillingSupported(boolean isInAppSupported, boolean isSubSupported);

        /**
         * called when a single publication purchase status has been updated
         * @param productId the product id
         * @param purchaseState the purchase state (PURCHASED, REFUNDED or CANCELED)
         */
        void onItemStateChanged(String productId, Consts.PurchaseState purchaseState);

        /**
         * called when a subscription purchase status has been updated
         * @param purchaseState the purchase state (PURCHASED, REFUNDED or CANCELED)
         * @param orderId order id
         * @param productId product id
         * @param purchaseTime long with purchase time of the item
         */
        void onSubscriptionStateChanged(Consts.PurchaseState purchaseState, String orderId, String productId, long purchaseTime);

        /**
         * called when the purchasing of an item failed
         * @param message message containing what error occurred
         * @param productId the product id that was to be purchased
         */
        void onPurchaseFailed(String message, String productId);
    }

}
