/*
 * The first test writes a tiny video and an 8 by 8 JPEG cover to the cache directory and runs
 * UploadService's handler on the intent that startUpload queued. It polls the maker's moments
 * until the upload appears; a second user then comments on it and likes it, and the counts on the
 * returned moment are checked. The second test sends an error for one clip and progress for
 * another through the same service instance. It then inspects the notification posted for the
 * second clip.
 */
package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.HomeAPI;
import tv.shou.android.api.MomentAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.User;

/** A moment uploaded by the service, then commented on and liked through the API classes. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest extends ServerTestBase {

    @Test
    public void anUploadedMomentIsCommentedOnAndLiked() throws Exception {
        User maker = signUp("maker");
        new UserAPI().saveAccount(maker);
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        File cover = new File(app.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // An 8 by 8 bitmap compressed as JPEG at quality 90 gives a real, very small image
            // file for the cover path.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        UploadService.startUpload(app, video.getPath(), cover.getPath(), "my clip", 0, 7);
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent is invoked directly with the queued intent. The polling below still gives
        // the server up to about five seconds to list the moment.
        Robolectric.buildService(UploadService.class, intent).create().get().onHandleIntent(intent);

        // The maker's moments are requested again up to 50 times, 100 ms apart, until the list is
        // no longer empty.
        List<Moment> moments = new MomentAPI().loadMore(maker.id, null).blockingFirst();
        for (int i = 0; i < 50 && moments.isEmpty(); i++) {
            Thread.sleep(100);
            moments = new MomentAPI().loadMore(maker.id, null).blockingFirst();
        }
        assertEquals(1, moments.size());
        String momentId = moments.get(0).id;

        // Saving a second account switches the signed-in user, so the comment and the like come
        // from the critic rather than the maker.
        new UserAPI().saveAccount(signUp("critic"));
        Comment comment = new HomeAPI().postComments(momentId, "nice one").blockingFirst();
        assertEquals("nice one", comment.content);
        assertEquals(1, new HomeAPI().getComments(momentId, null).blockingFirst().size());
        Moment liked = new MomentAPI().like(momentId).blockingFirst();
        assertTrue(liked.is_liked_by);
        assertEquals(1, liked.likes_count);
        // Counts of 1 show that the comment and the like were each recorded once, on the same
        // moment.
        assertEquals(1, liked.comments_count);
    }

    @Test
    public void aClipMadeAfterAFailedOneShowsItsProgressAsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // Each send queues one service intent and handles it at once, so the first clip's error is
        // processed before the second clip's progress.
        UploadService.sendError(app, "/clips/first.mp4");
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        UploadService.sendProgress(app, "/clips/second.mp4", 0.5f);
        service.onHandleIntent(shadowOf(app).getNextStartedService());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the clip path's hashCode, so each clip gets its own notification
        // and the first clip's error does not overwrite this one.
        Notification running = shadowOf(manager).getNotification("/clips/second.mp4".hashCode());
        // No content text and the upload icon show that the second clip's notification carries
        // none of the first clip's error state.
        assertNull(shadowOf(running).getContentText());
        assertEquals(R.drawable.ic_upload, running.getSmallIcon().getResId());
        // Progress sent as 0.5f reads back as 25 on the bar. This expectation is tied to how the
        // service scales progress, so changing that scaling changes this number.
        assertEquals(25, shadowOf(running).getProgress());
    }
}
