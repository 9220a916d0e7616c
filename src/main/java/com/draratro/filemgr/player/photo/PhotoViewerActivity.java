/*
 * Shows a swipeable photo viewer over the files in the inherited fileInfos, wrapping each as a
 * local or remote Photo and handing the list to the shared PhotoViewer. mPageList runs parallel to
 * the playlist: each slot holds that position's inflated page, or null while the pager has not
 * created it. Viewer status callbacks redraw only pages that currently exist. The inherited
 * filePosition is the one current index used by page selection, the control panel, the share
 * intent and delete handling. Images are decoded and scaled on worker threads and posted back to
 * the UI thread; after a delete or move the same index is dropped from every list and the pager is
 * rebuilt.
 */
package com.draratro.filemgr.player.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.player.PlayerBaseActivity;
import com.draratro.filemgr.player.PlayerFileCopy;
import com.draratro.filemgr.player.PlayerFileDelete;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.PhotoUtils;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.util.UiThreadHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 写真再生画面アクティビティ
 */
public class PhotoViewerActivity extends PlayerBaseActivity {

    /**
     * Shared PhotoViewer obtained in the constructor; it holds the playlist and the current
     * pointer and is released in destroyProc.
     */
    private PhotoViewer mViewer;
    private PhotoPager mPhotoPager;

    private TextView mDateView;
    private TextView mTitleView;
    private TextView mFileNumberView;

    /**
     * Copy of the viewer's playlist, fetched again after each removal; its indexes match mPageList
     * and fileInfos.
     */
    private List<Photo> mPlayList;
    /**
     * One slot per playlist entry, null until the adapter instantiates that page and null again
     * after destroyItem.
     */
    private List<View> mPageList = new ArrayList<View>();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older activity's teardown does not clear a newer one's reference.
     */
    public static PhotoViewerActivity instance;

    public PhotoViewerActivity() {
        mViewer = PhotoViewer.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set; the overlay lets the
        // action bar float over the photo.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        PhotoViewerActivity.instance = this;

        playerMode = PlayerBaseActivity.PlayerMode.photo;

        // Reads the first entry, so fileInfos must hold at least one file when the activity is
        // created.
        setActionBarTitle(fileInfos.get(0).storageType);

        setContentView(R.layout.viewer_photo);

        // Must run before refreshViewer, because updateControlPanel writes to the text views found
        // here.
        loadControlPanel();

        // The playlist and page slots must exist before the adapter is attached, since getCount
        // returns mPageList.size().
        setupPlayList(fileInfos);

        // ViewPagerを作成する
        mPhotoPager = (PhotoPager) findViewById(R.id.photoviewer_imagePager);
        mPhotoPager.setAdapter(new PhotoAdapter());
        mPhotoPager.setOnPageChangeListener(new OnPageChangeListenerImpl());

        setFileDeleteCallback();

        // Viewerを表示する
        refreshViewer();
    }

    /**
     * Keeps the order of fileInfos and adds one Photo and one null page slot per file, so index i
     * means the same file in fileInfos, the playlist and mPageList. Local storage gives a
     * LocalPhoto; any other storage type gives a RemotePhoto.
     */
    private void setupPlayList(List<FileInfo> fileInfos) {
        for (FileInfo fi : fileInfos) {
            Photo p = null;
            if (fi.storageType == FileBrowseActivity.STORAGE_LOCAL) {
                // ローカルファイルの場合
                p = new LocalPhoto(fi);
            } else {
                // それ以外の場合
                p = new RemotePhoto(fi);
            }

            // 写真をプレイリストに追加
            mViewer.addPhotoToPlayList(p);

            // 画面はまだ無いため、pageListには空要素を追加する
            mPageList.add(null);
        }

        // PhotoViewerListenerをViewerに登録
        mViewer.setPhotoViewerListener(new PhotoViewerListenerImpl());

        mViewer.dump();

        // プレイリストを取得
        mPlayList = mViewer.getPlayList();
    }

