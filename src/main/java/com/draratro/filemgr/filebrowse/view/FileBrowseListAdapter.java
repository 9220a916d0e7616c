/*
 * Adapts a list of FileInfo to rows showing an icon and a file name. Row views are reused through
 * a ViewHolder kept in each row's tag. Folders get a folder icon, and files get an icon chosen by
 * extension. For local storage or JPEG files, a thumbnail request is also queued on the
 * ImageGetter. Each notifyDataSetChanged also clears the getter, and each row's checked state is
 * copied from the ListView.
 */
package com.draratro.filemgr.filebrowse.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.ImageGetter;
import com.draratro.filemgr.util.LogMgr;

import java.util.List;

/**
 * ファイルブラウズフラグメントのリストに表示させるデータのアダプタ
 */
public class FileBrowseListAdapter extends ArrayAdapter<FileInfo> {
    LayoutInflater mInflater;
    List<FileInfo> mFileInfos;
    FileKit mFileKit;
    ImageGetter getter;

    public FileBrowseListAdapter(Context context, int layoutId, List<FileInfo> fileInfos,
            FileKit fileKit, ImageGetter imageGetter) {
        super(context, layoutId, fileInfos);
        mInflater = LayoutInflater.from(context);
        mFileInfos = fileInfos;
        mFileKit = fileKit;
        getter = imageGetter;
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows.
        return (mFileInfos != null) ? mFileInfos.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflated once per new row; the child lookups are cached in the ViewHolder through
            // setTag, so reused rows skip findViewById.
            convertView = mInflater.inflate(R.layout.line_filebrowse, null);
            holder = new ViewHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail_view);
            holder.fileNameView = (TextView) convertView.findViewById(R.id.filename_view);
            holder.dummyView = convertView.findViewById(R.id.dummy_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // 再利用時はダミービューの表示/非表示を切り替える(暫定処理)
            int visibility = ((holder.dummyView.getVisibility() == View.VISIBLE) ?
                    View.GONE : View.VISIBLE);
            holder.dummyView.setVisibility(visibility);
        }
        // サムネイルビューのタグをリセット
        holder.thumbnailView.setTag("");

        FileInfo fileInfo = mFileInfos.get(position);
        if (fileInfo.isDirectory) {
            holder.thumbnailView.setImageResource(R.drawable.img_folder);
        } else {
            // The extension icon is set before any thumbnail request, so the row always has an
            // image.
            holder.thumbnailView.setImageResource(ExtensionUtils.getResourceId(fileInfo.fileName));

            String ext = ExtensionUtils.getExtension(fileInfo.fileName);
            // Examples: "Photo.JPG" on USB qualifies through the case-insensitive match, "a.png"
            // on USB does not, and "a.png" on local storage does.
            if ((getter != null)
                    && ((mFileKit.mStorageType == FileBrowseActivity.STORAGE_LOCAL)
                            || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))) {
                // ローカルストレージまたはJPEGファイルの場合にimageGetter使用
                getter.request(new ImageGetter.Request(holder.thumbnailView, fileInfo, mFileKit));
            }
        }

        holder.fileNameView.setText(fileInfo.fileName);

        // The parent must be a ListView, whose checked state is copied onto the row.
        ListView listView = (ListView) parent;
        boolean isChecked = listView.isItemChecked(position);
        LogMgr.debug("", position, isChecked);

        // The check mark is applied only when the row layout's root implements Checkable.
        if (convertView instanceof Checkable) {
            ((Checkable) convertView).setChecked(isChecked);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (getter != null) {
            // Pending thumbnail requests are cleared whenever the data changes.
            getter.clear();
        }
    }

    static class ViewHolder {
        ImageView thumbnailView;
        TextView fileNameView;
        View dummyView;
    }
}
