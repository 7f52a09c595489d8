/*
 * Stand-in for the store's billing service (the store app is not rebuilt here). It answers as a
 * store where nothing is ever paid: billing is supported, a purchase's buy page ends as when the
 * buyer backs out, a restore finds nothing, and no purchase is ever reported. The host registers it
 * for the billing service's bind intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    private final Context context;
    private long nextRequestId = 1;

    public MarketBillingServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(method)) {
            long requestId = nextRequestId++;
            response.putLong("REQUEST_ID", requestId);
            // The buy page: once started, it tells the app that the buyer backed out.
            Intent backedOut = responseCode(packageName, requestId, RESULT_USER_CANCELED);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, (int) requestId, backedOut, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            long requestId = nextRequestId++;
            response.putLong("REQUEST_ID", requestId);
            // Nothing to restore: no purchase state is sent, only the final response code.
            context.sendBroadcast(responseCode(packageName, requestId, RESULT_OK));
        } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }

    private static Intent responseCode(String packageName, long requestId, int responseCode) {
        Intent intent = new Intent(ACTION_RESPONSE_CODE);
        intent.setPackage(packageName);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCode);
        return intent;
    }
}
