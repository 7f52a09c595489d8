/*
 * Runs the billing flows from the page against a MarketBillingServiceStandIn registered through
 * Host. Each test then checks two things: the purchaseStatus and subscriptionsStatus events the
 * page receives, and what is stored in PersistanceManager and the Database. Verified purchases are
 * injected with ResponseHandler.purchaseResponse. The store's own answers arrive later, so tests
 * call idle before checking them. Overriding registerStore puts CountingStore in place, and its
 * restore counter shows how often RESTORE_TRANSACTIONS is sent.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.quavilor.padifyreader.activity.PublicationViewer;
import com.quavilor.padifyreader.database.Database;
import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.inapp.google.ResponseHandler;
import com.quavilor.padifyreader.start.Host;
import com.quavilor.padifyreader.start.Page;
import com.quavilor.padifyreader.util.PersistanceManager;

import org.junit.Test;

import java.util.TimeZone;

/**
 * J7 to J10: buying an issue or a subscription, restoring purchases and the subscription status,
 * against the store stand-in. A purchase the store reports PURCHASED only gets past the signature
 * check with the publisher's key, which the app doesn't hold; those tests start from
 * ResponseHandler.purchaseResponse, the verified answer.
 */
public class PurchaseTest extends AppHarness {

    /**
     * The monthly subscription sku, shared by the subscription tests below.
     */
    private static final String SKU = "com.quavilor.geistapp.sub1";

    /** The store stand-in, counting restores, whose restore fails until told otherwise. */
    private static class CountingStore extends MarketBillingServiceStandIn {
        /**
         * Number of restore requests seen, whether they succeeded or failed.
         */
        int restores;
        boolean restoreFails;

        CountingStore() {
            // Built on the Robolectric application, because a static nested class can't reach the
            // harness's own fields.
            super(org.robolectric.RuntimeEnvironment.getApplication());
        }

