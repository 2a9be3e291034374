/*
 * Drives the Mimopay payment path end to end under Robolectric. Each test makes GameActivity
 * handle Unity's JSON call, takes the intent it started for a result, and builds SimpleSDKActivity
 * from a copy carrying the local OrderApiServer's address as SimpleSDK.ENVIRONMENT. It then steers
 * permissions, dialogs, SMS and the looper clock before handing the screen's result back. What
 * Unity received is read as the last entry of UnityPlayer.messages. The server, the game activity
 * and the last started intent are shared per test, and handBack needs start to have run first,
 * because it matches the result to `started`.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import orderapi.OrderApiServer;
import solutions.simple.sdk.Constant;
import solutions.simple.sdk.SimpleSDK;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;
import solutions.simple.sdk.ui.fragment.AlertDialogFragment;
import solutions.simple.sdk.ui.fragment.ApiCallFragment;
import solutions.simple.sdk.ui.fragment.ProgressFragment;
import solutions.simple.sdk.ui.fragment.SelectSimCardFragment;

/**
 * Mimopay payments from GameActivity.getMimopayManager().doMimopay, with SimpleSDKActivity started
 * from GameActivity's recorded intent and pointed at the order API replacement on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MimopayManagerTest {
    /**
     * The order matters: answerPermissions compares this list, as a list, with the screen's own
     * request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    /**
     * Used to fake the system's broadcast and, after a success, to check that no receiver for it
     * is left.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private OrderApiServer server;
    private GameActivity game;
    /** GameActivity's request for the SDK screen, last started. */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // SmsManager.getDefault() is one instance for the whole run.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Started before the activity so its address is ready when start puts it into the SDK
        // screen's intent.
        server = new OrderApiServer(0, Constant.SDK_KEY);
        server.start();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void paidBySmsReportsSuccess() throws Exception {
        ActivityController<SimpleSDKActivity> sdk = start("t2");
        answerPermissions(sdk.get(), true);
        await(sdk.get(), ProgressFragment.class);

        // The order API's answer chose this destination, so the reply below must come from that
        // same number.
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("PAY t2", sms.getText());
        receiveSms(sms.getDestinationAddress());

        assertEquals("MimopayResult#{\"code\":0,\"msg\":\"SUCCESS\",\"orderId\":\"o2\"}", handBack(sdk));
        // Checked after handBack has destroyed the screen.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(SMS_RECEIVED)));
    }

    @Test
    public void refusedOrderShowsTheMessageThenReportsTheStatus() throws Exception {
        grantPermissions();
        // The first order makes the server know t2, so the second order for t2 below is refused.
        await(start("t2").get(), ProgressFragment.class);

        // This overwrites `started`, so handBack(again) matches the second request and not the
        // first.
        ActivityController<SimpleSDKActivity> again = start("t2");
        DialogFragment alert = await(again.get(), AlertDialogFragment.class);
        TextView message = alert.getView().findViewById(solutions.simple.sdk.R.id.fragment_alert_dialog_content);
        assertEquals("Transaction t2 was ordered before.", message.getText().toString());
        alert.getView().findViewById(solutions.simple.sdk.R.id.fragment_alert_dialog_positive_button).performClick();
        idle();

        // The alert shows only the server's message, while Unity still gets the refusal status as
        // msg.
        assertEquals("MimopayResult#{\"code\":1,\"msg\":\"DUPLICATED_TRANS_ID\",\"orderId\":\"o2\"}", handBack(again));
    }

    @Test
    public void backOnTheOrderCallCancels() throws Exception {
        grantPermissions();
        // The order call is held, so the back key comes while it is still running.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<SimpleSDKActivity> sdk = start("t2");

        // The order call is still held, so this back press lands while the API call dialog is up
        // and gives code 2.
        find(sdk.get(), ApiCallFragment.class).getDialog().onBackPressed();
        idle();

        assertEquals("MimopayResult#{\"code\":2,\"msg\":\"Cancel\",\"orderId\":\"o2\"}", handBack(sdk));
    }

    @Test
    public void aScreenRestoredDuringTheOrderCallShowsItsMessageAndTheOldCallEnds() throws Exception {
        grantPermissions();
        // Holding the order call keeps it pending while the screen is saved and destroyed.
        PausedExecutorService calls = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(calls);
        ActivityController<SimpleSDKActivity> sdk = start("t2");
        Bundle state = new Bundle();
        sdk.saveInstanceState(state).pause().stop().destroy();

        // Rebuilt from the same intent and the saved state, as Android restores a screen, so
        // ApiCallFragment comes back from the fragment manager.
        sdk = Robolectric.buildActivity(SimpleSDKActivity.class, sdk.get().getIntent()).setup(state);
        ApiCallFragment call = find(sdk.get(), ApiCallFragment.class);
        TextView message = call.getView().findViewById(R.id.fragment_progress_message);
        assertEquals(sdk.get().getString(R.string.simpleSDK_placing_order), message.getText().toString());
        // The destroyed screen's call, let run now, reports to no one.
        calls.runAll();
        idle();

        // The restored dialog still takes back as a cancel after the old call has run.
        call.getDialog().onBackPressed();
        idle();
        assertEquals("MimopayResult#{\"code\":2,\"msg\":\"Cancel\",\"orderId\":\"o2\"}", handBack(sdk));
    }

    @Test
    public void noReplyFromTheDestinationBeforeTheTimerIsAnError() throws Exception {
        grantPermissions();
        ActivityController<SimpleSDKActivity> sdk = start("t2");
        await(sdk.get(), ProgressFragment.class);

        // A reply from a number other than the destination must not end the payment.
        receiveSms("12345");
        assertFalse(sdk.get().isFinishing());
        // Moves the main looper's clock on by the server's timer length, so the SDK's timer fires
        // with no matching reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(OrderApiServer.TIMER_SECONDS));

        assertEquals("MimopayResult#{\"code\":1,\"msg\":\"ERROR_NO_RESULT\",\"orderId\":\"o2\"}", handBack(sdk));
    }

    @Test
    public void refusedPermissionsAreAnErrorAndAreNotAskedAgain() throws Exception {
        String denied = "MimopayResult#{\"code\":1,\"msg\":\"ERROR_PERMISSIONS_DENIED\",\"orderId\":\"o2\"}";
        ActivityController<SimpleSDKActivity> sdk = start("t2");
        // With no grant in place, the screen asks for the permissions and the user refuses.
        answerPermissions(sdk.get(), false);
        assertEquals(denied, handBack(sdk));

        ActivityController<SimpleSDKActivity> again = start("t3");
        // A fresh screen for another transaction makes no request, yet reports the same error;
        // orderId stays o2 because start always sends o2.
        assertNull(shadowOf(again.get()).getLastRequestedPermission());
        assertEquals(denied, handBack(again));
    }

    @Test
    public void withTwoSimsTheChosenSubscriptionSends() throws Exception {
        grantPermissions();
        SubscriptionManager subscriptions = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        // Two active subscriptions make the screen ask which SIM to use before sending; slot 1 is
        // the secondary button.
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim(11, 0, "Operator A"), sim(22, 1, "Operator B"));
        ActivityController<SimpleSDKActivity> sdk = start("t2");

        DialogFragment choice = await(sdk.get(), SelectSimCardFragment.class);
        Button second = choice.getView().findViewById(solutions.simple.sdk.R.id.fragment_select_sim_card_secondary_button);
        assertEquals("Operator B", second.getText().toString());
        second.performClick();
        idle();

        assertEquals("PAY t2", shadowOf(SmsManager.getSmsManagerForSubscriptionId(22)).getLastSentTextMessageParams().getText());
        // setUp cleared the default manager, so null here shows the SMS went only through
        // subscription 22.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNotNull(find(sdk.get(), ProgressFragment.class));
    }

    @Test
    public void emptyTransactionIdThrows() {
        // The empty id is refused before anything starts, as the next assertion checks.
        assertThrows(IllegalArgumentException.class,
                () -> SimpleSDK.from(game).withAppId("app").withTransactionId("").start());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    /**
     * Unity's call, then the SDK screen started as Android would from GameActivity's request, with
     * the replacement's address in place of the production host.
     */
    private ActivityController<SimpleSDKActivity> start(String transactionId) {
        // orderId is fixed at o2, which is why every expected result carries "orderId":"o2".
        game.getMimopayManager().doMimopay("{\"orderId\":\"o2\",\"transactionId\":\"" + transactionId + "\"}");
        // Runs anything posted to the main looper before the started intent is read.
        idle();
        started = shadowOf(game).getNextStartedActivityForResult().intent;
        // The extra goes on a copy, so `started` stays as GameActivity asked for it, which
        // receiveResult must match.
        Intent intent = new Intent(started).putExtra(SimpleSDK.ENVIRONMENT, server.getAddress());
        return Robolectric.buildActivity(SimpleSDKActivity.class, intent).setup();
    }

    /**
     * Hands the finished SDK screen's result back to GameActivity and returns what Unity got.
     */
    private String handBack(ActivityController<SimpleSDKActivity> sdk) {
        // A screen that has not finished has no final result to hand back.
        assertTrue(sdk.get().isFinishing());
        // Robolectric delivers this to GameActivity.onActivityResult with the request code it
        // recorded for `started`.
        shadowOf(game).receiveResult(started, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        sdk.pause().stop().destroy();
        // Throws if Unity got no message at all.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static void grantPermissions() {
        // Granted at application level, so screens built later find them held and make no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * The user's answer to the screen's request for the mandatory permissions.
     */
    private static void answerPermissions(SimpleSDKActivity sdk, boolean granted) {
        PermissionsRequest request = shadowOf(sdk).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant is made before the callback, so any check of held permissions during it agrees
        // with the results passed in.
        if (granted) {
            grantPermissions();
        }
        sdk.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private static <F extends DialogFragment> F find(SimpleSDKActivity sdk, Class<F> type) {
        // The SDK's dialogs are looked up by a tag equal to their class's simple name.
        return type.cast(sdk.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /**
     * Waits, at most 10 s, for the order API's answer to bring up the given dialog.
     */
    private static <F extends DialogFragment> F await(SimpleSDKActivity sdk, Class<F> type) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s. Sleeping lets the server and the SDK's background
        // call progress in real time, and idling then delivers what they posted to the main
        // looper.
        for (int i = 0; i < 1000 && find(sdk, type) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The message names the dialog that never came.
        assertNotNull(type.getSimpleName(), find(sdk, type));
        return find(sdk, type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SubscriptionInfo sim(int id, int slot, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setCarrierName(carrier).buildSubscriptionInfo();
    }

    /**
     * The system's SMS_RECEIVED broadcast for a reply "PAID" from sender.
     */
    private static void receiveSms(String sender) {
        // "pdus" and "format" are the extras Android reads an SMS_RECEIVED intent's messages from.
        Intent sms = new Intent(SMS_RECEIVED).putExtra("pdus", new Object[]{deliverPdu(sender, "PAID")}).putExtra("format", "3gpp");
        // The system sends it holding BROADCAST_SMS, which the SDK's receiver requires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        idle();
    }

    /**
     * A GSM SMS-DELIVER PDU: no SMSC, a numeric sender, 7-bit text (ASCII letters, digits and space
     * are the same in the GSM alphabet).
     */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not octets: "98765" gives 5, followed by 3 octets.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are packed two per octet, low nibble first, and an odd count is padded with F.
        // For "98765" this gives 0x89, 0x67, 0xF5. Only digits give valid nibbles.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (sender.charAt(i) - '0'));
        }
        // Protocol identifier, then data coding scheme 0, the default 7-bit alphabet that the
        // packing below uses.
        pdu.write(0x00);
        pdu.write(0x00);
        // The seven-octet service centre timestamp.
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // For 7-bit text, the user data length counts characters (septets), not bytes.
        pdu.write(text.length());
        // Rounds the bit count up to whole bytes: "PAID" is 28 bits, so 4 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Each character's 7 bits start at bit i*7. The narrowing store keeps only the bits
            // that fit in this byte.
            packed[bit / 8] |= text.charAt(i) << (bit % 8);
            // At offsets 0 and 1 all 7 bits fit in one byte, so nothing spills. Otherwise the high
            // bits go to the next byte. "PAID" packs to D0 60 92 08.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
            }
        }
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }
}
