/*
 * Checks GameActivity's calls under Robolectric. Each test drives the activity as Unity would,
 * then asserts on the started intents and on UnityPlayer.messages, which hold "Method#payload"
 * strings. setUp clears those messages so that each test sees only its own. The photo tests walk
 * through the camera, crop and result steps by feeding activity results back by hand, creating the
 * output file where a step needs it.
 */
package com.ralbemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import solutions.simple.sdk.SimpleSDK;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // setup() runs the lifecycle through resume, so the managers exist before any test body
        // runs.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void startMakesTheManagersAndReadsTheMimopayAppId() throws Exception {
        assertNotNull(activity.getIabManager());
        assertNotNull(activity.getPhotoManager());
        assertNotNull(activity.getCashtreeManager());

        activity.getMimopayManager().doMimopay("{\"orderId\":\"o2\",\"transactionId\":\"t2\"}");
        // The main looper is idled before the started activity is read, so any work doMimopay
        // queued there has run.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The ORDER extra holds the order JSON. Its app id comes from the mimopay_app_id resource
        // and its data id from the call's transactionId ("t2").
        JSONObject order = new JSONObject(started.intent.getStringExtra(SimpleSDK.ORDER));
        assertEquals(activity.getString(R.string.mimopay_app_id), order.getJSONObject("app").getString("id"));
        assertEquals("t2", order.getJSONObject("data").getString("id"));
    }

    @Test
    public void cameraPhotoIsCroppedThenReported() throws Exception {
        IntentForResult capture = chooseCamera();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request asks for an outputX of 512 and writes its result to a file named
        // photo.jpg.
        assertEquals(512, crop.intent.getIntExtra("outputX", 0));
        Uri output = crop.intent.getParcelableExtra("output");
        assertEquals("photo.jpg", output.getLastPathSegment());
        // A crop result counts only when the output file exists, so the file is created before
        // RESULT_OK is reported.
        new File(output.getPath()).createNewFile();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // Success reports code 0 together with the file name.
        assertEquals("SelectPhotoResult#{\"code\":0,\"name\":\"photo.jpg\"}", lastMessage());
    }

    @Test
    public void failedPhotoStepsReportCodeOne() throws Exception {
        IntentForResult capture = chooseCamera();
        // A cancelled capture reports code 1. No crop starts, which is why the next chooseCamera
        // finds its own capture request as the next started activity.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("SelectPhotoResult#{\"code\":1,\"name\":\"photo.jpg\"}", lastMessage());

        // A crop that wrote no file fails too.
        shadowOf(activity).receiveResult(chooseCamera().intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Messages are cleared so that lastMessage reads only this crop's report and not the
        // earlier code-1 message.
        UnityPlayer.messages.clear();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals("SelectPhotoResult#{\"code\":1,\"name\":\"photo.jpg\"}", lastMessage());

        // So does a cancelled crop, though the camera's photo stands at the crop's output.
        IntentForResult camera = chooseCamera();
        new File(((Uri) camera.intent.getParcelableExtra("output")).getPath()).createNewFile();
        // With the file present, the crop's RESULT_CANCELED alone must decide the failure.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        UnityPlayer.messages.clear();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("SelectPhotoResult#{\"code\":1,\"name\":\"photo.jpg\"}", lastMessage());
    }

    @Test
    public void deviceIdsAreZeroWhenTelephonyRefusesAndTheUuidIsStable() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("510101234567890");
        shadowOf(telephony).setDeviceId("356938035643809");
        // Without the read-phone-state permission, both ids come back as "0" instead of throwing.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("0", activity.getIMSI());
        assertEquals("0", activity.getIMEI());

        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("510101234567890", activity.getIMSI());
        assertEquals("356938035643809", activity.getIMEI());

        String uuid = activity.getUUID();
        // Round-tripping through UUID.fromString shows the value is a canonical UUID string, and
        // the second call must return the same value.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, activity.getUUID());
    }

    @Test
    public void linksAreRewrittenForTheApps() {
        activity.openFacebook("https://www.facebook.com/PageName/");
        // Without the Facebook app installed, the link is opened unchanged in a view intent.
        assertEquals("https://www.facebook.com/PageName/", nextStartedData());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.openFacebook("https://www.facebook.com/PageName/");
        assertEquals("fb://page/PageName", nextStartedData());

        activity.openGooglePlay("https://play.google.com/store/apps/details?id=x");
        assertEquals("market://details?id=x", nextStartedData());

        activity.openShareView("Hi", "Look", "file:///sdcard/shot.jpg");
        // The share call starts an intent whose EXTRA_INTENT carries the given file as
        // EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///sdcard/shot.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private IntentForResult chooseCamera() {
        activity.getPhotoManager().selectPhoto();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The photo dialog offers three items, and item 0 starts the camera.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);
        // Idling lets the click's work run, so the capture request has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoManager.Code_Camera, capture.requestCode);
        return capture;
    }

    private String nextStartedData() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Asserts first that the next started activity is a view intent, then returns its data URI
        // as a string.
        return intent.getDataString();
    }

    private String lastMessage() {
        // Throws when no message was sent, unlike IabManagerTest.last(), which returns "".
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }
}
