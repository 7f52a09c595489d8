/*
 * Holds the action names, Bundle keys and method names shared by the billing client and its
 * receiver, and maps the store's integer codes to enum values by position. The int overloads of
 * valueOf never throw: codes out of range fall back to a fixed value.
 */
package com.quavilor.padifyreader.inapp.google;

/**
 * Constants of the store's in-app billing service (version 2).
 */
public class Consts {

    /**
     * State of a purchase as the store reports it (0, 1, 2).
     */
    public enum PurchaseState {
        /**
         * Declaration order is the store's code: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED, so
         * reordering changes the mapping.
         */
        PURCHASED, CANCELED, REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // Any code outside 0 to 2 reads as CANCELED; for example valueOf(5) returns CANCELED.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * Response codes of the store (0 to 6).
     */
    public enum ResponseCode {
        /**
         * Position is the code: RESULT_OK is 0 and RESULT_ERROR is 6.
         */
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            // An unknown code such as 7 or -1 becomes RESULT_ERROR; this overload takes an int,
            // beside the enum's own valueOf(String).
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * Sent as API_VERSION in every request Bundle.
     */
    public static final int BILLING_API_VERSION = 2;

    /**
     * Bind action, used together with MARKET_PACKAGE so that only the store's service matches.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Broadcasts of the store
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // Extras of those broadcasts
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    /**
     * The request_id extra of a RESPONSE_CODE broadcast is looked up among the ids of sent
     * requests.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    // Request methods
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Keys of the request Bundle
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

    // Keys of the response Bundle
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * Marks no request id: it is the default when an id is read and the return value when no
     * broadcast is awaited, so an id of -1 is never tracked.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
