/*
 * Stores two users from the server through APIProvider, adds one following edge and reads it back
 * from both directions. usersUri takes the rows built by row, and followingUri takes edges keyed
 * by from_id and to_id. Queries on followingUri and followersUri return a username for the other
 * side of each edge.
 */
package tv.shou.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.model.User;

/** Users from the server stored through the provider, then read back through its follow joins. */
@RunWith(RobolectricTestRunner.class)
public class APIProviderTest extends ServerTestBase {

    @Test
    public void aStoredFollowIsAnsweredFromBothSides() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        User fan = signUp("fan");
        User star = signUp("star");
        // A successful insert returns a row URI and a refused one returns null, which the repeated
        // insert of star relies on.
        assertNotNull(resolver.insert(APIProvider.usersUri, row(fan)));
        assertNotNull(resolver.insert(APIProvider.usersUri, row(star)));
        // The same username again is dropped by the unique index.
        assertNull(resolver.insert(APIProvider.usersUri, row(star)));

        ContentValues edge = new ContentValues();
        edge.put("from_id", fan.id);
        edge.put("to_id", star.id);
        edge.put("followed_at", "2026-01-01T00:00:00Z");
        // fan follows star: from_id is the follower and to_id the one followed.
        resolver.insert(APIProvider.followingUri, edge);

        // Both cursors are opened in one try-with-resources, so they are closed even when an
        // assertion fails.
        try (Cursor following = resolver.query(APIProvider.followingUri, new String[]{"username"},
                "from_id = ?", new String[]{fan.id}, null);
             Cursor followers = resolver.query(APIProvider.followersUri, new String[]{"username"},
                "to_id = ?", new String[]{star.id}, null)) {
            assertEquals(1, following.getCount());
            following.moveToFirst();
            // The following side filtered by fan yields star's name, and the followers side
            // filtered by star yields fan's.
            assertEquals("star", following.getString(0));
            assertEquals(1, followers.getCount());
            followers.moveToFirst();
            assertEquals("fan", followers.getString(0));
        }
    }

    private static ContentValues row(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.id);
        values.put("username", user.username);
        // String.valueOf stores a null biography as the text "null" rather than as a null value.
        values.put("biography", String.valueOf(user.biography));
        values.put("avatar_small", user.avatar.small_url);
        values.put("avatar_medium", user.avatar.medium_url);
        values.put("avatar_large", user.avatar.large_url);
        return values;
    }
}
