/*
 * Main Cordova activity: it loads the bundled index.html carousel and passes asset download
 * results from the shared AssetResultReceiver on to the JavaScript layer. Outside preflight mode
 * it creates the purchase and subscription managers after a 3-second timer and schedules alarms.
 * Its lifecycle methods register and clear this activity as PadifyReaderApp's carousel and as the
 * receiver's callback, and pass start, stop and destroy to the PurchaseManager once it exists. The
 * purchase listener turns billing events into stored purchase state and messages for the web view.
 */
package com.quavilor.padifyreader.activity;

import android.os.Bundle;
import android.util.Log;

import com.quavilor.padifyreader.Config;
import com.quavilor.padifyreader.PadifyReaderApp;
import com.quavilor.padifyreader.inapp.PurchaseManager;
import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.notification.AlarmScheduler;
import com.quavilor.padifyreader.plugin.PublicationHelper;
import com.quavilor.padifyreader.service.AssetResultReceiver;
import com.quavilor.padifyreader.subscriptions.SubscriptionManager;
import com.quavilor.padifyreader.util.PersistanceManager;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebView;

public class CarouselActivity extends BaseCordovaActivity implements AssetResultReceiver.OnResultReceivedCallback
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
        // The lifecycle methods below skip purchase calls while this is null, which lasts until
        // the timer task has run.
        purchaseManager = null;

        super.onCreate(savedInstanceState);
        super.loadUrl("file:///android_asset/index.html");

        // From here until onDestroy, download results arrive in onResultReceived.
        PadifyReaderApp.getResultReceiver().setCallback(this);

        // Setup in app purchases
        if(!Config.getIsPreflight())
        {
            // The TimerTask runs on the Timer's own background thread after 3000 ms; until then
            // getPurchaseManager and getSubscriptionManager return null.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    // this code will be executed after 3 seconds
                    purchaseManager = new PurchaseManager(CarouselActivity.this, onPurchaseListener);
                    // Called here directly because the first onResume has usually passed before
                    // the manager exists, so onResume's own onStart call was skipped.
                    CarouselActivity.this.purchaseManager.onStart();
                    subscriptionManager= new SubscriptionManager(CarouselActivity.this);
                }
            }, 3000);

            AlarmScheduler.schedule(this);
        }
	}
	
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();		
		// Makes this activity reachable through PadifyReaderApp.getCarouselActivity while it is
		// started.
		PadifyReaderApp.setCarouselContext(this);		
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// In App Purchases
		if(purchaseManager != null)
		{
			// Runs on each resume once the timer has created the manager, so billing restarts
			// after every onStop.
			purchaseManager.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		
		// In App Purchases
		if(!Config.getIsPreflight() && purchaseManager != null)
		{
			purchaseManager.onStop();			
		}		
		// Cleared on stop so other code does not reach this activity while it is not started.
		PadifyReaderApp.setCarouselContext(null);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		// In App Purchases
		if(!Config.getIsPreflight() && purchaseManager != null)
		{
			purchaseManager.onDestroy();
		}
        // Detaches this activity so the shared receiver stops calling it after destruction.
        PadifyReaderApp.getResultReceiver().setCallback(null);
        // Ends the purchase timer's thread, and its task if it has not yet run.
        if(timer != null)
        {
            timer.cancel();
        }
	}

    /**
     * Receives results from the publication asset tasks.
     * We can use this message to notify the carousel how the publication is doing.
     */
	@Override
    public void onResultReceived(int statusCode, Bundle updateBundle)
    {
        Log.d(TAG, "Result received code: " + statusCode);

        // Read for every status code, though only the progress and status-change branches use it.
        Publication publicationToDownload = (Publication)updateBundle.getSerializable("publication_to_download");

        // Status codes without a case here are ignored.
        switch(statusCode)
        {
            case AssetResultReceiver.RESULT_DOWNLOAD_ERROR:
                int errorCode = updateBundle.getInt("error_code");
                String errorMessage = updateBundle.getString("error_message");
                // Error code and message come straight from the bundle, e.g.
                // ERROR_CODE_NOT_ENOUGH_DISK_SPACE (1), and are sent to the web layer.
                PublicationHelper.sendError(this.appView, errorCode, errorMessage);
                break;

            case AssetResultReceiver.RESULT_DOWNLOAD_PROGRESS:
                int downloadProgress = updateBundle.getInt("publication_download_progress");
                PublicationHelper.sendPublicationDownloadProgress(this.appView, publicationToDownload, downloadProgress);
                break;

            case AssetResultReceiver.RESULT_DOWNLOAD_STATUS_CHANGE:
                PublicationHelper.sendPublicationStatusChange(this.appView, publicationToDownload);
                break;

            case AssetResultReceiver.RESULT_LOAD_NEW_ISSUE_AVAILABLE:
                Log.d(TAG, "New feed available...");
                // The new feed list is only logged; nothing is sent to the web layer.
                String list = updateBundle.getString("feed_list");
                Log.d(TAG, list);
                break;

        }
    }
	
	//// IN APP PURCHASES ////
	private Timer timer;
	/**
	 * Stays null for the whole session in preflight mode.
	 */
	private PurchaseManager purchaseManager; 
	public PurchaseManager getPurchaseManager()
	{
		return this.purchaseManager;
	}
	
	private SubscriptionManager subscriptionManager;
	public SubscriptionManager getSubscriptionManager()
	{
		return this.subscriptionManager;
	}

    @Override
    public CordovaWebView getWebView()
    {
        return appView;
    }

    /**
     * OnPurchaseListener - The central manager for all In App Purchases.
     * Listens for changes in purchase state, and takes necessary actions such as updating native user interface and sending packets of information to the Javascript layer.
     */
	private PurchaseManager.OnPurchaseListener onPurchaseListener = new PurchaseManager.OnPurchaseListener() {
        @Override
        public void onItemStateChanged(String itemId, Consts.PurchaseState purchaseState)
        {
            Log.d(TAG, "Publication state has changed - " + itemId + " - " + purchaseState.name());
            // The reported purchaseState is only logged; whether the issue counts as purchased
            // comes from the value stored under the publication's id, which defaults to false.
            Publication publication = PublicationManager.getPublicationById(itemId);
            boolean isPurchased = false;
            if(PersistanceManager.getBoolean(publication.getId(), false))
            {
                isPurchased = true;
            }
            PublicationManager.updateIssuePurchasedState(CarouselActivity.this, publication, isPurchased);
        }

        @Override
        public void onSubscriptionStateChanged(Consts.PurchaseState purchaseState, String orderId, String itemId, long purchaseTime)
        {
            Log.d(TAG, "Subscription state has changed - " + orderId + " - " + purchaseState.name());
            // Records the subscription first, so the list sent next already includes it.
            subscriptionManager.addSubscription(purchaseTime, itemId, orderId, purchaseState);
            PublicationHelper.sendSubscriptionStatusChange(subscriptionManager.getSubscriptions());
        }

        // Billing support results are ignored.
        @Override
        public void onBillingSupported(boolean isSinglePurchaseBillingSupported, boolean isSubscriptionsBillingSupported)
        {
        }

        @Override
        public void onPurchaseFailed(String message, String publicationId) {

            // Cases are chosen by exact message text: for example "Error response with code:
            // RESULT_USER_CANCELED" sends a not-purchased status for publicationId, while any
            // other text, such as a different result code, is sent as error code 4.
            if(message.equals("Error response with code: RESULT_DEVELOPER_ERROR"))
            {
                // Developer errors are not reported
            }
            else if(message.equals("Error response with code: RESULT_USER_CANCELED") || message.equals("Error response with code: RESULT_SERVICE_UNAVAILABLE"))
            {
                // Cancellations and service outages are reported as a not-purchased status, not as an error
                PublicationHelper.sendPurchaseStatusChange(appView, publicationId, false);
            }
            else
            {
                PublicationHelper.sendError(appView, Config.ERROR_CODE_PURCHASE_FAILED, message);
            }
        }

    };
}
