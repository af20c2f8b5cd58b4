/*
 * Uploads a video file with a thumbnail, running each queued intent in turn on IntentService's
 * worker thread, and keeps one notification per upload id that shows progress, failure or success.
 * startUpload, sendProgress and sendError all build intents for this service. An intent with no
 * action starts an HTTP upload through UploadAPI, while the "progress" and "error" actions only
 * update the notification. The bar is split in two: sendProgress fills 0 to 50 and byte progress
 * from onRequestProgress fills 50 to 100. A failed upload re-queues itself through startUpload
 * with a smaller count until the count reaches zero, and every outcome is posted on the bus as a
 * ResponseEvent: 0 for progress, 1 for success and 2 for failure.
 */
package tv.shou.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.ArrayMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.upload.ProgressRequestBody;
import tv.shou.android.api.upload.UploadAPI;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.ResponseEvent;
import tv.shou.android.util.DocumentPathUtils;
import tv.shou.android.util.ImageUtils;

public class UploadService extends IntentService implements ProgressRequestBody.ProgressListener {

    private UploadAPI uploadApi;
    private NotificationManager notificationManager;
    /**
     * One builder serves every upload, so each path sets the text, icon, progress and ongoing flag
     * before it calls notify; otherwise it would carry over the state left by the previous upload.
     */
    private NotificationCompat.Builder notificationBuilder;
    private MediaMetadataRetriever mediaRetriever;
    /**
     * Last percentage shown for each notification id. An entry exists only while an upload is
     * showing progress, and it is removed on error, final failure or success.
     */
    private ArrayMap<Integer, Integer> progressMap;

