/*
 * Drives one payment as a chain of callbacks. Permissions come first, then the order POST through
 * ApiCallFragment. Next is either an SMS, after an optional SIM choice, or a phone call. Last is a
 * progress dialog that waits for an SMS from the same destination. Every path ends through
 * onComplete, onCancel or onError, which set the result and finish. The payment details from the
 * order answer are kept in fields because the SIM dialog and the SMS listener use them later.
 */
package solutions.simple.sdk.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;

import solutions.simple.sdk.Constant;
import solutions.simple.sdk.R;
import solutions.simple.sdk.SimpleSDK;
import solutions.simple.sdk.ui.fragment.AlertDialogFragment;
import solutions.simple.sdk.ui.fragment.ApiCallFragment;
import solutions.simple.sdk.ui.fragment.ProgressFragment;
import solutions.simple.sdk.ui.fragment.SelectSimCardFragment;
import solutions.simple.sdk.util.JsonHelper;
import solutions.simple.sdk.util.PermissionHelper;
import solutions.simple.sdk.util.SignatureHelper;
import solutions.simple.sdk.util.SimHelper;
import solutions.simple.sdk.util.SmsHelper;

/**
 * The payment screen. It places the order from the ORDER extra with the host in the ENVIRONMENT
 * extra, pays the way the answer says, by SMS or by a call, and waits for the operator's reply
 * SMS. It ends with RESULT_TRANSACTION_COMPLETE, RESULT_TRANSACTION_ERROR with the exception id
 * under Constant.BUNDLE_PARAM_EXCEPTION, or RESULT_TRANSACTION_CANCELED.
 */