        @Override
        public synchronized Bundle sendBillingRequest(Bundle request) {
            // Every request other than a restore goes straight to the parent store.
            if (!"RESTORE_TRANSACTIONS".equals(request.getString("BILLING_REQUEST"))) {
                return super.sendBillingRequest(request);
            }
            // Counted before the failure switch is checked, so failed restores are included.
            restores++;
            if (!restoreFails) {
                return super.sendBillingRequest(request);
            }
            Bundle response = new Bundle();
            // The failure is RESULT_SERVICE_UNAVAILABLE, carried in the bundle as its ordinal.
            response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal());
            return response;
        }
    }

    private CountingStore countingStore;

    @Override
    protected MarketBillingServiceStandIn registerStore() {
        // Host.registerStore returns the store it registered; it is kept so tests can set
        // restoreFails and read restores.
        countingStore = Host.registerStore(app, new CountingStore());
        return countingStore;
    }

    /**
     * The exact purchaseStatus event text; userTriggered is false in every status these tests
     * expect.
     */
    private static String purchased(String id, boolean purchased) {
        return "app.trigger(\"purchaseStatus\", {\"id\":\"" + id + "\",\"purchased\":\"" + purchased + "\",\"userTriggered\":\"false\"})";
    }

    @Test
    public void buyingAnIssueReachesTheStoreWhichAnswersUnpaid() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));

        page.exec("publicationBuy", args("issue-2026-12"));
        idle();

        // The store answers without a purchase, so the page gets purchased false and no flag is
        // stored.
        assertTrue(page.received().endsWith(purchased("issue-2026-12", false)));
        assertFalse(PersistanceManager.getBoolean("issue-2026-12"));
    }

    @Test
    public void aVerifiedPurchaseIsStoredAndARefundTakesItBack() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));

        // Passes the verified result directly, with order id and purchase time, so the signature
        // check is not involved.
        ResponseHandler.purchaseResponse(carousel, Consts.PurchaseState.PURCHASED, "issue-2026-12", "order-1", 1000L, null);
        assertTrue(PersistanceManager.getBoolean("issue-2026-12"));
        assertTrue(page.received().endsWith(purchased("issue-2026-12", true)));

        // A refund of the same order clears the flag and sends purchased false.
        ResponseHandler.purchaseResponse(carousel, Consts.PurchaseState.REFUNDED, "issue-2026-12", "order-1", 1000L, null);
        assertFalse(PersistanceManager.getBoolean("issue-2026-12"));
        assertTrue(page.received().endsWith(purchased("issue-2026-12", false)));
    }

    @Test
    public void purchaseDataThatFailsTheSignatureCheckRecordsNothing() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        String before = page.received();

        // The signed data names a real issue, but the signature doesn't verify, so the handler
        // must ignore it.
        app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":[{\"productId\":\"issue-2026-12\",\"orderId\":\"o\",\"purchaseState\":0,\"purchaseTime\":1}]}")
                .putExtra(Consts.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
        idle();

        assertFalse(PersistanceManager.getBoolean("issue-2026-12"));
        // The page received nothing new.
        assertEquals(before, page.received());
    }

    @Test
    public void purchasesOutsideTheCarouselGiveError4() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        // Opening a web issue starts PublicationViewer, whose WebView holds a second page where
        // the plugin calls below are made.
        page.exec("publicationOpenURL", args(feedUrl("web/index.html?"), null));
        Page viewerPage = new Page(startedActivity(carousel, PublicationViewer.class).getWebView());

        viewerPage.exec("publicationBuy", args("issue-2026-12"));
        // Purchase calls made from the viewer are refused with error 4 and a message naming the
        // carousel screen.
        assertTrue(viewerPage.received().endsWith(error(4) + "\"message\":\"You need to be in carousel screen to purchase this publication\"})"));
        viewerPage.exec("restorePurchases", "[]");
        assertTrue(viewerPage.received().endsWith(error(4) + "\"message\":\"You need to be in carousel screen to restore transactions\"})"));
    }

    @Test
    public void aSubscriptionIsRequestedStoredAndSentWithItsDates() throws Exception {
        // A default zone away from UTC shows that the dates are written in UTC with a Z suffix;
        // setDefault(null) at the end reverts to the system zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        startCarousel();

        String answer = page.exec("buySubscription", "[{\"sku\":\"" + SKU + "\"}]");
        idle();
        // The buySubscription call succeeds at once, before the store has answered.
        assertTrue(page.received().contains("S01 " + answer + " "));
        assertTrue(page.received().endsWith(purchased(SKU, false)));

        // The purchase time in milliseconds becomes the startDate, and the endDate is one month
        // later.
        ResponseHandler.purchaseResponse(carousel, Consts.PurchaseState.PURCHASED, SKU, "order-1", 1405546829053L, null);
        assertTrue(page.received().endsWith("app.trigger(\"subscriptionsStatus\", [{\"sku\":\"" + SKU + "\",\"validDataRanges\":"
                + "[{\"startDate\":\"2014-07-16T21:40:29.053Z\",\"endDate\":\"2014-08-16T21:40:29.053Z\"}]}])"));
        TimeZone.setDefault(null);
    }

    @Test
    public void theSubscriptionStatusComesFromTheStoredSubscriptionsAlsoAfterARestart() throws Exception {
        startCarousel();
        // Two orders for the same sku are both kept, as two subscriptions and two database rows.
        ResponseHandler.purchaseResponse(carousel, Consts.PurchaseState.PURCHASED, SKU, "order-1", 1405546829053L, null);
        ResponseHandler.purchaseResponse(carousel, Consts.PurchaseState.PURCHASED, SKU, "order-2", 1405546829053L, null);

        // After newStart, the status and the count have to come from what was stored.
        newStart();
        startCarousel();
        page.exec("getSubscriptionStatus", "[]");

        assertTrue(page.received().contains("app.trigger(\"subscriptionsStatus\", [{\"sku\":\"" + SKU + "\""));
        assertEquals(2, carousel.getSubscriptionManager().getSubscriptions().size());
        Cursor rows = new Database(carousel).getSubscriptions();
        assertEquals(2, rows.getCount());
        // The cursor is closed so the database isn't left open.
        rows.close();
    }

    @Test
    public void restoresAreSentUntilOneSucceedsThenNoMore() throws Exception {
        // Restores fail from the start, so the one the start sends is counted without being marked
        // done.
        countingStore.restoreFails = true;
        startCarousel();
        // Starting the carousel sends one restore by itself.
        assertEquals(1, countingStore.restores);
        page.exec("restorePurchases", "[]");
        idle();
        // After a failure, a page request sends another restore.
        assertEquals(2, countingStore.restores);

        countingStore.restoreFails = false;
        // This third restore succeeds; the later request and feed load must not send a fourth.
        page.exec("restorePurchases", "[]");
        idle();
        page.exec("restorePurchases", "[]");
        loadFeed(feedUrl("feed.json"));
        idle();

        assertEquals(3, countingStore.restores);
        // Success is recorded in the stored already_restored_transactions flag.
        assertTrue(PersistanceManager.getBoolean("already_restored_transactions"));
    }
}
