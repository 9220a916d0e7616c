/*
 * Adapter for a spinner whose rows show an optional image beside a name, taken from a list of
 * SpinnerItem. The same row layout serves both the closed spinner and its drop-down list.
 */
package com.draratro.filemgr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.filemgr.R;

import java.util.List;

public class ImageSpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SpinnerItem> mSpinnerItems;

    /** コンストラクタ
     *  @param context     コンテキスト
     *  @param textViewResourceId リソースID
     *  @param  spinnerItems スピナーアイテムの一覧
     */
    public ImageSpinnerAdapter(Context context, int textViewResourceId, List<SpinnerItem> spinnerItems) {
        super(context, textViewResourceId, spinnerItems);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSpinnerItems = spinnerItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call.
        View view = mInflater.inflate(R.layout.line_spinner, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
        TextView textView = (TextView) view.findViewById(R.id.item_name);
        SpinnerItem item = mSpinnerItems.get(position);
        // A drawable takes priority over a resource ID, and -1 marks that no resource is set. With
        // neither, the image view is hidden so the name stands alone.
        if (item.drawable != null) {
            // drawableが設定されている場合
            imageView.setImageDrawable(item.drawable);
        } else if (item.resourceId != -1) {
            // resourceIdが設定されている場合
            imageView.setImageResource(item.resourceId);
        } else {
            // どちらも設定されていない場合
            imageView.setVisibility(View.GONE);
        }
        textView.setText(item.itemName);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse getView, so they look the same as the selected row.
        return getView(position, convertView, parent);
    }
}
