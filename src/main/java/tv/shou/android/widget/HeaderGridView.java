package tv.shou.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that can show header views above its items. Each header takes one whole row: it
 * sits at the row's first position and spans the grid's width, and the row's other positions
 * hold empty cells. So with n columns the items start at position n times the number of headers.
 */
public class HeaderGridView extends GridView {

    /** The header rows, each header wrapped in a layout as wide as the grid. */
    private final List<FullWidthLayout> headers = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a header row below the ones already added. It may be called before or after
     * setAdapter.
     */
    public void addHeaderView(View view) {
        FullWidthLayout row = new FullWidthLayout(getContext());
        row.addView(view);
        headers.add(row);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * The given adapter is wrapped, so getAdapter returns the wrapper; null clears the adapter.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(null);
        } else {
            HeaderAdapter wrapper = new HeaderAdapter(adapter);
            wrapper.setNumColumns(getNumColumns());
            super.setAdapter(wrapper);
        }
    }

    /**
     * The column count is only known once measured, so the header rows are sized to it here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /**
     * Holds one header and measures it to the grid's inner width, not the column width the grid
     * offers, so the header spans the whole row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        /**
         * Moves itself to the grid's inner left edge whichever cell the grid put it in, so the
         * row is covered in right-to-left layouts too, where the first cell is on the right.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int shift = HeaderGridView.this.getPaddingLeft() - l;
            if (shift != 0) {
                offsetLeftAndRight(shift);
            }
            super.onLayout(changed, l + shift, t, r + shift, b);
        }
    }

    /**
     * An empty, invisible cell beside a header, as tall as that header so the row lines up.
     * Being invisible, it takes no touches, which go to the header drawn over it.
     */
    private static class EmptyCell extends View {
        private final View header;

        EmptyCell(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * Puts the header rows before the wrapped adapter's items. Header positions use the
     * header-or-footer view type, so the grid never recycles them into item views.
     */
    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        private int numColumns = 1;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && numColumns != this.numColumns) {
                this.numColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        /**
         * Registered grid observers hear the change, as when the wrapped adapter changes.
         */
        void notifyDataSetChanged() {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }

        private final List<DataSetObserver> observers = new ArrayList<>();

        private int getHeaderCount() {
            return headers.size() * numColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return getHeaderCount() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerCount = getHeaderCount();
            return position < headerCount ? null : adapter.getItem(position - headerCount);
        }

        @Override
        public long getItemId(int position) {
            int headerCount = getHeaderCount();
            return position < headerCount ? -1 : adapter.getItemId(position - headerCount);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCount = getHeaderCount();
            if (position < headerCount) {
                FullWidthLayout header = headers.get(position / numColumns);
                if (position % numColumns == 0) {
                    return header;
                }
                return new EmptyCell(parent.getContext(), header);
            }
            return adapter.getView(position - headerCount, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int headerCount = getHeaderCount();
            return position < headerCount
                    ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : adapter.getItemViewType(position - headerCount);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Only the empty cells beside headers are disabled, so they never count as clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A header can be clicked like an item; the empty cells beside it cannot.
         */
        @Override
        public boolean isEnabled(int position) {
            int headerCount = getHeaderCount();
            if (position < headerCount) {
                return position % numColumns == 0;
            }
            return adapter.isEnabled(position - headerCount);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
