package com.draratro.filemgr.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.player.Open;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nextAndPreviousStopAtTheEndsAndTheListsEndCompletesIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Open.until(() -> player.getCurrent() == 2 && player.getMediaPlayer() != null
                    && player.getMediaPlayer().isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Open.until(() -> completed.get() == 1);
            assertEquals(-1, player.getCurrent());
            assertFalse(player.isPlaying());
        } finally {
            player.release();
        }
    }
}
