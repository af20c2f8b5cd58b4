package tv.shou.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import tv.shou.android.ShouApplication;
import tv.shou.android.service.UploadService;
import tv.shou.android.util.Logger;

/**
 * Makes the clip the editor asked for and hands it on. The source's samples are copied as they
 * are (no re-encoding) with the Android media framework: only the trim range is kept, times are
 * stretched by the speed, and the extra turn is written as the file's orientation. The new file
 * then goes to the upload service with its cover.
 */
public class VideoEditHelper {

    private static final String TAG = "VideoEditHelper";

    /** Uploads that fail are tried this many more times. */
    private static final int UPLOAD_RETRIES = 2;

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Where the cover screen's result goes.
     */
    public static class CoverResult {

        /**
         * Writes info.attachPath from info.originalPath on a worker thread, reporting progress to
         * the upload service, then uploads it with info.cover as its picture. A mute result keeps
         * no sound. A clip that can not be made is reported as a failed upload.
         */
        public static void deliver(final VideoEditedInfo info, final boolean mute) {
            final Context context = ShouApplication.appContext;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String coverPath = saveCover(context, info.cover);
                    if (convertVideo(context, info, mute)) {
                        UploadService.startUpload(context, info.attachPath, coverPath, "",
                                UPLOAD_RETRIES, 0);
                    } else {
                        new File(info.attachPath).delete();
                        if (coverPath != null) {
                            new File(coverPath).delete();
                        }
                        UploadService.sendError(context, info.attachPath);
                    }
                }
            }, TAG).start();
        }
    }

    /**
     * The cover as a JPEG in the cache folder, or null when it could not be written. The upload
     * service deletes it once the upload has succeeded.
     */
    private static String saveCover(Context context, Bitmap cover) {
        File file = new File(context.getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, e);
            return null;
        }
    }

    /**
     * Copies the samples between info.startTime and info.endTime (microseconds) into
     * info.attachPath, starting at the key frame before startTime. Times are divided by
     * info.speed. Sound is kept only when the result is not mute and the speed is 1, since copied
     * sound can not be played at another speed. Returns whether the file was written.
     */
    private static boolean convertVideo(Context context, VideoEditedInfo info, boolean mute) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.originalPath);
            muxer = new MediaMuxer(info.attachPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint((readRotation(info.originalPath) + info.rotationValue) % 360);

            boolean keepAudio = !mute && info.speed == 1.0f;
            int trackCount = extractor.getTrackCount();
            int[] outputTracks = new int[trackCount];
            int selected = 0;
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < trackCount; i++) {
                outputTracks[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") || (keepAudio && mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    outputTracks[i] = muxer.addTrack(format);
                    selected++;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize,
                                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            muxer.start();

            extractor.seekTo(info.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            float span = info.endTime - info.startTime;
            long firstTime = -1;
            int reportedPercent = -1;
            while (selected > 0) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                long time = extractor.getSampleTime();
                if (time > info.endTime) {
                    // This track is done; the others may still have samples before the end.
                    extractor.unselectTrack(track);
                    selected--;
                    continue;
                }
                if (firstTime < 0) {
                    firstTime = time;
                }
                if (time >= firstTime) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = size;
                    bufferInfo.presentationTimeUs = (long) ((time - firstTime) / info.speed);
                    bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(outputTracks[track], buffer, bufferInfo);
                }

                float progress = Math.min(1f, Math.max(0f, (time - info.startTime) / span));
                int percent = (int) (progress * 100);
                if (percent > reportedPercent) {
                    reportedPercent = percent;
                    UploadService.sendProgress(context, info.attachPath, progress);
                }
                extractor.advance();
            }
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.errorWithThrowable(TAG, e);
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** The clockwise turn stored in the source file, in degrees (0 when it has none). */
    private static int readRotation(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } finally {
            retriever.release();
        }
    }
}
