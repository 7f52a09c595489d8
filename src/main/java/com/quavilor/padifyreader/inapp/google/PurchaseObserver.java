package com.quavilor.padifyreader.inapp.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

/**
 * Receives the billing results that ResponseHandler forwards, and starts the store's buy page from
 * the activity it was made with.
 */
public abstract class PurchaseObserver {

    private static final String TAG = "PurchaseObserver";
    /**
     * Kept for the observer's whole life; the buy page is started from it.
     */
    private final Activity mActivity;

    public PurchaseObserver(Activity activity) {
        mActivity = activity;
    }

    /**
     * The answer to a CHECK_BILLING_SUPPORTED request.
     */
    public abstract void onBillingSupported(boolean supported, String type);

    /**
     * A verified change of a purchase's state.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
                                               long purchaseTime, String developerPayload, String orderId);

    /**
     * The store's response code for a REQUEST_PURCHASE request.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                                   Consts.ResponseCode responseCode);

    /**
     * The store's response code for a RESTORE_TRANSACTIONS request.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                       Consts.ResponseCode responseCode);

    /**
     * Starts the store's buy page.
     */
    public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // The fill-in intent is merged into the store's PendingIntent. The flag mask, flag
            // values and extra flags are all 0, so no flags change.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failed start is only logged, and no response code is reported for it.
            Log.e(TAG, "error starting buy page", e);
        }
    }
}
