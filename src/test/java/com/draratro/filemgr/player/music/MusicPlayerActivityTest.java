/*
 * Checks the music player screen, its notification and the MusicPlayer rules beneath it. track
 * writes a file and registers its length and optional tags with Robolectric, and Open.file starts
 * the player on the folder's sorted list. playing, title and shown poll the MusicPlayer singleton,
 * the pager and notification 101 while the looper runs. After each test the activity is closed,
 * the singleton is released and the PwsManager connection is dropped, because later tests reuse
 * them.
 */
package com.draratro.filemgr.player.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.player.Open;
import com.draratro.filemgr.player.PlayerUtils;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Phone;
import standin.PwsStandIn;

/**
 * The music player as the file browser opens it. Robolectric's MediaPlayer plays what it is told
 * (a track's length by its path) on the main looper's clock; its MediaMetadataRetriever reads the
 * tags registered for a path.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the same singleton the activity uses; it is released after each test.
     */
    MusicPlayer music = MusicPlayer.getInstance();
    MusicPlayerActivity player;

    @After
    public void close() {
        Open.close();
        music.release();
        PwsManager.getInstance().disconnectPws();
    }

    static void track(File dir, String name, int ms, String title) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[] {0});
        // The length is registered under the file's path, which must match the path the player
        // hands to MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
        // With no title no tags are registered, so the player falls back to the file name.
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_ALBUM, "Greek");
        }
    }

    /** The media player once the track numbered current sounds. */
    MediaPlayer playing(int current) throws Exception {
        // The wait ends only when the chosen track is current and its MediaPlayer actually sounds,
        // not merely once it has been picked.
        Open.until(() -> music.getCurrent() == current && music.getMediaPlayer() != null
                && music.getMediaPlayer().isPlaying());
        return music.getMediaPlayer();
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The title on the page of the track numbered position. */
    String title(int position) throws Exception {
        ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
        // A page can only be found after layout, and only if the pager has created it.
        Open.until(() -> Open.page(pager, position) != null);
        return text(Open.page(pager, position), R.id.tv_title);
    }

    /** The notification while a track plays. */
    static Notification shown() {
        // This returns null once the notification has been cancelled, which is how pause and stop
        // are checked.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** Its views as the status bar shows them. */
    static View notification() {
        Context app = RuntimeEnvironment.getApplication();
        // The RemoteViews are inflated into a throwaway parent so their views can be read like
        // normal views.
        return shown().contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void playsTheFoldersTracks() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        track(dir, "a.mp3", 1000, "Alpha");
        track(dir, "b.mp3", 600000, "Beta");
        track(dir, "c.mp3", 5000, null);
        // With a.mp3, b.mp3 and c.mp3 sorted, b.mp3 is index 1. Its 600000 ms length leaves room
        // for the seek and the skips.
        player = Open.file(3, dir.getPath(), "b.mp3");
        MediaPlayer mp = playing(1);
        assertEquals("Beta", title(1));
        assertEquals("Band", text(Open.page((ViewPager) player.findViewById(R.id.pager), 1),
                R.id.tv_artist));
        // The action bar shows the album tag.
        assertEquals("Greek", player.getActionBar().getTitle());
        Open.until(() -> shown() != null);
        assertEquals("Beta", text(notification(), R.id.tv_title));

        // A tap in the seek bar's middle seeks there.
        View seek = player.findViewById(R.id.seekbar);
        Open.touch(seek, new float[] {seek.getWidth() / 2f, 10}, new float[] {seek.getWidth() / 2f, 10});
        shadowOf(Looper.getMainLooper()).idle();
        int position = mp.getCurrentPosition();
        // The middle of a 600000 ms track is about 300000 ms, so the bounds allow 50 s either way.
        assertTrue(position > 250000 && position < 350000);
        assertEquals(PlayerUtils.toHourMinuteSecondString(position), text(player.getWindow().getDecorView(), R.id.tv_now_time));

        // Holding next skips forward 5 s at a time until let go.
        View next = player.findViewById(R.id.button_next);
        // A long click starts repeated 5 s skips, which the test stops below with a hand-made
        // ACTION_UP.
        next.performLongClick();
        Open.until(() -> mp.getCurrentPosition() >= position + 5000);
        long t = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        int held = mp.getCurrentPosition();
        // This wait is in real time. An unchanged position shows that no more skips came after the
        // release.
        Thread.sleep(700);
        assertEquals(held, mp.getCurrentPosition());

        ToggleButton play = (ToggleButton) player.findViewById(R.id.button_play);
        play.performClick();
        assertFalse(mp.isPlaying());
        // Pausing removes the notification, and playing again must bring playback back at track 1.
        Open.until(() -> shown() == null);
        play.performClick();
        playing(1);

        // Paging to the last track plays it; its title is its name, as it has no tags; at its end
        // the list stops at its start.
        Open.swipeLeft((ViewPager) player.findViewById(R.id.pager));
        playing(2);
        assertEquals("c.mp3", title(2));
        // Five seconds reaches the end of c.mp3. As the last track, it stops playback and sets the
        // current track back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Open.until(() -> !play.isChecked() && music.getCurrent() == 0);
        assertFalse(music.isPlaying());

        // Played again, the first track ends and the next follows.
        play.performClick();
        playing(0);
        // Two seconds pass the 1000 ms end of a.mp3, so b.mp3 must start next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        playing(1);

        // Left, the player plays on; the notification opens it again, and its Stop stops it.
        Open.close();
        Open.until(() -> shown() != null);
        // The notification's saved intent reopens the player on the track that is still playing.
        player = Open.start(shadowOf(shown().contentIntent).getSavedIntent());
        assertEquals("Beta", title(1));
        notification().findViewById(R.id.b_stop).performClick();
        // Stop must both halt playback and drop the MediaPlayer.
        Open.until(() -> !music.isPlaying() && music.getMediaPlayer() == null);
        Open.until(() -> shown() == null);
    }

    @Test
    public void downloadsADeviceTrackFirst() throws Exception {
        File sd = tmp.newFolder("sd");
        new File(sd, "Music").mkdirs();
        byte[] song = {1, 2, 3};
        Files.write(new File(sd, "Music/r.mp3").toPath(), song);
        // Every source is given 60 s, since the path of the downloaded copy is not known in
        // advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PwsStandIn device = new PwsStandIn(sd, null, null, null);
        device.start();
        try {
            Phone.launch();
            player = Open.file(0, "/Music", "r.mp3");
            playing(0);
            // The track is played from a local copy, which must hold the device file's exact
            // bytes.
            File local = music.getMusicFromPlayList(0).getLocalFile();
            assertArrayEquals(song, Files.readAllBytes(local.toPath()));
            assertEquals("r.mp3", title(0));
            // The file has no tags, so the title stays null and the page shows the file name.
            assertNull(music.getMusicFromPlayList(0).getTitle());
        } finally {
            device.stop();
        }
    }

    /** The rules under the player: next, previous and the list's end. */
    @Test
    public void nextAndPreviousStopAtTheEndsAndTheListsEndCompletesIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A new MusicPlayer is used instead of the singleton, so no activity is involved.
        final MusicPlayer player = new MusicPlayer();
        player.setup(RuntimeEnvironment.getApplication());
        final AtomicInteger completed = new AtomicInteger();
        player.setMusicPlayerListener(new MusicPlayer.MusicPlayerListener() {
            public void completedPlayList() { completed.incrementAndGet(); }
            public void startMusic(Music music, int current) { }
            public void updateMusic(Music music, int current) { }
            public void playing(Music music, int currentPosition, int duration) { }
        });
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            FileInfo fi = new FileInfo();
            fi.fileName = name;
            fi.fileUri = Uri.fromFile(tmp.newFile(name));
            player.addMusicToPlayList(new LocalMusic(fi));
        }
        try {
            // With no track chosen, play starts at the first.
            player.play();
            assertEquals(0, player.getCurrent());
            // prev at the first track stays at 0, and three nexts from 0 stop at the last index,
            // 2.
            player.prev();
            assertEquals(0, player.getCurrent());
            player.next();
            player.next();
            player.next();
            assertEquals(2, player.getCurrent());
            player.prev();
            assertEquals(1, player.getCurrent());

            // A track's end plays the next; the last one's end ends the list, once.
            Open.until(() -> player.getMediaPlayer() != null && player.getMediaPlayer().isPlaying());
            // 1500 ms passes the 1000 ms end of track 1, so track 2 must start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Open.until(() -> player.getCurrent() == 2 && player.getMediaPlayer() != null
                    && player.getMediaPlayer().isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // The end of the last track must call completedPlayList exactly once and leave the
            // current track at -1.
            Open.until(() -> completed.get() == 1);
            assertEquals(-1, player.getCurrent());
            assertFalse(player.isPlaying());

            // Emptied, the list has nothing to play.
            player.release();
            player.play();
            assertFalse(player.isPlaying());
        } finally {
            player.release();
        }
    }
}
