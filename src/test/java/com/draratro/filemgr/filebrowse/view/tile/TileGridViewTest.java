/*
 * Checks how TileGridView maps grid cells to adapter items, and that clicks and adapter changes
 * follow that map. Each new header ID opens a full header row, and a group that does not fill its
 * last row is padded with empty cells. Months gives one header ID per item, and translate reads
 * back the whole cell-to-item map so it can be compared with an expected array.
 */
package com.draratro.filemgr.filebrowse.view.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TileGridViewTest {

    /** Items given by their month (header ID). */
    static class Months extends BaseAdapter implements TileAdapter {
        final List<Long> months = new ArrayList<Long>();
        public int getCount() { return months.size(); }
        public Object getItem(int position) { return months.get(position); }
        public long getItemId(int position) { return position; }
        /**
         * The header ID is the month value itself, so neighbouring items with equal values share
         * one header.
         */
        public long getHeaderId(int position) { return months.get(position); }
        public View getView(int position, View convertView, ViewGroup parent) {
            return new View(parent.getContext());
        }
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return new View(parent.getContext());
        }
    }

    private static int[] translate(TileGridView grid) {
        // mAdapter counts cells, not items: headers and fillers are included, so six items in the
        // first case give 20 cells.
        int[] items = new int[grid.mAdapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = grid.getTranslatePosition(i);
            // a cell without an item has no entry either
            if (items[i] < 0) {
                // A filler or header cell maps to -1 and must also have no item behind it in the
                // grid's own adapter.
                assertNull(grid.mAdapter.getItem(i));
            }
        }
        return items;
    }

    @Test
    public void laysItemsOutUnderTheirMonthsHeaders() {
        TileGridView grid = new TileGridView(RuntimeEnvironment.getApplication(), null);
        grid.setNumColumns(4);
        Months months = new Months();
        // Trace with 4 columns: the header takes cells 0-3 and items 0-3 fill cells 4-7. Item 4
        // sits in cell 8, with fillers in 9-11. The month-4 header takes 12-15, item 5 sits in 16
        // and fillers take 17-19, giving 20 cells.
        months.months.addAll(Arrays.asList(5L, 5L, 5L, 5L, 5L, 4L));
        grid.setAdapter(months);

        // header row, 4 items, 1 item + 3 fillers, header row, 1 item + 3 fillers
        assertArrayEquals(new int[] { -1, -1, -1, -1, 0, 1, 2, 3, 4, -1, -1, -1,
                -1, -1, -1, -1, 5, -1, -1, -1 }, translate(grid));

        // A click reaches the listener with the item's index.
        final int[] clicked = { -9 };
        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                clicked[0] = position;
            }
        });
        // Cell 16 holds item 5, so the listener must receive the item index 5 and not the cell
        // position.
        grid.performItemClick(null, 16, 0);
        assertEquals(5, clicked[0]);

        // The grid follows the adapter's changes (such as a sort).
        months.months.set(4, 4L);
        months.months.add(4L);
        months.notifyDataSetChanged();
        assertArrayEquals(new int[] { -1, -1, -1, -1, 0, 1, 2, 3,
                -1, -1, -1, -1, 4, 5, 6, -1 }, translate(grid));
    }
}
