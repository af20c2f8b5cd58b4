package tv.shou.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Source for Observable.create: queries a ContentResolver, emits mapCursor's result, and queries
 * and emits again each time the uri (and, with notifyForDescendants, any uri below it) reports a
 * change, until the subscriber disposes or stopObserving is called. Subclasses map the cursor and
 * close it.
 */
public abstract class ContentQueryLoader<T> implements ObservableOnSubscribe<T> {

    private final ContentResolver resolver;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final boolean notifyForDescendants;

    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * @param where an extra SQL condition, joined to selection with AND; null for none
     */
    public ContentQueryLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder, String where,
                              boolean notifyForDescendants) {
        this.resolver = context.getContentResolver();
        this.uri = uri;
        this.projection = projection;
        this.selection = joinSelection(selection, where);
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.notifyForDescendants = notifyForDescendants;
    }

    /** Maps the query's cursor, which may be null, to the value emitted. */
    protected abstract Object mapCursor(Cursor cursor);

    @Override
    public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
        final ObservableEmitter<T> serialized = emitter.serialize();
        final ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (serialized.isDisposed()) {
                    return;
                }
                try {
                    serialized.onNext(load());
                } catch (Throwable t) {
                    serialized.tryOnError(t);
                }
            }
        };
        observers.add(observer);
        resolver.registerContentObserver(uri, notifyForDescendants, observer);
        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() throws Exception {
                unregister(observer);
            }
        });
        serialized.onNext(load());
    }

    /** Stops re-querying on changes for every subscriber. */
    public void stopObserving() {
        for (ContentObserver observer : observers) {
            unregister(observer);
        }
    }

    @SuppressWarnings("unchecked")
    private T load() {
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return (T) mapCursor(cursor);
    }

    private void unregister(ContentObserver observer) {
        if (observers.remove(observer)) {
            resolver.unregisterContentObserver(observer);
        }
    }

    private static String joinSelection(String selection, String where) {
        if (TextUtils.isEmpty(where)) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return "(" + selection + ") AND (" + where + ")";
    }
}
