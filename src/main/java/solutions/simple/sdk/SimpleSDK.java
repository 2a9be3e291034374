/*
 * Builds a payment order from a host activity and launches SimpleSDKActivity for a result. A
 * factory method creates the instance, and its constructor fills the order with a new app part, a
 * data part holding a null id and the package signature, and device metadata when phone state may
 * be read. withAppId and withTransactionId then supply the required ids, and test or start sends
 * the order to the sandbox or production host. The caller matches the returned request code with
 * isResult and reads the outcome's error id with getExceptionId.
 */
package solutions.simple.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import solutions.simple.sdk.api.model.OrderRequest;
import solutions.simple.sdk.api.model.OrderRequestApp;
import solutions.simple.sdk.api.model.OrderRequestData;
import solutions.simple.sdk.api.model.OrderRequestMeta;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;
import solutions.simple.sdk.util.DeviceHelper;
import solutions.simple.sdk.util.PermissionHelper;
import solutions.simple.sdk.util.SignatureHelper;

public class SimpleSDK {

    public static final int RESULT_TRANSACTION_COMPLETE = 1000;
    public static final int RESULT_TRANSACTION_CANCELED = -2000;
    public static final int RESULT_TRANSACTION_ERROR = -1000;

    /**
     * Possible error ids for the outcome; getExceptionId itself produces only ERROR_UNKNOWN, as
     * its fallback, and otherwise returns whatever string the result bundle holds.
     */
    public static final String ERROR_SUCCESSFUL = "SUCCESSFUL";
    public static final String ERROR_ORDER_CREATED = "ORDER_CREATED";
    public static final String ERROR_BAD_REQUEST = "BAD_REQUEST";
    public static final String ERROR_AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
    public static final String ERROR_BLOCKED_PHONE_NUMBER = "BLOCKED_PHONE_NUMBER";
    public static final String ERROR_DUPLICATED_TRANS_ID = "DUPLICATED_TRANS_ID";
    public static final String ERROR_INVALID_APP_ID = "INVALID_APP_ID";
    public static final String ERROR_INVALID_DENOM = "INVALID_DENOM";
    public static final String ERROR_INVALID_MAC = "INVALID_MAC";
    public static final String ERROR_INVALID_PAYLOAD = "INVALID_PAYLOAD";
    public static final String ERROR_INVALID_PAYMENT_CHANNEL = "INVALID_PAYMENT_CHANNEL";
    public static final String ERROR_INVALID_PAYMENT_METHOD = "INVALID_PAYMENT_METHOD";
    public static final String ERROR_INVALID_REQUEST = "INVALID_REQUEST";
    public static final String ERROR_MISSING_MDN = "MISSING_MDN";
    public static final String ERROR_MISSING_ORDER = "MISSING_ORDER";
    public static final String ERROR_MISSING_PARAMETERS = "MISSING_PARAMETERS";
    public static final String ERROR_MISSING_USER_ID = "MISSING_USER_ID";
    public static final String ERROR_PAGE_NOT_FOUND = "PAGE_NOT_FOUND";
    public static final String ERROR_PAYMENT_TOO_FAST = "PAYMENT_TOO_FAST";
    public static final String ERROR_PAYMENT_UNDER_MAINTENANCE = "PAYMENT_UNDER_MAINTENANCE";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_TOO_MANY_ATTEMPTS = "TOO_MANY_ATTEMPTS";
    public static final String ERROR_TRANSACTION_EXPIRED = "TRANSACTION_EXPIRED";
    public static final String ERROR_UNAUTHORISED = "UNAUTHORISED";
    public static final String ERROR_PERMISSIONS_DENIED = "ERROR_PERMISSIONS_DENIED";
    public static final String ERROR_NO_RESULT = "ERROR_NO_RESULT";
    public static final String ERROR_UNKNOWN = "UNKNOWN ERROR";

    /**
     * Bundle keys under which execute passes the chosen host and the order JSON to
     * SimpleSDKActivity.
     */
    public static final String ENVIRONMENT = "kjnfbtdrf4w";
    public static final String ORDER = "cx67a57a6dtc";

    private static final Integer CALL = 2;
    private static final Integer SMS = 3;
    /**
     * Request code for startActivityForResult; isResult matches it, so isResult(2017) returns true
     * and any other code returns false.
     */
    private static final int REQUEST_CODE = 2017;

