package tv.shou.android.api.upload;

import android.content.Context;

import java.io.File;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.shou.android.api.ShouAPI;

/**
 * Uploads a moment: the video file and its thumbnail go to the server in one multipart POST. The
 * context must be the ProgressRequestBody.ProgressListener that hears the upload's progress.
 */
public class UploadAPI extends ShouAPI {

    private static final MediaType VIDEO = MediaType.parse("video/mp4");
    private static final MediaType IMAGE = MediaType.parse("image/jpeg");

    private final ProgressRequestBody.ProgressListener mListener;

    public UploadAPI(Context context) {
        mListener = (ProgressRequestBody.ProgressListener) context;
    }

    /**
     * The request is tagged with id, so the callback reads it back from call.request().tag(),
     * and progress is reported under the same id.
     */
    public void upload(File file, byte[] thumbnail, int id, String name, Callback callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", name)
                .addFormDataPart("video", file.getName(),
                        new ProgressRequestBody(file, VIDEO, id, mListener))
                .addFormDataPart("snapshot", "snapshot.jpg",
                        RequestBody.create(IMAGE, thumbnail))
                .build();

        Request request = new Request.Builder()
                .url(getBaseUrl() + "moments")
                .post(body)
                .tag(id)
                .build();

        getClient().newCall(request).enqueue(callback);
    }
}
