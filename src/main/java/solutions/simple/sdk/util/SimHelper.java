/*
 * Reads active SIM subscriptions through SubscriptionManager. SIM_1 and SIM_2 are slot indexes for
 * getId and getName. UNKNOWN is what getId returns for a slot with no active subscription, and
 * SmsHelper also uses it for a missing slot extra. Every method except isMultiple requires API 22
 * or later.
 */
package solutions.simple.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public class SimHelper {

    public static final int UNKNOWN = -64359;
    public static final int SIM_1 = 0;
    public static final int SIM_2 = 1;

    /**
     * False below API 22, when the subscription list is null, or when it has one entry or none.
     */
    public static boolean isMultiple(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        List<SubscriptionInfo> subscriptions = getSubscriptions(context);
        return subscriptions != null && subscriptions.size() > 1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static List<SubscriptionInfo> getSubscriptions(@NonNull Context context) {
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.
                TELEPHONY_SUBSCRIPTION_SERVICE);

        // Null is passed straight through, and isMultiple checks for it.
        return manager.getActiveSubscriptionInfoList();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static int getId(@NonNull Context context, int sim) {
        SubscriptionInfo info = ((SubscriptionManager) context.getSystemService(Context.
                TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoForSimSlotIndex(sim);
        // An empty or inactive slot yields UNKNOWN rather than an exception.
        return info != null ? info.getSubscriptionId() : UNKNOWN;
    }

    /**
     * Finds the subscription by its position in the active list, not through the slot lookup that
     * getId uses.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static CharSequence getName(@NonNull Context context, int sim) {
        return getSubscriptions(context).get(sim).getCarrierName();
    }
}
