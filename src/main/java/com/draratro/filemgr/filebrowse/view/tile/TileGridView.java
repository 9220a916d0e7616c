/*
 * Shows a TileAdapter's items in a GridView, grouped into sections by runs of equal header ID,
 * with each header on a row of its own. TileSectionAdapter finds the runs. TileGridAdapter turns
 * their item counts (mCounts) into grid cells. The position helpers map cells back to items from
 * mCounts and the column count. Both values are read on every lookup, so a data change or
 * setNumColumns takes effect at the next layout. HeaderView and FillerView size themselves from
 * the grid so the uneven rows stay aligned.
 */
package com.draratro.filemgr.filebrowse.view.tile;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Grid that lays out a TileAdapter's items in sections, each under its header (the items of one
 * month in the photo tiles). Each section starts a new row with its header, which spans the row;
 * the rest of the header's row and of the section's last row are filler cells.
 * <p>
 * The grid's own positions (checked positions, setItemChecked, long clicks, mAdapter) count the
 * header and filler cells; item clicks and scrolling are reported with the item's index in the
 * TileAdapter instead, and getTranslatePosition turns a grid position into that index.
 * </p>
 */
public class TileGridView extends GridView {

    /** The grid's adapter: one entry per cell, null for a header or a filler cell. */
    public TileGridAdapter mAdapter;

    /** Set by GridView's constructor through setNumColumns, so it has no initializer. */
    private int mNumColumns;

