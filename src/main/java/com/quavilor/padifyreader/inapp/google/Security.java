/*
 * Checks a SHA1withRSA signature over the purchase JSON with the publisher key, and only after a
 * match parses the JSON's orders into VerifiedPurchase objects. verifyPurchase returns null both
 * for a signature that fails and for JSON that can't be read, and an empty list when the signed
 * object has no orders array. setPublisherKey has to run before any check, because the key is
 * decoded from sPublisherKey on each call.
 */
package com.quavilor.padifyreader.inapp.google;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Verifies the store's signed purchase data with the publisher's public key. Data that fails the
 * check yields nothing.
 */
public class Security {

    private static final String TAG = "Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Static, so one key serves every caller.
     */
    private static String sPublisherKey;

    /**
     * One order of the verified purchase data.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
    }

    /**
     * @param publisherKey the base64 X.509 public key of the publisher
     */
    public static void setPublisherKey(String publisherKey) {
        sPublisherKey = publisherKey;
    }

    /**
     * @return the orders of the signed data, or null when the signature does not verify
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        // Null inputs are rejected before verify runs, so only signed strings reach the parser.
        if (signedData == null || signature == null || !verify(signedData, signature)) {
            Log.w(TAG, "purchase data not verified");
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            // A missing orders array yields an empty list, not an error.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                VerifiedPurchase purchase = new VerifiedPurchase();
                // purchaseState, productId and purchaseTime are required: a missing one throws
                // JSONException and the whole list is discarded, while orderId falls back to an
                // empty string.
                purchase.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                purchase.productId = order.getString("productId");
                purchase.orderId = order.optString("orderId", "");
                purchase.purchaseTime = order.getLong("purchaseTime");
                // The optional fields stay null when absent; a null notificationId keeps the order
                // out of the confirmation sent afterwards.
                purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                purchase.developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
                purchases.add(purchase);
            }
        } catch (JSONException e) {
            Log.e(TAG, "purchase data can't be read", e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature) {
        try {
            // The key is base64 X.509 key bytes, turned into an RSA PublicKey.
            byte[] key = Base64.decode(sPublisherKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the exact JSON string, which is why it is
            // checked before any parsing.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "signature can't be verified", e);
            return false;
        }
    }
}
