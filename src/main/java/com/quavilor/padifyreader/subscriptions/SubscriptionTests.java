/*
 * Seeds one purchased subscription with a fixed start time through SubscriptionManager, which
 * stores it in memory and the database, then hands the whole subscription map to
 * PublicationHelper.sendSubscriptionStatusChange.
 */
package com.quavilor.padifyreader.subscriptions;

import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.plugin.PublicationHelper;

public class SubscriptionTests {
	private SubscriptionManager subscriptionManager;
	
	public SubscriptionTests(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	public void createTestSubscriptions() {
    	long startDate = 1405546829053l;
    	String orderId = "1405546829053";
    	String id = "com.quavilor.geistapp.sub1";
    	Consts.PurchaseState status = Consts.PurchaseState.PURCHASED;
    	subscriptionManager.addSubscription(startDate, id, orderId, status);
    	PublicationHelper.sendSubscriptionStatusChange(subscriptionManager.getSubscriptions());
    }
}
