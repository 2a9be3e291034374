/*
 * Hosts the game activity on top of AndroidPlugin, builds one helper per feature in onCreate and
 * exposes each through a getter. It routes activity results to those helpers. The billing helper
 * gets first claim on each result, and only results it declines reach the base class, the photo
 * helper and the payment helper, each of which filters by its own request code. It also reads
 * device identifiers, returning "0" on error, and opens store, social, SMS and share screens
 * through view intents.
 */
package com.ralbemex.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.onevcat.uniwebview.AndroidPlugin;

public class GameActivity extends AndroidPlugin {
    IabManager mgrIab;
    MimopayManager mgrMimopay;
    PhotoManager mgrPhoto;
    CashtreeManager mgrCashtree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The getters return null until this has run. IabManager is only constructed here; its
        // billing setup waits for an explicit initialize call.
        mgrIab = new IabManager(this);
        mgrMimopay = new MimopayManager(this);
        mgrPhoto = new PhotoManager(this);
        mgrCashtree = new CashtreeManager(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("onActivityResult=> requestCode:" + requestCode + ", resultCode" + resultCode);
        // A true return means the billing helper's handleActivityResult claimed the result, so the
        // photo and payment helpers never see it. Every other result reaches the three remaining
        // receivers in this order.
        if (!mgrIab.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            mgrPhoto.onActivityResult(requestCode, resultCode, data);
            mgrMimopay.onActivityResult(requestCode, resultCode, data);
        }
    }

    public IabManager getIabManager() {
        return mgrIab;
    }

    public MimopayManager getMimopayManager() {
        return mgrMimopay;
    }

    public PhotoManager getPhotoManager() {
        return mgrPhoto;
    }

    public CashtreeManager getCashtreeManager() {
        return mgrCashtree;
    }

    public String getIMSI() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getSubscriberId's own return value, null included, is passed through. Only an
            // exception, such as a missing phone-state permission, turns into "0".
            return telephonyManager.getSubscriberId();
        } catch (Exception e) {
            Util.log("getIMSI error: " + e.getMessage());
            return "0";
        }
    }

    public String getIMEI() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            Util.log("getIMEI error: " + e.getMessage());
            return "0";
        }
    }

    public String getUUID() {
        return UUIDHelper.getUUID();
    }

    public void openFacebook(String address) {
        try {
            // getPackageInfo throws when com.facebook.katana is not installed, which sends control
            // to the catch block and the plain web address.
            this.getPackageManager().getPackageInfo("com.facebook.katana", 0);

            String target = address;
            //Example: https://www.facebook.com/PageName/
            if (address.startsWith("https://www.facebook.com/")) {
                target = "fb://page/" + address.replace("https://www.facebook.com/", "").replace("/", "");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (Exception e) {
            // Facebook app missing or unable to open the page: fall back to the original address
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        }
    }

    public void openGooglePlay(String address) {
        try {
            //Example: https://play.google.com/store/apps/details?id=<package>
            if (address.startsWith("https://play.google.com/store/apps/")) {
                address = "market://" + address.replace("https://play.google.com/store/apps/", "");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openSmsView(String bodyText) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", bodyText);
        startActivity(intent);
    }

    public void openShareView(String subject, String bodyText, String imgUrl) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        // The image address travels as EXTRA_STREAM even though the declared type is text/plain.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
