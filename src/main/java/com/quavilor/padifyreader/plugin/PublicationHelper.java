/*
 * Connects the HTML5 catalog's JavaScript calls to native issue handling. execute picks a branch
 * by action name, parses the JSON argument array, looks up the publication through
 * PublicationManager, and then starts a download, a viewer activity, a purchase or a deletion.
 * Results go back either through the CallbackContext or as app.trigger(...) JavaScript events sent
 * to a web view. execute stores the Cordova interface in the static cordovaInterface field, which
 * checkAndUpdatePublicationStatuses, publicationDidLoad and publicationOpenDidFail read, so those
 * need an earlier execute call. Purchase actions work only while the current activity is a
 * CarouselActivity.
 */
package com.quavilor.padifyreader.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quavilor.padifyreader.Config;
import com.quavilor.padifyreader.PadifyReaderApp;
import com.quavilor.padifyreader.R;
import com.quavilor.padifyreader.activity.BaseCordovaActivity;
import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.activity.PublicationViewer;
import com.quavilor.padifyreader.inapp.PurchaseManager;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.model.PublicationList;
import com.quavilor.padifyreader.model.PublicationState;
import com.quavilor.padifyreader.net.CacheCleaner;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.subscriptions.Subscription;
import com.quavilor.padifyreader.util.MyLog;
import com.quavilor.padifyreader.util.NetworkUtil;
import com.quavilor.padifyreader.util.PersistanceManager;
import com.quavilor.padifyreader.util.SharingUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publication Helper plugin is required by html5 catalog. This class contains all methods that are
 * required for managing issues.
 *
 */
public class PublicationHelper extends CordovaPlugin {

    private static String TAG = "PublicationHelperPlugin";

    /**
     * Set again on every execute call and kept static so that static helpers called from elsewhere
     * can reach the current activity. It is null until the first execute call.
     */
    public static CordovaInterface cordovaInterface;

