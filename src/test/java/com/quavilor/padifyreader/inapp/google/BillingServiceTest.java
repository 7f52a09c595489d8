package com.quavilor.padifyreader.inapp.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing client routes each answer of the store to the request it belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    /**
     * Filled in order of arrival, and each test asserts the whole list, so an extra, missing or
     * reordered callback fails it.
     */
    private final List<String> answers = new ArrayList<String>();
    private Activity activity;
    private BillingService billing;

    @Before
    public void observe() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResponseHandler.register(new PurchaseObserver(activity) {
            @Override
            public void onBillingSupported(boolean supported, String type) {
                answers.add("supported " + type + " " + supported);
            }

            @Override
            public void onPurchaseStateChange(Consts.PurchaseState state, String productId, long time, String payload, String orderId) {
                answers.add("state " + productId);
            }

            @Override
            public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
                answers.add("purchase " + request.mProductId + " " + code);
            }

            @Override
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {
                answers.add("restore " + code);
            }

            @Override
            public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
                answers.add("buy page");
            }
        });
        billing = new BillingService();
        billing.setContext(activity);
    }

    /**
     * The response code is put as its ordinal, and the request id as a long.
     */
    private static void responseCode(long requestId, Consts.ResponseCode code) {
        BillingService.handleBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId).putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
    }

    @Test
    public void eachResponseCodeReachesTheRequestWithItsId() {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingServiceStandIn(activity));
        billing.requestPurchase("issue-a", "inapp", null);
        billing.requestPurchase("issue-b", "inapp", null);
        shadowOf(Looper.getMainLooper()).idle();

        // Answers arrive out of order, and id 2 still reaches issue-b.
        responseCode(2, Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE);
        responseCode(1, Consts.ResponseCode.RESULT_OK);
        // A second answer for id 1 and an answer for the unknown id 7 add nothing to the expected
        // list.
        responseCode(1, Consts.ResponseCode.RESULT_ERROR);
        responseCode(7, Consts.ResponseCode.RESULT_ERROR);
        billing.restoreTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList("buy page", "buy page", "purchase issue-b RESULT_ITEM_UNAVAILABLE",
                "purchase issue-a RESULT_OK", "restore RESULT_OK"), answers);
    }

    @Test
    public void withoutAStoreBillingIsUnavailable() {
        // No store service is registered for the bind, so both calls end with the unavailable
        // answers expected below.
        billing.checkBillingSupported("inapp");
        billing.requestPurchase("issue-a", "inapp", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList("supported inapp false", "purchase issue-a RESULT_BILLING_UNAVAILABLE"), answers);
    }
}
