/*
 * Parses one signed purchase JSON into its fields but keeps the raw JSON and the signature
 * unchanged, so the exact signed text can be forwarded. The constructor throws JSONException when
 * the text is not a JSON object or lacks a required key.
 */
package com.ralbemex.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the purchase JSON that Play signed, with its signature. Neither is checked here;
 * both are passed on so that the game's server can verify them.
 */
public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mOrderId;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String json, String signature) throws JSONException {
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        // productId and purchaseToken are required, and getString throws when either is absent.
        // orderId and developerPayload fall back to empty strings through optString.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        mOrderId = o.optString("orderId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Play's order id.
     */
    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * The payload given to launchPurchaseFlow.
     */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * The token that consuming the purchase needs.
     */
    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