    /**
     * Called when JavaScript is invoking JavaScript interface (plugin).
     */
    @Override
    public boolean execute(String action, String data, final CallbackContext callbackContext) throws JSONException {
        // Stays true for each recognised action, including those that report a failure through
        // sendError. Only the final else branch can turn it false.
        boolean actionValid = true;
        cordovaInterface = cordova;

        // The first element of the data array must be the feed URL string. Any other type makes
        // the cast throw ClassCastException.
        if (action.equals("publicationList")) {
            JSONArray args = new JSONArray(data);
            String url = (String) args.get(0);

            // The list arrives asynchronously, so execute returns true before either callback
            // runs.
            PublicationManager.getPublicationList(url, new PublicationManager.Callback() {
                @Override
                public void OnPublicationListReady(PublicationList publicationList) {
                	Activity activity = cordova.getActivity();
                	// On each successful list fetch, outside preflight mode and only in the
                	// carousel, the purchase manager is asked to restore transactions before the
                	// list is sent.
                	if (!Config.getIsPreflight() && activity instanceof CarouselActivity) {
                		PurchaseManager purchaseManager = ((CarouselActivity) activity).getPurchaseManager();
                		if (purchaseManager != null) {
                    		purchaseManager.restoreTransactions();
                    	}
                	}

                    Log.d(TAG, "Sending publication list to HTML...");
                    // getJsonObject returns null if Gson's output cannot be parsed. That case is
                    // reported both to the JavaScript callback and as an "error" event.
                    JSONObject jsonObject = getJsonObject(publicationList);
                    if (jsonObject != null) {
                        callbackContext.success(jsonObject);
                    } else {
                        callbackContext.error("Unable to retrieve publications data from server.");
                        sendError(webView, Config.ERROR_CODE_UNKNOWN, "Unable to retrieve publications data from server.");

                    }
                }

                @Override
                public void OnPublicationListFailed(String errorMessage) {
                    // A fetch failure reaches only the callback; no "error" event is triggered.
                    callbackContext.error(errorMessage);
                }
            });
        } else if (action.equals("publicationDownload")) {
            Publication pub = getPublicationFromUuidJsonArg(data);

            // For example, offline with status update, the stored copy opens. Online with status
            // available or update, a background download is requested. Any other status, such as
            // ready or clearing, gives an authorization error.
            if (pub.getStatus() == PublicationState.update && !NetworkUtil.hasNetworkConnection()) {
                // Offline mode, we are ignoring updates.
                openPublication(pub);
            } else if (pub.getStatus() == PublicationState.available || pub.getStatus() == PublicationState.update) {
                PublicationManager.requestPublicationDownloadInBackground(webView.getContext(), pub);
            } else {
                sendError(webView, Config.ERROR_CODE_AUTHORIZATION_FAILED, "You are not authorized to download this publication");
            }
        } else if (action.equals("publicationOpen")) {
            final Publication pub = getPublicationFromUuidJsonArg(data);

            // Both ready and update open the stored copy; any other status is refused.
            if (pub.getStatus() == PublicationState.ready || pub.getStatus() == PublicationState.update) {
                openPublication(pub);
            } else {
                sendError(webView, Config.ERROR_CODE_AUTHORIZATION_FAILED, "This publication has not been purchased yet!");
            }

        } else if (action.equals("publicationOpenURL")) {
            // The first element is the web address and the optional second element is an object of
            // query parameters.
            JSONArray args = new JSONArray(data);
            String url = args.getString(0);
            String fullUrl = url;
            Publication pub = PublicationManager.getPublicationByWebURL(url);

            // Keys with null values are skipped and the rest are form-encoded in UTF-8. For
            // example, {"a":"1 2","b":null} gives "a=1+2". The encoded string is appended to the
            // address as it is, with no separator added.
            if (!args.isNull(1)) {
                JSONObject queryParams = args.getJSONObject(1);
                Iterator<String> params = queryParams.keys();
                List<BasicNameValuePair> query = new LinkedList<BasicNameValuePair>();

                while (params.hasNext()) {
                    String key = params.next();
                    if (!queryParams.isNull(key)) {
                        String val = queryParams.getString(key);
                        query.add(new BasicNameValuePair(key, val));
                    }
                }

                String queryString = URLEncodedUtils.format(query, "utf-8");
                fullUrl += queryString;
            }

            // getPublicationByWebURL may find no match; the address is then opened with no uuid.
            openPublicationUrl(pub, fullUrl);
        } else if (action.equals("publicationBuy")) {
            // The SKU, or the bare string, is resolved with getPublicationById, so it must match a
            // publication id.
            Publication pub = getPublicationFromSkuJsonArg(data);
            final Activity activity = cordova.getActivity();

            // Only the purchase flow is started here; this action sends no callbackContext result.
            if (activity instanceof CarouselActivity) {
                ((CarouselActivity) activity).getPurchaseManager().buySinglePublication(pub.getId());
            } else {
                sendError(webView, Config.ERROR_CODE_PURCHASE_FAILED, "You need to be in carousel screen to purchase this publication");
            }
        } else if (action.equals("publicationDelete")) {
            // The status is first set to clearing, saved and sent, so the page shows it while the
            // files are being removed.
            final Publication pub = getPublicationFromUuidJsonArg(data);
            pub.setStatus(PublicationState.clearing);
            PublicationStorageHelper.updatePublication(pub);
            sendPublicationStatusChange(webView, pub);

            CacheCleaner.removePublication(pub, new CacheCleaner.CleanFinishCallback() {

                @Override
                public void onDeleteComplete() {
                    // After cleanup the publication is saved with whatever status it then holds,
                    // the whole stored list is written back to the feeds, and the new status is
                    // sent again.
                    PublicationStorageHelper.updatePublication(pub);
                    PublicationStorageHelper.savePublicationFeeds(PublicationStorageHelper.getAllPublication());
                    sendPublicationStatusChange(webView, pub);
                }
            });
        } else if (action.equals("shareArticle")) {
            // The first argument must be an object with a "url" key.
            JSONArray args = new JSONArray(data);
            JSONObject options = args.getJSONObject(0);
            String shareUrl = (String) options.get("url");
            SharingUtil.shareArticle(cordova.getActivity(), shareUrl);
        } else if (action.equals("buySubscription")) {
        	JSONArray args = new JSONArray(data);
            JSONObject options = args.getJSONObject(0);
            String sku = (String) options.get("sku");

            final Activity activity = cordova.getActivity();
        	if (activity instanceof CarouselActivity) {
        		((CarouselActivity) activity).getPurchaseManager().buySubscription(sku);
        		// Success is reported as soon as the subscription purchase flow starts, not when
        		// the purchase completes.
        		callbackContext.success();
        	} else {
        		sendError(webView, Config.ERROR_CODE_PURCHASE_FAILED, "You need to be in carousel screen to purchase this publication");
        	}
        } else if (action.equals("shopFrontView")) {
            openShopFront();
        } else if (action.equals("restorePurchases")) {
            final Activity activity = cordova.getActivity();

            if (activity instanceof CarouselActivity) {
                ((CarouselActivity) activity).getPurchaseManager().restoreTransactions();
            } else {
                sendError(webView, Config.ERROR_CODE_PURCHASE_FAILED, "You need to be in carousel screen to restore transactions");
            }
        } else {
            if (action.equals("getSubscriptionStatus")) {
            	// This sends the subscription status; other actions fall through to the superclass,
            	// whose result becomes the return value.
            	sendSubscriptionStatusChange(PadifyReaderApp.getCarouselActivity().getSubscriptionManager().getSubscriptions());
            }
            // The short-circuit keeps getSubscriptionStatus from reaching the superclass. For any
            // other action, the superclass result decides whether Cordova treats the action as
            // invalid.
            actionValid = action.equals("getSubscriptionStatus") || super.execute(action, data, callbackContext);
        }

        return actionValid;
    }

