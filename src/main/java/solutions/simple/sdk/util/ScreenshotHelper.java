/*
 * Captures a view as a bitmap, and writes a bitmap as a JPEG into the public Pictures directory,
 * then asks the media scanner to index the new file. The save path goes through
 * getOutputMediaFile, which creates the directory if needed.
 */
package solutions.simple.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotHelper {

    /**
     * The bitmap is copied before the cache is turned off, since disabling the cache can release
     * the cached bitmap the copy is made from.
     */
    public static Bitmap takeScreenShotOfView(View view){
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * If the directory cannot be made, this throws NullPointerException. A file with the same name
     * is overwritten. JPEG quality is 90 on a 0 to 100 scale.
     */
    public static File saveScreenshotToPicturesFolder(Context context, Bitmap bitmap, String fileName) throws Exception {
        File imageFile = getOutputMediaFile(fileName);
        if (imageFile == null) {
            throw new NullPointerException("Error creating media file, check storage permissions!");
        }

        try (FileOutputStream imageFileOS = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageFileOS);
        }

        MediaScannerConnection.scanFile(context, new String[]{imageFile.getPath()}, new String[]{"image/jpeg"},
                null);

        return imageFile;
    }

    private static File getOutputMediaFile(String fileName) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator);

        // Null only when the directory is absent and cannot be created; otherwise fileName "shot"
        // resolves to shot.jpg inside Pictures.
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return new File(directory.getPath() + File.separator
                + fileName + ".jpg");
    }
}
