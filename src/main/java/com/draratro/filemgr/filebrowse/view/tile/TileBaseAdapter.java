/*
 * Contract for a ListAdapter split into numbered headers, where each header reports its item count
 * and builds its own header view.
 */
package com.draratro.filemgr.filebrowse.view.tile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface TileBaseAdapter extends ListAdapter {

    /** ヘッダの個数の取得. */
    int getNumHeaders();

    int getCountForHeader(int header);

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
