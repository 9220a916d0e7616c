/*
 * Checks the movie player's controls and its streaming of a device movie. Robolectric's
 * ShadowVideoView records the URI it is given, and the test calls its prepared and completion
 * listeners itself. After each test the player is closed and the PwsManager connection is dropped
 * so nothing carries over to the next test.
 */
package com.draratro.filemgr.player.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.player.Open;
import com.draratro.filemgr.player.PlayerUtils;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import standin.Phone;
import standin.PwsStandIn;

/** The movie player as the file browser opens it; Robolectric's VideoView plays what it is told. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        Open.close();
        PwsManager.getInstance().disconnectPws();
    }

    static void tap(View v, float x) {
        // A tap is a down and an up at the same point, 10 px from the top.
        Open.touch(v, new float[] {x, 10}, new float[] {x, 10});
    }

    @Test
    public void playsALocalMovie() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        // The content does not matter, since the VideoView only receives the URI.
        Files.write(new File(movies, "m.mp4").toPath(), new byte[] {0});
        MoviePlayerActivity player = Open.file(3, movies.getPath(), "m.mp4");
        VideoView video = (VideoView) player.findViewById(R.id.videoplayer_videoView);
        ShadowVideoView shadow = shadowOf(video);
        ToggleButton play = (ToggleButton) player.findViewById(R.id.videoplayer_control_play_Button);
        SeekBar seek = (SeekBar) player.findViewById(R.id.videoplayer_control_playback_seekBar);
        TextView now = (TextView) player.findViewById(R.id.videoplayer_control_playback_currentTime_view);
        assertEquals(Uri.fromFile(new File(movies, "m.mp4")).toString(), shadow.getVideoURIString());
        // Play stays disabled until the video reports that it is prepared.
        assertFalse(play.isEnabled());

        // Prepared, it plays from the start.
        shadow.setDuration(120000);
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertTrue(play.isChecked());
        assertEquals("00:02:00", ((TextView) player.findViewById(
                R.id.videoplayer_control_playback_endTime_view)).getText().toString());

        // A tap in the seek bar's middle seeks there.
        tap(seek, seek.getWidth() / 2f);
        int position = video.getCurrentPosition();
        // The position is the length scaled by progress over 10000: a progress of 5000 gives 60000
        // ms. The 50-70 s range allows for where the touch lands.
        assertEquals(120000 * seek.getProgress() / 10000, position);
        assertTrue(position > 50000 && position < 70000);
        // The current-time label is updated later, so it is polled until it shows the seeked
        // position.
        Open.until(() -> now.getText().toString().equals(
                PlayerUtils.toHourMinuteSecondString(position)));

        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());

        // A tap on the screen hides the controls and the action bar, another shows them.
        View controls = player.findViewById(R.id.videoplayer_control_layout);
        // Each tap on the main view toggles the controls and the action bar.
        tap(player.findViewById(R.id.videoplayer_main), 100);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(player.getActionBar().isShowing());
        tap(player.findViewById(R.id.videoplayer_main), 100);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // The end rewinds to the start, paused.
        play.performClick();
        shadow.getOnCompletionListener().onCompletion(null);
        assertFalse(play.isChecked());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(0, seek.getProgress());
        assertEquals("00:00:00", now.getText().toString());
        assertFalse(player.isFinishing());
    }

    @Test
    public void streamsADeviceMovieFromItsDownloadUrl() throws Exception {
        File sd = tmp.newFolder("sd");
        new File(sd, "Video").mkdirs();
        byte[] movie = {1, 2, 3};
        Files.write(new File(sd, "Video/a b.mp4").toPath(), movie);
        PwsStandIn device = new PwsStandIn(sd, null, null, null);
        device.start();
        try {
            Phone.launch();
            MoviePlayerActivity player = Open.file(0, "/Video", "a b.mp4");
            String url = shadowOf((VideoView) player.findViewById(R.id.videoplayer_videoView))
                    .getVideoURIString();
            // The space in the file name appears percent-encoded in the download URL the player is
            // given.
            assertEquals("http://127.0.0.1:55080/download/0/Video/a%20b.mp4", url);
            // Reading the URL over HTTP must return exactly the movie's three bytes.
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(movie, in.readAllBytes());
            }
        } finally {
            device.stop();
        }
    }
}
