/*
 * Lets the player take a photo or pick one from the gallery, crops it to a 512 by 512 square and
 * reports the outcome as JSON through Util.CallUnity under SelectPhotoResult. Each path first
 * prepares a cache folder under external storage and clears its photo.jpg. It then launches the
 * camera or picker and chains into the crop activity from onActivityResult. The crop writes to the
 * same photo.jpg, and success is judged by that file existing once the crop returns OK. mCachePath
 * is set by the first launch, and every later step uses it.
 */
package com.ralbemex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoManager {
    final static int Result_Success = 0;
    final static int Result_Failed = 1;
    final static int Result_Cancel = 2;

    final static int Code_Camera = 20001;
    final static int Code_Image = 20002;
    final static int Code_Crop = 20000;
    final static int Code_Failed = 20004;
    final static int Code_Cancel = 20003;

    final static String IMAGE_UNSPECIFIED = "image/*";
    final static String IMAGE_FILENAME = "photo.jpg";
    String mCachePath = "";


    Activity mActivity;

    public PhotoManager(Activity activity)
    {
        mActivity = activity;
    }

    public void selectPhoto(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Index 0 opens the camera and index 1 the gallery; the third item only dismisses the
        // dialog.
        final String[] items = new String[]{"手机拍照", "从手机相册选取", "取消"};
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openImages();
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void openCamera(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CreateCachePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its shot straight into cache/photo.jpg, which later serves as
                // both input and output of the crop.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCachePath, IMAGE_FILENAME)));
                mActivity.startActivityForResult(intent, Code_Camera);
            }
        });
    }

    public void openImages(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CreateCachePath();
                // Runs the same cache setup so the crop has a folder to write into; the picked
                // image itself stays where it is.
                Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
                innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                mActivity.startActivityForResult(innerIntent, Code_Image);
            }
        });
    }

    private void CreateCachePath(){
        String packageName = mActivity.getApplicationInfo().packageName;
        // Example: <external storage>/Android/data/com.ralbemex.game/files/cache.
        mCachePath = Environment.getExternalStorageDirectory()
                + "/Android/data/" + packageName + "/files/cache";

        // Clearing the old photo.jpg means the file-exists check after cropping cannot pass on a
        // leftover image from an earlier run.
        File file = new File(mCachePath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            File photo=new File(mCachePath, IMAGE_FILENAME);
            if (photo.exists()){
                photo.delete();
            }
        }
    }

    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == Code_Camera){
            // Photo taken with the camera
            if(resultCode == Activity.RESULT_OK){
                // Any result other than RESULT_OK, a user cancel included, reports Result_Failed
                // (1) instead of going on to crop.
                pictureScaleHandle(Uri.fromFile(new File(mCachePath, IMAGE_FILENAME)));
            }else{
                photoCallback(Result_Failed);
            }
        }else if(requestCode == Code_Image){
            // Image picked from the gallery
            if(data !=null ){
                pictureScaleHandle(data.getData());
            }else{
                photoCallback(Result_Failed);
            }
        }else if(requestCode == Code_Crop){
            File pictureFile = getOutputFile();
            // Ensure that the crop finished and its file exists: a cancelled crop leaves the
            // camera's uncropped photo at the same path.
            if (resultCode != Activity.RESULT_OK || pictureFile == null || !pictureFile.exists()) {
               photoCallback(Result_Failed);
            } else {
                photoCallback(Result_Success);
            }
        }
    }

    private void pictureScaleHandle(Uri uri) {
        // The crop extras ask for a 1:1 aspect and a 512 by 512 output. return-data is false, so
        // the image goes to the output file rather than back in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // For a camera shot, input and output are the same cache/photo.jpg.
        intent.putExtra("output", Uri.fromFile(getOutputFile()));
        mActivity.startActivityForResult(intent, Code_Crop);
    }

    private  File getOutputFile(){
        String cacheDir = mCachePath;
        File storageDir = new File(cacheDir);
        // Recreates the folder if it has disappeared before the crop returns.
        if (! storageDir.exists()){
            storageDir.mkdirs();
        }
        return new File(storageDir, IMAGE_FILENAME);
    }

    private void photoCallback(int code){
        try{
            JSONObject data = new JSONObject();
            data.put("code", code);
            // Only the bare file name is sent, so the receiver has to know the cache folder to
            // find the image.
            data.put("name", IMAGE_FILENAME);
            Util.CallUnity("SelectPhotoResult",  data.toString());

        }
        catch (JSONException e){
            Util.logError(e.getMessage());
        }
    }
}
