/*
 * Static helpers that describe the device as plain strings: a model label, a comma-joined build
 * and OS profile, mobile country and network codes split from the SIM operator string, and the
 * pixel size of an activity's default display. The methods share no state and can be called in any
 * order.
 */
package solutions.simple.sdk.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import java.util.UUID;

public class DeviceHelper {

    /**
     * Joins manufacturer, brand and device name, in that order, with single spaces.
     */
    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.BRAND + " " + Build.DEVICE;
    }

    // Returns a random identifier, a new one on each call.
    public static String getAndroidId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The country code is the first three characters of the operator string, e.g. "310260" gives
     * "310"; null without a telephony service or when the string is null or empty.
     */
    public static String getMcc(@NonNull Context context) {
        String mcc = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        String simOperator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOperator)) {
            mcc = simOperator.substring(0, 3);
        }
        return mcc;
    }

    /**
     * Everything after those first three characters, so "310260" gives "260"; null in the same
     * cases as getMcc.
     */
    public static String getMnc(@NonNull Context context) {
        String mnc = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        String simOperator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOperator)) {
            mnc = simOperator.substring(3);
        }
        return mnc;
    }

    /**
     * Ten comma-separated fields in a fixed order; a missing system property is concatenated as
     * the text null.
     */
    public static String getExtraInfo() {
        return Build.ID + "," +
                Build.MANUFACTURER + "," +
                Build.BRAND + "," +
                Build.DEVICE + "," +
                Build.MODEL + "," +
                Build.VERSION.SDK_INT + "," +
                Build.VERSION.RELEASE + "," +
                System.getProperty("os.version") + "," +
                System.getProperty("os.name") + "," +
                System.getProperty("os.arch");
    }

    /**
     * Width then height in pixels, e.g. "1080 x 1920".
     */
    public static String getDeviceScreenResolution(AppCompatActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x + " x " + size.y;
    }
}
