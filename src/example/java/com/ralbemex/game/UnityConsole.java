package com.ralbemex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import solutions.simple.sdk.SimpleSDK;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;

/**
 * The start: plays Unity's part under Robolectric. It launches GameActivity as Android would, then
 * reads calls from standard input, one to a line, as Unity's scripts make them ("getUUID",
 * "openGooglePlay URL", "IabManager.queryInventory [\"a\"]"; the arguments of a call that takes
 * several are split by " | "). After each call it lets the main looper run and prints what the call
 * returned, each message Unity received (UnityPlayer prints those) and each activity the app
 * started. Play's billing service is the stand-in in stubs/, with the catalogue given as
 * -Dbilling.catalogue=sku:price:title,...; SimpleSDKActivity is started as Android would start it,
 * pointed at the order API given as -Dorder.api=http://127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityConsole {
    private final BillingServiceStandIn billing = new BillingServiceStandIn();
    private GameActivity game;
    private SimpleSDKActivity payment;
    private Intent paymentIntent;
    private ShadowActivity.IntentSenderRequest purchaseScreen;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        bindBillingService();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                call(line.trim());
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("   threw " + cause);
            }
            settle();
            report();
        }
    }

    /** Registers the billing stand-in under Play's action, as the Play Store app would provide it. */
    private void bindBillingService() {
        String catalogue = System.getProperty("billing.catalogue", "");
        for (String item : catalogue.split(",")) {
            String[] sku = item.split(":", 3);
            if (sku.length == 3) {
                billing.addSku(sku[0], sku[1], sku[2]);
            }
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(bind, service);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), billing);
    }

    private void call(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String name = parts[0];
        Object target = game;
        if (name.contains(".")) {
            target = GameActivity.class.getMethod("get" + name.substring(0, name.indexOf('.'))).invoke(game);
            name = name.substring(name.indexOf('.') + 1);
        }
        Method method = find(target, name);
        if (method == null) {
            for (Object manager : new Object[]{game.getIabManager(), game.getMimopayManager(), game.getPhotoManager(), game.getCashtreeManager()}) {
                if (method == null && (method = find(manager, name)) != null) {
                    target = manager;
                }
            }
        }
        if (method == null) {
            System.out.println("   no such call: " + name);
            return;
        }
        int count = method.getParameterCount();
        String rest = parts.length > 1 ? parts[1] : "";
        Object[] args = count == 0 ? new Object[0] : count == 1 ? new Object[]{rest} : rest.split(" \\| ", count);
        if (args.length != count) {
            System.out.println("   " + name + " takes " + count + " arguments, split by \" | \"");
            return;
        }
        Object result = method.invoke(target, args);
        if (method.getReturnType() != void.class) {
            System.out.println("   returned " + result);
        }
    }

    private static Method find(Object target, String name) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
                return method;
            }
        }
        return null;
    }

    /** Lets the main looper run, and the app's background work finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private void report() throws Exception {
        for (Intent started = shadowOf(game).getNextStartedActivity(); started != null; started = shadowOf(game).getNextStartedActivity()) {
            ShadowActivity.IntentForResult forResult = shadowOf(game).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent.filterEquals(started)) {
                requestCode = shadowOf(game).getNextStartedActivityForResult().requestCode;
            }
            System.out.println("   started " + describe(started) + (requestCode >= 0 ? " requestCode=" + requestCode : ""));
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SimpleSDKActivity.class.getName())) {
                startPayment(started);
            }
        }
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        if (request != null && request != purchaseScreen) {
            purchaseScreen = request;
            Instrumentation.ActivityResult result = billing.purchaseScreenResult();
            System.out.println("   Play's purchase screen answers " + result.getResultCode() + " " + describe(result.getResultData()));
            game.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
            settle();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown != dialog && shown.isShowing()) {
            dialog = shown;
            System.out.println("   dialog " + Arrays.toString(shadowOf(shown).getItems()));
        }
        if (payment != null) {
            ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            if (sms.getLastSentTextMessageParams() != null) {
                System.out.println("   SMS sent to " + sms.getLastSentTextMessageParams().getDestinationAddress()
                        + ": " + sms.getLastSentTextMessageParams().getText());
                sms.clearLastSentTextMessageParams();
            }
            if (payment.isFinishing()) {
                System.out.println("   SimpleSDKActivity finished with " + shadowOf(payment).getResultCode());
                shadowOf(game).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
                payment = null;
                settle();
            }
        }
    }

    /** Starts the SDK's payment screen as Android would, its host pointed at the order API given. */
    private void startPayment(Intent started) throws Exception {
        String orderApi = System.getProperty("order.api");
        if (orderApi == null) {
            System.out.println("   (not started: give -Dorder.api=http://127.0.0.1:PORT)");
            return;
        }
        System.out.println("   SimpleSDKActivity started as Android would, its host " + orderApi);
        paymentIntent = started;
        payment = Robolectric.buildActivity(SimpleSDKActivity.class, new Intent(started).putExtra(SimpleSDK.ENVIRONMENT, orderApi))
                .setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(payment).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("   permissions asked and allowed: " + Arrays.toString(asked.requestedPermissions));
            shadowOf(payment.getApplication()).grantPermissions(asked.requestedPermissions);
            payment.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        settle();
        report();
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "(no data)";
        }
        Bundle extras = intent.getExtras();
        return "action=" + intent.getAction() + " component=" + intent.getComponent() + " data=" + intent.getDataString()
                + (extras != null ? " extras=" + extras.keySet().stream().map(key -> key + "=" + extras.get(key)).toList() : "");
    }
}
