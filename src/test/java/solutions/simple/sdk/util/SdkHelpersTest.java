/*
 * Checks the SDK's helper classes one call at a time against values worked out in the test or set
 * on Robolectric shadows. It covers the REST signature against an HMAC computed here, MCC and MNC
 * split from the SIM operator, JSON and SIM lookups, the SMS intent and screenshot saving. The
 * second test gives empty or null input and expects null, false or UNKNOWN, never a made-up value.
 */
package solutions.simple.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The SDK's public helpers, each used alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
    /**
     * Both tests set up shadows of this application's system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpersWorkAlone() throws Exception {
        // Long enough for Base64.DEFAULT to break the line, which the signature must not include.
        String order = "{\"app\":{\"id\":\"ralbemex-game\"},\"data\":{\"id\":\"t1\",\"signature\":null}}";
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));
        // The expected signature is HMAC-SHA256, keyed with "key"'s bytes, over java.util's
        // unwrapped Base64 of the UTF-8 order.
        byte[] digest = hmac.doFinal(Base64.getEncoder().encodeToString(order.getBytes(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps the leading zero, so a 0x0a byte gives "0a" and the 32-byte digest always
            // gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), SignatureHelper.getRestApiSignature(order, "key"));

        // "310260" splits into the first three digits, 310, as MCC and the rest, 260, as MNC.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        assertEquals("310", DeviceHelper.getMcc(app));
        assertEquals("260", DeviceHelper.getMnc(app));

        // Numbers come back in their string form, so 1 becomes "1".
        assertArrayEquals(new String[]{"1", "x"}, JsonHelper.getStringArray(new JSONArray("[1,\"x\"]")));

        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo());
        assertTrue(SimHelper.isMultiple(app));
        // SIM_2 maps to the subscription in slot 1, id 22.
        assertEquals(22, SimHelper.getId(app, SimHelper.SIM_2));
        // Only the second slot active: its subscription is the first of the list.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo());
        assertEquals(22, SimHelper.getId(app, SimHelper.SIM_2));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Hands the text to a messaging app through ACTION_SENDTO with an sms: URI and an sms_body
        // extra, rather than sending it directly.
        SmsHelper.send(activity, "98765", "PAY t1");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:98765", sms.getDataString());
        assertEquals("PAY t1", sms.getStringExtra("sms_body"));

        File shot = ScreenshotHelper.saveScreenshotToPicturesFolder(app,
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "shot");
        // The helper adds the .jpg extension to the given name.
        assertEquals("shot.jpg", shot.getName());
        assertTrue(shot.length() > 0);
    }

    @Test
    public void missingValuesStayMissing() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("");
        assertNull(DeviceHelper.getMcc(app));
        assertNull(DeviceHelper.getMnc(app));

        JSONObject answer = new JSONObject("{\"status\":null,\"message\":\"m\"}");
        // An explicit JSON null counts as no value, the same as a missing key.
        assertFalse(JsonHelper.hasValue(answer, "status"));
        assertFalse(JsonHelper.hasValue(answer, "timer"));
        assertTrue(JsonHelper.hasValue(answer, "message"));
        assertNull(JsonHelper.getStringArray(null));

        // No subscriptions were set in this test, so there is one SIM at most and SIM_1 has no id.
        assertFalse(SimHelper.isMultiple(app));
        assertEquals(SimHelper.UNKNOWN, SimHelper.getId(app, SimHelper.SIM_1));
        // An empty result array, as a cancelled request gives, counts as not granted.
        assertFalse(PermissionHelper.isGranted(new int[0]));
    }
}
