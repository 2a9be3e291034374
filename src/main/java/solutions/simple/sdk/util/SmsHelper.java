/*
 * Sends SMS either directly through SmsManager, optionally on one subscription, or by opening a
 * messaging app with the number and text filled in. It also listens for incoming SMS broadcasts:
 * the receiver decodes each PDU and passes the sender, body and a subscription id found through
 * SimHelper to the caller's listener. startSmsListener returns the registered receiver, and the
 * caller must unregister it from the same activity to stop listening.
 */
package solutions.simple.sdk.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class SmsHelper {

    /**
     * Sends on the default subscription. No sent or delivery intents are passed, so the caller
     * gets no report of the outcome.
     */
    public static void send(@NonNull String phoneNumber, @NonNull String message) {
        SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Sends on the given subscription, such as an id returned by SimHelper.getId.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void send(@NonNull String phoneNumber, @NonNull String message,
                            int subscriptionId) {
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                .sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Sends nothing itself; it opens a compose screen. The number goes into both the sms: URI and
     * the address extra, and the text into both EXTRA_TEXT and sms_body, so an app that reads any
     * of these keys gets them.
     */
    public static void send(@NonNull Context context, @NonNull String phoneNumber,
                            @NonNull String message) {
        Intent sendIntent = new Intent();
        Uri data = Uri.parse("sms:" + phoneNumber);
        sendIntent.setData(data);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra("sms_body", message);
        sendIntent.putExtra("address", phoneNumber);
        // From API 19 on, uses ACTION_SENDTO and targets the default SMS app when one is set;
        // earlier versions use ACTION_VIEW with the mms-sms type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendIntent.setAction(Intent.ACTION_SENDTO);
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
        }

        // If no app handles the intent, the exception is caught and the call simply returns.
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    public static BroadcastReceiver startSmsListener(@NonNull AppCompatActivity activity,
                                                     final OnSmsReceivedListener onSmsReceivedListener) {
        // Runs on the main thread, because it is registered without a handler.
        final BroadcastReceiver br = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Bundle bundle = intent.getExtras();
                // A long message arrives as several PDUs. Each one is decoded and reported on its
                // own, so the listener gets one call per part.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj == null) {
                    return;
                }

                for (Object object : pdusObj) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) object);
                    String sender = sms.getDisplayOriginatingAddress();
                    String body = sms.getMessageBody();
                    int subscriptionId = SimHelper.UNKNOWN;
                    // When the "slot" extra is absent, or no active subscription is in that slot,
                    // the subscription id stays UNKNOWN; otherwise it is that slot's subscription.
                    int sim = intent.getExtras().getInt("slot", SimHelper.UNKNOWN);
                    if (sim != SimHelper.UNKNOWN) {
                        subscriptionId = SimHelper.getId(context, sim);
                    }

                    // The id is UNKNOWN when the slot could not be resolved.
                    onSmsReceivedListener.onSmsReceived(sender, body, subscriptionId);
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Requiring BROADCAST_SMS means only a sender that holds that permission can deliver to
        // this receiver.
        activity.registerReceiver(br, intentFilter, Manifest.permission.BROADCAST_SMS, null);

        return br;
    }

    public interface OnSmsReceivedListener {

        void onSmsReceived(@NonNull String sender, @NonNull String body, int subscriptionId);
    }
}
