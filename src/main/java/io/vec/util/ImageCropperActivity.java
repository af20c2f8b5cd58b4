/*
 * Shows the image at the Uri in the launching intent in a crop view and lets the user crop it. On
 * confirm, it shrinks the crop if it is oversized, saves it as a JPEG in the app's private
 * "avatars" directory and returns that file's Uri with RESULT_OK. The "type" extra picks the mode:
 * "cover" fixes a 16:9 frame and a 1280x720 cap, and anything else gets a 512x512 cap. Every
 * failure path shows a toast and finishes without setting a result, so the caller sees the
 * activity's default canceled result.
 */
package io.vec.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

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

public class ImageCropperActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);

        // TextUtils.equals handles null, so a missing "type" extra falls into avatar mode.
        final boolean isCover = TextUtils.equals("cover", getIntent().getStringExtra("type"));

        try {
            final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropper_image);
            // Failures opening the Uri are caught by the generic Exception handler. Decoding a
            // large image can raise OutOfMemoryError, which has its own handler below.
            final InputStream imageStream = getContentResolver().openInputStream(getIntent().getData());
            try {
                cropImageView.setImageBitmap(BitmapFactory.decodeStream(imageStream));
            } finally {
                // The finally block closes the stream even when decoding throws.
                if (imageStream != null) imageStream.close();
            }

            // Avatars keep the crop view's default frame ratio.
            if (isCover) { 
                // Setup cover frame aspect ratio to 16:9
                final int C_SPACEX = 16, C_SPACEY = 9;
                cropImageView.setCustomRatio(C_SPACEX, C_SPACEY);
            }

            // Configure cropper confirm button
            findViewById(R.id.cropper_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null crop ends the activity with no result set.
                    if (cropImageView.getCroppedBitmap() == null) {
                        // Cropping failed
                        ToastHelper.show(ImageCropperActivity.this, 
                            0, 
                            getResources().getString(R.string.activity_image_cropper_toast_failed), 
                            0);

                        finish();
                    } else {
                        Bitmap img = cropImageView.getCroppedBitmap();

                        // Scale down oversized bitmaps
                        if (isCover) {
                            final int MAX_COVER_WIDTH = 1280;
                            final int MAX_COVER_HEIGHT = 720;
                            // If either side is over the cap, the bitmap is scaled to exactly
                            // 1280x720. For example, 1920x1080 becomes 1280x720, and a 16:9 crop
                            // keeps its shape.
                            if (img.getWidth() > MAX_COVER_WIDTH || img.getHeight() > MAX_COVER_HEIGHT)
                                img = Bitmap.createScaledBitmap(img, MAX_COVER_WIDTH, MAX_COVER_HEIGHT, false);
                        } else {
                            final int MAX_AVATAR_WIDTH = 512;
                            final int MAX_AVATAR_HEIGHT = 512;
                            // If either side is over the cap, the image becomes exactly 512x512.
                            // For example, 800x600 becomes 512x512.
                            if (img.getWidth() > MAX_AVATAR_WIDTH || img.getHeight() > MAX_AVATAR_HEIGHT)
                                img = Bitmap.createScaledBitmap(img, MAX_AVATAR_WIDTH, MAX_AVATAR_HEIGHT, false);
                        }

                        // Save cropped file to app folder
                        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                        // The timestamp has one-second resolution, so two saves within the same
                        // second produce the same name, and the second one replaces the first.
                        final String imageFileName = ".AVATAR_" + timeStamp + "_CROPPED_" + ".jpg";
                        // getDir returns the app-private directory and creates it if needed.
                        final File storageDir = getDir("avatars", MODE_PRIVATE);
                        final File image = new File(storageDir, imageFileName);

                        try {
                            FileOutputStream nomedia_fos = new FileOutputStream(image);
                            // The JPEG is written at quality 80. An error while closing is only
                            // logged, and the Uri is still returned.
                            img.compress(Bitmap.CompressFormat.JPEG, 80, nomedia_fos);
                            try {
                                nomedia_fos.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }

                            // Return URI of the saved file to the caller
                            Intent intent = new Intent();
                            intent.setData(Uri.fromFile(image));
                            setResult(RESULT_OK, intent);

                            // Close activity
                            finish();
                        } catch (FileNotFoundException e) {
                            // This handles the case where the output file cannot be opened for
                            // writing.
                            e.printStackTrace();

                            ToastHelper.show(ImageCropperActivity.this, 
                                0, 
                                getResources().getString(R.string.activity_image_cropper_toast_failed), 
                                0);

                            finish();
                        }
                    }
                }
            });

            // Configure cropper cancel button
            findViewById(R.id.cropper_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch(OutOfMemoryError ex) {
            // This handles running out of memory while decoding the source image.
            ex.printStackTrace();
            ToastHelper.show(this, 
                0, 
                getResources().getString(R.string.activity_image_cropper_toast_failed), 
                0);

            finish();
        } catch(Exception ex) {
            // This handles any other setup failure, such as an unreadable Uri.
            ex.printStackTrace();
            ToastHelper.show(this, 
                0, 
                getResources().getString(R.string.activity_image_cropper_toast_failed), 
                0);

            finish();
        }
    }
}
