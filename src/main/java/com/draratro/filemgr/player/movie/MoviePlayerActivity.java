/*
 * Plays the video at filePosition of the inherited file list in a VideoView. A toggle play button,
 * a seek bar and elapsed and total time labels sit in a control panel that a tap on the screen
 * shows or hides together with the action bar. status records whether the user wants playback.
 * playMovie and pauseMovie start or stop both the video and a Timer whose task copies the playback
 * position into current and pushes it to the seek bar on the UI thread. Preparation, completion,
 * seek-bar drags, menu use, onPause and destroyProc go through these two methods. The copy and
 * delete callbacks close the screen.
 */
package com.draratro.filemgr.player.movie;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.player.PlayerBaseActivity;
import com.draratro.filemgr.player.PlayerFileCopy;
import com.draratro.filemgr.player.PlayerFileDelete;
import com.draratro.filemgr.player.PlayerUtils;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.UiThreadHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MoviePlayerActivity extends PlayerBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

	/**
	 * Assigned in onCreate, so it points at the most recently created instance.
	 */
	public static MoviePlayerActivity instance = null;
	/**
	 * Used by SeekBarUpdateTask to post its view updates to the UI thread through UiThreadHandler.
	 */
	Context context = this;

	/** ビデオを表示するビュー */
	private VideoView videoView;

	/**
	 *  プログレスバー
	 */
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView dateView;

	/** 現在の再生位置を表すView */
	private TextView playbackCurrentTimeView;

	/** 再生の終わりを表すView */
	private TextView playbackEndTimeView;

	/** 再生ボタン */
	private ToggleButton playButton;

	/** 再生状況を表すSeekBar */
	private SeekBar seekbar;

	/** ビデオの現在の再生位置 */
	private int current = 0;

	/** ビデオの長さ(終点) */
	private int duration = 0;

	/** 現在の状態を表す状態 */
	public enum Status {
		/** 一時停止中の状態を表す */
		PAUSE,
		/** 再生中の状態を表す */
		PLAY
	}

	/** タイマー */
	private Timer seekBarUpdateTimer = null;

	/** 現在の状態を表す状態 */
	private Status status = Status.PLAY; // 初期は再生指定

	/**
	 * 画面回転時に呼び出される.
	 *
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before content is added, so this comes ahead of
		// setContentView; the overlay mode draws the action bar over the video instead of pushing
		// it down.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);
		instance = this;

		playerMode = PlayerMode.movie;
		// Relies on super.onCreate having filled fileInfos; the title comes from the first file's
		// storage type, not from the file at filePosition.
		setActionBarTitle(fileInfos.get(0).storageType);

		setContentView(R.layout.player_movie);

		// Must follow setContentView, since the controls are looked up by id in that layout, and
		// setupMovieData uses them.
		loadControlPanel();

		// VideoView
		RelativeLayout mainView = (RelativeLayout) findViewById(R.id.videoplayer_main);
		mainView.setOnTouchListener(this);

		videoView = (VideoView) findViewById(R.id.videoplayer_videoView);
		setupMovieData();
	}

	/**
	 *	動画のセットアップ
	 */
    private void setupMovieData(){

        // Controls stay disabled behind a spinner until onPrepared, because seeking needs the
        // duration that only becomes known there.
        progressBar.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        seekbar.setEnabled(false);

        // View 更新
        updateControlPanel(filePosition);
        // 動画セット
        videoView.setVideoURI(fileInfos.get(filePosition).fileUri);
        // 動画準備
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                playButton.setEnabled(true);
                seekbar.setEnabled(true);
                // duration scales the seek bar in both directions; for example, a 120000 ms video
                // shows 00:02:00 as its end time.
                duration = videoView.getDuration();
                LogMgr.debug("duration" , duration);
                playbackEndTimeView.setText(PlayerUtils.toHourMinuteSecondString(duration));
                // Restores the position kept in current, which is 0 on first load; playback starts
                // only if status still says PLAY.
                videoView.seekTo(current);
                if (status == Status.PLAY) {
                    playMovie();
                }
            }
        });

        // 再生終了
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 再生時間が 0 の場合は画面を終了する
                if (duration == 0) {
                    // finish only schedules closing, so the reset below still runs.
                    finish();
                }
                // Rewinds to the start and shows the paused state, so the next press of play
                // starts from 0.
                status = Status.PAUSE;
                pauseMovie();
                current = 0;
                videoView.seekTo(current);
                seekbar.setProgress(current);
                playbackCurrentTimeView.setText(PlayerUtils.toHourMinuteSecondString(current));
            }
        });

        // copy コールバック
        copyCallback = new PlayerFileCopy.PlayerFileCopyCallback(){
        	@Override
        	public void notifyFileDelete(){
        		finish();
        	}
        };
        // delete コールバック
        deleteCallback = new PlayerFileDelete.PlayerFileDeleteCallback(){
        	@Override
        	public void notifyFileDelete(){
    			finish();
        	}
        };
    }

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // The share intent is set for the file at filePosition each time the menu is created.
        setShareIntent(fileInfos.get(filePosition).fileUri);
		return super.onCreateOptionsMenu(menu);

	}

	/* (非 Javadoc)
	 * @see com.draratro.filemgr.player.PlayerBaseActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// メニューから画面遷移する場合は一時停止状態にする
		status = Status.PAUSE;
		// status goes to PAUSE as well, so a later onPrepared or seek-bar release does not restart
		// playback.
		pauseMovie();

        return super.onOptionsItemSelected(item);
	}

	/**
	 * コントロールパネルの読み込み処理
	 */
	@Override
	public void loadControlPanel() {
		super.loadControlPanel();

	    progressBar = (ProgressBar) findViewById(R.id.progressBar);

	    controlLayout = (LinearLayout) findViewById(R.id.videoplayer_control_layout);

	    titleView = (TextView) findViewById(R.id.tv_title);
	    dateView = (TextView) findViewById(R.id.tv_date);

        // 再生ボタンの押下時イベント
        playButton = (ToggleButton) findViewById(R.id.videoplayer_control_play_Button);
        playButton.setOnClickListener(this);

        // 再生状況表すSeekBar
        seekbar = (SeekBar) findViewById(R.id.videoplayer_control_playback_seekBar);
        seekbar.setProgress(0);
        // Progress runs from 0 to MOVIE_SEEKBAR_PRECISION; onProgressChanged and SeekBarUpdateTask
        // convert between this scale and milliseconds through duration.
        seekbar.setMax(MOVIE_SEEKBAR_PRECISION);
        seekbar.setOnSeekBarChangeListener(this);

        // 再生経過時間を表すView
        playbackCurrentTimeView = (TextView) findViewById(R.id.videoplayer_control_playback_currentTime_view);

        // 再生終端時間を表すView
        playbackEndTimeView = (TextView) findViewById(R.id.videoplayer_control_playback_endTime_view);

	}

	/**
	 * コントロールパネル更新
	 */
	private void updateControlPanel(int position) {
		FileInfo fileInfo = fileInfos.get(filePosition);
        titleView.setText(fileInfo.fileName);
        // lastUpdateDate is taken as epoch milliseconds and shown with a long date and short time
        // in the default locale.
        String dateString =  DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(fileInfo.lastUpdateDate));
        dateView.setText(dateString);
	}

	/**
	 * コントロールパネルの解放処理
	 */
	public void unloadControlPanel() {
		// The null checks allow this to run even when loadControlPanel never found the views.
		if (playButton != null) {
			playButton.setOnClickListener(null);
		}
		if (seekbar != null) {
			seekbar.setOnSeekBarChangeListener(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen drops status to PAUSE along with the video, so onPrepared does not
		// start it again on its own.
		status = Status.PAUSE;
		pauseMovie();
	}

	@Override
	public void destroyProc() {
		super.destroyProc();

		// 一時停止
		status = Status.PAUSE;
		pauseMovie();

		// Listeners are detached and videoView is nulled; pauseMovie and SeekBarUpdateTask both
		// check for null before using it.
		unloadControlPanel();
	    if(videoView != null){
	    	videoView.setOnTouchListener(null);
	    	videoView.setOnPreparedListener(null);
	    	videoView.setOnCompletionListener(null);
	    	videoView = null;
	    }
	}

	/**
	 * ボタンをクリック
	 * @param view
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.videoplayer_control_play_Button:
			// 再生ボタンを押したらスタート
			if (playButton.isChecked()) {
    			status = Status.PLAY;
				playMovie();
			} else {
    			status = Status.PAUSE;
				pauseMovie();
			}
			break;
		}
	}

	/**
	 * SeekBarの変化が起こった時のイベント
	 * シークバーが直接動かされた時に再生位置の変更等の処理を行う
	 * @param seekBar
	 * @param progress 現在のシークバーの進捗度
	 * @param fromUser 変化がユーザによって起こされたものであるときはtrue
	 *
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; the timer's setProgress calls arrive with fromUser false and are
		// ignored here.
		if (fromUser) {
			// Converts progress back to milliseconds. For example, with precision P, progress P/4
			// on a 120000 ms video seeks to 30000 ms.
			current = (int)((double)duration*seekBar.getProgress()/MOVIE_SEEKBAR_PRECISION);
			videoView.seekTo(current);
			playbackCurrentTimeView.setText(PlayerUtils.toHourMinuteSecondString(current));
		}
	}

	/**
	 * SeekBarの移動を開始したときのイベント
	 * @param seekBar
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// 一時停止
		if (status == Status.PLAY) {
			// Pauses without changing status, so onStopTrackingTouch still knows playback should
			// resume.
			pauseMovie();
		}
	}

	/**
	 * SeekBarの移動を終了したときのイベント
	 * @param seekBar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// 再生していたら再生シーク位置から再開
		if (status == Status.PLAY) {
			playMovie();
		}
	}

	/**
	 * 再生開始時処理
	 */
	private void playMovie(){
		// Each call builds a new Timer whose first update runs at once and then every
		// MOVIE_AUTO_SEEK_INTERVAL ms.
		videoView.start();

		// 開始時間と間隔を指定してタイマーを起動させます
		seekBarUpdateTimer = new Timer();

		/* タイマ起動設定 */
		seekBarUpdateTimer.schedule(new SeekBarUpdateTask(), 0, MOVIE_AUTO_SEEK_INTERVAL);

		// Keeps the toggle in step when playback is started by code instead of by the button.
		playButton.setChecked(true);
	}

	/**
	 * 一時停止時処理
	 */
	private void pauseMovie(){
		// ビデオ再生を一時停止する
		if(videoView != null){
			videoView.pause();
		}
		// タイマーをキャンセルする
		if (seekBarUpdateTimer != null) {
			// A cancelled Timer cannot be scheduled again, so it is dropped and playMovie creates
			// a fresh one.
			seekBarUpdateTimer.cancel();
			seekBarUpdateTimer = null;
		}

		playButton.setChecked(false);
	}

	/**
	 * タッチした時のイベント
	 * @param view
	 * @param event 呼び出しをトリガーしたイベント
	 *
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Each press toggles the controls and the action bar; returning true consumes the gesture,
		// so the rest of its events also come to this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 非表示⇔表示にする
			if (controlLayout.getVisibility() == View.GONE) {
				controlLayout.startAnimation(controlfadeInAnim);
				controlLayout.setVisibility(View.VISIBLE);
				if (actionBar != null) {
					actionBar.show();
				}
			} else {
				controlLayout.startAnimation(controlfadeOutAnim);
				controlLayout.setVisibility(View.GONE);
				if (actionBar != null) {
					actionBar.hide();
				}
			}
			break;
		}
		return true;
	}

	/**
	 *  定期的にSeekBarを更新するタスク
	 */
	private class SeekBarUpdateTask extends TimerTask {

		@Override
		public void run() {

			// Runs on the Timer thread, so videoView is read once. Once it is cleared, current
			// keeps its last value.
			final VideoView view = videoView;
			if(view != null){
				current = view.getCurrentPosition();
			}
			// Scales the position to the seek bar's range. For example, with precision P, 30000 ms
			// of a 120000 ms video gives P/4.
			final double seekPosition = (double)current * MOVIE_SEEKBAR_PRECISION / (double)duration;

			// セークバー更新位置
			LogMgr.debug("current, seekPosition" , current, seekPosition);

			// ビデオの現在位置のプログレスバーへの進捗表示
			UiThreadHandler.runOnUiThread(context, new Runnable() {
	            @Override
	            public void run() {
	    			seekbar.setProgress((int)seekPosition);

	    			playbackCurrentTimeView.setText(PlayerUtils.toHourMinuteSecondString(current));
	            }
	        });

		}
	}

}
