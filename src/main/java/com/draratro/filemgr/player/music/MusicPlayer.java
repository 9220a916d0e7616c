/*
 * Runs one shared playlist player. A singleton holds the Music list and the current index. A
 * background ActionThread takes queued jobs that prepare entries, and one PlayMusicThread at a
 * time waits for its entry to become READY, plays it through a MediaPlayer and reports the
 * position to the listener on a timer. setup must be called first, because it stores the context,
 * registers the stop broadcast receiver, gets the AudioManager and starts the ActionThread. Track
 * changes go through setCurrent; the end of a track advances the playlist or ends it; a stop
 * broadcast stops playback and losing audio focus pauses it.
 */
package com.draratro.filemgr.player.music;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.player.PlayerBaseActivity;
import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.FPIntent;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

public class MusicPlayer {

    public enum Status {
        STOP, PLAY
    }

    public interface MusicPlayerListener {
        void completedPlayList();

        void startMusic(Music music, int current);

        void updateMusic(Music music, int current);

        void playing(Music music, int currentPosition, int duration);
    }

    static final MusicPlayer _instance = new MusicPlayer();
    /**
     * For this error code the error listener does not mark the entry INVALID; any other code does.
     */
    static final int MEDIA_ERROR_NOT_PREPARED = -38;

    public static MusicPlayer getInstance() {
        return _instance;
    }

    private Context context;

    private PendingIntent stopMusicIntent;
    private PendingIntent showMusicPlayerIntent;

    private AudioManager audioManager;

    private Status status = Status.STOP;

    private MusicPlayerListener listener;

    private List<Music> playList = new ArrayList<Music>();
    /**
     * -1 means no track is selected. completed, remove and clearPlayList reset it to -1, and play
     * then starts again at index 0.
     */
    private int current = -1;

    private PlayMusicThread playThread;

    /**
     * Holds pending preparation jobs; add throws IllegalStateException once 200 jobs are waiting.
     */
    private ArrayBlockingQueue<ViewUtils.Action> queue = new ArrayBlockingQueue<ViewUtils.Action>(
            200);
    private ActionThread thread;

    public void setup(Context c) {
        this.context = c;
        context.registerReceiver(mReceiver, new IntentFilter(FPIntent.ACTION_STOP_MUSIC));

        stopMusicIntent = createStopMusicIntent();
        showMusicPlayerIntent = createShowMusicPlayerIntent();

        audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);

