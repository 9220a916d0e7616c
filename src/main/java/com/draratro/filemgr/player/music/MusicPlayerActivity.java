/*
 * Runs a paged music player screen on top of the shared MusicPlayer singleton. Each playlist entry
 * becomes a ViewPager page, and swipes, the transport buttons, the seek bar and the media keys all
 * change the player's current track or position. Player events arrive through
 * MusicPlayerListenerImpl and are posted to the UI thread. There they update the page views held
 * in pageList, the seek bar, the time labels and the action bar title. fileInfos, pageList and the
 * player's playlist are kept index-parallel, so a copy or delete must drop the same index from all
 * three before the pager adapter is rebuilt.
 */
package com.draratro.filemgr.player.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.player.PlayerBaseActivity;
import com.draratro.filemgr.player.PlayerFileCopy;
import com.draratro.filemgr.player.PlayerFileDelete;
import com.draratro.filemgr.player.PlayerUtils;
import com.draratro.filemgr.startup.StartUpActivity;
import com.draratro.filemgr.util.FPIntent;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.UiThreadHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音楽ファイル再生アクティビティ.
 */
public class MusicPlayerActivity extends PlayerBaseActivity {
    private Context context = this;

    /**
     * This is the player's own list, not a copy made here. It is reassigned after setup and after
     * each removal, and MusicAdapter.getCount reads it, so it must be set before an adapter is
     * attached.
     */
    private List<Music> playList;
    /**
     * The singleton outlives this activity: destroyProc only releases it when it is not playing,
     * so a later ACTION_SHOW_MUSIC_PLAYER launch can reattach to its playlist.
     */
    private MusicPlayer player = MusicPlayer.getInstance();

    private ViewPager musicPager;
    /**
     * Holds one slot per playlist entry. A slot is null until MusicAdapter inflates that page and
     * becomes null again when the page is destroyed. set and get are called with playlist indices,
     * so the size must always match the playlist.
     */
    private List<View> pageList = new ArrayList<View>();

    private TextView nowTimeView;
    private TextView totalTimeView;
    private SeekBar seekbar;
    private ToggleButton playButton;
    private Button prevButton;
    private Button nextButton;

    /**
     * One timer is shared by both long-press seeks. ACTION_DOWN on either button disables the
     * other, so only one timer is started at a time. ACTION_UP, ACTION_CANCEL and onPause cancel
     * it.
     */
    private Timer longPressTimer = null;

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static MusicPlayerActivity instance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        playerMode = PlayerMode.music;

        setContentView(R.layout.player_music);

        loadControlPanel();

        // A reattach launch rebuilds pages from the player's existing playlist rather than from
        // the intent's files. An empty playlist leaves nothing to show, so the app is restarted
        // instead.
        if (FPIntent.ACTION_SHOW_MUSIC_PLAYER.equals(action)) {
            // すでにMusicPlayerが起動している場合は、MusicPlayerのプレイリストから再設定
            if (player.getPlayList().isEmpty()) {
                // 再起動
                restartApplication();
                return;
            } else {
                // Starting from the player's current index makes the pager open on the track
                // already loaded; refreshPlayer(true) below then calls play on it.
                filePosition = player.getCurrent();
                setActionBarSubtitle(player.getPlayList().get(0).getFileInfo().storageType);
                setupPageList();
            }
        } else {
            // Local または Pairing で開いている場合 最初に開いたファイルを音楽ファイルとみなす
            player.release();

            // すでに再生中の音楽はすべて破棄される
            if (null == fileInfos) {
                // 再起動
                restartApplication();
                return;
            }

            // Only the first file's storage type sets the subtitle; setupPlayList still adds every
            // file to the playlist.
            final FileInfo file = fileInfos.get(0);
            setActionBarSubtitle(file.storageType);
            setupPlayList(fileInfos);
        }

        musicPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached only after playList has been assigned in either branch, because
        // getCount dereferences it.
        musicPager.setAdapter(new MusicAdapter());
        musicPager.setOnPageChangeListener(new OnPageChangeListenerImpl());

        // These callbacks are installed again on every page selection, so they always act on the
        // entry at the current filePosition.
        setFileDeleteCallback();

