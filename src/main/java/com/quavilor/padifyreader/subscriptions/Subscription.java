/*
 * Holds one purchased subscription: product id, order id, purchase state, and start and end times
 * in epoch milliseconds. The constructor works out the end time from the configured subscription
 * item with the same id, and the formatted getters render both times as UTC ISO-8601 strings.
 */
package com.quavilor.padifyreader.subscriptions;

import android.util.Log;

import com.quavilor.padifyreader.Config;
import com.quavilor.padifyreader.inapp.google.Consts;
import com.quavilor.padifyreader.model.SubscriptionItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Subscription {
	private String orderId;
	private String id;
	private long startDate;
	private long endDate; 
	private Consts.PurchaseState status;
	
	public Subscription(long startDate, String id, String orderId, Consts.PurchaseState status) {
		this.startDate = startDate;
		this.endDate = getSubscriptionExpiry(id,startDate);
		this.id = id;
		this.orderId = orderId;
		this.status = status;
		
	}
	
	/**
	 * Adds the item's duration in months or years to startDate with Calendar, which clamps the
	 * day, so a start on the 31st plus one month ends on the last day of a shorter month. An
	 * unknown unit or an id with no configured item gives 0, which getActiveSubscriptions treats
	 * as expired.
	 */
	public long getSubscriptionExpiry(String id, long startDate) {
		SubscriptionItem[] subscriptions = Config.getSubscriptionItems();
		long expiry = 0;
		
		for (SubscriptionItem sub : subscriptions) {
			if(sub.getId().equals(id)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startDate);
				if(sub.getDurationUnit().equals("month")) {
					cal.add(Calendar.MONTH, sub.getDuration());
					expiry = cal.getTimeInMillis();
				} else if(sub.getDurationUnit().equals("year")) {
					cal.add(Calendar.YEAR, sub.getDuration());
					expiry = cal.getTimeInMillis();
				}  else {
					Log.d("PublicationManager","Invalid duration unit supplied -"+sub.getDurationUnit());
				}
				return expiry;
			}
		}
		Log.d("PublicationManager","No subscription matches ID -"+id);
		return expiry;
	}

	public String formattedDate(long date) {
    	// Formatted in UTC, as the literal 'Z' at the end of the pattern says.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return formatter.format(new Date(date));
    }
	
	public String getId() {
		return id;
	}
	
	public String getOrderId() {
		return orderId;
	}

    public long getStartDateLong() {
        return startDate;
    }

    public long getEndDateLong() {
        return endDate;
    }

	public String getFormattedStartDate() {
		return formattedDate(startDate);
	}
	
	public String getFormattedEndDate() {
		return formattedDate(endDate);
	}
	
	public Consts.PurchaseState getStatus() {
		return status;
	}
	
	/**
	 * Overrides the computed expiry, for end times taken from the database or given by the caller.
	 */
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
}