    public UploadService() {
        super("Upload");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the intent again, so a queued upload is not lost.
        setIntentRedelivery(true);

        this.uploadApi = new UploadAPI(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder
                .setContentTitle(getString(R.string.upload_title))
                .setSmallIcon(R.drawable.ic_upload)
                .setGroup(getClass().getName());

        mediaRetriever = new MediaMetadataRetriever();
        progressMap = new ArrayMap<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The id links all intents for one file. sendProgress and sendError use
        // filePath.hashCode(), which matches startUpload's id when startUpload was called with
        // notificationId 0.
        final int id = intent.getIntExtra("id", 0);

        if (TextUtils.equals(intent.getAction(), "progress")) {

            // Reported progress fills the first half of the bar, the upload itself the second half
            updateProgress(id, (int)(50f * intent.getFloatExtra("progress", 0f)));
            // Example: a progress extra of 0.4 gives (int) 20.0 = 20 percent. A progress intent
            // never starts or touches the upload itself.
            return;
        }

        // An error marks the notification as failed and drops the progress entry, so the next
        // progress report for this id starts a new entry. The failure event carries no cause.
        if (TextUtils.equals(intent.getAction(), "error")) {

            notificationBuilder
                    .setContentText(getString(R.string.upload_fail))
                    .setSmallIcon(R.drawable.ic_upload_error)
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            progressMap.remove(id);
            notificationManager.notify(id, notificationBuilder.build());

            BusHolder.getBus().post(
                    new ResponseEvent(2)
            );
            return;
        }

        // Retries left. With 0 a failure is final, and the extra defaults to 0 when it is absent.
        final int count = intent.getIntExtra("count", 0);
        final String name = intent.getStringExtra("name");
        final String filePath = intent.getStringExtra("file");

        // A missing path or a missing file posts a bare failure event and leaves the notification
        // alone.
        if (TextUtils.isEmpty(filePath)) {
            BusHolder.getBus().post(
                    new ResponseEvent(2)
            );
            return;
        }

        final File file = new File(filePath);

        if (!file.exists()) {
            BusHolder.getBus().post(
                    new ResponseEvent(2)
            );
            return;
        }

        final String imagePath = intent.getStringExtra("image");

        byte[] byteArray;

        if (!TextUtils.isEmpty(imagePath)) {

            Bitmap thumb = BitmapFactory.decodeFile(imagePath);

            byteArray = ImageUtils.toByteArray(thumb);
        } else {

            // No thumbnail given: take a frame from the video itself
            mediaRetriever.setDataSource(filePath);
            byteArray = ImageUtils.toByteArray(mediaRetriever.getFrameAtTime());
        }

        // Without thumbnail bytes no upload is attempted, and the failure is reported the same way
        // as a missing file.
        if (byteArray == null) {
            BusHolder.getBus().post(
                    new ResponseEvent(2)
            );
            return;
        }

        // The result arrives through the Callback rather than as a return value. Each callback
        // reads the notification id back from the request's tag and uses it for progressMap and
        // notify.
        uploadApi.upload(file, byteArray, id, name, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Retry by queuing a new intent with count - 1 and the same id, so one
                // notification is kept. Example: count 3 fails, then goes to 2, 1 and 0, which is
                // four attempts in all before the final failure below.
                if (count > 0) {

                    UploadService.startUpload(getApplicationContext(), filePath, imagePath, name, count - 1, id);
                    return;
                }

                // Final failure: the bar is cleared and the notification can be swiped away.
                notificationBuilder
                        .setContentText(getString(R.string.upload_fail))
                        .setSmallIcon(R.drawable.ic_upload_error)
                        .setProgress(0, 0, false)
                        .setOngoing(false);

                progressMap.remove(call.request().tag());
                notificationManager.notify((int) call.request().tag(), notificationBuilder.build());

                BusHolder.getBus().post(
                        new ResponseEvent(2, e)
                );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A completed call that fails the isSuccessful() check is logged with its status code, then
                // retried just like an IOException.
                if (!response.isSuccessful()) {
                    ShouApplication.logEventWithParams(UploadService.this, "moment_upload",
                            new String[] { "status", "code" },
                            new String[] { "failed", String.valueOf(response.code()) }
                    );

                    // Same retry rule as onFailure, so an HTTP error uses up retries just like a
                    // network error.
                    if (count > 0) {

                        UploadService.startUpload(getApplicationContext(), filePath, imagePath, name, count - 1, id);
                        return;
                    }

                    // The server's status message is appended to the failure text.
                    notificationBuilder
                            .setContentText(getString(R.string.upload_fail) + " " + response.message())
                            .setSmallIcon(R.drawable.ic_upload_error)
                            .setProgress(0, 0, false)
                            .setOngoing(false);

                    progressMap.remove(call.request().tag());
                    notificationManager.notify((int)call.request().tag(), notificationBuilder.build());

                    BusHolder.getBus().post(
                            new ResponseEvent(2, response)
                    );
                    return;
                }

                ShouApplication.logEventWithString(UploadService.this, "moment_upload", "status", "success");

                notificationBuilder
                        .setContentText(getString(R.string.upload_complete))
                        .setSmallIcon(R.drawable.ic_upload_success)
                        .setProgress(0, 0, false)
                        .setOngoing(false);

                // The success path also removes the progress entry, so a later upload with the
                // same id starts a new bar.
                progressMap.remove(call.request().tag());
                notificationManager.notify((int)call.request().tag(), notificationBuilder.build());

                BusHolder.getBus().post(
                        new ResponseEvent(1, response)
                );

                // The thumbnail file is deleted only after success, so a retry can still read it
                // from imagePath.
                DocumentPathUtils.deleteFile(imagePath);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // release() declares IOException on the Android versions this is built against.
        try {
            mediaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaRetriever = null;
    }

    @Override
    public void onRequestProgress(int id, long bytesWritten, long contentLength) {

        // The product is computed in float, so a small byteWritten/contentLength ratio is not cut
        // to 0 by integer division. Example: 512 of 1024 bytes gives 50f * 512 / 1024 = 25, plus
        // 50 = 75 percent.
        updateProgress(id, (int)(50f * bytesWritten / contentLength) + 50);
        // Raw byte counts are posted on every callback, even when the rounded percentage has not
        // changed.
        BusHolder.getBus().post(
                new ResponseEvent(0, bytesWritten, contentLength)
        );
    }

    // Updates the notification only when the percentage is new or has changed
    private void updateProgress(int id, int percentage) {

        // The map check stops repeated notify calls for a percentage that has not changed. For
        // example, many byte callbacks that all round to 73 notify only once. When the percentage
        // does change, the entry is updated and the notification is rebuilt.
        if (progressMap.containsKey(id) && progressMap.get(id) != percentage) {
            progressMap.put(id, percentage);
            notificationBuilder
                    .setContentText(null)
                    .setSmallIcon(R.drawable.ic_upload)
                    .setProgress(100, percentage, false)
                    .setOngoing(true);
            notificationManager.notify(id, notificationBuilder.build());
            return;
        }

        // The first report for an id creates its entry and shows the bar as ongoing.
        if (!progressMap.containsKey(id)) {
            progressMap.put(id, percentage);
            notificationBuilder
                    .setContentText(null)
                    .setSmallIcon(R.drawable.ic_upload)
                    .setProgress(100, percentage, false)
                    .setOngoing(true);
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * No action is set, so onHandleIntent treats this intent as an upload. A notificationId of 0
     * means the id is derived from filePath.hashCode(), and retryTimes travels as the "count"
     * extra.
     */
    public static void startUpload(Context context, String filePath, String imagePath, String name, int retryTimes, int notificationId) {

        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("file", filePath);
        intent.putExtra("image", imagePath);
        intent.putExtra("count", retryTimes);
        intent.putExtra("id", notificationId == 0 ? filePath.hashCode() : notificationId);
        intent.putExtra("name", name);
        context.startService(intent);
    }

    /**
     * The progress value is a fraction: 1.0 lands at 50 percent, where the upload's own progress
     * takes over.
     */
    public static void sendProgress(Context context, String filePath, float progress) {

        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("id", filePath.hashCode());
        intent.putExtra("progress", progress);
        intent.setAction("progress");
        context.startService(intent);
    }

    /**
     * Addresses the notification by filePath.hashCode(), so it reaches an upload that was started
     * with notificationId 0.
     */
    public static void sendError(Context context, String filePath) {

        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("id", filePath.hashCode());
        intent.setAction("error");
        context.startService(intent);
    }
}
