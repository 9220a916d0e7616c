/*
 * Shows a two-column grid of five content-type tiles and, when one is tapped, builds the matching
 * browse fragment and passes it to the hosting activity's goToScreen. onCreateView connects the
 * grid to ContentsAdapter, which creates one tile per ContentItem and sizes each tile from the
 * grid's current width. The click handler calls createFragment with the tile position.
 * createFragment combines the "storage_type" argument given to this fragment with the storage
 * spinner's current selection into the new fragment's arguments. The fragment must have been given
 * arguments before any tile is tapped, and the host must be a FileBrowseActivity.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.ExternalStorageSpinnerItem;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.util.LogMgr;

/**
 * デバイストップ画面
 */
public class DeviceHomeFragment extends Fragment {

    /**
     * Assigned in onCreateView; the adapter and click listener are attached to it there.
     */
    GridView mGridView;

    // インスタンスを生成する
    public static DeviceHomeFragment newInstance() {
        // インスタンスの作成
        return new DeviceHomeFragment();
    }

    /**
     * onCreateView
     *
     * @param inflater フラグメント（ページ）に表示するViewをXmlからインスタンス化するためのクラス
     * @param container フラグメント（ページ）コンテナView。ここに配置します(任意)
     * @param savedInstanceState フラグメントの前回のインスタンスが保存されていた場合、その状態
     * @return Viewを返す
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogMgr.debug("called.");

        // レイアウトの読み込み
        View view = inflater.inflate(R.layout.filebrowse_top, container, false);

        // コンテンツ種別リストを取得
        mGridView = (GridView) view.findViewById(R.id.contents_type_grid);
        // アダプタの作成
        ContentsAdapter adapter = new ContentsAdapter(getActivity());
        // グリッドとアダプタを関連付け
        mGridView.setAdapter(adapter);
        // イベントリスナーを作成
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                LogMgr.debug("called.", position, id);

                // コンテンツ種別に対応した画面に移動
                FileBrowseActivity activity = (FileBrowseActivity) getActivity();
                // The position is the tile index in getContentItem's order, which is also the
                // index createFragment switches on.
                activity.goToScreen(createFragment(position));
            };
        });

        return view;
    }

    /**
     * コンテンツアイテムを取得する
     *
     * @return ContentItemのリスト
     */
    private ContentItem[] getContentItem() {
        // The order of this array fixes tile positions 0 to 4, and createFragment maps positions
        // to screens, so reordering entries changes which screen each tile opens.
        ContentItem[] contents = {
                new ContentItem(R.drawable.img_tile_photo, getString(R.string.browse_photo)),
                new ContentItem(R.drawable.img_tile_video, getString(R.string.browse_video)),
                new ContentItem(R.drawable.img_tile_music, getString(R.string.browse_music)),
                new ContentItem(R.drawable.img_tile_document, getString(R.string.browse_doc)),
                new ContentItem(R.drawable.img_tile_folder, getString(R.string.browse_folder)) };
        return contents;
    }

    /**
     * 選択されたコンテンツ種別タイルに対応するフラグメントを生成する
     *
     * @param position 選択されたタイルの位置
     */
    private BrowseFragment createFragment(int position) {
        int storageType = getArguments().getInt("storage_type");
        // Positions 0 to 3 are passed through as the content type, and the folder tile and
        // anything beyond get -1; for example music at 2 gives 2 and folder at 4 gives -1.
        int contentType = (position <= 3 ? position : -1);
        BrowseFragment fragment = null;
        boolean needThumbnail = false;

        // Photo (0) gets a PhotoTileFragment with thumbnails, video, music and document (1 to 3)
        // share LogicalViewFragment without the thumbnail flag, and any other position falls back
        // to a FileBrowseFragment with thumbnails.
        switch (position) {
            case 0:
                fragment = PhotoTileFragment.newInstance();
                needThumbnail = true;
                break;
            case 1:
            case 2:
            case 3:
                fragment = LogicalViewFragment.newInstance();
                break;
            default:
                // デフォルトはフォルダ一覧
                fragment = FileBrowseFragment.newInstance();
                needThumbnail = true;
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("storage_type", storageType);
        bundle.putInt("content_type", contentType);
        bundle.putBoolean("needThumbnail", needThumbnail);

        // メインストレージスピナーからルートディレクトリ、フラグメント表示用文字列を取得
        String rootPath = "/";
        String rootDispName = "";
        boolean isWritableStorage = true;
        // findViewById on the activity searches its whole view hierarchy; when no storage spinner
        // exists, the defaults above are kept: root "/", empty display name and writable.
        Spinner storageSpinner = (Spinner) getActivity().findViewById(R.id.storage_spinner);
        if (storageSpinner != null) {
            ExternalStorageSpinnerItem esSpinnerItem =
                    (ExternalStorageSpinnerItem) storageSpinner.getSelectedItem();
            // The spinner's selected item is cast to ExternalStorageSpinnerItem, so the spinner's
            // adapter must hold that type.
            rootPath = esSpinnerItem.rootPath;
            rootDispName = esSpinnerItem.dispName;
            isWritableStorage = esSpinnerItem.writable;
        }

        // These key names must match the ones the target fragments read from their arguments.
        bundle.putString("rootPath", rootPath);
        bundle.putString("rootDispName", rootDispName);
        bundle.putBoolean("isWritableStorage", isWritableStorage);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * コンテンツ種別リストアダプタ
     */
    class ContentsAdapter extends ArrayAdapter<ContentItem> {
        public ContentsAdapter(Context context) {
            // getView inflates its own tile layout, so no row resource is given to ArrayAdapter.
            // getContentItem calls getString, which needs this fragment to be attached.
            super(context, 0, getContentItem());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogMgr.debug("called.", position, parent.getWidth(), parent.getHeight());

            // インフレータの作成
            // viewにインフレートさせたlayoutが代入される
            LayoutInflater lInflater = LayoutInflater.from(getActivity());
            // A new tile is inflated on every call, and convertView is never reused.
            View view = lInflater.inflate(R.layout.filebrowse_top_item, null);

            // コンテンツアイテムの作成
            ContentItem item = getItem(position);

            // Viewから表示対象を取得
            ImageView iImage = (ImageView) view.findViewById(R.id.iv_image);
            TextView tLabel = (TextView) view.findViewById(R.id.tv_label);

            // コンテンツアイテムをセット
            iImage.setImageResource(item.image);
            tLabel.setText(item.label);

            // 親の幅からタイルのサイズを算出し、LayoutParamsで設定する
            int width = parent.getWidth() / 2;
            // Worked example: a parent width of 1080 px gives a width of 540 and a height of
            // 540*7/8 = 472. The font size is 472/4*3/9 = 39 and the padding is 540/32 = 16. If
            // the grid has not been laid out yet, its width is 0 and every size here becomes 0.
            int height = width * 7 / 8;
            view.setLayoutParams(new AbsListView.LayoutParams(width, height));
            final int fontSize = height / 4 * 3 / 9;
            final int padding = width / 32;

            // タイルラベルのフォントサイズを設定
            tLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            // タイルラベルの左右paddingを設定
            tLabel.setPadding(padding, 0, padding, 0);

            // Viewの設定
            return view;
        }
    }

    /**
     * コンテンツアイテムデータクラス
     */
    static class ContentItem {
        // 画像
        int image;

        // ラベル
        String label;

        // コンストラクタ
        ContentItem(int image, String label) {
            // Holds a drawable resource id and a label string that was already resolved by
            // getString.
            this.image = image;
            this.label = label;
        }
    }
}
