package tv.shou.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: images as Base64 JPEG for the API, and video covers cut from a frame.
 */
public class BitmapUtils {

    private static final int JPEG_QUALITY = 90;

    /**
     * Reads the image at uri and returns it as Base64 JPEG without line breaks. A null uri, or an
     * image that cannot be read, gives null, so the field is left out of the request.
     */
    public static String toBase64(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bitmap.recycle();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.errorWithThrowable("BitmapUtils", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The frame as the player shows it: scaled by scaleX and scaleY, then turned by rotation
     * degrees.
     */
    public static Bitmap createCover(Bitmap frame, float scaleX, float scaleY, float rotation) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    /**
     * The cover of createCover with the overlay (the title layer) drawn over it, stretched to the
     * cover's size.
     */
    public static Bitmap createCoverWithOverlay(Bitmap frame, Bitmap overlay, float scaleX,
                                                float scaleY, float rotation) {
        Bitmap cover = createCover(frame, scaleX, scaleY, rotation);
        Bitmap result = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(cover, 0, 0, paint);
        if (overlay != null) {
            canvas.drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    paint);
        }
        return result;
    }
}
