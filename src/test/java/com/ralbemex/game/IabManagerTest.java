/*
 * Runs IabManager against a BillingServiceStandIn object that Robolectric binds for Play's billing
 * intent, and checks what reaches UnityPlayer.messages. Setup reports as GooglePayResult with code
 * 100 on success and 200 on failure. Queries answer as QueryComplete, and purchases as
 * GooglePayResult with code 0 or 1. Steps that end on the main thread need only idle, while steps
 * that depend on the helper's background threads need waitUntil. setUp lists sku_a and sku_b
 * before the activity is built.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Billing setup, inventory and purchases as Unity calls them: GameActivity -> IabManager ->
 * IabHelper -> the Play billing stand-in, bound the way Android binds a service.
 */
@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
    /**
     * This is the action that bindBillingService makes resolvable and that declareActionUnbindable
     * makes refuse to bind.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    BillingServiceStandIn billing;
    GameActivity activity;
    IabManager iab;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        billing = new BillingServiceStandIn();
        // Only these two skus are known. Any other sku, such as sku_unlisted, gets no details and
        // no buy intent.
        billing.addSku("sku_a", "$0.99", "Gems");
        billing.addSku("sku_b", "$4.99", "Chest");
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        iab = activity.getIabManager();
    }

    @Test
    public void setupSucceedsWhenPlayBillingBinds_andUninitializeUnbinds() {
        bindBillingService();
        iab.initialize();
        idle();
        // List.of checks that setup sent exactly one message, with code 100 and an empty data
        // string.
        assertEquals(List.of("GooglePayResult#{\"code\":100,\"data\":\"\"}"), UnityPlayer.messages);

        Application app = RuntimeEnvironment.getApplication();
        // One connection is bound while billing is set up. uninitialize must release it, and later
        // calls then take the not-set-up path.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        iab.uninitialize();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        iab.queryInventory("[\"sku_a\"]");
        assertEquals("QueryComplete#Google IAB not setup!", last());
    }

    @Test
    public void setupFailsWithoutBillingService_retrySucceeds_aRefusedBindFails() {
        iab.initialize();
        idle();
        // With nothing bound for the intent, setup fails with code 200.
        assertEquals("GooglePayResult#{\"code\":200,\"data\":\"\"}", last());

        bindBillingService();
        iab.initialize(); // the helper whose setup failed is reused
        idle();
        assertEquals("GooglePayResult#{\"code\":100,\"data\":\"\"}", last());

        iab.uninitialize();
        // After uninitialize, a bind that the system refuses again gives code 200.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND_ACTION);
        iab.initialize();
        idle();
        assertEquals("GooglePayResult#{\"code\":200,\"data\":\"\"}", last());
        // Three setup results in all (fail, success, fail), so no call sent a duplicate.
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void queryInventoryGivesPrices_andConsumesOwnedItems() throws Exception {
        // setPaying(true) makes the purchase screen succeed, and getBuyIntent buys sku_b before
        // setup, so sku_b is already owned when the query runs.
        billing.setPaying(true);
        billing.getBuyIntent(3, activity.getPackageName(), "sku_b", "inapp", "earlier order");
        setUpBilling();
        // No query has run yet, so the price is the empty string rather than null.
        assertEquals("", iab.getPrice("sku_a"));

        // sku_unlisted is asked for but unknown to the billing object; it is simply absent from
        // the result.
        iab.queryInventory("[\"sku_a\",\"sku_b\",\"sku_unlisted\"]");
        waitUntil(() -> last().startsWith("QueryComplete#"));
        // The message text is IabResult.toString, which appends "(response 0)" to the message.
        assertEquals("QueryComplete#Inventory refreshed. (response 0)", last());
        assertEquals("$0.99", iab.getPrice("sku_a"));
        assertEquals("", iab.getPrice("sku_unlisted"));
        // Owned items that the query finds are consumed afterwards, and polling waits until sku_b
        // is no longer owned.
        waitUntil(() -> !owned("sku_b"));
    }

    @Test
    public void paidPurchaseSendsSignedDataThenIsConsumed() throws Exception {
        billing.setPaying(true);
        setUpBilling();
        buy("sku_a", "o1");

        // The result carries code 0, the game's orderId, Play's order id as glOrderId, the signed
        // JSON and its signature.
        JSONObject result = lastJson("GooglePayResult");
        assertEquals(0, result.getInt("code"));
        assertEquals("o1", result.getString("orderId"));
        JSONObject signed = new JSONObject(result.getString("signedData"));
        assertEquals("sku_a", signed.getString("productId"));
        // The game's orderId was passed as the developer payload, so it also appears inside the
        // signed data.
        assertEquals("o1", signed.getString("developerPayload"));
        assertEquals(signed.getString("orderId"), result.getString("glOrderId"));
        assertFalse(result.getString("signature").isEmpty());
        // The bought item is consumed after its result has been sent.
        waitUntil(() -> !owned("sku_a"));
    }

    @Test
    public void unpaidRefusedOrEmptyPurchaseResultsSendCodeOne() throws Exception {
        setUpBilling();
        // Without setPaying the screen reports a cancel, so the result is code 1 with the
        // IabResult text.
        buy("sku_a", "o1");
        assertEquals(1, lastJson("GooglePayResult").getInt("code"));
        assertEquals("Purchase cancelled. (response 1)", lastJson("GooglePayResult").getString("data"));

        // Unlisted sku: the buy intent is refused at once, no purchase screen starts.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        iab.payByGoogle("{\"orderId\":\"o2\",\"identifier\":\"sku_unlisted\"}");
        // The last recorded request is unchanged, so no new purchase screen was launched. The
        // refusal still sends the third GooglePayResult, after setup's and the first buy's.
        assertEquals(screen, shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(3, sent("GooglePayResult").size());
        assertEquals(1, lastJson("GooglePayResult").getInt("code"));

        // A paid result code without purchase data.
        iab.payByGoogle("{\"orderId\":\"o3\",\"identifier\":\"sku_b\"}");
        // RESULT_OK with null data also counts as a failure, which makes four results.
        activity.onActivityResult(IabManager.RequestCode_Iab, Activity.RESULT_OK, null);
        assertEquals(1, lastJson("GooglePayResult").getInt("code"));
        assertEquals(4, sent("GooglePayResult").size());
    }

    @Test
    public void callsBeforeSetupTakeTheNotSetUpPaths() throws Exception {
        bindBillingService();
        iab.initialize(); // setup not finished: the service connects only when the looper runs
        // Before the looper runs, the query, the price and the purchase all take their not-set-up
        // answers.
        iab.queryInventory("[\"sku_a\"]");
        assertEquals("QueryComplete#Google IAB not setup!", last());
        assertEquals("", iab.getPrice("sku_a"));
        String info = "{\"orderId\":\"o1\",\"identifier\":\"sku_a\"}";
        iab.payByGoogle(info);
        assertEquals(1, lastJson("GooglePayResult").getInt("code"));
        // On this path the data field echoes the purchase info string exactly as it was sent.
        assertEquals(info, lastJson("GooglePayResult").getString("data"));
        // No purchase screen is launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void resultWithAnotherRequestCodeIsPassedOn() throws Exception {
        setUpBilling();
        iab.payByGoogle("{\"orderId\":\"o1\",\"identifier\":\"sku_a\"}");

        activity.onActivityResult(2017, -2000, null); // Mimopay's cancel
        // A result under another request code is not taken as the billing screen's: it produces a
        // MimopayResult instead.
        assertTrue(last().startsWith("MimopayResult#"));

        Instrumentation.ActivityResult screen = billing.purchaseScreenResult();
        // The pending purchase is still waiting and takes the real screen result; without
        // setPaying it ends as code 1.
        activity.onActivityResult(IabManager.RequestCode_Iab, screen.getResultCode(), screen.getResultData());
        assertEquals(1, lastJson("GooglePayResult").getInt("code"));
    }

    @Test
    public void secondAsyncCallWhileOneRunsIsOnlyLogged() throws Exception {
        setUpBilling();
        // The first query occupies the helper. The second query and the purchase arrive while it
        // runs and send no message.
        iab.queryInventory("[\"sku_a\"]");
        iab.queryInventory("[\"sku_b\"]");
        iab.payByGoogle("{\"orderId\":\"o1\",\"identifier\":\"sku_a\"}");
        waitUntil(() -> last().startsWith("QueryComplete#"));
        assertEquals(1, sent("QueryComplete").size());
        // Only setup's GooglePayResult exists, and no purchase screen was started.
        assertEquals(1, sent("GooglePayResult").size()); // setup's only
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // sku_b's details were never fetched, because its query was dropped.
        assertEquals("", iab.getPrice("sku_b"));

        // Once the query has ended, a purchase starts.
        iab.payByGoogle("{\"orderId\":\"o1\",\"identifier\":\"sku_a\"}");
        // Once the query has ended, the call is accepted and launches the purchase screen with
        // RequestCode_Iab.
        assertEquals(IabManager.RequestCode_Iab, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    /** Makes Play's billing service resolvable and binds the stand-in to its intent. */
    void bindBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent has its package set, and the same intent object keys both the resolve info
        // and the bind mapping below.
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to this intent then connects to the billing field's object under the given
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
    }

    void setUpBilling() {
        bindBillingService();
        iab.initialize();
        idle();
        // Fails the test at once when setup did not report code 100.
        assertEquals("GooglePayResult#{\"code\":100,\"data\":\"\"}", last());
    }

    /** Unity's purchase call, then the purchase screen's result delivered as Android would. */
    void buy(String sku, String orderId) {
        iab.payByGoogle("{\"orderId\":\"" + orderId + "\",\"identifier\":\"" + sku + "\"}");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(IabManager.RequestCode_Iab, request.requestCode);
        // The screen result follows setPaying: a paid purchase with data when it was set, a cancel
        // otherwise.
        Instrumentation.ActivityResult screen = billing.purchaseScreenResult();
        // The result is delivered by calling onActivityResult directly, with the request code that
        // the launch used.
        activity.onActivityResult(request.requestCode, screen.getResultCode(), screen.getResultData());
    }

    boolean owned(String sku) throws Exception {
        // Asks the billing object directly, bypassing IabManager: API version 3, type inapp, and
        // no continuation token.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while the helper's background threads work. */
    static void waitUntil(Check cond) throws Exception {
        // Polls up to 1000 times with a 10 ms sleep between tries, roughly ten seconds before the
        // test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling first delivers any callbacks that background threads posted to the main
            // looper, so cond sees their effects.
            idle();
            if (cond.holds()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static String last() {
        List<String> m = UnityPlayer.messages;
        // Returns "" when there are no messages, so startsWith checks in waitUntil stay false
        // instead of throwing.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    static List<String> sent(String method) {
        List<String> found = new ArrayList<>();
        // Matching on method plus "#" means "QueryComplete" does not also catch another method
        // whose name starts the same way.
        for (String m : UnityPlayer.messages) if (m.startsWith(method + "#")) found.add(m);
        return found;
    }

    static JSONObject lastJson(String method) throws Exception {
        List<String> found = sent(method);
        // Strips the method name and "#" and parses the rest, e.g. "GooglePayResult#{"code":1}"
        // yields {"code":1}. It throws when no message of that method exists.
        return new JSONObject(found.get(found.size() - 1).substring(method.length() + 1));
    }
}
