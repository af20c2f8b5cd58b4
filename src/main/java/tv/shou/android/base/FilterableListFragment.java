/*
 * Filters a list fragment's items by substring matching against public fields that are read
 * through reflection. setFilterFields must be called first to resolve the fields on the item
 * class. filterItems then runs an Android Filter whose background pass scans the full items list,
 * and the result replaces filteredItems when it is published. Adapter reads go through getItem and
 * getCount, which serve filteredItems, and onDone, as the registered load listener, resets that
 * list to all loaded items.
 */
package tv.shou.android.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BaseListFragment} that provides filtering functionality
 * <p/>
 */
public abstract class FilterableListFragment<T> extends BaseListFragment<T> implements BaseListFragment.LoadListener, Filterable {
	/**
	 * When true, matchesText lowercases both sides before comparing; it defaults to false.
	 */
	private boolean ignoreCase;
	private String[] filterFieldNames;
	/**
	 * Resolved from filterFieldNames by setFilterFields; while this is null, filterItems does
	 * nothing.
	 */
	private Field[] filterFields;
	/**
	 * getItem and getCount read filteredItems, the filtered view. items stays the full list.
	 */
	protected List<T> filteredItems = new ArrayList<>();
	private Class itemClass;
	private Filter filter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registering as load listener makes onDone copy all loaded items into filteredItems, so
		// everything shows until a filter runs.
		setLoadListener(this);
	}

	@Override public Filter getFilter() {
		return new Filter() {
			@Override protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<T> filteredItems = new ArrayList<>();
				try {
					T item;
					String fieldText;

					// Reads from items, never filteredItems, so each constraint filters the full list
					// rather than the previous result.
					for (int i = 0, size = items.size(); i < size; i++) {
						item = items.get(i);
						// With one field, the built-in substring match is used; with several, the
						// subclass decides through matchesItem.
						if (filterFields.length == 1) {
							// A null field value throws here; the catch turns any such failure
							// into a null result.
							fieldText = filterFields[0].get(item).toString();
							if (matchesText(fieldText, constraint)) filteredItems.add(item);
						} else {
							if (matchesItem(item, constraint)) filteredItems.add(item);
						}
					}

					results.count = filteredItems.size();
					results.values = filteredItems;
				} catch (Exception e) {
					Log.e("FilterListFragment", e.getMessage(), e);
					results = null;
				}
				return results;
			}

			@Override protected void publishResults(CharSequence constraint, FilterResults results) {
				// A failed pass yields null results, so the previously shown filtered list stays
				// unchanged.
				if (results == null) return;
				filteredItems = (List<T>) results.values;
				notifyDataChanged();
			}
		};
	}

	protected boolean matchesText(String fieldText, CharSequence constraint) {
		// Empty or null field text never matches, even for an empty constraint.
		if (TextUtils.isEmpty(fieldText)) {
			return false;
		} else if (ignoreCase) {
			return fieldText.toLowerCase().contains(constraint.toString().toLowerCase());
		} else {
			return fieldText.contains(constraint);
		}
	}

	public abstract boolean matchesItem(Object item, CharSequence constraint);

	public void setFilterFields(Class itemClass, String... filterFieldNames) {
		int fieldCount = filterFieldNames.length;
		this.itemClass = itemClass;
		this.filterFieldNames = new String[fieldCount];
		this.filterFields = new Field[fieldCount];
		try {
			for (int i = 0; i < fieldCount; i++) {
				this.filterFieldNames[i] = filterFieldNames[i];
				// getField finds only public fields, including inherited ones; if a name is
				// missing, the loop stops and the remaining entries stay null.
				this.filterFields[i] = itemClass.getField(filterFieldNames[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FilterableListFragment<T> setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
		return this;
	}

	public void filterItems(String filterText, Filter.FilterListener listener) {
		if (filterFields != null) {
			// The Filter is created once and reused for later calls.
			if (filter == null) filter = getFilter();
			filter.filter(filterText, listener);
		}
	}

	@Override public T getItem(int position) { return filteredItems.get(position); }

	@Override public int getCount() { return filteredItems.size(); }

	@Override public void onDone() { filteredItems = new ArrayList<>(items); }

}
