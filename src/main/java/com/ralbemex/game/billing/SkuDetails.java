/*
 * Reads the sku and the formatted price from one getSkuDetails JSON entry. A missing productId
 * makes the constructor throw JSONException, while a missing price leaves an empty string.
 */
package com.ralbemex.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store, read from the JSON that Play's getSkuDetails returns.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The price as the store formats it, currency included.
     */
    public String getPrice() {
        return mPrice;
    }
}