        thread = new ActionThread();
        thread.start();
    }

    public void setMusicPlayerListener(MusicPlayerListener l) {
        this.listener = l;
    }

    /**
     * Choosing the current index again does nothing. Otherwise pending jobs for the old neighbours
     * are dropped and the old play thread is interrupted. An index outside the list ends the
     * playlist; for example, setCurrent(3) on a three-entry list calls completed.
     */
    public synchronized void setCurrent(int no) {
        LogMgr.debug("called.", no);
        if (current != no) {
            queue.clear();

            stopPlayMusicThread();
            if ((no >= 0) && (no < playList.size())) {
                current = no;

                // The chosen track is queued first so the ActionThread, which runs jobs in queue
                // order, prepares it before its neighbours. prepare skips -1 and size, so the ends
                // of the list need no extra check.
                prepare(no);
                prepare(no + 1);
                prepare(no - 1);

                final Music m = getMusicFromPlayList(no);
                playThread = new PlayMusicThread(m, no);
                // While stopped, the new thread still prepares its MediaPlayer but does not start
                // it, so a later play() only has to call restart.
                if (status == Status.STOP) {
                    playThread.pause();
                }
                playThread.start();
            }
            else {
                completed();
            }
        }
    }

    private synchronized void completed() {
        // The last track's thread is stopped with its MediaPlayer and position timer.
        stopPlayMusicThread();
        current = -1;

        // Focus is given back and the status set to STOP, so the next play() requests focus again
        // and starts from index 0.
        audioManager.abandonAudioFocus(afChangeListener);
        status = Status.STOP;

        if (listener != null) {
            listener.completedPlayList();
        }
    }

    /**
     * Queues a job on the ActionThread only for an entry still NOTREADY, checked under the entry's
     * lock. The job reads the metadata, reports the entry to the listener, and turns failures into
     * an entry status.
     */
    private void prepare(int no) {
        LogMgr.debug("called.", no);
        if ((no >= 0) && (no < playList.size())) {
            final Music m = getMusicFromPlayList(no);
            synchronized (m) {
                // A second call before the first job runs queues a second job for the same entry.
                // Music.prepare's own NOTREADY check then makes that job do nothing.
                if (m.status == Music.Status.NOTREADY) {
                    queue.add(new ViewUtils.Action() {
                        public void action() {
                            LogMgr.debug("start...", no);
                            try {
                                m.prepare(context, no);
                                updateMusic(m, no);
                            }
                            catch (InterruptedException e) {
                                // do nothing
                            }
                            catch (ExecutionException e) {
                                LogMgr.warn("prepare music." + m + ", " + no, e);
                                // A failure whose cause is an IOException becomes IOERROR and any
                                // other cause becomes INVALID. setStatus also notifies any thread
                                // waiting on the entry.
                                final Throwable t = e.getCause();
                                if (t instanceof IOException) {
                                    m.setStatus(Music.Status.IOERROR);
                                }
                                else {
                                    m.setStatus(Music.Status.INVALID);
                                }
                                updateMusic(m, no);
                            }
                            catch (Exception e) {
                                // Covers runtime failures such as an unreadable path. An
                                // InterruptedException, by contrast, leaves the status at
                                // NOTREADY.
                                LogMgr.warn("prepare music." + m + ", " + no, e);
                                m.setStatus(Music.Status.INVALID);
                                updateMusic(m, no);
                            }
                            LogMgr.debug("end...", no);
                        }
                    });
                }
            }
        }
    }

    private void startMusic(Music music, int no) {
        if (listener != null) {
            listener.startMusic(music, no);
        }
    }

    private void updateMusic(Music music, int no) {
        if (listener != null) {
            listener.updateMusic(music, no);
        }
    }

    public synchronized void play() {
        LogMgr.debug("called.");
        if ((current < 0) || (current >= playList.size())) {
            // Example: on an empty list with current at -1, setCurrent(0) finds 0 is not below
            // size 0 and calls completed, so current stays -1.
            setCurrent(0);
        }
        // An empty list has no first track: setCurrent(0) ended it, and nothing plays.
        if (current < 0) {
            return;
        }

        final int result = audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The focus result is only logged; playback goes ahead whether or not focus was granted.
        LogMgr.debug("requestAudioFocus", result);

        status = Status.PLAY;
        // playThread is null after stop or completed, so a new thread is started; otherwise
        // restart resumes the paused thread, and does nothing if it is not paused.
        if (playThread == null) {
            final Music m = getMusicFromPlayList(current);
            playThread = new PlayMusicThread(m, current);
            playThread.start();
        }
        else {
            playThread.restart();
        }
    }

    public synchronized boolean isPlaying() {
        return (status == Status.PLAY);
    }

    public void next() {
        // At the last index nothing happens. For example, with three entries and current at 2, 2
        // is not below 2.
        if (current < playList.size() - 1) {
            setCurrent(current + 1);
        }
    }

    public void prev() {
        if (current > 0) {
            setCurrent(current - 1);
        }
    }

    /**
     * Keeps the thread and its MediaPlayer, so play() resumes from the same position.
     */
    public synchronized void pause() {
        LogMgr.debug("called.");
        status = Status.STOP;

        if (playThread != null) {
            playThread.pause();
        }
    }

    public synchronized void stop() {
        LogMgr.debug("called.");
        audioManager.abandonAudioFocus(afChangeListener);

        status = Status.STOP;
        // Unlike pause, this ends the play thread, whose finally block releases the MediaPlayer.
        // current is kept, so the next play() builds a new thread for the same track and plays it
        // from the start.
        stopPlayMusicThread();
    }

    public synchronized MediaPlayer getMediaPlayer() {
        MediaPlayer mediaPlayer = null;
        if (playThread != null) {
            mediaPlayer = playThread.getMediaPlayer();
        }
        return mediaPlayer;
    }

    public void addMusicToPlayList(Music m) {
        playList.add(m);
    }

    public void remove(int position) {
        final Music m = playList.get(position);
        m.release();
        playList.remove(position);
        // current is reset whatever position was removed, because every later index has shifted
        // down by one.
        current = -1;
    }

    public List<Music> getPlayList() {
        return playList;
    }

    public Music getMusicFromPlayList(int ix) {
        return playList.get(ix);
    }

    public synchronized int getCurrent() {
        return current;
    }

    public synchronized void release() {
        status = Status.STOP;
        // The thread is stopped before the entries are released, so the play thread's MediaPlayer
        // is already let go before its entry's release runs.
        stopPlayMusicThread();

        clearPlayList();
    }

    private void clearPlayList() {
        queue.clear();

        for (Music m : playList) {
            m.release();
        }
        playList.clear();
        current = -1;
    }

    public void dump() {
        LogMgr.debug("", current, playThread);
        DebugTool.dumpObject(playList);
    }

    private void stopPlayMusicThread() {
        // The interrupt ends the thread's wait, and its finally block releases the player and
        // timer. The field is cleared at once, so a new thread can be created without joining the
        // old one.
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
    }

    // Backgroundへの再生の制御

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            LogMgr.debug("called.", intent);
            // The notification's stop action sends this broadcast through the PendingIntent built
            // in createStopMusicIntent.
            if (intent.getAction().equals(FPIntent.ACTION_STOP_MUSIC)) {
                stop();
            }
        }

    };

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            LogMgr.debug("called.", focusChange);
            // A short-lived loss and a permanent loss both only pause, and regaining focus does
            // not resume playback; the user has to call play again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                pause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // no action on regaining focus
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Stop playback
                pause();
            }
        }
    };

    private void updateNotification(final Music music) {
        LogMgr.debug("called.");
        // Posted to the UI thread because this is called from the play thread and from whichever
        // thread calls restart.
        UiThreadHandler.runOnUiThread(context, new Runnable() {
            public void run() {
                StatusBarManager.getInstance().notifyMusicPlaying(
                        showMusicPlayerIntent, stopMusicIntent, music);
            }
        });
    }

    void stopNotification() {
        LogMgr.debug("called.");
        UiThreadHandler.runOnUiThread(context, new Runnable() {
            public void run() {
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_MUSIC);
            }
        });
    }

    private PendingIntent createStopMusicIntent() {
        Intent intent = new Intent(FPIntent.ACTION_STOP_MUSIC);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private PendingIntent createShowMusicPlayerIntent() {
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        intent.setAction(FPIntent.ACTION_SHOW_MUSIC_PLAYER);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private class ActionThread extends Thread {
        /**
         * Takes jobs forever, one at a time. A job's exception is shown as a toast on the UI
         * thread and the loop goes on; only an interrupt while take blocks ends it.
         */
        public void run() {
            LogMgr.debug("start ...");
            try {
                while (true) {
                    final ViewUtils.Action act = queue.take();
                    LogMgr.debug("action", act);
                    try {
                        act.action();
                    }
                    catch (final Exception e) {
                        // toastも忘れずに
                        UiThreadHandler.runOnUiThread(context, new Runnable() {
                            public void run() {
                                ErrorHandler.fatalErrorToast(context, e);
                            }
                        });
                    }
                }
            }
            catch (InterruptedException e) {
                // do nothing
            }
            LogMgr.debug("end ...");
        }
    }

    /**
     * Plays one entry for its whole life. It reports the start, waits until the entry is READY,
     * builds and prepares a MediaPlayer, starts it unless paused, then blocks until interrupted.
     * On exit it always releases the player and the timer.
     */
    class PlayMusicThread extends Thread {
        Music music;
        int no;
        MediaPlayer mediaPlayer = null;
        Timer seekBarUpdateTimer = null;

        /**
         * Can be set before the MediaPlayer exists; doPlay then prepares the player but skips
         * starting it.
         */
        boolean pause = false;

        public PlayMusicThread(Music m, int no) {
            this.music = m;
            this.no = no;
        }

        public void run() {
            LogMgr.debug("start...", no);

            try {
                startMusic(music, no);

                doPrepare();
                doPlay();

                // After playback starts the thread sleeps on its own monitor. An interrupt makes
                // wait throw, and control passes through the catch to the cleanup in finally.
                synchronized (this) {
                    while (!isInterrupted()) {
                        wait();
                    }
                }
            }
            catch (InterruptedException e) {
                // do nothing
            }
            catch (IOException e) {
                // Reached when setDataSource or prepare fails on the local file; the entry is
                // marked INVALID and the thread ends.
                LogMgr.error("setupMediaPlayer failed.", e);
                music.setStatus(Music.Status.INVALID);
            }
            finally {
                releaseMediaPlayer();
                LogMgr.debug("end...", no);
            }
        }

        private void doPrepare() throws IOException, InterruptedException {
            synchronized (music) {
                // Woken by Music.setStatus. The loop rechecks the status, so a notify for any
                // other status puts the thread back to waiting. An interrupt here throws
                // InterruptedException and skips playback.
                while (music.getStatus() != Music.Status.READY) {
                    music.wait();
                }
            }

            setupMediaPlayer();
        }

        /**
         * Locked like pause and restart, so a pause that arrives during start sees a consistent
         * flag. The timer starts even when paused, so the listener still gets the position.
         */
        private synchronized void doPlay() {
            if (!pause) {
                mediaPlayer.start();
                updateNotification(music);
            }

            seekBarUpdateTimer = new Timer();
            // The first update runs at once, then repeats at the activity's interval in
            // milliseconds.
            seekBarUpdateTimer.schedule(new SeekBarUpdateTask(), 0, PlayerBaseActivity.MUSIC_AUTO_SEEK_INTERVAL);
        }

        public synchronized void pause() {
            if (!pause) {
                pause = true;
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    stopNotification();
                }
            }
        }

        public synchronized void restart() {
            if (pause) {
                pause = false;
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    updateNotification(music);
                }
            }
        }

        private synchronized MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }

        private synchronized void setupMediaPlayer() throws IOException {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogMgr.debug("Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
                    // Returning false makes MediaPlayer call the completion listener after the
                    // error, so a failed track still moves the playlist on.
                    if (what != MEDIA_ERROR_NOT_PREPARED) {
                        music.setStatus(Music.Status.INVALID);
                    }
                    return false;// Error not handled
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    LogMgr.debug("called.");
                    // Example: with three entries and current at 1, the player advances to index
                    // 2; at index 2 the notification is removed and the playlist ends.
                    if (current < playList.size() - 1) {
                        next();
                    }
                    else {
                        stopNotification();
                        completed();
                    }
                }
            });

            // localFile is set by the entry's doPrepare, which has finished because doPrepare here
            // waited for READY.
            mediaPlayer.setDataSource(music.localFile.toString());
            mediaPlayer.prepare();
        }

        private synchronized void releaseMediaPlayer() {
            if (seekBarUpdateTimer != null) {
                seekBarUpdateTimer.cancel();
                seekBarUpdateTimer = null;
            }

            if (mediaPlayer != null) {
                // The notification is removed only while the player is still playing; a paused
                // player's notification was already removed by pause.
                if (mediaPlayer.isPlaying()) {
                    stopNotification();
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                // Clearing the field lets the timer task and getMediaPlayer see that no player
                // remains.
                mediaPlayer = null;
            }
        }

        private class SeekBarUpdateTask extends TimerTask {
            public void run() {
                // Uses the play thread's lock, so releaseMediaPlayer cannot release the player
                // between the null check and the position reads.
                synchronized (PlayMusicThread.this) {
                    if (PlayMusicThread.this.mediaPlayer != null) {
                        final int currentPosition = PlayMusicThread.this.mediaPlayer
                                .getCurrentPosition();
                        final int duration = PlayMusicThread.this.mediaPlayer.getDuration();

                        if (listener != null) {
                            listener.playing(PlayMusicThread.this.music, currentPosition, duration);
                        }
                    }
                }
            }
        }
    }
}
