/*
 * Checks and requests Android runtime permissions in fixed groups: phone state, phone calls, SMS,
 * storage, and a mandatory set made of the phone and SMS groups. Check methods ask ContextCompat
 * about each permission and pass only if every one in the group is granted. Request methods hand a
 * group to ActivityCompat or to a support Fragment, and the outcome arrives in the caller's
 * permission-result callback, where isGranted(int[]) can read it. The rationale check depends on
 * markRequest having been called for each permission when it was requested, because those flags
 * live in default SharedPreferences.
 */
package solutions.simple.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionHelper {

    /**
     * Order matters: isGranted(int[]) reads only the first result, so for this group it reflects
     * READ_PHONE_STATE.
     */
    private static final String[] MANDATORY_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    private static final String[] READ_PHONE_STATE_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};
    private static final String[] PHONE_CALL_PERMISSIONS = new String[]{Manifest.permission.CALL_PHONE};
    private static final String[] SMS_PERMISSIONS = new String[]{Manifest
            .permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest
            .permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Looks only at the first entry, so for a multi-permission group it reports just the first
     * permission; an empty array counts as not granted.
     */
    public static boolean isGranted(@NonNull int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMandatoryPermissionsGranted(@NonNull Context context) {
        return isGranted(context, MANDATORY_PERMISSIONS);
    }

    /**
     * Returns true at the first mandatory permission that is missing and either was never marked
     * as requested or has a rationale pending. Returns false when all are granted, or when every
     * missing one was requested before and the system shows no rationale for it.
     */
    public static boolean isMandatoryPermissionsShouldShowRationale(@NonNull AppCompatActivity activity) {
        for (String permission : MANDATORY_PERMISSIONS) {
            if (!isGranted(activity, permission)) {
                // Before the first request shouldShowRequestPermissionRationale returns false,
                // which would look like a refusal. Checking the stored flag first makes a
                // never-asked permission count as one still worth asking for.
                if (!isRequestedBefore(activity, permission)) {
                    return true;
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stores true under "simpleSDK" plus the permission name. apply writes in the background.
     * Callers should mark each permission when they request it, so isRequestedBefore can tell a
     * first request from a repeat.
     */
    public static void markRequest(@NonNull Context context, @NonNull String permission) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "simpleSDK" + permission, true).apply();
    }

    /**
     * False when no flag was ever stored for this permission.
     */
    public static boolean isRequestedBefore(@NonNull Context context, @NonNull String permission) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("simpleSDK" + permission, false);
    }

    /**
     * Checks the single permission directly, which gives the same answer as checking the
     * one-element READ_PHONE_STATE group.
     */
    public static boolean isAllowToReadPhoneState(@NonNull Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean isAllowToMakePhoneCall(@NonNull Context context) {
        return isGranted(context, PHONE_CALL_PERMISSIONS);
    }

    public static boolean isAllowToHandleSms(@NonNull Context context) {
        return isGranted(context, SMS_PERMISSIONS);
    }

    public static boolean isAllowToSaveFile(@NonNull Context context) {
        return isGranted(context, STORAGE_PERMISSIONS);
    }

    /**
     * Stops at the first permission that is not granted; an empty array passes as granted.
     */
    private static boolean isGranted(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isGranted(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for all five mandatory permissions in one request. requestCode comes back in the result
     * callback so the caller can match the answer to this request.
     */
    public static void requestMandatoryPermissions(@NonNull AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, MANDATORY_PERMISSIONS, requestCode);
    }

    /**
     * Behaves the same as the Activity overload; an AppCompatActivity argument selects this one
     * because it is the more specific type.
     */
    public static void requestReadPhoneStatePermission(@NonNull AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, READ_PHONE_STATE_PERMISSIONS, requestCode);
    }

    public static void requestReadPhoneStatePermission(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, READ_PHONE_STATE_PERMISSIONS, requestCode);
    }

    /**
     * Goes through the fragment, so the result reaches the fragment's own
     * onRequestPermissionsResult rather than only the host activity's.
     */
    public static void requestReadPhoneStatePermission(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(READ_PHONE_STATE_PERMISSIONS, requestCode);
    }

    public static void requestPhoneCallPermission(@NonNull AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, PHONE_CALL_PERMISSIONS, requestCode);
    }

    public static void requestPhoneCallPermission(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, PHONE_CALL_PERMISSIONS, requestCode);
    }

    public static void requestPhoneCallPermission(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(PHONE_CALL_PERMISSIONS, requestCode);
    }

    public static void requestHandleSmsPermissions(@NonNull AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, SMS_PERMISSIONS, requestCode);
    }

    public static void requestHandleSmsPermissions(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, SMS_PERMISSIONS, requestCode);
    }

    public static void requestHandleSmsPermissions(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(SMS_PERMISSIONS, requestCode);
    }

    /**
     * Requests write and read external storage together; isAllowToSaveFile passes only when both
     * are granted.
     */
    public static void
    requestSaveFilePermission(@NonNull AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }

    public static void requestSaveFilePermission(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }

    public static void requestSaveFilePermission(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(STORAGE_PERMISSIONS, requestCode);
    }
}
