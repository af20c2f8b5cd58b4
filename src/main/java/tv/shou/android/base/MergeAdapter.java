/*
 * Joins several ListAdapters into one list. A ListView position is mapped to a child by walking
 * the children in order and subtracting each child's count until the position falls inside one.
 * View type ids are kept apart by shifting each child's ids by the type counts of the children
 * before it. Sections from children that are SectionIndexers are joined in the same order. A
 * DataSetObserver on each child passes its change and invalidation notices on to this adapter's
 * own observers.
 */
package tv.shou.android.base;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 多段数据适配器。
 */
public class MergeAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * The order in which children are added fixes their order in the list and in the section
     * numbering.
     */
    protected PieceRegistry pieces = new PieceRegistry();

    /**
     * @param adapter ListAdapter
     */
    public void addAdapter(ListAdapter adapter) {
        // Adding clears the registry's cached adapter list, so the next getAdapters call includes
        // the new child.
        pieces.add(adapter);
        adapter.registerDataSetObserver(new AdapterDataObserver());
    }

    /**
     * @param p ListView position。
     * @return 指定位置的数据项。
     */
    @Override
    public Object getItem(int p) {
        // Example: with children of counts 3 and 5, p = 4 is not below 3, so p becomes 1 and item
        // 1 of the second child is returned; any p at or past the total count leaves null.
        Object result = null;

        for (ListAdapter adapter : getAdapters()) {
            int size = adapter.getCount();

            if (p < size) {
                result = adapter.getItem(p);
                break;
            }
            p -= size;
        }

        return result;
    }

    @Override
    public int getCount() {
        int total = 0;

        for (ListAdapter adapter : getAdapters()) {
            total += adapter.getCount();
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // The sum covers every piece, active or not, so it matches the offsets used in
        // getItemViewType. The floor of 1 keeps ListView's required minimum of one view type when
        // there are no children.
        int total = 0;

        for (Piece piece : pieces.getPieces()) {
            total += piece.adapter.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: child A has 3 items and 2 types, and child B has 1 type; position 4 becomes B's
        // position 1, and B's type 0 plus offset 2 gives type 2. A position past the total returns
        // -1.
        int typeOffset = 0;
        int result = -1;

        for (Piece piece : pieces.getPieces()) {
            if (piece.active) {
                int size = piece.adapter.getCount();
                if (position < size) {
                    result = typeOffset + piece.adapter.getItemViewType(position);
                    break;
                }

                position -= size;
            }
            // The offset grows for every piece, including inactive ones, so each child's type ids
            // always sit in the same fixed range.
            typeOffset += piece.adapter.getViewTypeCount();
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position rather than assume every
        // row is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int p) {
        // A position past the total count is reported as disabled.
        boolean result = false;

        for (ListAdapter adapter : getAdapters()) {
            int size = adapter.getCount();

            if (p < size) {
                result = adapter.isEnabled(p);
                break;
            }
            p -= size;
        }

        return result;
    }

    @Override
    public View getView(int p, View convertView, ViewGroup parent) {
        View result = null;

        for (ListAdapter adapter : getAdapters()) {
            int size = adapter.getCount();

            if (p < size) {
                // convertView is handed straight to the child; the shifted view types are what
                // keep ListView from offering one child's recycled view to another child.
                result = adapter.getView(p, convertView, parent);
                break;
            }
            p -= size;
        }

        return result;
    }

    @Override
    public long getItemId(int p) {
        // -1 is returned when the position lies past the total count.
        long result = -1;

        for (ListAdapter adapter : getAdapters()) {
            int size = adapter.getCount();

            if (p < size) {
                result = adapter.getItemId(p);
                break;
            }
            p -= size;
        }

        return result;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section numbers run only through the indexer children, while every child adds its count
        // to the position offset. Example: A has 4 items and sections [a, b], B is not an indexer
        // and has 3 items, and C has sections [c]. Section 2 becomes 0 after A, with offset 4; B
        // raises the offset to 7; in C, section 0 yields 7 plus C's position for section 0. An
        // out-of-range section returns 0.
        int position = 0;
        int offset = 0;
        SectionIndexer sectionIndexer;
        for (ListAdapter adapter : getAdapters()) {
            if (adapter instanceof SectionIndexer) {
                sectionIndexer = (SectionIndexer) adapter;
                Object[] sections = sectionIndexer.getSections();
                int nSections;
                if (sections != null) {
                    nSections = sections.length;
                } else {
                    nSections = 0;
                }
                if (section < nSections) {
                    position = offset + sectionIndexer.getPositionForSection(section);
                    break;
                }
                if (sections != null) {
                    section -= nSections;
                }
            }
            offset += adapter.getCount();
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {

        // Returns 0 when the position falls in a child that is not an indexer, or lies past the
        // total count.
        int section = 0;
        int sectionOffset = 0;
        SectionIndexer sectionIndexer;
        for (ListAdapter adapter  : getAdapters()) {
            int size = adapter.getCount() ;

            // is the position in THIS adapter?
            if (position < size) {
                if (adapter instanceof SectionIndexer) {
                    sectionIndexer = (SectionIndexer) adapter;
                    section = sectionOffset + sectionIndexer.getSectionForPosition(position);
                }
                break;
            }

            position -= size;

            // Only indexer children advance the section offset, which matches the order that
            // getSections joins them in.
            if (adapter instanceof SectionIndexer) {
                sectionIndexer = (SectionIndexer) adapter;
                Object[] sections = sectionIndexer.getSections();
                if (sections != null) {
                    sectionOffset += sections.length;
                }
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        ArrayList<Object> items = new ArrayList<>();
        for (ListAdapter adapter : getAdapters()) {
            if (adapter instanceof SectionIndexer) {
                SectionIndexer sectionIndexer = (SectionIndexer) adapter;
                Object[] sections = sectionIndexer.getSections();
                if (sections != null) {
                    Collections.addAll(items, sections);
                }
            }
        }
        // An empty result is a String array of length 0; otherwise it is an Object array.
        return items.size() == 0 ? new String[0] : items.toArray(new Object[]{});
    }

    public List<ListAdapter> getAdapters() {
        // The registry's cached list is returned as it is, so any change a caller makes to it also
        // changes what every method here iterates.
        return pieces.getAdapters();
    }

    private class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Keeps every piece in the order added, and a lazily built list of the adapters of the active
     * pieces.
     */
    private static class PieceRegistry {
        protected ArrayList<Piece> pieces = new ArrayList<>();
        protected ArrayList<ListAdapter> adapterCache = null;

        void add(ListAdapter adapter) {
            Piece piece = new Piece(adapter, true);
            pieces.add(piece);
            adapterCache = null;
        }

        List<Piece> getPieces() {
            return pieces;
        }

        List<ListAdapter> getAdapters() {
            // The list is built from the active pieces on the first call, and the same list is
            // returned after that until another piece is added.
            if (adapterCache == null) {
                adapterCache = new ArrayList<>();
                for (Piece piece : pieces) {
                    if (piece.active) {
                        adapterCache.add(piece.adapter);
                    }
                }
            }
            return adapterCache;
        }
    }

    /**
     * add always creates pieces with active set to true.
     */
    private static class Piece {
        ListAdapter adapter;
        boolean active = true;

        Piece(ListAdapter adapter, boolean active) {
            this.adapter = adapter;
            this.active = active;
        }
    }
}
