package tv.shou.android.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Image encoding helpers.
 */
public class ImageUtils {

    private static final int JPEG_QUALITY = 90;

    /** The bitmap as JPEG bytes; null for a null bitmap, e.g. one that could not be decoded. */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }
}