    public TileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Kept for the cell arithmetic below. Changing it moves every header and filler, so grid
        // positions recorded before the change point at other cells.
        mNumColumns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter passed in must be a non-null TileAdapter, because it is cast and
        // TileGridAdapter's constructor reads its counts at once. The grid itself only ever sees
        // mAdapter.
        mAdapter = new TileGridAdapter(new TileSectionAdapter((TileAdapter) adapter));
        super.setAdapter(mAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks arrive only for enabled cells, and isEnabled is true only on item cells,
                // so the index passed on here is never -1.
                listener.onItemClick(parent, view, getTranslatePosition(position), id);
            }
        });
    }

    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The items on the visible cells: the first one's index and how many they are.
                int first = -1;
                int count = 0;
                // With 3 columns and mCounts {4, 2}, visible cells 6 to 11 hold item 3, two
                // fillers and the second header row, so the listener gets first 3 and count 1. If
                // no item cell is visible, first stays -1 and count stays 0.
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                    int item = getTranslatePosition(i);
                    if (item >= 0) {
                        if (first < 0) {
                            first = item;
                        }
                        count++;
                    }
                }
                // The total is the TileAdapter's item count, not the cell count the grid passed
                // in.
                int total = (mAdapter != null) ? mAdapter.mDelegate.getCount() : 0;
                listener.onScroll(view, first, count, total);
            }
        });
    }

    /**
     * The item's index in the TileAdapter for a grid position, or -1 for a header or a filler
     * cell.
     */
    public int getTranslatePosition(int position) {
        // A column count below one, such as GridView's AUTO_FIT, counts as one. The loop goes
        // section by section: it skips the header row, then either lands in the items or skips the
        // rounded-up item rows.
        int columns = Math.max(1, mNumColumns);
        int item = 0;
        int[] counts = mAdapter.mCounts;
        for (int count : counts) {
            // ヘッダ行
            if (position < columns) {
                return -1;
            }
            position -= columns;
            if (position < count) {
                return item + position;
            }
            // The item rows are rounded up to whole rows, so 4 items on 3 columns take 6 cells.
            // With mCounts {4, 2}, position 13 first drops section 0 (3 + 6 cells), leaving 4. It
            // then drops the header row, leaving 1, and returns 4 + 1 = 5.
            int cells = (count + columns - 1) / columns * columns;
            if (position < cells) {
                return -1;
            }
            position -= cells;
            item += count;
        }
        // Reached when the position lies past the last section or there are no sections at all.
        return -1;
    }

    /** The section whose header is on this grid position, or -1 for any other cell. */
    int getHeaderAt(int position) {
        int columns = Math.max(1, mNumColumns);
        int[] counts = mAdapter.mCounts;
        // Each step subtracts one whole section (its header row plus its rounded item rows), and a
        // header is found only when the position lands exactly on 0. With 3 columns and mCounts
        // {4, 2}, position 9 gives header 1. Positions 1 and 2, the rest of the first header row,
        // give -1 and are drawn as fillers.
        for (int header = 0; header < counts.length && position >= 0; header++) {
            if (position == 0) {
                return header;
            }
            position -= columns + (counts[header] + columns - 1) / columns * columns;
        }
        return -1;
    }

    /**
     * The sectioned view of a TileAdapter: its runs of items with the same header ID, in order.
     */
    static class TileSectionAdapter extends BaseAdapter implements TileBaseAdapter {
        final TileAdapter mAdapter;

        TileSectionAdapter(TileAdapter adapter) {
            mAdapter = adapter;
        }

        /** Position of each section's first item. */
        private int[] getFirstPositions() {
            // Recomputed on every call by comparing each item's header ID with the previous one's,
            // so the result always matches the TileAdapter's current data. For example, header IDs
            // [7, 7, 9, 9, 9] give firsts [0, 2].
            int count = mAdapter.getCount();
            int[] firsts = new int[count];
            int headers = 0;
            for (int i = 0; i < count; i++) {
                if (i == 0 || mAdapter.getHeaderId(i) != mAdapter.getHeaderId(i - 1)) {
                    firsts[headers++] = i;
                }
            }
            int[] result = new int[headers];
            // firsts was sized for the worst case of one section per item, so only the filled part
            // is copied out.
            System.arraycopy(firsts, 0, result, 0, headers);
            return result;
        }

        @Override
        public int getNumHeaders() {
            return getFirstPositions().length;
        }

        @Override
        public int getCountForHeader(int header) {
            int[] firsts = getFirstPositions();
            // The last section runs to the end of the list, so firsts [0, 2] with 5 items give
            // counts 2 and 3.
            int end = (header + 1 < firsts.length) ? firsts[header + 1] : mAdapter.getCount();
            return end - firsts[header];
        }

        /** The header of section position. */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return mAdapter.getHeaderView(getFirstPositions()[position], convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the TileAdapter itself, so its change notifications
            // reach TileGridAdapter's observer directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mAdapter.getView(position, convertView, parent);
        }
    }

    /**
     * Lays a TileBaseAdapter's sections out on the grid's cells: for each section a header row,
     * then its items, then fillers up to the end of the row.
     */
    public class TileGridAdapter extends BaseAdapter {
        final TileBaseAdapter mDelegate;

        /** Item count of each section. */
        int[] mCounts;

        TileGridAdapter(TileBaseAdapter delegate) {
            mDelegate = delegate;
            // The counts are read here and again on each change before the grid is notified, so
            // the grid's next getCount already sees the new sections.
            readCounts();
            mDelegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    readCounts();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    readCounts();
                    notifyDataSetInvalidated();
                }
            });
        }

        private void readCounts() {
            mCounts = new int[mDelegate.getNumHeaders()];
            for (int i = 0; i < mCounts.length; i++) {
                mCounts[i] = mDelegate.getCountForHeader(i);
            }
        }

        @Override
        public int getCount() {
            // Each section takes a full header row plus its items rounded up to whole rows. With 3
            // columns and mCounts {4, 2} that is 3 + 6 + 3 + 3 = 15 cells; with no sections it is
            // 0.
            int columns = Math.max(1, mNumColumns);
            int cells = 0;
            for (int count : mCounts) {
                cells += columns + (count + columns - 1) / columns * columns;
            }
            return cells;
        }

        @Override
        public Object getItem(int position) {
            int item = getTranslatePosition(position);
            return (item >= 0) ? mDelegate.getItem(item) : null;
        }

        @Override
        public long getItemId(int position) {
            int item = getTranslatePosition(position);
            return (item >= 0) ? mDelegate.getItemId(item) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // false makes the grid ask isEnabled for each position, which is how headers and
            // fillers are kept from being clicked.
            return false;
        }

        /** Headers and fillers can't be clicked, long-clicked or checked. */
        @Override
        public boolean isEnabled(int position) {
            int item = getTranslatePosition(position);
            return item >= 0 && mDelegate.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            // Two types follow the TileAdapter's own: header, then filler. With one item type,
            // headers are type 1 and fillers type 2. Keeping the kinds apart means a recycled view
            // always matches the kind of cell it comes back to.
            return mDelegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int item = getTranslatePosition(position);
            if (item >= 0) {
                return mDelegate.getItemViewType(item);
            }
            return mDelegate.getViewTypeCount() + ((getHeaderAt(position) >= 0) ? 0 : 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = getTranslatePosition(position);
            if (item >= 0) {
                return mDelegate.getView(item, convertView, parent);
            }
            int header = getHeaderAt(position);
            if (header >= 0) {
                // The cast holds because only header cells have the header view type, and getView
                // only ever creates HeaderViews for it.
                HeaderView view = (HeaderView) convertView;
                View oldHeader = null;
                if (view == null) {
                    view = new HeaderView(getContext());
                } else {
                    oldHeader = view.getChildAt(0);
                }
                // The previous header content is offered back for reuse, and it is swapped out
                // only when the TileAdapter returns a different view.
                View headerView = mDelegate.getHeaderView(header, oldHeader, view);
                if (headerView != oldHeader) {
                    view.removeAllViews();
                    view.addView(headerView);
                }
                return view;
            }
            if (convertView == null) {
                convertView = new FillerView(getContext());
            } else {
                // A reused filler takes the height of its new row.
                convertView.forceLayout();
            }
            return convertView;
        }
    }

    /** A header's cell; it spans the whole row. */
    class HeaderView extends FrameLayout {
        HeaderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid measures each child at one column's width; the grid's inner width is forced
            // instead, so the header is laid out across its whole row.
            int width = TileGridView.this.getWidth() - TileGridView.this.getPaddingLeft()
                    - TileGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the cell on its left (the header or the row's items), since the
     * grid takes a row's height from its last cell.
     */
    class FillerView extends View {
        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The neighbour on the left is the previous attached child. A filler that is the first
            // attached child has none and gets height 0.
            int index = TileGridView.this.indexOfChild(this);
            View left = (index > 0) ? TileGridView.this.getChildAt(index - 1) : null;
            int height = (left != null) ? left.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
