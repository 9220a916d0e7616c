/*
 * Spinner adapter that shows each external storage item by its display name only, inflating
 * line_spinner with the image hidden. The same view is built for the closed spinner and for its
 * drop-down list.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.filemgr.R;

import java.util.List;

/**
 * 取り外し可能ストレージ選択用のアダプター
 */
public class ExternalStorageSpinnerAdapter extends ArrayAdapter<ExternalStorageSpinnerItem> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The same list passed to the superclass; getView reads items from it by position.
     */
    private List<ExternalStorageSpinnerItem> mSpinnerItems;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param textViewResourceId リソースID
     * @param spinnerItems 表示したい外部ストレージのリスト
     */
    public ExternalStorageSpinnerAdapter(Context context, int textViewResourceId,
            List<ExternalStorageSpinnerItem> spinnerItems) {

        super(context, textViewResourceId, spinnerItems);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mSpinnerItems = spinnerItems;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so each row costs
        // one inflation.
        View view = mInflater.inflate(R.layout.line_spinner, null);

        // 画像を非表示
        ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
        imageView.setVisibility(View.GONE);

        ExternalStorageSpinnerItem item = mSpinnerItems.get(position);

        // 表示名をセット
        TextView nameView = (TextView) view.findViewById(R.id.item_name);
        nameView.setText(item.dispName);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating keeps drop-down rows identical to the selected-item view.
        return getView(position, convertView, parent);
    }

}