        // Passing true starts playback every time the screen is created, including a reattach to a
        // paused player.
        refreshPlayer(true);
    }

    /**
     * アプリケーション再起動.
     */
    void restartApplication() {
        // The notification is stopped before the jump to the startup screen.
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above StartUpActivity if it is already on
        // the back stack.
        player.stopNotification();
        final Intent intent = new Intent();
        intent.setClass(this, StartUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the activity leaves the foreground, ACTION_UP may never reach the touch listeners.
        // The timer is therefore cancelled here and both buttons re-enabled, because each button's
        // ACTION_DOWN had disabled the other one.
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toggle is synced with a state that may have changed while paused, for example when
        // the playlist completed. setChecked only fires playButtonListener when the value actually
        // changes, so a matching state issues no play or pause call.
        playButton.setChecked(player.isPlaying());
        // While this screen is in front, the hardware volume keys adjust the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * 再生リストをセットする.
     *
     * @param fileInfos 再生リストにセットするFileInfo
     */
    void setupPlayList(final List<FileInfo> fileInfos) {
        // Entries on STORAGE_LOCAL become LocalMusic and all others become RemoteMusic. Each entry
        // also adds a null pageList slot, so the page list and playlist stay the same length and
        // in the same order as fileInfos.
        for (final FileInfo fileInfo : fileInfos) {
            Music music;
            // 3: ローカルストレージ
            if (FileBrowseActivity.STORAGE_LOCAL == fileInfo.storageType) {
                music = new LocalMusic(fileInfo);
            } else {
                music = new RemoteMusic(fileInfo);
            }
            player.addMusicToPlayList(music);
            pageList.add(null);
        }

        // The listener is set only after every entry has been added.
        player.setMusicPlayerListener(new MusicPlayerListenerImpl());
        player.dump();
        playList = player.getPlayList();
    }

    /**
     * ページリストをセットする.
     */
    void setupPageList() {
        // fileInfos is rebuilt from the player's list so that index i refers to the same track in
        // fileInfos, pageList and the playlist, which refreshPlayListAndPlayer relies on when it
        // removes by index.
        playList = player.getPlayList();

        fileInfos = new ArrayList<FileInfo>();

        for (final Music music : playList) {
            fileInfos.add(music.getFileInfo());
            pageList.add(null);
        }

        player.setMusicPlayerListener(new MusicPlayerListenerImpl());
        player.dump();
    }

    /**
     * MusicPlayerListenerの実装.
     */
    class MusicPlayerListenerImpl implements MusicPlayer.MusicPlayerListener {
        @Override
        public void updateMusic(final Music music, final int no) {
            LogMgr.debug("called.", music, no);
            UiThreadHandler.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    final View view = pageList.get(no);
                    if (view != null) {
                        updateMusicView(view, music, no);
                    }
                }
            });
        }

        @Override
        public void startMusic(final Music music, final int no) {
            LogMgr.debug("called.", music, no);
            UiThreadHandler.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    if (filePosition != no) {
                        filePosition = no;
                        musicPager.setCurrentItem(no);
                    }
                    seekbar.setProgress(0);
                    nowTimeView.setText(PlayerUtils.toHourMinuteSecondString(0));
                    updateHeader(music, no);
                }
            });
        }

        @Override
        public void completedPlayList() {
            LogMgr.debug("called.");
            player.setCurrent(0);
            UiThreadHandler.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    playButton.setChecked(false);
                    seekbar.setProgress(0);
                }
            });
        }

        @Override
        public void playing(final Music music, final int position, final int duration) {
            // This gives seek bar progress on the 0 to 100 scale: position 45000 of duration
            // 180000 gives 4500000 / 180000 = 25.
            final int percent = position * 100 / duration;
            LogMgr.debug("called.", position, duration, percent);
            UiThreadHandler.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    seekbar.setProgress(percent);
                    nowTimeView.setText(PlayerUtils.toHourMinuteSecondString(position));
                    totalTimeView.setText(PlayerUtils.toHourMinuteSecondString(duration));
                }
            });
        }
    }

    /**
     * ページ送りの制御.
     */
    class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(final int state) {
            // Nothing
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Nothing
        }

        @Override
        public void onPageSelected(final int loc) {
            if (filePosition != loc) {
                player.setCurrent(loc);
            }
            filePosition = loc;
            refreshSharedIntent(loc);
            setFileDeleteCallback();
        }
    }

    /**
     * 共有intent更新.
     *
     * @param position 再生位置
     */
    private void refreshSharedIntent(final int position) {
        // Sharing is withdrawn immediately and restored by the background thread only once the
        // track at this page is READY.
        setShareIntent(null);

        // Captures the requested page. The thread compares it with filePosition, so a later page
        // change abandons the wait and never publishes a stale Uri.
        final int tmpPosition = position;

        new Thread() {
            @Override
            public void run() {
                final Music music = player.getPlayList().get(filePosition);

                // エラーでない状態もしくはページ遷移するまで待つ
                while (Music.Status.NOTREADY.equals(music.getStatus()) && tmpPosition == filePosition) {
                    // 本来アンチパターン
                    ;
                }

                // INVALID and IOERROR entries, or any entry that is no longer on screen, leave
                // sharing unset.
                if (Music.Status.READY.equals(music.getStatus()) && tmpPosition == filePosition) {
                    setShareIntent(Uri.fromFile(music.getLocalFile()));
                }
            }
        }.start();
    }

    /**
     * ファイル削除のコールバック.
     */
    private void setFileDeleteCallback() {
        // The copy and delete callbacks both lead to refreshPlayListAndPlayer, which removes the
        // entry at the current filePosition.
        copyCallback = new PlayerFileCopy.PlayerFileCopyCallback() {
            @Override
            public void notifyFileDelete() {
                refreshPlayListAndPlayer();
            }
        };
        deleteCallback = new PlayerFileDelete.PlayerFileDeleteCallback() {
            @Override
            public void notifyFileDelete() {
                refreshPlayListAndPlayer();
            }
        };
    }

    /**
     * 再生リストとプレイヤーを更新する.
     */
    public void refreshPlayListAndPlayer() {
        // The playing state is captured before stop, so playback resumes on the entry that takes
        // this position only if something was playing.
        boolean isPlay = player.isPlaying();

        player.stop();
        // The same index is removed from all three parallel lists to keep them aligned.
        fileInfos.remove(filePosition);
        pageList.remove(filePosition);
        player.remove(filePosition);

        playList = player.getPlayList();

        // The position is clamped to the new last index. For example, deleting index 2 of 3 leaves
        // 2 entries, so the position becomes 1. Deleting index 0 keeps 0, which now refers to the
        // former second track.
        if (filePosition > fileInfos.size() - 1) {
            filePosition = fileInfos.size() - 1;
        }

        if (player.getPlayList().size() == 0) {
            finish();
        } else {
            // A fresh adapter forces every page to be inflated again, because the existing pages
            // are tied to indices that have shifted after the removal.
            musicPager.setAdapter(new MusicAdapter());
            refreshPlayer(isPlay);
        }
    }

    /**
     * プレイヤーを更新する.
     *
     * @param isPlay 次曲再生するかしないか
     */
    public void refreshPlayer(final boolean isPlay) {
        // The pager moves first. Any onPageSelected it triggers finds filePosition already equal
        // and skips setCurrent, so the explicit setCurrent that follows is the only track switch.
        musicPager.setCurrentItem(filePosition);
        player.setCurrent(filePosition);
        refreshSharedIntent(filePosition);
        if (isPlay) {
            player.play();
        }
        // The toggle is synced afterwards. When isPlay is false, the player may no longer be
        // playing because of the stop() in refreshPlayListAndPlayer.
        playButton.setChecked(player.isPlaying());
    }

    /**
     * 音楽ページの表示を更新する.
     *
     * @param view 表示対象のビュー
     * @param music 再生対象の音楽ファイル
     * @param no 再生位置
     */
    void updateMusicView(final View view, final Music music, final int no) {
        // NOTREADY shows the file name and a spinner. INVALID and IOERROR show the file name with
        // a broken or interrupted image. Any other status shows the metadata.
        LogMgr.debug("called.", music, no);
        final ViewHolder holder = (ViewHolder) view.getTag();
        switch (music.getStatus()) {
        case NOTREADY:
            holder.titleView.setText(music.getFileInfo().fileName);
            holder.artistView.setText(getString(R.string.unknown_artist));
            holder.artView.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            break;
        case INVALID:
            holder.titleView.setText(music.getFileInfo().fileName);
            holder.artistView.setText(getString(R.string.unknown_artist));
            holder.artView.setVisibility(View.VISIBLE);
            holder.artView.setImageResource(R.drawable.img_player_brokenmusic);
            holder.progress.setVisibility(View.INVISIBLE);
            break;
        case IOERROR:
            holder.titleView.setText(music.getFileInfo().fileName);
            holder.artistView.setText(getString(R.string.unknown_artist));
            holder.artView.setVisibility(View.VISIBLE);
            holder.artView.setImageResource(R.drawable.img_player_interrupt_music);
            holder.progress.setVisibility(View.INVISIBLE);
            break;
        default:
            // 3: ローカルストレージ
            if (music.getFileInfo().storageType != FileBrowseActivity.STORAGE_LOCAL) {
                // Non-local entries play from a downloaded copy. Here that copy is made readable
                // by all users, not only the owner.
                music.getLocalFile().setReadable(true, false);
            }
            holder.artView.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
            updateMetainfo(view, music, no);
            break;
        }
    }

    @Override
    protected void loadControlPanel() {
        super.loadControlPanel();

        playButton = (ToggleButton) findViewById(R.id.button_play);
        prevButton = (Button) findViewById(R.id.button_prev);
        nextButton = (Button) findViewById(R.id.button_next);

        // Both taps and code changes to the checked state reach playButtonListener.
        playButton.setOnCheckedChangeListener(playButtonListener);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                player.prev();
            }
        });
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Each long press seeks immediately and then every 500 ms until ACTION_UP or
                // ACTION_CANCEL.
                // Returning true keeps the click from also changing track.
                longPressTimer = new Timer();
                longPressTimer.schedule(new PrevLongPressTask(), 0, MUSIC_FAST_SEEK_INTERVAL);
                return true;
            }
        });
        // ACTION_DOWN disables the opposite button so that two long-press timers cannot run
        // together. Returning false lets the button still receive its own click and long-click
        // events.
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();

                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    nextButton.setEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (longPressTimer != null) {
                        longPressTimer.cancel();
                        longPressTimer = null;
                    }
                    nextButton.setEnabled(true);
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                player.next();
            }
        });
        // Mirrors the prev long press, seeking forward with NextLongPressTask.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                longPressTimer = new Timer();
                longPressTimer.schedule(new NextLongPressTask(), 0, MUSIC_FAST_SEEK_INTERVAL);
                return true;
            }
        });
        // Mirrors the prev touch handling: the prev button is disabled while next is held and
        // re-enabled on release or cancel.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();

                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    prevButton.setEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (longPressTimer != null) {
                        longPressTimer.cancel();
                        longPressTimer = null;
                    }
                    prevButton.setEnabled(true);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        nowTimeView = (TextView) findViewById(R.id.tv_now_time);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbar.setProgress(0);
        // A maximum of 100 makes progress a percentage, matching the value computed in playing()
        // and the reverse mapping in OnSeekBarChangeListenerImpl.
        seekbar.setMax(100);
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImpl());
    }

    /**
     * Fired by user taps, by performClick from media keys, and by setChecked whenever the checked
     * value changes. The checked state therefore drives play and pause in every case.
     */
    CompoundButton.OnCheckedChangeListener playButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (isChecked) {
                player.play();
            } else {
                player.pause();
            }
        }
    };

    /**
     * タイトル周りの更新処理.
     *
     * @param view 表示対象のビュー
     * @param music 再生対象の音楽ファイル
     * @param no 再生位置
     */
    void updateMetainfo(final View view, final Music music, final int no) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // A missing title falls back to the file name and a missing artist to the unknown-artist
        // string, so a page never shows empty labels.
        String title = music.getTitle();
        if (title == null) {
            title = music.getFileInfo().fileName;
        }
        holder.titleView.setText(title);

        String artist = music.getArtist();
        if (artist == null) {
            artist = getString(R.string.unknown_artist);
        }
        holder.artistView.setText(artist);

        final byte[] data = music.getEmbeddedPicture();
        if (data != null) {
            // decodeByteArray returns null for undecodable bytes, so an unreadable embedded
            // picture leaves the art view empty instead of showing the default image.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            holder.artView.setImageBitmap(bitmap);
        } else {
            holder.artView.setImageResource(R.drawable.img_player_defaultmusic);
        }

        // Neighbouring pages are inflated and updated too, so only the page currently shown writes
        // the album title to the action bar.
        if (musicPager.getCurrentItem() == no) {
            updateHeader(music, no);
        }
    }

    /**
     * 再生中の文字列表示.
     *
     * @param pos ポジション位置
     */
    void updateNowTimeView(final int pos) {
        // Called from Timer threads during a long-press seek, so the label update is posted to the
        // UI thread.
        UiThreadHandler.runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                nowTimeView.setText(PlayerUtils.toHourMinuteSecondString(pos));
            }
        });
    }

    /**
     * ヘッダの更新.
     *
     * @param music 再生対象の音楽ファイル
     * @param no 再生位置
     */
    void updateHeader(final Music music, final int no) {
        // Every non-ready status shows the placeholder album and a zero total time. For a ready
        // track, the total time is filled in by playing().
        switch (music.getStatus()) {
        case NOTREADY:
            actionBar.setTitle(getString(R.string.no_album_name));
            totalTimeView.setText(PlayerUtils.toHourMinuteSecondString(0));
            break;
        case INVALID:
        case IOERROR:
            actionBar.setTitle(getString(R.string.no_album_name));
            totalTimeView.setText(PlayerUtils.toHourMinuteSecondString(0));
            break;
        default:
            String album =  music.getAlbum();
            actionBar.setTitle(album == null ? getString(R.string.no_album_name) : album);
            break;
        }
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder {
        TextView titleView, artistView;
        ImageView artView;
        ProgressBar progress;
    }

    /**
     * MusicAdapter.
     */
    class MusicAdapter extends PagerAdapter {
        LayoutInflater mInflater = null;

        MusicAdapter() {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return playList.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object obj) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view.equals(obj);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LogMgr.debug("called.", position);

            // The view is inflated without a parent and added to the container explicitly below.
            final View layout = mInflater.inflate(R.layout.player_music_content, null);

            final ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) layout.findViewById(R.id.tv_title);
            holder.artistView = (TextView) layout.findViewById(R.id.tv_artist);
            holder.artView = (ImageView) layout.findViewById(R.id.iv_album_art);
            holder.progress = (ProgressBar) layout.findViewById(R.id.progress);
            layout.setTag(holder);

            container.addView(layout);
            // Recording the view lets updateMusic refresh this page when the entry's status
            // changes later.
            pageList.set(position, layout);

            updateMusicView(layout, playList.get(position), position);

            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            LogMgr.debug("called.", position);

            // A holder is built only to reach the art view. Clearing its drawable drops the
            // reference to the album bitmap.
            final ViewHolder holder = new ViewHolder();
            holder.artView = (ImageView) ((View) object).findViewById(R.id.iv_album_art);
            holder.artView.setImageDrawable(null);

            container.removeView((View) object);

            // 再生リストから削除済みの位置は無視する
            if (position < player.getPlayList().size()) {
                pageList.set(position, null);
            }
        }
    }

    class OnSeekBarChangeListenerImpl implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
            LogMgr.debug("called.", progress, fromUser);

            // Only drags by the user seek. Progress set from playing() arrives with fromUser
            // false, so it does not seek back into the track. Dragging to 30 on a 200000 ms track
            // seeks to 200000 * 30 / 100 = 60000.
            if (fromUser) {
                final MediaPlayer mediaPlayer = player.getMediaPlayer();
                if (mediaPlayer != null) {
                    final int duration = mediaPlayer.getDuration();
                    final int pos = duration * progress / 100;
                    mediaPlayer.seekTo(pos);
                    nowTimeView.setText(PlayerUtils.toHourMinuteSecondString(pos));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekbar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekbar) {
            // Nothing
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Media keys handled here report true. Every other key goes to the superclass.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // performClick toggles the checked state, so play and pause go through
            // playButtonListener just as a tap does.
            playButton.performClick();
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            // STOP only pauses, and only while playing; pressing it again has no effect.
            if (playButton.isChecked()) {
                playButton.performClick();
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            player.next();
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            player.prev();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }

    /**
     * Prevロングクリック処理.
     */
    class PrevLongPressTask extends TimerTask {
        @Override
        public void run() {
            final MediaPlayer mediaPlayer = player.getMediaPlayer();
            if (mediaPlayer != null) {
                final int current = mediaPlayer.getCurrentPosition();
                int pos = current - MUSIC_FAST_SEEK_AMOUNT;
                // Rewinding past the start is clamped to 0.
                pos = (pos < 0) ? 0 : pos;
                mediaPlayer.seekTo(pos);
                updateNowTimeView(pos);
            }
        }
    }

    /**
     * Nextロングクリック処理.
     */
    class NextLongPressTask extends TimerTask {
        @Override
        public void run() {
            final MediaPlayer mediaPlayer = player.getMediaPlayer();
            if (mediaPlayer != null) {
                final int current = mediaPlayer.getCurrentPosition();
                final int duration = mediaPlayer.getDuration();
                int pos = current + MUSIC_FAST_SEEK_AMOUNT;
                // Fast-forwarding past the end is clamped to the track's duration.
                pos = (pos > duration) ? duration : pos;
                mediaPlayer.seekTo(pos);
                updateNowTimeView(pos);
            }
        }
    }

    @Override
    protected void destroyProc() {
        super.destroyProc();
        // A player that is still playing is kept so music continues after the activity closes;
        // it no longer reports to this activity.
        player.setMusicPlayerListener(null);
        if (!player.isPlaying()) {
            player.release();
        }
    }
}