    /**
     * Outside the carousel it only logs. With the "subscription" preference set, all issues are
     * marked purchased at once. Otherwise each stored publication takes its purchased state from a
     * boolean preference keyed by its id; for example "issue42" set to true marks it purchased,
     * and a missing key marks it not purchased. cordovaInterface must already be set.
     */
    public static void checkAndUpdatePublicationStatuses() {
        Activity activity = cordovaInterface.getActivity();
        if (activity instanceof CarouselActivity) {
            Log.d(TAG, "Valid instance of cordovaInterface/Activity");

            PublicationList publications;

            if (PersistanceManager.getBoolean("subscription", false)) {
                PublicationManager.updateIssuesToPurchased(activity);
            } else {
                publications = PublicationStorageHelper.getAllPublication();

                for (Publication publication : publications.getItems()) {
                    if (PersistanceManager.getBoolean(publication.getId(), false)) {
                        PublicationManager.updateIssuePurchasedState(activity, publication, true);
                    } else {
                        PublicationManager.updateIssuePurchasedState(activity, publication, false);
                    }
                }
            }

        } else {
            Log.d(TAG, "The activity/cordovaInterface hasn't been set yet so we can't update the publication statuses");
        }
    }

    /**
     * Converts the list to a JSONObject by a Gson round trip. A parse failure is swallowed, and
     * null tells the caller it failed.
     */
    private JSONObject getJsonObject(PublicationList publicationList) {
        String json = new Gson().toJson(publicationList);
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Handles all cases of receiving publication data.
     */
    private Publication getPublicationFromJsonArg(String param) throws JSONException {
        // The first element is either a bare id or an object. A colon in its string form marks it
        // as an object: ["abc"] gives "abc", and [{"id":"abc"}] prints as {"id":"abc"}, so its
        // "id" is read. A bare id that itself contains ':' is taken for an object, and the cast
        // throws ClassCastException.
        JSONArray json = new JSONArray(param);
        String id = json.get(0).toString();

        if (id.contains(":")) { // json
            JSONObject dataJson = (JSONObject) json.get(0);
            id = dataJson.getString("id");
        }

        return PublicationManager.getPublicationById(id);
    }

    /**
     * Handles all cases of receiving publication data.
     */
    private Publication getPublicationFromSkuJsonArg(String param) throws JSONException {
        // Same detection as the id form, but an object supplies its "sku" key.
        JSONArray json = new JSONArray(param);
        String id = json.get(0).toString();

        if (id.contains(":")) { // json
            JSONObject dataJson = (JSONObject) json.get(0);
            id = dataJson.getString("sku");
        }

        return PublicationManager.getPublicationById(id);
    }

	/**
     * Handles all cases of receiving publication data.
     */
    private Publication getPublicationFromUuidJsonArg(String param) throws JSONException {
        // Same detection, but an object supplies "uuid", and the lookup is by uuid rather than id.
        JSONArray json = new JSONArray(param);
        String uuid = json.get(0).toString();

        if (uuid.contains(":")) { // json
            JSONObject dataJson = (JSONObject) json.get(0);
            uuid = dataJson.getString("uuid");
        }

        return PublicationManager.getPublicationByUuid(uuid);
    }

    /**
     * Opens shopfront/carousel.
     */
    private void openShopFront() {
        Intent intent = new Intent(webView.getContext(), CarouselActivity.class);
        // With CLEAR_TOP, an existing carousel in the task is brought forward and the activities
        // above it are finished, instead of a second carousel being stacked. The slide-in from the
        // left runs opposite to the viewer's opening animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cordova.getActivity().startActivity(intent);
        cordova.getActivity().overridePendingTransition(R.anim.activity_move_in_from_left, R.anim.activity_move_out_to_right);
    }

    /**
     * Opens publication.
     */
    private void openPublication(Publication pub) {
        // The viewer receives the local unzipped folder as "publication_url" together with the
        // uuid.
        String rootLocation = PublicationStorageHelper.getUnzippedPublicationLocation(pub);
        Intent intent = new Intent(webView.getContext(), PublicationViewer.class);
        intent.putExtra("publication_url", rootLocation);
        intent.putExtra("publication_uuid", pub.getUuid());

        cordova.getActivity().startActivity(intent);
        cordova.getActivity().overridePendingTransition(R.anim.activity_move_in_from_right, R.anim.activity_move_out_to_left);
    }

    /**
     * Opens web URL.
     */
    private void openPublicationUrl(Publication pub, String fullUrl) {
        // Uses "publication_full_url" instead of "publication_url", which lets the viewer load a
        // web address rather than a local folder.
        Intent intent = new Intent(webView.getContext(), PublicationViewer.class);
        intent.putExtra("publication_full_url", fullUrl);
        intent.putExtra("publication_uuid", pub != null ? pub.getUuid() : null);

        cordova.getActivity().startActivity(intent);
        cordova.getActivity().overridePendingTransition(R.anim.activity_move_in_from_right, R.anim.activity_move_out_to_left);
    }

    /**
     * Sends publication did load.
     */
    public static void publicationDidLoad(final Publication pub) {
        // The cast requires the current activity to be a BaseCordovaActivity.
        final BaseCordovaActivity activity = (BaseCordovaActivity) cordovaInterface.getActivity();
        // JSONObject.quote escapes the uuid so it forms a valid JavaScript string literal; a web
        // address of no publication sends an empty uuid.
        activity.getWebView().sendJavascript("app.trigger('publicationDidLoad',{'uuid':" + JSONObject.quote(pub != null ? pub.getUuid() : null) + "})");
    }

    /**
     * Sends publication open did fail.
     */
    public static void publicationOpenDidFail(final Publication pub) {
        final BaseCordovaActivity activity = (BaseCordovaActivity) cordovaInterface.getActivity();
        // Same message shape as publicationDidLoad, but with the "publicationOpenDidFail" event.
        activity.getWebView().sendJavascript("app.trigger('publicationOpenDidFail',{'uuid':" + JSONObject.quote(pub != null ? pub.getUuid() : null) + "})");
    }

    /**
     * Sends publication status change.
     */
    public static void sendPublicationStatusChange(final CordovaWebView appView, final Publication publication) {
        try {
            JSONObject jsonObj = new JSONObject();
            // The status value is written as a string taken from its toString, for example
            // {"uuid":"u1","status":"clearing"}.
            jsonObj.put("uuid", publication.getUuid());
            jsonObj.put("status", publication.getStatus());

            MyLog.d(TAG, jsonObj.toString());
            MyLog.d(TAG, "app.trigger(\"publicationStatus\", " + jsonObj.toString() + ")");
            appView.sendJavascript("app.trigger(\"publicationStatus\", " + jsonObj.toString() + ")");
        } catch (JSONException e) {
            // If building the JSON fails, the exception is printed and no event is sent.
            e.printStackTrace();
        }
    }

    /**
     * Sends restore purchases error.
     */
    public static void restorePurchasesFailed() {
        // Requires PadifyReaderApp to hold a carousel activity; the event carries no data.
        CarouselActivity carousel = PadifyReaderApp.getCarouselActivity();
        carousel.getWebView().sendJavascript("app.trigger('restorePurchasesFailed')");
    }

    /**
     * Sends restore purchases complete.
     */
    public static void restorePurchasesComplete() {
        CarouselActivity carousel = PadifyReaderApp.getCarouselActivity();
        carousel.getWebView().sendJavascript("app.trigger('restorePurchasesComplete')");
    }

    /**
     * Sends purchase status changed.
     */
    public static void sendPurchaseStatusChange(final CordovaWebView appView, final String publicationId, final boolean isBought) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", publicationId);
            // Both flags are sent as strings, not JSON booleans. For example, id "issue42" bought
            // gives {"id":"issue42","purchased":"true","userTriggered":"false"}.
            jsonObj.put("purchased", String.valueOf(isBought));
            jsonObj.put("userTriggered", "false");

            MyLog.d(TAG, jsonObj.toString());
            MyLog.d(TAG, "app.trigger(\"purchaseStatus\", " + jsonObj.toString() + ")");
            appView.sendJavascript("app.trigger(\"purchaseStatus\", " + jsonObj.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends subscription status changed.
     */
    public static void sendSubscriptionStatusChange(HashMap<String, Subscription> subscriptions) {
        try {
            JSONArray jsonArray = new JSONArray();
            // An empty map sends nothing and is only logged. Each subscription becomes one object
            // holding its sku and a one-element "validDataRanges" array of formatted start and end
            // dates. HashMap order decides the array order.
            if (subscriptions.size() > 0) {
                for (Subscription subscription : subscriptions.values()) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("sku", subscription.getId());

                    JSONArray validDataRanges = new JSONArray();
                    JSONObject dateRange = new JSONObject();

                    dateRange.put("startDate", subscription.getFormattedStartDate());
                    dateRange.put("endDate", subscription.getFormattedEndDate());

                    validDataRanges.put(dateRange);

                    jsonObj.put("validDataRanges", validDataRanges);

                    jsonArray.put(jsonObj);
                }

                String js = "app.trigger(\"subscriptionsStatus\", " + jsonArray.toString() + ")";
                MyLog.d(TAG, js);
                // Like restorePurchasesFailed, this goes to the carousel's web view rather than to
                // a view passed in.
                CarouselActivity carousel = PadifyReaderApp.getCarouselActivity();
                carousel.getWebView().sendJavascript(js);
            } else {
                MyLog.d(TAG, "No subscriptions available");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendPublicationDownloadProgress(final CordovaWebView appView, final Publication publication, final int progress) {
        try {
            JSONObject jsonObj = new JSONObject();
            // Identifies the issue by id rather than uuid and sends the progress integer unchanged
            // as "percent".
            jsonObj.put("id", publication.getId());
            jsonObj.put("percent", progress);

            MyLog.d(TAG, jsonObj.toString());
            appView.sendJavascript("app.trigger(\"downloadProgress\", " + jsonObj.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an "error" event with a numeric code and a message. execute uses it for authorization
     * and purchase failures that are not reported through the CallbackContext.
     */
    public static void sendError(final CordovaWebView appView, final int errorNum, final String description) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", errorNum);
            jsonObj.put("message", description);

            appView.sendJavascript("app.trigger(\"error\", " + jsonObj.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