    /**
     * Clears the share target first so the previous photo is not offered while this one is still
     * preparing. A worker thread then loops until the photo leaves NOTREADY or the user pages
     * away, and sets the file URI only if the photo is READY and filePosition still equals the
     * requested position; IOERROR leaves sharing cleared.
     */
    private void refreshSharedIntent(int position) {
        setShareIntent(null);

        final int tmpPosition = position;

        // 写真の準備完了を待ってから共有用URIを設定する
        new Thread() {
            @Override
            public void run() {
                Photo p = mViewer.getPlayList().get(filePosition);
                while (p.getStatus().equals(Photo.Status.NOTREADY) && tmpPosition == filePosition) {
                }
                if (p.getStatus().equals(Photo.Status.READY) && tmpPosition == filePosition) {
                    setShareIntent(Uri.fromFile(p.getLocalFile()));
                }
            }
        }.start();
    }

    /**
     * Both the copy callback and the delete callback run the same refresh, which removes the
     * current file from the viewer.
     */
    private void setFileDeleteCallback() {
        // 削除・移動時のコールバックを設定
        copyCallback = new PlayerFileCopy.PlayerFileCopyCallback() {
            @Override
            public void notifyFileDelete() {
                refreshPlayListAndViewer();
            }
        };
        deleteCallback = new PlayerFileDelete.PlayerFileDeleteCallback() {
            @Override
            public void notifyFileDelete() {
                refreshPlayListAndViewer();
            }
        };
    }

    /**
     * Removes the current index from fileInfos, mPageList and the viewer together so the three
     * lists stay aligned. Example: with 3 files and filePosition 2, the lists shrink to 2 and
     * filePosition is clamped to 1; deleting the only file leaves size 0 and filePosition -1, and
     * the activity finishes.
     */
    public void refreshPlayListAndViewer() {

        // List<FileInfo> fileInfosから削除
        fileInfos.remove(filePosition);

        mPageList.remove(filePosition);

        // 写真を削除
        mViewer.remove(filePosition);
        // プレイリストを取得しなおす
        mPlayList = mViewer.getPlayList();

        // ファイルがまだ残っているか
        if (filePosition > fileInfos.size() - 1) {
            // 次にファイルがない場合
            filePosition = fileInfos.size() - 1;
        }

        if (mViewer.getPlayList().size() == 0) {
            // ファイルがすべてなくなった場合
            finish();
        } else {
            // ViewPagerのアダプタを更新
            mPhotoPager.setAdapter(new PhotoAdapter());
            refreshViewer();
        }
    }

    /**
     * ViewPagerの表示写真を更新する.
     */
    public void refreshViewer() {

        // ViewPagerの表示ページを更新
        mPhotoPager.setCurrentItem(filePosition);

        // Viewerの表示ポインタを更新
        mViewer.setCurrent(filePosition);

        // Runs after setCurrent so the share thread and the viewer agree on the position.
        refreshSharedIntent(filePosition);

        // コントロールパネルのテキストを更新
        updateControlPanel();
    }

    /**
     * Photo情報からビューに対して表示更新設定を行う.
     *
     * @param view
     *            対象のビュー
     * @param photo
     *            写真オブジェクト
     * @param no
     *            プレイリスト上の位置
     */
    private void updatePhotoView(View view, final Photo photo, int no) {

        LogMgr.debug("called.", photo, no);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.photoviewer_imageView);

        // The spinner is shown on every call and hidden immediately for IOERROR, or after the
        // worker thread finishes decoding.
        progressBar.setVisibility(View.VISIBLE);

