/*
 * Adds header lookups to a ListAdapter, so items that share a header ID can be grouped under one
 * header view.
 */
package com.draratro.filemgr.filebrowse.view.tile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface TileAdapter extends ListAdapter {

    /** Header IDの取得. */
    long getHeaderId(int position);

    /** Header Viewの取得. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

}