public class SimpleSDKActivity extends AppCompatActivity implements ApiCallFragment.Listener,
        ProgressFragment.Listener, AlertDialogFragment.Listener, SelectSimCardFragment.Listener {
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * These tags name the order dialog and the waiting dialog. No callback below branches on them
     * except onDialogClose, which receives the alert's own tag.
     */
    private static final String TAG_ORDER = "order";
    private static final String TAG_PAYMENT = "payment";

    /**
     * These are the values of the answer's "method" field; any other value ends in
     * ERROR_INVALID_PAYMENT_METHOD.
     */
    private static final int METHOD_CALL = 2;
    private static final int METHOD_SMS = 3;

    private String host;
    private String order;

    /**
     * pay fills these from the order answer, and onSimSelected and the SMS listener read them
     * later. optString makes them empty rather than null when the answer lacks them.
     */
    private String destination;
    private String content;
    /**
     * optInt gives 0 when "timer" is absent; the value is passed unchanged to ProgressFragment as
     * its time limit.
     */
    private int timer;

    /**
     * Stays null until waitForReply registers a listener; it is kept so that onDestroy can
     * unregister that listener.
     */
    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getIntent().getStringExtra(SimpleSDK.ENVIRONMENT);
        order = getIntent().getStringExtra(SimpleSDK.ORDER);

        // The dialogs are retained, so a recreated screen carries on with the ones it has.
        if (savedInstanceState == null) {
            checkPermissions();
        }
    }

    /**
     * Asks for the mandatory permissions only while the system still may ask; once they were
     * refused for good the screen ends with ERROR_PERMISSIONS_DENIED.
     */
    private void checkPermissions() {
        if (PermissionHelper.isMandatoryPermissionsGranted(this)) {
            placeOrder();
        } else if (PermissionHelper.isMandatoryPermissionsShouldShowRationale(this)) {
            PermissionHelper.requestMandatoryPermissions(this, REQUEST_PERMISSIONS);
        } else {
            onError(SimpleSDK.ERROR_PERMISSIONS_DENIED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission the system was asked for is marked, so a refusal is not asked again
        // unless the system wants a rationale.
        for (String permission : permissions) {
            PermissionHelper.markRequest(this, permission);
        }

        // The grants are checked again instead of reading grantResults, so the order is placed
        // only when every mandatory permission is held.
        if (PermissionHelper.isMandatoryPermissionsGranted(this)) {
            placeOrder();
        } else {
            onError(SimpleSDK.ERROR_PERMISSIONS_DENIED);
        }
    }

    private void placeOrder() {
        // The signature is computed over the same order string that is sent as the body, so the
        // two must stay identical.
        ApiCallFragment.show(this, TAG_ORDER, host + Constant.ENDPOINT,
                SignatureHelper.getRestApiSignature(order, Constant.SDK_KEY), order,
                getString(R.string.simpleSDK_placing_order));
    }

    /**
     * SUCCESSFUL ends the screen as paid and ORDER_CREATED starts the payment; any other status
     * is shown with its message and ends the screen with that status once the alert closes.
     */
    @Override
    public void onApiCallComplete(@NonNull String tag, @NonNull JSONObject response) {
        // The order dialog is dismissed before any branch, so none of the three outcomes leaves it
        // open.
        ApiCallFragment.dismiss(this);

        // A missing status becomes ERROR_UNKNOWN and takes the alert branch. For example,
        // {"message":"busy"} shows "busy" and, once the alert closes, ends the screen with
        // ERROR_UNKNOWN.
        String status = JsonHelper.hasValue(response, "status") ? response.optString("status") : SimpleSDK.ERROR_UNKNOWN;
        if (SimpleSDK.ERROR_SUCCESSFUL.equals(status)) {
            onComplete();
        } else if (SimpleSDK.ERROR_ORDER_CREATED.equals(status)) {
            pay(response);
        } else {
            // onDialogClose ends the screen with this status whether the alert was confirmed or
            // cancelled.
            AlertDialogFragment.show(this, status, response.optString("message"), getString(R.string.simpleSDK_ok));
        }
    }

    @Override
    public void onApiCallException(@NonNull String tag) {
        ApiCallFragment.dismiss(this);
        // A failed connection, or an answer that is not a JSON object, ends here as
        // ERROR_SERVICE_NOT_AVAILABLE.
        onError(SimpleSDK.ERROR_SERVICE_NOT_AVAILABLE);
    }

    @Override
    public void onApiCallClosed(@NonNull String tag, boolean isUserCancel) {
        // A close that is not a user cancel is ignored, because the complete and exception
        // callbacks have already dismissed the dialog and handled the outcome.
        if (isUserCancel) {
            onCancel();
        }
    }

    /**
     * Method 3 sends "content" to "destination" by SMS, asking for the SIM when there are two;
     * method 2 calls "destination".
     */
    private void pay(@NonNull JSONObject payment) {
        destination = payment.optString("destination");
        content = payment.optString("content");
        timer = payment.optInt("timer");

        int method = payment.optInt("method");
        if (METHOD_SMS == method) {
            // With two SIMs the send waits for onSimSelected, which reuses the destination and
            // content stored above.
            if (SimHelper.isMultiple(this)) {
                SelectSimCardFragment.show(this);
            } else {
                SmsHelper.send(destination, content);
                waitForReply();
            }
        } else if (METHOD_CALL == method) {
            // ACTION_CALL places the call directly. waitForReply starts as soon as the call screen
            // is launched, not after the call ends.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + destination)));
            waitForReply();
        } else {
            onError(SimpleSDK.ERROR_INVALID_PAYMENT_METHOD);
        }
    }

    @Override
    public void onSimSelected(int simId) {
        SelectSimCardFragment.dismiss(this);
        SmsHelper.send(destination, content, simId);
        waitForReply();
    }

    @Override
    public void onSimSelectionClosed(boolean isUserCancel) {
        // Cancelling the SIM choice ends the screen without sending anything.
        if (isUserCancel) {
            onCancel();
        }
    }

    /**
     * A reply SMS from the destination within the timer means paid.
     */
    private void waitForReply() {
        smsReceiver = SmsHelper.startSmsListener(this, (sender, body, subscriptionId) -> {
            // Only the sender is compared, as an exact string; the body and subscription id are
            // ignored. Any SMS from that number completes the payment, and a sender written in
            // another number format does not match.
            if (destination.equals(sender)) {
                ProgressFragment.dismiss(this);
                onComplete();
            }
        });
        // The receiver is registered before the dialog appears. When the timer runs out, the
        // dialog closes with isTimesUp and the screen ends as ERROR_NO_RESULT.
        ProgressFragment.show(this, TAG_PAYMENT, getString(R.string.simpleSDK_waiting_payment), timer, true);
    }

    @Override
    public void onProgressClose(@Nullable String tag, boolean isUserCancel, boolean isTimesUp, boolean isBlocking) {
        // A user close of the progress dialog does not end the screen; only a timeout does.
        if (isTimesUp) {
            onError(SimpleSDK.ERROR_NO_RESULT);
        }
    }

    /**
     * The alert's tag is the status it shows.
     */
    @Override
    public void onDialogClose(String tag, boolean isUserCancel) {
        onError(tag);
    }

    /**
     * Ends the screen with RESULT_TRANSACTION_ERROR; a null id is sent as ERROR_UNKNOWN.
     */
    public void onError(@Nullable String exceptionId) {
        Intent data = new Intent();
        data.putExtra(Constant.BUNDLE_PARAM_EXCEPTION, exceptionId != null ? exceptionId : SimpleSDK.ERROR_UNKNOWN);
        setResult(SimpleSDK.RESULT_TRANSACTION_ERROR, data);
        finish();
    }

    private void onComplete() {
        setResult(SimpleSDK.RESULT_TRANSACTION_COMPLETE);
        finish();
    }

    private void onCancel() {
        setResult(SimpleSDK.RESULT_TRANSACTION_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_TRANSACTION_CANCELED, even while the screen waits for the
        // reply SMS.
        onCancel();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the SMS listener so it does not outlive the screen. This is skipped when no
        // payment wait was started.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onDestroy();
    }
}
