/*
 * Feeds a tile grid from a list of FileInfo and groups entries by month. Each item's header ID is
 * its month timestamp, and each header view shows the formatted month with how many items share
 * it. Item tiles are square and sized from the parent width. Each tile shows the file name with an
 * extension-based icon, and its image view is handed to the shared ImageGetter. Refreshing the
 * data also clears the getter's pending work.
 */
package com.draratro.filemgr.filebrowse.view.tile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.ImageGetter;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;

import java.util.List;

public class TileArrayAdapter extends BaseAdapter implements TileAdapter {

    /**
     * Cached child views of one tile, kept in the tile's tag so that recycled views skip
     * findViewById.
     */
    protected class ViewHolder {
        ImageView thumbnailView;
        TextView tvFileName;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    private LayoutInflater mInflater;

    /** FileInfoのリスト. */
    private List<FileInfo> mItems;

    Context mContext;

    FileKit mFileKit;

    ImageGetter mGetter;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param items FileInfoのリスト
     */
    public TileArrayAdapter(Context context, List<FileInfo> items, FileKit fileKit, ImageGetter getter) {
        // init runs before the header format is read. The caller's list is kept by reference, so
        // changes to it show up after notifyDataSetChanged.
        init(context, items);
        mContext = context;
        mFileKit = fileKit;
        mGetter = getter;
        // Read once here; getHeaderView formats every header with this pattern.
        dateFormat = context.getString(R.string.fmt_month_header);
    }

    /**
     * initialization.
     *
     * @param context コンテキスト
     * @param items FileInfo items
     */
    private void init(Context context, List<FileInfo> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // ↓TileAdapterのimplement↓

    @Override
    public int getCount() {
        return mItems.size();
    }

    String dateFormat;

    @Override
    public long getHeaderId(int position) {
        FileInfo fileInfo = getItem(position);
        // Positions whose month holds the same millisecond time get equal IDs and therefore share
        // one header.
        return fileInfo.month.getTime();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        LogMgr.debug("called.", position);
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filebrowse_tile_header, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.headerText);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Header文字列の作成処理
        FileInfo item = getItem(position);
        String dt = DateTool.format(dateFormat, item.month);
        // Counts by rescanning the whole list, so each header costs O(n). For items dated Jan,
        // Jan, Feb, the header at position 0 shows a count of 2.
        int count = getCountInHeader(getHeaderId(position));
        // Picks the singular or plural photo string according to the count.
        String countText = StringUtils.getQuantityString(mContext, R.string.photo_num_one, R.string.photo_num_multi, count);
        holder.textView.setText(dt + ", " + countText);
        return convertView;
    }

    /**
     * Header内の写真枚数をカウントする.
     *
     * @param headerId header id
     */
    public int getCountInHeader(long headerId) {
        // Linear scan that compares each position's header ID; it returns 0 for an ID that no item
        // has.
        int cnt = getCount();
        int memberCount = 0;
        for (int i = 0; i < cnt; i++) {
            long hId = getHeaderId(i);
            if (headerId == hId) {
                memberCount++;
            }
        }
        return memberCount;
    }

    // ↓ListAdapterのimplement↓

    @Override
    public FileInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogMgr.debug("called.", position, parent.getWidth(), parent.getHeight());
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filebrowse_tile_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.grid_image);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_filename);
            // Tiles are a quarter of the parent width on each side, e.g. a width of 1080 px gives
            // 270 × 270. This is set only when a tile is inflated, so recycled tiles keep the size
            // they were built with.
            int size = parent.getWidth() / 4;
            convertView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfo fileInfo = getItem(position);
        holder.tvFileName.setText(fileInfo.fileName);
        // The extension icon replaces whatever a recycled tile last showed, before the new request
        // is queued.
        holder.thumbnailView.setImageResource(ExtensionUtils.getResourceId(fileInfo.fileName));
        mGetter.request(new ImageGetter.Request(holder.thumbnailView, fileInfo, mFileKit));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The getter can be null because the constructor stores whatever value is passed. Clearing
        // runs after the base class has notified observers.
        if (mGetter != null) {
            mGetter.clear();
        }
    }
}
