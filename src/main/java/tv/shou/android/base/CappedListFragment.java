package tv.shou.android.base;

import java.util.Collection;

/**
 * A {@link BaseListFragment} that shows at most the last 100 items and trims
 * its backing list once it grows past 200 items.
 */
public abstract class CappedListFragment<T> extends BaseListFragment<T> {
    private final Object itemsLock = new Object();

    @Override
    public int getCount() {
        // With more than 100 items, the count stays at 100.
        if (items != null && items.size() <= 100) return items.size();
        else return 100;
    }

    @Override public T getItem(int position) {
        if (items == null || position < 0) {
            return null;
        } else {
            if (items.size() <= 100) {
                return items.get(position);
            } else {
                // Positions map onto the last 100 items: with 150 items, position 0 is index 50.
                return items.get(items.size()-100+position);
            }
        }
    }

    @Override
    protected void addItems(T... entries) {
        // Additions through addItems and addAll are serialized on itemsLock.
        synchronized (itemsLock) {
            for (T model : entries) items.add(model);
            int itemCount = items.size();
            // Trimming keeps only the last 100 once the list passes 200, so items are dropped in
            // batches: at 201 items, the first 101 are removed.
            if (itemCount > 200) {
                items.subList(0, items.size()-100).clear();
            }
            notifyDataChanged();
        }
    }

    @Override
    protected void addAll(Collection<? extends T> newItems) {
        synchronized (itemsLock) {
            items.addAll(newItems);
            int itemCount = items.size();
            if (itemCount > 200) {
                items.subList(0, items.size()-100).clear();
                notifyDataChanged();
            }
        }
    }

}
