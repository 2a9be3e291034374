/*
 * Wraps Play's billing service in calls that report through listeners: startSetup binds and keeps
 * the service, queryInventoryAsync and consumeAsync run it on their own threads, and
 * launchPurchaseFlow ends only when handleActivityResult claims the screen's result.
 * mAsyncOperation is the lock shared by these calls: flagStartAsync claims it and flagEndAsync
 * releases it on the main thread, and a dispose asked for in between is held in mDisposeAfterAsync
 * until then. Every call but startSetup needs a successful setup first, or checkSetUp throws.
 */
package com.ralbemex.game.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralbemex.game.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play in-app billing (API version 3) for in-app items. Setup binds to Play's billing service;
 * queries and consumption then run off the main thread, and every listener is called on the main
 * thread. Only one async operation (query, purchase flow, consume) runs at a time. No public key
 * is held, so signatures are not checked on the device.
 */
public class IabHelper {
    /**
     * Play's response codes; any other code Play returns is passed through in the IabResult
     * unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // This helper's own codes, negative so that they never clash with Play's.
    public static final int IABHELPER_SERVICE_ERROR = -1001;
    /**
     * Used when an answer lacks an expected list, data or signature, or holds JSON that does not
     * parse.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;

    /**
     * Sent with every call to the service, and checked for in-app support during setup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of Play's answers
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null when the query failed. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null when the purchase failed. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by the async calls while another async operation runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    Context mContext;
    /**
     * The background threads post their listener calls through this main-looper handler.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * The running operation's name, or null when none runs; changed only in the synchronized flag
     * methods.
     */
    String mAsyncOperation;
    boolean mDisposeAfterAsync;

    /**
     * Set only once the purchase screen has started; handleActivityResult matches on the code and
     * clears the listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Activity activity) {
        // Keeping the application context ties binding and unbinding to the application, not to
        // this activity.
        mContext = activity.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to Play's billing service and asks whether it supports in-app items. The listener gets
     * a failure when the service is missing, refuses the binding or lacks that support. Once set
     * up, a further call reports success again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mService != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Billing is already set up."));
            return;
        }
        logDebug("Starting billing setup.");
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // Without a matching service no bind is tried and the listener is told at once.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_ERROR, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // In-app support is checked before the service is kept; on failure unbind also
                    // clears mServiceConn, so a later startSetup binds afresh.
                    int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Billing is not supported for in-app items.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_SERVICE_ERROR, "Billing service failed during setup.");
                }
                if (result.isSuccess()) {
                    mService = service;
                } else {
                    unbind();
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls then throw from checkSetUp until setup runs again; mServiceConn
                // stays set.
                mService = null;
            }
        };
        // When the bind is refused onServiceConnected never comes, so the listener is told here.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_ERROR, "Billing service refused the binding."));
        }
    }

    /**
     * Unbinds from the service now, or when the running async operation ends.
     */
    public synchronized void disposeWhenFinished() {
        if (mAsyncOperation != null) {
            logDebug("Disposing after " + mAsyncOperation + " ends.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Reads the owned purchases and the details of skus off the main thread, then hands the result
     * and the inventory to the listener on the main thread.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The setup check throws before the flag is taken; the flag is taken before the thread
        // starts, so a second call throws IabAsyncInProgressException at once.
        checkSetUp();
        flagStartAsync("query inventory");
        // The thread keeps the binder as it was at the call, even if a later dispose clears
        // mService.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // SKU details are fetched only after the purchases succeed, and the failing
                    // step's code becomes the result code.
                    int response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = querySkuDetails(service, skus, inventory);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refreshed." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_SERVICE_ERROR, "Billing service failed while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is released, with any deferred dispose, before the listener
                        // runs, so the listener may start the next operation.
                        flagEndAsync();
                        // On failure the inventory, which may hold part of the purchases, is
                        // dropped.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "IabHelper query").start();
    }

    /**
     * Starts Play's purchase screen for sku with payload as developer payload. Its result must be
     * handed to handleActivityResult; a refused buy intent goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        checkSetUp();
        flagStartAsync("purchase flow");
        IabResult result;
        try {
            // On OK the flag stays held until handleActivityResult; every failure path below
            // releases it and reports a null purchase.
            Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntent.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntent.getParcelable(BUY_INTENT);
                logDebug("Launching purchase of " + sku + ", request code " + requestCode);
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Request code and listener are recorded only after the screen starts, so a launch
                // that throws leaves no flow for handleActivityResult to claim.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
            result = new IabResult(response, "Buy intent refused for " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase screen.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_SERVICE_ERROR, "Billing service failed to start the purchase.");
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Claims only the result of the running purchase flow (by its request code) and hands the
     * outcome to its listener. Returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no running flow, returns false without touching state, so the
        // activity may offer every result here.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancellation is judged from the result code alone. With RESULT_OK, a missing
        // RESPONSE_CODE counts as 0 and data plus signature make a success; a RESPONSE_CODE of 7
        // gives result 7, and any other result code with response 0 gives IABHELPER_BAD_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else {
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Purchase failed, result code " + resultCode + ".");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase JSON.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes purchase by its token off the main thread; the listener is called on the main
     * thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetUp();
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Consumes by the purchase's token; Play's response code becomes the result
                    // code.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_SERVICE_ERROR, "Billing service failed while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper consume").start();
    }

    /**
     * Adds every owned purchase to inventory, page by page. Returns Play's response code.
     */
    int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        // Pages through until the answer has no continuation token; the first non-OK response ends
        // the loop with that code, leaving earlier pages in the inventory, which the caller then
        // drops.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Purchase data and signatures are paired by index.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the skus that the store knows to inventory. Returns Play's response code.
     */
    int querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inventory)
            throws RemoteException, JSONException {
        // An empty SKU list makes no service call and counts as success.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes one.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
        if (list == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Failing here is an unchecked exception, not a listener call.
     */
    void checkSetUp() {
        if (mService == null) {
            throw new IllegalStateException("Billing is not set up, or disposed.");
        }
    }

    /**
     * Checking and claiming happen under one lock, so two callers can't both start an operation.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't " + operation + " while " + mAsyncOperation + " runs.");
        }
        mAsyncOperation = operation;
    }

    synchronized void flagEndAsync() {
        mAsyncOperation = null;
        // A dispose asked for during the operation happens here, on the main thread, before the
        // listener is called.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    void dispose() {
        logDebug("Disposing.");
        mDisposeAfterAsync = false;
        // Dropping the purchase listener means a result arriving later makes handleActivityResult
        // return false.
        mPurchaseListener = null;
        unbind();
    }

    void unbind() {
        // Both fields are cleared even when no connection was held, so a second call does nothing
        // more.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    void logDebug(String message) {
        if (mDebugLog) {
            Util.log("IabHelper: " + message);
        }
    }
}