        // NOTREADY leaves the spinner running; the viewer's updatePhoto callback calls this again
        // when the status changes. IOERROR sets its icon, then falls into default, where the image
        // load is skipped for that status.
        switch (photo.getStatus()) {
            case NOTREADY:
                // 写真が準備されるまでは何もしない
                break;
            case IOERROR:
                // 入出力エラーのアイコンを表示
                photoView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.img_player_interrupt_photo));
                progressBar.setVisibility(View.GONE);
                // fall through
            default:

                if (photo.getFileInfo().storageType != FileBrowseActivity.STORAGE_LOCAL) {
                    // Downloaded temporary files are made readable by all users, not only the
                    // owner; local files are left as they are.
                    photo.getLocalFile().setReadable(true, false);
                }

                // 参照先ファイルが取得できている場合はイメージをロードする
                if (photo.getStatus() != Photo.Status.IOERROR) {
                    // Decoding happens off the UI thread so large images do not block it.
                    new Thread() {
                        @Override
                        public void run() {

                            // 画面の大きさ取得
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);

                            // 写真情報の取得
                            BitmapFactory.Options options = PhotoUtils.getLocalPhotoInfo(photo.getLocalFile().getPath());

                            // 所定のサイズから縮小サイズを取得
                            options.inSampleSize = PhotoUtils.getSampleSize(options, dm.widthPixels, dm.heightPixels);

                            // 画像データの取得
                            final Bitmap bm = PhotoUtils.getLocalPhoto(photo.getLocalFile().getPath(), options);
                            // The decoded bitmap is rotated by the file's stored orientation; a
                            // failed decode skips rotation and leads to the broken-photo icon.
                            int ori = PhotoUtils.getOrientation(photo.getLocalFile().getPath());
                            final Bitmap bitmap = bm != null ? PhotoUtils.rotateBitmap(bm, ori) : null;

                            // View changes must run on the UI thread, so the result is posted
                            // back.
                            UiThreadHandler.runOnUiThread(PhotoViewerActivity.this, new Runnable() {

                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        photoView.setImageBitmap(bitmap);
                                    } else {
                                        // 不正ファイルのアイコンを表示
                                        photoView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                                R.drawable.img_player_brokenphoto));
                                    }
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * The viewer calls this from a worker thread.
     */
    class PhotoViewerListenerImpl implements PhotoViewer.PhotoViewerListener {
        @Override
        public void updatePhoto(final Photo p, final int no) {

            LogMgr.debug("called.", p, no);

            // ※実際の更新処理は別スレッドで実行されるため、メインスレッドから更新処理を呼び出す

            UiThreadHandler.runOnUiThread(PhotoViewerActivity.this, new Runnable() {
                @Override
                public void run() {
                    // A null slot means the page is not on screen; instantiateItem redraws it from
                    // the current status when the page is created again.
                    View view = mPageList.get(no);
                    if (view != null) {
                        // 呼び出し元はUIスレッドのため、そのまま同期呼び出しを行う
                        updatePhotoView(view, p, no);
                    }
                }
            });
        }
    }

    class PhotoAdapter extends PagerAdapter {
        LayoutInflater inflater = null;

        public PhotoAdapter() {
            this.inflater = LayoutInflater.from(PhotoViewerActivity.this);
        }

        @Override
        public int getCount() {
            // Uses mPageList because it always has the same length as the playlist.
            return mPageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LogMgr.debug("called.", position);

            RelativeLayout layout = null;
            // With an empty playlist no page is built and null is returned.
            if (mPlayList.size() != 0) {

                // Inflated without a parent, then attached to the container by hand below.
                layout = (RelativeLayout) inflater.inflate(R.layout.viewer_photo_image, null);

                // リスナの登録を行う
                PhotoView photoView = (PhotoView) layout.findViewById(R.id.photoviewer_imageView);
                photoView.setPhotoViewListener(new PhotoViewListenerImpl());

                // ページを追加する
                container.addView(layout);

                // pageListの指定インデックスにViewを登録しておく
                mPageList.set(position, layout);

                // 写真表示更新
                updatePhotoView(layout, mPlayList.get(position), position);
            }
            return layout;

        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the layout itself, so the key object and the page view are
            // the same.
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            LogMgr.debug("called.", position);

            // リスナの解除
            PhotoView photoView = (PhotoView) ((View) object).findViewById(R.id.photoviewer_imageView);
            // Detaching the listener and image keeps the removed page from holding its bitmap.
            photoView.setPhotoViewListener(null);
            photoView.setImageDrawable(null);

            container.removeView((View) object);

            // After a removal the pager may destroy a page whose index is past the shortened list,
            // for example position 2 when 3 entries became 2; the guard keeps set from going out
            // of range.
            if (position < mViewer.getPlayList().size()) {
                // pageListの指定インデックスの登録を解除する
                mPageList.set(position, null);
            }
        }
    }

    class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // The swipe updates the shared index before the panel, share intent and viewer read
            // it.
            filePosition = position;
            updateControlPanel();
            refreshSharedIntent(position);

            // Viewerの表示ポインタを更新
            mViewer.setCurrent(filePosition);

            setFileDeleteCallback();
        }
    }

    class PhotoViewListenerImpl implements PhotoView.PhotoViewListener {
        @Override
        public void updateControl() {
            // コントロールの表示・非表示を切り替える
            if (controlLayout.getVisibility() == View.GONE) {
                // 消されている場合は表示
                controlLayout.startAnimation(controlfadeInAnim);
                controlLayout.setVisibility(View.VISIBLE);
                // actionbar
                if (actionBar != null) {
                    actionBar.show();
                }
            } else if (controlLayout.getVisibility() == View.VISIBLE) {
                // 表示されている場合は非表示
                controlLayout.startAnimation(controlfadeOutAnim);
                controlLayout.setVisibility(View.GONE);
                // actionbar
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
            // In test mode the current photo's file is checked, and any Throwable is reported as a
            // toast rather than propagated.
            if (TestModeManager.isTestMode()) {
                try {
                    Photo photo = mPlayList.get(mPhotoPager.getCurrentItem());
                    PhotoUtils.checkPhoto(PhotoViewerActivity.this, photo.getLocalFile());
                } catch (Throwable e) {
                    ErrorHandler.fatalErrorToast(PhotoViewerActivity.this, e);
                }
            }
        }

        @Override
        public void updatePagerSwipe(boolean isSwipeEnabled) {
            // The photo view controls when the pager may be swiped.
            mPhotoPager.setSwipeEnabled(isSwipeEnabled);
        }
    }

    @Override
    protected void loadControlPanel() {
        super.loadControlPanel();

        controlLayout = (LinearLayout) findViewById(R.id.photoviewer_control_layout);
        mDateView = (TextView) findViewById(R.id.tv_date);
        mTitleView = (TextView) findViewById(R.id.titleView);
        mFileNumberView = (TextView) findViewById(R.id.fileNumberView);
    }

    private void updateControlPanel() {

        FileInfo fileInfo = mViewer.getPlayList().get(filePosition).getFileInfo();

        // Long date plus short time in the default locale, taken from the file's last update time
        // in milliseconds.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String date = dateFormat.format(new Date(fileInfo.lastUpdateDate));
        mDateView.setText(date);

        mTitleView.setText(fileInfo.fileUri.getLastPathSegment());

        String ffmt = getString(R.string.cur_photo_number_total);
        // The position is shown one-based: filePosition 0 of 5 photos fills the format with 1 and
        // 5.
        String fn = String.format(ffmt, filePosition + 1, mViewer.getPlayList().size());
        mFileNumberView.setText(fn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void destroyProc() {
        // The viewer is a singleton, so releasing it here clears its state before any later use.
        super.destroyProc();

        // Viewerを解放
        mViewer.release();

        if (mPhotoPager != null) {
            // PhotoPagerのリソースを破棄する
            mPhotoPager.removeAllViews();
            // Detaching the adapter and listener stops callbacks into this finished activity.
            mPhotoPager.setAdapter(null);
            mPhotoPager.setOnPageChangeListener(null);
        }
    }
}
