/*
 * Keeps the app's subscriptions in memory, keyed by order id, and mirrors new ones into the
 * database. The constructor loads every stored row, so the map starts with all persisted
 * subscriptions. The add methods put into the map and insert a row, and getActiveSubscriptions
 * filters the map by end time.
 */
package com.quavilor.padifyreader.subscriptions;

import android.database.Cursor;

import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.database.Database;
import com.quavilor.padifyreader.inapp.google.Consts;

import java.util.Date;
import java.util.HashMap;

public class SubscriptionManager {
	
	private CarouselActivity activity;
	/**
	 * A second subscription with the same order id replaces the first in the map.
	 */
	private HashMap<String, Subscription> subscriptions;
	
	public SubscriptionManager(CarouselActivity activity) {
		this.activity = activity;
		this.subscriptions = new HashMap<String, Subscription>();
		syncSubscriptionsFromDb();
	}
	
	private void syncSubscriptionsFromDb() {
		Database db = new Database(activity);
		Cursor results = db.getSubscriptions();

		if(results.getCount() > 0) {
			while(results.moveToNext()) {
				String id = results.getString(results.getColumnIndex("id"));
				String orderId = results.getString(results.getColumnIndex("orderId"));
				long startDate = results.getLong(results.getColumnIndex("startDate"));
				long endDate = results.getLong(results.getColumnIndex("endDate"));
				// The column holds an enum constant name; a value matching none makes valueOf
				// throw IllegalArgumentException and stops the load.
				String status = results.getString(results.getColumnIndex("status"));

				// Rows read back go to the map only; writing them again would add a row per start.
				Subscription subscription = new Subscription(startDate, id, orderId, Consts.PurchaseState.valueOf(status));
				// The stored end time replaces the computed one, so a change to the configured
				// duration does not alter saved subscriptions.
				subscription.setEndDate(endDate);
				subscriptions.put(orderId, subscription);
			}
		}
	}
	
	/**
	 * Returns the live map itself, so callers' changes reach this manager.
	 */
	public HashMap<String, Subscription> getSubscriptions() {
		return subscriptions;
	}
	
	public Subscription addSubscription(long startDate, String id, String orderId, Consts.PurchaseState status) {
		Subscription subscription = new Subscription(startDate, id, orderId, status);
		subscriptions.put(orderId, subscription);
		Database db = new Database(activity);
		db.addSubscription(subscription);
		return subscription;
	}

    public Subscription addSubscriptionWithEndDate(long startDate, long endDate, String id, String orderId, Consts.PurchaseState status) {
        Subscription subscription = new Subscription(startDate, id, orderId, status);
        subscription.setEndDate(endDate);
        subscriptions.put(orderId, subscription);
        Database db = new Database(activity);
        db.addSubscription(subscription);
        return subscription;
    }

    public HashMap<String, Subscription> getActiveSubscriptions() {
        Date date = new Date();
        HashMap<String, Subscription> activeSubscriptions = new HashMap<String, Subscription>();

        for(Subscription sub : subscriptions.values()) {
            // Strictly later than now, so an end time of 0, or one equal to the current instant,
            // is left out.
            if(sub.getEndDateLong() > date.getTime()) {
                activeSubscriptions.put(sub.getOrderId(), sub);
            }
        }

        return activeSubscriptions;
    }
}
