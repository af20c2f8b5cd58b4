/*
 * Lets the user crop a picture given as the intent's data URI and returns the crop as a JPEG file
 * URI. onCreate decodes the source into the crop view, fixes a 16:9 ratio when the "type" extra is
 * "cover", and wires the confirm and cancel buttons. Confirm shrinks an oversized crop, writes it
 * to the app-private "avatars" directory, and finishes with RESULT_OK and the file URI. Every
 * failure shows a toast and finishes without setting a result, so the caller receives a cancel.
 */
package tv.shou.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import es.dmoral.toasty.Toasty;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.shou.android.R;

/**
 * Image cropper activity for user's avatar / cover image
 */

public class ImageCropperActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);

        final boolean isCover = TextUtils.equals("cover", getIntent().getStringExtra("type"));

        try {
            final CropImageView cropView = (CropImageView) findViewById(R.id.cropper_image);
            // Decoding the whole image can throw OutOfMemoryError for large files, which is caught
            // below; the stream is closed whether or not decoding succeeds.
            InputStream is = getContentResolver().openInputStream(getIntent().getData());
            try {
                cropView.setImageBitmap(BitmapFactory.decodeStream(is));
            } finally {
                if (is != null) is.close();
            }

            //set the aspect ratio dynamically
            if (isCover) cropView.setCustomRatio(16, 9);

            findViewById(R.id.cropper_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cropView.getCroppedBitmap() == null) {
                        // crop failed
                        Toasty.warning(ImageCropperActivity.this, getResources().getString(R.string.activity_image_cropper_toast_failed)).show();
                        finish();
                        return;
                    }

                    //keep the bitmap within 1280x720 for covers, 512x512 otherwise
                    Bitmap croppedBitmap = cropView.getCroppedBitmap();
                    // A crop with either side over the limit is rescaled to exactly those
                    // dimensions: a 1920x1080 cover becomes 1280x720, and a 1024x1024 avatar
                    // becomes 512x512. Smaller crops are kept as they are.
                    if (isCover) {
                        if (croppedBitmap.getWidth() > 1280 || croppedBitmap.getHeight() > 720) {
                            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1280, 720, false);
                        }
                    } else {
                        if (croppedBitmap.getWidth() > 512 || croppedBitmap.getHeight() > 512) {
                            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 512, 512, false);
                        }
                    }

                    // The name joins a leading dot, a timestamp to the second and a fixed suffix,
                    // so two crops saved within the same second share a name and the later one
                    // replaces the file.
                    final String fileName = ".AVATAR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_CROPPED_" + ".jpg";
                    // getDir creates the directory if it is missing and keeps it private to the
                    // app.
                    final File niouDir = getDir("avatars", MODE_PRIVATE);
                    final File croppedFile = new File(niouDir, fileName);

                    try {
                        FileOutputStream fos = new FileOutputStream(croppedFile);
                        // JPEG at quality 80. The stream is closed before the result is returned.
                        try {
                            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        } finally {
                            fos.close();
                        }
                        Intent intent = new Intent();
                        // The caller gets a file URI pointing at the saved crop in the result
                        // intent's data.
                        intent.setData(Uri.fromFile(croppedFile));
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toasty.error(ImageCropperActivity.this, getResources().getString(R.string.activity_image_cropper_toast_failed)).show();
                        finish();
                    }
                }
            });

            findViewById(R.id.cropper_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } catch (OutOfMemoryError oom) {
            // too large file
            oom.printStackTrace();
            // Both catch blocks show the same failure toast and close the screen without a result.
            Toasty.error(ImageCropperActivity.this, getResources().getString(R.string.activity_image_cropper_toast_failed)).show();
            finish();
        } catch (Exception e) {
            // the file may not be found
            e.printStackTrace();
            Toasty.error(ImageCropperActivity.this, getResources().getString(R.string.activity_image_cropper_toast_failed)).show();
            finish();
        }

    }

}
