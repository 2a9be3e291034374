/*
 * Stand-in for Google Play's in-app billing service (API version 3), which can't be had here. It
 * is bound the way Android binds a service and answers with Play's v3 bundle keys: a catalogue
 * given by its caller, the owned purchases, and a buy flow whose purchase screen answers unpaid
 * (user cancelled) unless setPaying(true) was called; a paid purchase is owned, signed with the
 * stand-in's own RSA key (SHA1withRSA, Base64), until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The action of the purchase screen's intent. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    final Map<String, String[]> mCatalogue = new LinkedHashMap<>();
    /** sku -> {purchase JSON, signature, token} */
    final Map<String, String[]> mOwned = new LinkedHashMap<>();
    final KeyPair mKeyPair;
    boolean mPaying;
    int mOrderCount;
    Instrumentation.ActivityResult mScreenResult;

    public BillingServiceStandIn() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addSku(String sku, String price, String title) {
        mCatalogue.put(sku, new String[] {price, title});
    }

    /**
     * Whether the next purchase screens pay (true) or answer unpaid (false, the default).
     */
    public synchronized void setPaying(boolean paying) {
        mPaying = paying;
    }

    /**
     * The result (result code and data) of the last buy flow's purchase screen, which the caller
     * hands to the activity's onActivityResult as Android would. Null before any buy flow.
     */
    public synchronized Instrumentation.ActivityResult purchaseScreenResult() {
        return mScreenResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play also answers for "subs" subscriptions, while this stub supports only "inapp" at
        // version 3 and ignores packageName.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] item = mCatalogue.get(sku);
            if (item != null) {
                // Only these four fields are set, whereas Play's details also carry fields such as
                // price_amount_micros, price_currency_code and description.
                details.add(json("productId", sku, "type", "inapp", "price", item[0], "title", item[1]).toString());
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * Refuses a sku outside the catalogue or already owned. Otherwise answers with the purchase
     * screen's intent and settles that screen's result: paid (the purchase becomes owned) or
     * cancelled.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        PendingIntent pendingIntent = PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Play settles a purchase only when the user completes its screen. Here the outcome is
        // fixed, and a paid sku becomes owned, as soon as the buy intent is asked for, even if the
        // screen is never launched.
        Intent data = new Intent();
        if (mPaying) {
            String token = UUID.randomUUID().toString();
            String purchase = json("orderId", String.format("GPA.0000-0000-0000-%05d", ++mOrderCount),
                    "packageName", packageName, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                    "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", token).toString();
            String signature = sign(purchase);
            mOwned.put(sku, new String[] {purchase, signature, token});
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase);
            data.putExtra("INAPP_DATA_SIGNATURE", signature);
            mScreenResult = new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            mScreenResult = new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", pendingIntent);
        return answer;
    }

    /**
     * All owned purchases in one page (no continuation token).
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /**
     * Removes the owned purchase with that token; an unknown token is refused.
     */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