    /**
     * Only one of the two activity fields is set, depending on which factory was used; execute
     * uses activityCompat whenever it is non-null.
     */
    private AppCompatActivity activityCompat;
    private Activity activity;
    private OrderRequest order;

    public static SimpleSDK from(@NonNull final AppCompatActivity activity) {
        return new SimpleSDK(activity);
    }

    public static SimpleSDK from(@NonNull final Activity activity) {
        return new SimpleSDK(activity);
    }

    public static boolean isResult(int requestCode) {
        return REQUEST_CODE == requestCode;
    }

    /**
     * Each level is checked in turn, so a null intent, missing extras or a missing key all yield
     * ERROR_UNKNOWN rather than null.
     */
    public static String getExceptionId(@Nullable final Intent intent) {
        if (null == intent) {
            return SimpleSDK.ERROR_UNKNOWN;
        }

        final Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return SimpleSDK.ERROR_UNKNOWN;
        }

        final String id = bundle.getString(Constant.BUNDLE_PARAM_EXCEPTION);
        if (null == id) {
            return SimpleSDK.ERROR_UNKNOWN;
        }

        return id;
    }

    /**
     * The order is built at once, so the package signature and device metadata are read at
     * construction, before any id is set.
     */
    private SimpleSDK(AppCompatActivity activity) {
        this.activityCompat = activity;

        order = new OrderRequest(
                new OrderRequestApp(),
                new OrderRequestData(null, SignatureHelper.getPackageSignature(activity)),
                getOrderRequestMeta(activity)
        );
    }

    private SimpleSDK(Activity activity) {
        this.activity = activity;

        order = new OrderRequest(
                new OrderRequestApp(),
                new OrderRequestData(null, SignatureHelper.getPackageSignature(activity)),
                getOrderRequestMeta(activity)
        );
    }

    /**
     * Returns null when phone state may not be read, so the order then has no meta part; no
     * permission is requested here.
     */
    private OrderRequestMeta getOrderRequestMeta(@NonNull Context context) {
        if (PermissionHelper.isAllowToReadPhoneState(context)) {
            OrderRequestMeta meta = new OrderRequestMeta();
            meta.setModel(DeviceHelper.getModel());
            meta.setAndroidId(DeviceHelper.getAndroidId());
            meta.setMcc(DeviceHelper.getMcc(context));
            meta.setMnc(DeviceHelper.getMnc(context));
            return meta;
        }

        return null;
    }

    /**
     * Both ids are checked before launching, so calling start or test without non-empty ids from
     * withAppId and withTransactionId throws IllegalArgumentException instead of opening the
     * screen.
     */
    private void execute(@NonNull String host) {
        if (TextUtils.isEmpty(order.getApp().getId())) {
            throw new IllegalArgumentException("\"App ID\" can not be empty");
        }
        if (TextUtils.isEmpty(order.getData().getId())) {
            throw new IllegalArgumentException("\"Transaction ID\" can not be empty");
        }

        final Bundle bundle = new Bundle();
        bundle.putString(ENVIRONMENT, host);
        // The order is serialized here, so changes made to it after execute do not reach the
        // launched activity.
        bundle.putString(ORDER, order.toJsonString());

        // The same activity serves as the intent context and as the starter, so that activity's
        // onActivityResult receives the outcome with REQUEST_CODE.
        final Intent container = new Intent(null != activityCompat ? activityCompat : activity, SimpleSDKActivity.class);
        container.putExtras(bundle);

        if (null != activityCompat) {
            activityCompat.startActivityForResult(container, REQUEST_CODE);
        } else {
            activity.startActivityForResult(container, REQUEST_CODE);
        }
    }


    /**
     * Returns this so calls chain, for example from(a).withAppId(x).withTransactionId(y).start().
     */
    public SimpleSDK withAppId(String id) {
        order.getApp().setId(id);
        return this;
    }

    public SimpleSDK withTransactionId(String id) {
        order.getData().setId(id);
        return this;
    }

    /**
     * Sends the order to the sandbox host, while start uses production; both go through the same
     * checks in execute.
     */
    public void test() {
        execute(Constant.SANDBOX);
    }

    public void start() {
        execute(Constant.PRODUCTION);
    }

}
