/*
 * Wraps the billing helper for a caller that drives it with string arguments and gets answers back
 * as JSON through Util.CallUnity. initialize starts an asynchronous setup that sets mInitialize,
 * and queryInventory and payByGoogle refuse to run until it is true. Query results are cached in
 * mInventory for getPrice, and owned products among the queried SKUs are consumed at once. A
 * purchase launches on the UI thread with request code 10001 and returns through the host's
 * onActivityResult into the helper. It ends in the purchase listener, which reports the purchase
 * and then consumes it.
 */
package com.ralbemex.game;

import android.app.Activity;
import android.content.Intent;

import com.ralbemex.game.billing.IabHelper;
import com.ralbemex.game.billing.IabResult;
import com.ralbemex.game.billing.Inventory;
import com.ralbemex.game.billing.Purchase;
import com.ralbemex.game.billing.SkuDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabManager{
    static final int RequestCode_Iab = 10001;

    IabHelper mHelper;
    Inventory mInventory;
    boolean mInitialize;

    /**
     * Setup outcomes go out under the same GooglePayResult name as purchase codes 0 and 1. The
     * receiver tells them apart by value: 100 means setup success and 200 means setup failure.
     */
    final int InitSuccess = 100;
    final int InitFailure = 200;

    final int SuccessCode = 0;
    final int FailureCode = 1;
    Activity mActivity;
    /**
     * Holds the SKUs from the latest queryInventory call; the inventory listener consumes any of
     * them it finds owned.
     */
    ArrayList<String> mSkus;

    public IabManager(Activity activity) {
        mActivity = activity;
    }

    public void initialize(){
        // The helper is reused across calls. After uninitialize nulls it, the next initialize
        // builds a new one.
        if (mHelper == null){
            Util.log("Creating IAB helper.");
            mHelper = new IabHelper(mActivity);
        }
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
            public void onIabSetupFinished(IabResult result){
                Util.log("Google iab setup success:" + result.isSuccess());
                if (result.isSuccess()){
                    mInitialize = true;
                    IabCallback(InitSuccess, "");

                }else
                {
                    mInitialize = false;
                    IabCallback(InitFailure, "");
                }
            }
        });
    }

    public void uninitialize(){
        // Skipped when setup never succeeded, so a helper whose setup failed stays in place and
        // the next initialize reuses it.
        if (mInitialize && mHelper != null){
            mHelper.disposeWhenFinished();
            mHelper = null;
            mInventory = null;
            mInitialize = false;
        }
    }

    public void queryInventory(String skus){
        if (!mInitialize)
        {
            Util.CallUnity("QueryComplete", "Google IAB not setup!");
            return;
        }
        try {
            // skus must be a JSON array string: ["gem_10","gem_50"] gives the list gem_10, gem_50.
            // A parse error is only logged, and no QueryComplete is sent.
            JSONArray skuArray = new JSONArray(skus);
            ArrayList<String> products = new ArrayList<String>();
            for(int i=0; i<skuArray.length(); i++) {
                products.add(skuArray.get(i).toString());
            }
            // mSkus is replaced before the query starts, so it changes even when the call throws
            // because another operation is running.
            mSkus = products;
            mHelper.queryInventoryAsync(products, mGotInventoryListener);
        }catch (IabHelper.IabAsyncInProgressException e) {
            Util.log("Error querying inventory. Another async operation in progress.");
        }catch (JSONException e) {
            Util.log(e.getMessage());
        }
    }

    public String getPrice(String identifier){
        // An empty string means either no successful query yet or a SKU that query did not return.
        if (mInventory == null) return "";
        SkuDetails skuDetails = mInventory.getSkuDetails(identifier);
        if (skuDetails == null) return "";

        return skuDetails.getPrice();
    }

    public void payByGoogle(String strInfo) {
        if (!mInitialize)
        {
            // When setup has not succeeded, this reports code 1 with the caller's own string
            // echoed back as data.
            IabCallback(FailureCode, strInfo);
            return;
        }
        try {
            JSONObject _data = new JSONObject(strInfo);
            final String orderId = _data.getString("orderId");
            final String productId = _data.getString("identifier");
            // Errors thrown inside the UI-thread launch are only logged, so the caller gets no
            // GooglePayResult for them.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Util.log("Launching google purchase:" + productId + ", " + orderId );
                        mHelper.launchPurchaseFlow(mActivity, productId, RequestCode_Iab, mPurchaseFinishedListener, orderId);
                    }catch (IabHelper.IabAsyncInProgressException e) {
                        Util.logError("Google purchase error:" + e.getMessage());
                    } catch (IllegalStateException e) {
                        Util.logError("IAB helper is not set up or disposed:" + e.getMessage());
                    }
                }
            });
        }
        catch (JSONException e) {
            // A missing orderId or identifier key lands here and likewise sends no callback.
            Util.logError(e.getMessage());
        }
    }

    protected  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if(mHelper == null) {
            return false;
        }
        else if(!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            //not handled
            return false;
        }
        else {
            return true;
        }
    }

    private void ConsumePurchase(Purchase purchase){
        try {
            Util.log("Consume the product.");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }catch (IabHelper.IabAsyncInProgressException e) {
            Util.log("Error consume:" + e.getMessage());
        }
    }

    /**
     * Called only on purchase success. It sends code 0 with the order id, original JSON, signature
     * and developer payload, and the payload goes out under the key orderId.
     */
    private void IabCallback(int code, Purchase purchase){
        try{
            JSONObject data = new JSONObject();
            data.put("code", code);
            data.put("glOrderId", purchase.getOrderId());
            data.put("signedData", purchase.getOriginalJson());
            data.put("signature", purchase.getSignature());
            data.put("orderId", purchase.getDeveloperPayload());
            Util.CallUnity("GooglePayResult",  data.toString());

        }
        catch (JSONException e){
            Util.logError(e.getMessage());
        }
    }

    /**
     * Used for setup results (100/200), purchase failures (1, with the result text) and
     * payByGoogle calls made before setup (1, with the input string).
     */
    private void IabCallback(int code, String strInfo){
        try{
            JSONObject data = new JSONObject();
            data.put("code", code);
            data.put("data", strInfo);
            Util.CallUnity("GooglePayResult",  data.toString());

        }
        catch (JSONException e){
            Util.logError(e.getMessage());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Util.log("Query inventory finished.");
            // QueryComplete is sent before the failure check, so the caller gets the result text
            // on success and on failure.
            Util.CallUnity("QueryComplete", result.toString());
            if (result.isFailure()) {
                Util.log("Failed to query inventory: " + result);
                return;
            }
            else Util.log("Query inventory was successful.");
            // Replaced only on success; a failed query leaves the previous inventory in place for
            // getPrice.
            mInventory = inventory;
            if (mSkus != null) {
                for (int i = 0; i < mSkus.size(); i++) {
                    Purchase owned = mInventory.getPurchase(mSkus.get(i));
                    if (owned != null) {
                        Util.log("Owned sku:" + owned.getSku());
                        // Owned products found here are consumed without any GooglePayResult being
                        // sent for them.
                        ConsumePurchase(owned);
                    }
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Util.log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Util.log("Error purchasing: " + result);
                IabCallback(FailureCode, result.toString());
                return;
            }

            Util.log("Purchase successful.");
            // The success report goes out before consumption starts, so it is sent even if the
            // consume later fails.
            IabCallback(SuccessCode, purchase);
            ConsumePurchase(purchase);
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Util.log("Consumption finished. Purchase: " + purchase + ", result: " + result + ", isSuccess:" + result.isSuccess());
            if(purchase == null || mInventory == null) {
                return;
            }
            // Runs whatever result.isSuccess() says, which is only logged. Erasing stops
            // mInventory from still listing the purchase as owned.
            mInventory.erasePurchase(purchase.getSku());
        }
    };
}
