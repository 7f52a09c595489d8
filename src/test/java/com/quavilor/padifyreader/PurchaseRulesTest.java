/*
 * Checks the purchase and subscription rules directly, through static calls on PublicationManager,
 * PurchaseManager and PublicationHelper. State is set through PersistanceManager keys: a boolean
 * stored under an issue id marks that issue bought, and one under subscription marks a subscriber.
 * The expiry tests compute dates from a fixed start. The status and restore tests start the
 * carousel so that their events reach the page.
 */
package com.quavilor.padifyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.quavilor.padifyreader.inapp.PurchaseManager;
import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.model.Publication;
import com.quavilor.padifyreader.net.PublicationManager;
import com.quavilor.padifyreader.plugin.PublicationHelper;
import com.quavilor.padifyreader.subscriptions.SubscriptionManager;
import com.quavilor.padifyreader.subscriptions.SubscriptionTests;
import com.quavilor.padifyreader.util.PersistanceManager;

import org.junit.Test;

import java.util.Calendar;

/**
 * The rules behind the purchase jobs, through the public calls that hold them.
 */
public class PurchaseRulesTest extends AppHarness {

    /**
     * The expiry test shows that the sub1 sku adds one month and the sub12 sku adds one year.
     */
    private static final String MONTHLY = "com.quavilor.geistapp.sub1";
    private static final String YEARLY = "com.quavilor.geistapp.sub12";

    /**
     * Builds a Publication from JSON with only id and free set.
     */
    private static Publication publication(String id, boolean free) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"free\":" + free + "}", Publication.class);
    }

    @Test
    public void freeIssuesAreReadableAndPurchasesOrASubscriptionUnlockTheRest() {
        Publication free = publication("free", true);
        Publication paid = publication("paid", false);
        assertTrue(PublicationManager.isAuthorized(free));
        // Free means authorized but not purchased: isPurchasedOrSubscriber stays false for a free
        // issue.
        assertFalse(PublicationManager.isPurchasedOrSubscriber(free));
        assertFalse(PublicationManager.isAuthorized(paid));

        // The purchase flag is stored under the issue id itself.
        PersistanceManager.saveBoolean("paid", true);
        assertTrue(PurchaseManager.hasPurchasedPublication("paid"));
        assertTrue(PublicationManager.isAuthorized(paid) && PublicationManager.isPurchasedOrSubscriber(paid));

        // Without the subscription flag the status is null, not a non-purchased state.
        assertNull(PurchaseManager.getSubscriptionStatus());
        PersistanceManager.saveBoolean("subscription", true);
        assertEquals(Consts.PurchaseState.PURCHASED, PurchaseManager.getSubscriptionStatus());
        // A subscriber counts as purchased-or-subscriber for any issue, even one with no flag of
        // its own.
        assertTrue(PurchaseManager.isSubscriber() && PublicationManager.isPurchasedOrSubscriber(publication("other", false)));
    }

    @Test
    public void aSubscriptionExpiresAfterItsMonthsOrYears() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes every field, so the start is midnight on the last day of January.
        start.clear();
        start.set(2026, Calendar.JANUARY, 31);

        assertTrue(PublicationManager.updateSubscriptionExpiryById(MONTHLY, start.getTimeInMillis()));
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(PersistanceManager.getLong("subscriptionExpiry"));
        assertEquals(Calendar.FEBRUARY, expiry.get(Calendar.MONTH));
        // One month from January 31 lands on February 28 in a non-leap year, because Calendar
        // clamps to the last day of the shorter month.
        assertEquals(28, expiry.get(Calendar.DAY_OF_MONTH));

        assertTrue(PublicationManager.updateSubscriptionExpiryById(YEARLY, start.getTimeInMillis()));
        expiry.setTimeInMillis(PersistanceManager.getLong("subscriptionExpiry"));
        // The yearly sku moves the expiry one year on, from the same start, and keeps the month.
        assertEquals(2027, expiry.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, expiry.get(Calendar.MONTH));

        // An unknown sku stores nothing and returns false.
        assertFalse(PublicationManager.updateSubscriptionExpiryById("unknown", start.getTimeInMillis()));
    }

    @Test
    public void onlySubscriptionsEndingLaterThanNowAreActive() throws Exception {
        startCarousel();
        SubscriptionManager subscriptions = carousel.getSubscriptionManager();
        long now = System.currentTimeMillis();
        // Both subscriptions started 40 days ago; 40 days is past a one-month term but inside a
        // one-year term, so only the yearly one is still active.
        subscriptions.addSubscription(now - 40L * 24 * 3600 * 1000, MONTHLY, "expired", Consts.PurchaseState.PURCHASED);
        subscriptions.addSubscription(now - 40L * 24 * 3600 * 1000, YEARLY, "active", Consts.PurchaseState.PURCHASED);

        // getActiveSubscriptions is keyed by the third argument given to addSubscription.
        assertEquals(java.util.Collections.singleton("active"), subscriptions.getActiveSubscriptions().keySet());
    }

    @Test
    public void theTestSubscriptionIsSentToThePage() throws Exception {
        startCarousel();

        // createTestSubscriptions pushes its subscription to the page, ending with its single
        // start and end date range.
        new SubscriptionTests(carousel.getSubscriptionManager()).createTestSubscriptions();

        assertTrue(page.received().endsWith("[{\"startDate\":\"2014-07-16T21:40:29.053Z\",\"endDate\":\"2014-08-16T21:40:29.053Z\"}]}])"));
    }

    @Test
    public void statusesFollowTheStoredSubscriptionOrEachIssuesFlag() throws Exception {
        startCarousel();
        loadFeed(feedUrl("feed.json"));
        // Marks only the later issue as bought, so the two issues' statuses differ.
        PersistanceManager.saveBoolean("issue-2026-12", true);

        PublicationHelper.checkAndUpdatePublicationStatuses();
        String page = this.page.received();
        assertTrue(page.contains("{\"id\":\"issue-2026-12\",\"purchased\":\"true\""));
        assertTrue(page.contains("{\"id\":\"issue-2026-11\",\"purchased\":\"false\""));

        PersistanceManager.saveBoolean("subscription", true);
        PublicationHelper.checkAndUpdatePublicationStatuses();
        // With the subscription flag set, even the web issue, the last event sent, is reported as
        // purchased; userTriggered is false for these status pushes.
        assertTrue(this.page.received().endsWith("{\"id\":\"web-2026-11\",\"purchased\":\"true\",\"userTriggered\":\"false\"})"));
    }

    @Test
    public void restoreResultsReachThePage() throws Exception {
        startCarousel();

        PublicationHelper.restorePurchasesComplete();
        // Restore results reach the page as plain triggers in single quotes, with no payload.
        assertTrue(page.received().endsWith("app.trigger('restorePurchasesComplete')"));
        PublicationHelper.restorePurchasesFailed();
        assertTrue(page.received().endsWith("app.trigger('restorePurchasesFailed')"));
    }
}
