package tv.shou.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The same source as ContentQueryLoader, for callers that map the cursor with map and stop with
 * release.
 */
public abstract class CursorQuery<T> extends ContentQueryLoader<T> {

    public CursorQuery(Context context, Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder, String where,
                       boolean notifyForDescendants) {
        super(context, uri, projection, selection, selectionArgs, sortOrder, where,
                notifyForDescendants);
    }

    /** Maps the query's cursor, which may be null, to the value emitted. */
    protected abstract T map(Cursor cursor);

    @Override
    protected Object mapCursor(Cursor cursor) {
        return map(cursor);
    }

    /** Stops re-querying on changes for every subscriber. */
    public void release() {
        stopObserving();
    }
}
