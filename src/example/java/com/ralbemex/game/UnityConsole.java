/*
 * Plays Unity's part against the game: it registers a billing service under Play's bind action,
 * builds GameActivity through its full launch, then turns each line of standard input into either
 * a user action or a reflective call on the game or one of its managers. After every line, settle
 * runs the main looper while background threads finish, and report prints what happened and
 * answers what it can. Shared fields carry state between steps: outside, payment and the last
 * answered purchase screen and dialog are set by report and then used by tap, back and done. The
 * billing service must be registered before the activity is built, and device ids after it, since
 * they are read from the activity's system services.
 */
package com.ralbemex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import solutions.simple.sdk.SimpleSDK;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;

/**
 * The start: plays Unity's part under Robolectric. It launches GameActivity as Android would, then
 * reads calls from standard input, one to a line, as Unity's scripts make them ("getUUID",
 * "openGooglePlay URL", "IabManager.queryInventory [\"a\"]"; the arguments of a call that takes
 * several are split by " | "). After each call it lets the main looper run and prints what the call
 * returned, each message Unity received (UnityPlayer prints those), each activity the app started,
 * each dialog the payment screen shows and each SMS sent. Play's billing service is the stand-in in
 * stubs/, with the catalogue given as -Dbilling.catalogue=sku:price:title,...; SimpleSDKActivity
 * is started as Android would start it, pointed at the order API given as
 * -Dorder.api=http://127.0.0.1:PORT. The device's telephony ids and SIMs are -Ddevice.imsi,
 * -Ddevice.imei and -Ddevice.sims=CARRIER,CARRIER.
 * <p>
 * The user's part is typed too: "tap N" (choice N of the dialog that shows), "back" (the back key
 * on what is on top), "done" (the outside app started for a result finishes: a stand-in of the
 * device's camera, album and crop apps) and "wait S" (S seconds pass on Android's clock).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityConsole {
    /**
     * Actions that report marks as an app waiting for "done" or "back" when they are started for a
     * result; any other start is only printed.
     */
    private static final List<String> OUTSIDE_APPS = Arrays.asList("android.media.action.IMAGE_CAPTURE",
            Intent.ACTION_PICK, "com.android.camera.action.CROP");
    /**
     * Registered in bindBillingService with the catalogue from the system property; report reads
     * the purchase screen's answer from it.
     */
    private final BillingServiceStandIn billing = new BillingServiceStandIn();
    private GameActivity game;
    /**
     * Filled once in setUpDevice; report walks it in this order to print each subscription's SMS.
     */
    private final List<SubscriptionInfo> sims = new ArrayList<>();
    /**
     * The controller, the activity and the intent that GameActivity started are set together in
     * startPayment; report clears payment once the screen finishes.
     */
    private ActivityController<SimpleSDKActivity> paymentController;
    private SimpleSDKActivity payment;
    private Intent paymentIntent;
    /**
     * The last purchase-screen request already answered; report compares by identity so a request
     * is answered only once.
     */
    private ShadowActivity.IntentSenderRequest purchaseScreen;
    /**
     * The last AlertDialog printed, so each dialog is printed once, when it first shows.
     */
    private AlertDialog dialog;
    /** The camera, album or crop app that the app started for a result and that has not answered. */
    private Intent outside;

    /**
     * Building the activity runs its whole launch, so any bind it makes during setup already finds
     * the registered service.
     */
    @Test
    public void run() throws Exception {
        bindBillingService();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        setUpDevice();
        // Starts made during launch stay queued and are printed by the report that follows the
        // first input line.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; blank lines are skipped without an echo, a settle or a report.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // Method.invoke wraps the app's exception in an InvocationTargetException, so its
                // cause is printed; exceptions with no cause, such as a bad number after "tap",
                // are printed as they are, and the loop goes on to the next line.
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
        // Each comma-separated item is split into at most three parts, so a title may itself
        // contain colons: "gold:0.99:Bag: big" gives sku "gold", price "0.99", title "Bag: big";
        // items with fewer parts, including the single "" of an absent property, are skipped.
        String catalogue = System.getProperty("billing.catalogue", "");
        for (String item : catalogue.split(",")) {
            String[] sku = item.split(":", 3);
            if (sku.length == 3) {
                billing.addSku(sku[0], sku[1], sku[2]);
            }
        }
        // The same action and package that IabHelper resolves and binds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // Both registrations are needed: the resolve info makes queryIntentServices return a
        // service, and the bind mapping makes bindService connect to the billing object.
        shadowOf(pm).addResolveInfoForIntent(bind, service);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), billing);
    }

    /** The telephony ids and the active SIMs (subscription ids 1, 2, ... in slot order) of the device. */
    private void setUpDevice() {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId(System.getProperty("device.imsi"));
        shadowOf(telephony).setDeviceId(System.getProperty("device.imei"));
        // Empty pieces are skipped, and ids are taken from the list size before each add:
        // "-Ddevice.sims=A,B" gives ids 1 and 2 in slots 0 and 1.
        for (String carrier : System.getProperty("device.sims", "").split(",")) {
            if (!carrier.isEmpty()) {
                sims.add(SubscriptionInfoBuilder.newBuilder().setId(sims.size() + 1).setSimSlotIndex(sims.size())
                        .setCarrierName(carrier).buildSubscriptionInfo());
            }
        }
        shadowOf(game.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
    }

    private void call(String line) throws Exception {
        // Splits at the first space only, so the arguments keep their inner spaces.
        String[] parts = line.split(" ", 2);
        String name = parts[0];
        // The user's part, before a call is looked up ("wait" is no Object.wait()).
        switch (name) {
            case "tap":
                // A missing number after "tap" or "wait" throws, and run prints the exception.
                tap(Integer.parseInt(parts[1].trim()));
                return;
            case "back":
                back();
                return;
            case "done":
                done();
                return;
            case "wait":
                // Advances the main looper's clock by S seconds, running every task that falls due
                // in that time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1].trim())));
                return;
        }
        Object target = game;
        // Only the first dot counts: "IabManager.queryInventory" calls game.getIabManager()
        // reflectively and looks up queryInventory on what it returns.
        if (name.contains(".")) {
            target = GameActivity.class.getMethod("get" + name.substring(0, name.indexOf('.'))).invoke(game);
            name = name.substring(name.indexOf('.') + 1);
        }
        Method method = find(target, name);
        if (method == null) {
            // A name that the game lacks is tried on the four managers in this order; the null
            // check keeps the first match, so a name that two managers share goes to the earlier
            // one.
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
        // A single-parameter call gets the whole rest, separators and all, or "" when nothing
        // follows; for more parameters the split is capped at the parameter count, so "a | b | c"
        // given to a two-parameter call yields "a" and "b | c".
        Object[] args = count == 0 ? new Object[0] : count == 1 ? new Object[]{rest} : rest.split(" \\| ", count);
        if (args.length != count) {
            System.out.println("   " + name + " takes " + count + " arguments, split by \" | \"");
            return;
        }
        Object result = method.invoke(target, args);
        // Void methods print nothing; a null result prints "returned null".
        if (method.getReturnType() != void.class) {
            System.out.println("   returned " + result);
        }
    }

    /** Taps choice N: a button of the payment screen's dialog, else an item of the photo dialog. */
    private void tap(int choice) {
        // While the payment screen shows a dialog, only its buttons count; an out-of-range choice
        // then prints "no choice" without trying the photo dialog.
        DialogFragment shown = paymentDialog();
        AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null) {
            // Buttons are numbered from 0 in depth-first view-tree order.
            List<Button> buttons = views(shown.getView(), Button.class, new ArrayList<>());
            if (choice >= 0 && choice < buttons.size()) {
                buttons.get(choice).performClick();
                return;
            }
        } else if (photo != null && photo.isShowing() && choice >= 0 && choice < shadowOf(photo).getItems().length) {
            shadowOf(photo).clickOnItem(choice);
            return;
        }
        System.out.println("   no choice " + choice + " shows");
    }

    /** The back key on what is on top: the outside app, else the payment screen's dialog, else the payment screen. */
    private void back() {
        DialogFragment shown = paymentDialog();
        // The waiting outside app comes first, answering RESULT_CANCELED with no data; outside is
        // cleared before the result is delivered, so the same request is never answered twice.
        if (outside != null) {
            System.out.println("   " + outside.getAction() + " answers RESULT_CANCELED");
            Intent request = outside;
            outside = null;
            shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);
        } else if (shown != null) {
            shown.getDialog().onBackPressed();
        } else if (payment != null) {
            payment.onBackPressed();
        } else {
            System.out.println("   nothing to go back from");
        }
    }

    /**
     * The outside app finishes as its user would: the camera and the crop write a JPEG at their
     * "output" (the crop at outputX x outputY), the album writes one and hands back its uri.
     */
    private void done() throws IOException {
        if (outside == null) {
            System.out.println("   no outside app waits");
            return;
        }
        Intent request = outside;
        outside = null;
        Intent data = null;
        // Camera and crop answer with null data, so the game learns of the image only through the
        // file at its "output"; the album's file goes into the game's cache directory and its file
        // uri is returned as the data.
        Uri output = request.getParcelableExtra("output");
        if (Intent.ACTION_PICK.equals(request.getAction())) {
            output = Uri.fromFile(new File(game.getCacheDir(), "album.jpg"));
            data = new Intent().setData(output);
        }
        // The size defaults to 640 x 480 when no outputX or outputY extra is given; a crop asking
        // for 200 by 200 gets a 200 x 200 gray JPEG.
        Bitmap image = Bitmap.createBitmap(request.getIntExtra("outputX", 640), request.getIntExtra("outputY", 480), Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.out.println("   " + request.getAction() + " wrote " + output.getPath() + " and answers RESULT_OK");
        // Delivered to GameActivity's onActivityResult with the request's own code.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The payment screen's dialog that shows, if any. */
    private DialogFragment paymentDialog() {
        DialogFragment shown = null;
        if (payment == null) {
            return null;
        }
        // Keeps the last showing DialogFragment in fragment-list order, so if several show, the
        // latest one wins.
        for (Fragment fragment : payment.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                shown = (DialogFragment) fragment;
            }
        }
        return shown;
    }

    /**
     * Collects in pre-order: the view itself first, then its children by index, recursively; found
     * is both the accumulator and the result.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Returns the first public method, inherited ones included, whose parameters are all String;
     * zero-parameter methods match too, and since getMethods has no fixed order, which overload of
     * a name is found is not fixed either.
     */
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
        // Forty rounds of idling and a 25 ms sleep, about a second in all, let other threads post
        // back to the main looper and have that work run in a later round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private void report() throws Exception {
        // Drains the queue of started activities; the queue of for-result starts is consumed only
        // when its head matches this intent, so the two queues stay aligned, and -1 marks a plain
        // start.
        for (Intent started = shadowOf(game).getNextStartedActivity(); started != null; started = shadowOf(game).getNextStartedActivity()) {
            ShadowActivity.IntentForResult forResult = shadowOf(game).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent.filterEquals(started)) {
                requestCode = shadowOf(game).getNextStartedActivityForResult().requestCode;
            }
            System.out.println("   started " + describe(started) + (requestCode >= 0 ? " requestCode=" + requestCode : ""));
            // A later outside app replaces one that has not answered.
            if (requestCode >= 0 && OUTSIDE_APPS.contains(started.getAction())) {
                outside = started;
            }
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SimpleSDKActivity.class.getName())) {
                // startPayment itself calls report, so the payment screen's SMS and finish are
                // handled inside this loop.
                startPayment(started);
            }
        }
        // The request launchPurchaseFlow makes through startIntentSenderForResult; the answer goes
        // straight to the game's onActivityResult, then settle lets the posted listener work run.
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
            // The default subscription first, then each SIM's.
            for (int i = -1; i < sims.size(); i++) {
                int id = i < 0 ? 0 : sims.get(i).getSubscriptionId();
                ShadowSmsManager sms = shadowOf(i < 0 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(id));
                if (sms.getLastSentTextMessageParams() != null) {
                    System.out.println("   SMS sent" + (i < 0 ? "" : " on subscription " + id) + " to "
                            + sms.getLastSentTextMessageParams().getDestinationAddress() + ": " + sms.getLastSentTextMessageParams().getText());
                    sms.clearLastSentTextMessageParams();
                }
            }
            // A finishing screen's result code and intent are delivered to the game as the answer
            // to the intent it started; then the controller is run down to destroy and payment is
            // dropped, so tap and back stop using it.
            if (payment.isFinishing()) {
                System.out.println("   SimpleSDKActivity finished with " + shadowOf(payment).getResultCode());
                shadowOf(game).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
                paymentController.pause().stop().destroy();
                payment = null;
                settle();
            }
        }
    }

    /** Starts the SDK's payment screen as Android would, its host pointed at the order API given. */
    private void startPayment(Intent started) throws Exception {
        String orderApi = System.getProperty("order.api");
        // Without the property the screen is not built and payment stays null, though report has
        // already printed the start.
        if (orderApi == null) {
            System.out.println("   (not started: give -Dorder.api=http://127.0.0.1:PORT)");
            return;
        }
        System.out.println("   SimpleSDKActivity started as Android would, its host " + orderApi);
        paymentIntent = started;
        // A copy of the intent gets the environment extra; the intent the game started is kept
        // unchanged so the result can be matched to its request.
        paymentController = Robolectric.buildActivity(SimpleSDKActivity.class, new Intent(started).putExtra(SimpleSDK.ENVIRONMENT, orderApi));
        payment = paymentController.get();
        // Prints each dialog of the payment screen as it opens: its message and its buttons' labels.
        payment.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
                // Button extends TextView, so the message lines are the TextViews that are not
                // Buttons, and the buttons are listed by their labels.
                List<TextView> texts = views(view, TextView.class, new ArrayList<>());
                System.out.println("   payment dialog " + fragment.getClass().getSimpleName() + " "
                        + texts.stream().filter(text -> !(text instanceof Button)).map(text -> "\"" + text.getText() + "\" ").collect(Collectors.joining())
                        + "buttons " + texts.stream().filter(Button.class::isInstance).map(TextView::getText).collect(Collectors.toList()));
            }
        }, false);
        paymentController.setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(payment).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("   permissions asked and allowed: " + Arrays.toString(asked.requestedPermissions));
            shadowOf(payment.getApplication()).grantPermissions(asked.requestedPermissions);
            // An array of zeros is PERMISSION_GRANTED for every permission, matching the grant
            // made just above.
            payment.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        settle();
        report();
    }

    /**
     * A null intent prints "(no data)"; extras are printed as key=value pairs.
     */
    private static String describe(Intent intent) {
        if (intent == null) {
            return "(no data)";
        }
        Bundle extras = intent.getExtras();
        return "action=" + intent.getAction() + " component=" + intent.getComponent() + " data=" + intent.getDataString()
                + (extras != null ? " extras=" + extras.keySet().stream().map(key -> key + "=" + extras.get(key)).toList() : "");
    }
}
