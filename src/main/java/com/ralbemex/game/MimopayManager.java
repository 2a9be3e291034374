/*
 * Starts a payment through SimpleSDK for a transaction described in a JSON string and reports the
 * outcome as JSON through Util.CallUnity under MimopayResult. doMimopay stores orderId and
 * transactionId in fields. onActivityResult later maps the SDK's result code to 0, 1 or 2 and
 * attaches the stored orderId.
 */
package com.ralbemex.game;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.simple.sdk.SimpleSDK;

public class MimopayManager {
    final int SuccessCode = 0;
    final int FailureCode = 1;
    final int CancelCode = 2;

    private Activity mActivity = null;

    /**
     * Overwritten in the constructor by the mimopay_app_id string resource.
     */
    private String appId = "YOUR_MIMOPAY_APP_ID";
    private String orderId = null;
    private String transactionId = null;

    public MimopayManager(Activity activity) {
        mActivity = activity;
        appId = mActivity.getString(R.string.mimopay_app_id);
    }

    public void doMimopay(String strInfo) {
        try {
            Util.log(">>>start Mimopay");
            JSONObject _data = new JSONObject(strInfo);
            // Only one order is tracked. A second call before the first result arrives overwrites
            // orderId, and the first result is then reported under the newer id.
            orderId = _data.getString("orderId");
            transactionId = _data.getString("transactionId");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleSDK.from(mActivity).withAppId(appId).withTransactionId(transactionId).start();
                }
            });
        } catch (Exception e) {
            // A malformed string or a missing orderId or transactionId key is only logged, and no
            // MimopayResult is sent.
            Util.logError(e.getMessage());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failure carries the SDK's exception id. Any other result code sends no callback.
        if (SimpleSDK.isResult(requestCode)) {
            switch (resultCode) {
                case SimpleSDK.RESULT_TRANSACTION_COMPLETE:
                    mimoCallback(SuccessCode, "SUCCESS");
                    break;
                case SimpleSDK.RESULT_TRANSACTION_ERROR:
                    mimoCallback(FailureCode, SimpleSDK.getExceptionId(data));
                    break;
                case SimpleSDK.RESULT_TRANSACTION_CANCELED:
                    mimoCallback(CancelCode, "Cancel");
                    break;
            }
        }
    }

    protected void mimoCallback(int code, String msg){
        Util.log(">>> callback:" + code);
        try{
            JSONObject data = new JSONObject();
            data.put("code", code);
            data.put("msg", msg);
            // orderId is null if no doMimopay call has stored one.
            data.put("orderId", orderId);
            Util.CallUnity("MimopayResult",  data.toString());
        }
        catch (JSONException e){
            Util.logError(e.getMessage());
        }
    }
}
