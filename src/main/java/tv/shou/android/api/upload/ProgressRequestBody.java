package tv.shou.android.api.upload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body of a whole file that tells its listener, after each segment is written, how many
 * bytes of the file have gone out so far. The id is handed back with every report.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;

    private final File mFile;
    private final MediaType mContentType;
    private final int mId;
    private final ProgressListener mListener;

    public ProgressRequestBody(File file, MediaType contentType, int id,
            ProgressListener listener) {
        mFile = file;
        mContentType = contentType;
        mId = id;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long contentLength = contentLength();
        long bytesWritten = 0;
        try (Source source = Okio.source(mFile)) {
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                bytesWritten += read;
                sink.flush();
                mListener.onRequestProgress(mId, bytesWritten, contentLength);
            }
        }
    }

    public interface ProgressListener {
        void onRequestProgress(int id, long bytesWritten, long contentLength);
    }
}
