package com.quavilor.padifyreader.inapp.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavilor.padifyreader.util.PersistanceManager;

/**
 * ResponseHandler provides a way for the PurchaseObserver to
 * communicate with the UIs so that they can update their state and inform the
 * user of the state of in-app purchases.
 */
public class ResponseHandler {

    /**
     * Static state: a single observer is shared by the whole process, and the latest call to
     * register replaces any previous one.
     */
    private static final String TAG = "ResponseHandler";
    /** The PurchaseObserver. */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Registers an observer that tracks the state of future in-app purchases.
     *
     * @param observer the observer, can be null
     */
    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any observer set earlier; passing null detaches.
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters an observer so that it will no longer track the state of
     * future in-app purchases.
     *
     * @param observer the observer
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        // The argument is ignored, so unregistering any observer clears whichever one is currently
        // set.
        sPurchaseObserver = null;
    }


    /**
     * Passes the result of a CHECK_BILLING_SUPPORTED request to the observer.
     * {@link PurchaseObserver#onBillingSupported} will be invoked with the result.
     *
     * @param supported true if in-app billing is supported.
     * @param type inapp item type: either "inapp" or "subs"
     */
    public static void checkBillingSupportedResponse(boolean supported, String type) {
        // Like the other forwarders, this drops the response silently when no observer is
        // attached.
        Log.d(TAG, "checkBillingSupportedResponse: " + supported + " | type: " + type);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported, type);
        }
    }

    /**
     * Starts the BuyPageActivity. If no PurchaseObserver is currently
     * attached, this method does nothing.
     *
     * @param pendingIntent a PendingIntent which launches the Activity for
     *            purchasing an in-app product.
     * @param intent an Intent with some information for launching the
     *            PendingIntent
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent,
                                             Intent intent) {
        Log.d(TAG, "buyPageIntentResponse");
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /**
     * Notifies the state of an in-app purchase for a given product.
     *
     * The purchase state is stored for the product id before the observer
     * is notified.
     *
     * @param context the context
     * @param purchaseState the updated purchase state
     * @param productId the product ID
     * @param orderId the order ID
     * @param purchaseTime the purchase time in milliseconds
     * @param developerPayload the developer-specified purchase payload
     */
    public static void purchaseResponse(final Context context,
                                        final Consts.PurchaseState purchaseState,
                                        final String productId,
                                        final String orderId, final long purchaseTime,
                                        final String developerPayload) {
        // purchaseState must not be null, since name() and ordinal() are called on it.
        Log.d(TAG, "purchaseResponse: state: " + purchaseState.name() + " | productId: " + productId + " | orderId: " + orderId);
        // The state is stored as its enum ordinal under the product id even when no observer is
        // attached. Reordering PurchaseState changes the meaning of stored values.
        PersistanceManager.saveInt(productId, purchaseState.ordinal());

        if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload, orderId);
        }
    }

    /**
     * Forwards the response code of a RequestPurchase request to the observer.
     *
     * @param request a RequestPurchase request (must not be null)
     * @param responseCode the response code from Android Market
     */
    public static void responseCodeReceived(Context context,
                                            BillingService.RequestPurchase request,
                                            Consts.ResponseCode responseCode) {
        // The context parameter is not used; only the request and code are forwarded.
        Log.d(TAG, "responseCodeReceived: RequestPurchase | code: " + responseCode);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * Forwards the response code of a RestoreTransactions request to the observer.
     *
     * @param request a RestoreTransactions request (must not be null)
     * @param responseCode the response code from Android Market
     */
    public static void responseCodeReceived(Context context,
                                            BillingService.RestoreTransactions request,
                                            Consts.ResponseCode responseCode) {
        // Same forwarding as the RequestPurchase overload, chosen at compile time by the request
        // type.
        Log.d(TAG, "responseCodeReceived: RestoreTransactions | code: " + responseCode);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

}
