/*
 * Sends billing requests to the store through a bound IMarketBillingService and routes each answer
 * back to the request that asked for it. A request runs at once when mService is set; otherwise it
 * waits in mPendingRequests while a bind starts, and onServiceConnected drains that queue.
 * Requests that expect a later RESPONSE_CODE broadcast are kept in mSentRequests under the store's
 * request id until handleBroadcast delivers the code. A PURCHASE_STATE_CHANGED broadcast is
 * checked by Security, each order is passed to ResponseHandler, and the orders' notification ids
 * are then confirmed with a new request.
 */
package com.quavilor.padifyreader.inapp.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the store's in-app billing service (version 2). It binds to the store on demand and
 * holds requests until the store is connected. Immediate answers come back in the response Bundle;
 * later ones arrive as broadcasts, which BillingReceiver hands to {@link #handleBroadcast}.
 * Without a store, every request is answered as billing unavailable.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    /**
     * The client whose context was set last; the store's broadcasts go to it.
     */
    private static BillingService sInstance;

    /**
     * Supplies the package name in every request and the context for binding, so setContext must
     * run before any request.
     */
    private Context mContext;
    /**
     * Null until onServiceConnected sets it, and again after a disconnect, an unbind or a
     * RemoteException; every send checks it first.
     */
    private IMarketBillingService mService;
    /**
     * True from a successful bindService call until onServiceConnected, so later requests queue
     * behind that bind instead of starting another.
     */
    private boolean mBinding;
    /**
     * Requests waiting for the connection, run first in, first out.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests the store accepted, keyed by the store's request id; each is removed when its
     * RESPONSE_CODE broadcast arrives.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * A request to the store. Its response code, immediate or from a later RESPONSE_CODE
     * broadcast, is handed to {@link #responseCodeReceived}.
     */
    abstract class BillingRequest {

        /**
         * Sends the request now if the store is connected, else queues it and binds.
         * @return false when the store can't be bound
         */
        boolean runRequest() {
            // The check of mService and the queueing happen under the same lock that
            // runPendingRequests and onServiceConnected take, so the choice between sending and
            // queueing sees a consistent mService.
            synchronized (BillingService.this) {
                if (mService != null) {
                    runIfConnected();
                    return true;
                }
                // Queued before binding because a failed bind drains the queue at once, which
                // answers this request as billing unavailable.
                mPendingRequests.add(this);
                // While a bind is already under way this returns true without binding again.
                return bindToMarketBillingService();
            }
        }

        /**
         * Also the path a queue drain takes, so a drain with no connection answers each request
         * instead of sending it.
         */
        void runIfConnected() {
            if (mService == null) {
                responseCodeReceived(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
                return;
            }
            try {
                long requestId = run();
                // Only requests with a real id wait for a broadcast; -1 means the answer already
                // came from the response Bundle.
                if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                    mSentRequests.put(requestId, this);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed", e);
                // Clearing the binder makes later requests queue and bind again instead of calling
                // the failed service.
                mService = null;
                responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }

        /**
         * Every request carries the method, API version 2 and this app's package name; each
         * subclass adds its own keys.
         */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /**
         * Sends the request.
         * @return the store's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID when no later
         * response code is awaited
         */
        abstract long run() throws RemoteException;

        /**
         * A no-op by default, so codes for requests that don't override it, such as
         * NotificationsRequest, are dropped.
         */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    /**
     * Answered directly in the response Bundle, so it never waits in mSentRequests.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mType;

        CheckBillingSupported(String type) {
            mType = type;
        }

        @Override
        long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mType);
            Bundle response = mService.sendBillingRequest(request);
            responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Only RESULT_OK counts as supported; any other code, including an unknown one that
            // valueOf maps to RESULT_ERROR, reports false.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK, mType);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        private final String mType;
        private final String mDeveloperPayload;

        RequestPurchase(String productId, String type, String developerPayload) {
            mProductId = productId;
            mType = type;
            mDeveloperPayload = developerPayload;
        }

        @Override
        long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mType);
            // The payload key is left out when no payload is given.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // No buy-page intent means the store refused at once, so its code is reported now and
            // no broadcast is awaited.
            if (pendingIntent == null) {
                responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // Hands the buy-page PendingIntent to ResponseHandler together with an empty fill-in
            // Intent.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            // A response without REQUEST_ID yields -1, so the request is then not tracked.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        @Override
        long run() throws RemoteException {
            Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS));
            return sentOrFailed(this, response);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    /**
     * GET_PURCHASE_INFORMATION asks for the purchase data of the store's notifications, which comes
     * as PURCHASE_STATE_CHANGED; CONFIRM_NOTIFICATIONS tells the store that it was received.
     */
    class NotificationsRequest extends BillingRequest {
        private final String mMethod;
        private final String[] mNotifyIds;

        NotificationsRequest(String method, String[] notifyIds) {
            mMethod = method;
            mNotifyIds = notifyIds;
        }

        @Override
        long run() throws RemoteException {
            Bundle request = makeRequestBundle(mMethod);
            // The ids go in as one string array under NOTIFY_IDS.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sentOrFailed(this, mService.sendBillingRequest(request));
        }
    }

    /**
     * @return the request id when the store took the request; else its code goes to the request
     */
    private static long sentOrFailed(BillingRequest request, Bundle response) {
        // Bundle.getInt gives 0 for a missing key, so a response without RESPONSE_CODE reads as
        // RESULT_OK. Example: a code of 3 gives RESULT_BILLING_UNAVAILABLE, which goes to the
        // request, and -1 is returned.
        Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
        if (responseCode != Consts.ResponseCode.RESULT_OK) {
            request.responseCodeReceived(responseCode);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
        return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    public void setContext(Context context) {
        mContext = context;
        // Makes this client the target of handleBroadcast, replacing any earlier one.
        sInstance = this;
    }

    /**
     * @return whether the request was sent or queued; the answer goes to
     * ResponseHandler.checkBillingSupportedResponse
     */
    public boolean checkBillingSupported(String type) {
        return new CheckBillingSupported(type).runRequest();
    }

    public boolean requestPurchase(String productId, String type, String developerPayload) {
        // Returns false only when the store couldn't be bound; the purchase outcome itself reaches
        // ResponseHandler.
        return new RequestPurchase(productId, type, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    private boolean bindToMarketBillingService() {
        if (!mBinding) {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            // Limiting the intent to the store package decides which app's service answers the
            // bind.
            intent.setPackage(Consts.MARKET_PACKAGE);
            try {
                // Either a false result or a SecurityException leaves mBinding false.
                mBinding = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.e(TAG, "billing service can't be bound", e);
            }
            if (!mBinding) {
                // With no bind under way, the queued requests run now, each finds mService null
                // and is answered as billing unavailable, so none is left waiting.
                runPendingRequests();
            }
        }
        return mBinding;
    }

    /**
     * Runs the queued requests; with no store connected each is answered as billing unavailable.
     */
    private synchronized void runPendingRequests() {
        // Taking from the front keeps queue order; holding the lock keeps runRequest from adding
        // while the queue drains.
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().runIfConnected();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(TAG, "billing service connected: " + (binder != null));
        synchronized (this) {
            // Cleared here so that a later request after a disconnect can start a new bind.
            mBinding = false;
            // A null binder leaves mService null, so the drain below answers each queued request
            // as billing unavailable.
            mService = IMarketBillingService.Stub.asInterface(binder);
        }
        // Called after the block, but runPendingRequests takes the same lock itself.
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        // Later requests will queue and bind again; entries in mSentRequests stay until a
        // broadcast names their id.
        mService = null;
    }

    public void unbind() {
        try {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            // Never bound
        }
        // Cleared even when unbinding failed, so the next request binds afresh.
        mService = null;
    }

    /**
     * Hands a broadcast of the store to the current client.
     */
    static void handleBroadcast(Intent intent) {
        // Read once into a local so the null check and the calls use the same client.
        BillingService service = sInstance;
        String action = intent.getAction();
        if (service == null) {
            Log.w(TAG, "no billing client for " + action);
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // Missing extras default to request id -1, which matches no sent request, and to code
            // 6, RESULT_ERROR.
            service.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID),
                    Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // An IN_APP_NOTIFY carries a single notification id, sent on as a one-element array.
            service.new NotificationsRequest(Consts.METHOD_GET_PURCHASE_INFORMATION, new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            service.purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
    }

    private synchronized void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        // Removing rather than reading means each request gets at most one broadcast code; unknown
        // ids such as -1 are ignored.
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
    }

    /**
     * Verifies the signed purchase data, reports each order, then confirms the notifications.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        // Data that isn't verified or can't be read is dropped, and no notification is confirmed.
        if (purchases == null) {
            return;
        }
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (Security.VerifiedPurchase purchase : purchases) {
            // Orders without a notification id are still reported but not confirmed.
            if (purchase.notificationId != null) {
                notifyIds.add(purchase.notificationId);
            }
            ResponseHandler.purchaseResponse(mContext, purchase.purchaseState, purchase.productId,
                    purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
        }
        // No confirm request is sent when no order carried a notification id, for example when the
        // orders list is empty.
        if (!notifyIds.isEmpty()) {
            new NotificationsRequest(Consts.METHOD_CONFIRM_NOTIFICATIONS, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }
}
