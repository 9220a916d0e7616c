/*
 * Exercises the players' menu actions on real files in external storage. Before each test, two
 * photos, a movie and two tracks are written there, and every media source reports 60 s. Each test
 * opens a file through Open, clicks a menu item and answers the dialog it raises through dialog,
 * yes or says. It then polls with Open.until for the background result. After each test the
 * started players, the MusicPlayer singleton and the PwsManager connection are released, because
 * later tests share them.
 */
package com.draratro.filemgr.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayer;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Phone;
import standin.PhoneStorage;
import standin.PwsStandIn;

/** The players' menu: delete, delete through the system picker, copy or move, share, information. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {

    /**
     * The device's sd folder is created here and deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File phone;

    @Before
    public void phone() throws Exception {
        // This must run before getExternalStorageDirectory, since phone is read from it.
        PhoneStorage.install();
        phone = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"DCIM/a.jpg", "DCIM/b.jpg", "Movies/m.mp4", "Music/s.mp3",
                "Music/t.mp3"}) {
            write(new File(phone, name));
        }
        // MediaInfo(60000, 0) gives every source a 60 s length with no preparation delay, so
        // tracks and movies prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void close() {
        Open.close();
        MusicPlayer.getInstance().release();
        PwsManager.getInstance().disconnectPws();
    }

    static void write(File f) throws Exception {
        // Parent folders are made first so nested names such as DCIM/a.jpg can be written.
        f.getParentFile().mkdirs();
        // Each file's content is its own name, so a copy or a download can be checked by reading
        // it back.
        Files.write(f.toPath(), f.getName().getBytes());
    }

    static AlertDialog dialog(Activity a, String tag) throws Exception {
        // Both checks are needed because the fragment is added before its dialog is created.
        // Polling stops only once the dialog exists.
        Open.until(() -> a.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void yes(Activity a, String tag) throws Exception {
        dialog(a, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the button click posted, such as the dismissal and the action it
        // starts, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the message on screen, then presses its OK. */
    static void says(Activity a, int message) throws Exception {
        // Only a showing AlertDialog whose message matches the string resource exactly counts.
        // String.valueOf turns the CharSequence message into a comparable string.
        Open.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && a.getString(message).equals(
                        String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The counter reads as "current / total", for example "1 / 1" once a single photo is left.
     */
    static String numberOf(PhotoViewerActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.fileNumberView)).getText().toString();
    }

    @Test
    public void deleteGoesOnWithTheNextItemOrClosesTheMovie() throws Exception {
        // a.jpg is index 0 of a.jpg and b.jpg. After its deletion the viewer must show b.jpg as
        // the only item.
        PhotoViewerActivity viewer = Open.file(3, phone + "/DCIM", "a.jpg");
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        yes(viewer, "DIALOG_TAG_DELETE");
        Open.until(() -> "1 / 1".equals(numberOf(viewer)));
        assertFalse(new File(phone, "DCIM/a.jpg").exists());
        assertEquals("b.jpg", ((TextView) viewer.findViewById(R.id.titleView)).getText().toString());

        Activity music = Open.file(3, phone + "/Music", "s.mp3");
        shadowOf(music).clickMenuItem(R.id.action_delete);
        yes(music, "DIALOG_TAG_DELETE");
        // Deleting the playing track leaves only t.mp3 in the play list, and playback goes on with
        // it.
        Open.until(() -> MusicPlayer.getInstance().getPlayList().size() == 1
                && MusicPlayer.getInstance().isPlaying());
        assertEquals("t.mp3", MusicPlayer.getInstance().getMusicFromPlayList(0).getFileInfo().fileName);
        assertFalse(new File(phone, "Music/s.mp3").exists());

        MoviePlayerActivity movie = Open.file(3, phone + "/Movies", "m.mp4");
        shadowOf(movie).clickMenuItem(R.id.action_delete);
        yes(movie, "DIALOG_TAG_DELETE");
        // The movie player does not move on after a delete; it closes.
        Open.until(movie::isFinishing);
        assertFalse(new File(phone, "Movies/m.mp4").exists());
    }

    @Test
    public void deletesThroughTheSystemPickerWhereTheVolumeIsNotWritable() throws Exception {
        // Listing the folder as not writable makes the plain delete fail, which leaves only the
        // system picker.
        PhotoViewerActivity viewer = Open.start(Open.browse(3, false, phone + "/DCIM", "a.jpg"));
        ShadowActivity shadow = shadowOf(viewer);
        // A RoboMenu is filled through onCreateOptionsMenu so the picker item's visibility can be
        // read.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_external_delete).isVisible());
        // The plain delete is refused here, and the error message must be shown and dismissed
        // before going on.
        shadow.clickMenuItem(R.id.action_delete);
        says(viewer, R.string.err_cannot_delete_operation);

        // The first time, a notice tells about the picker; then the picker is asked for.
        shadow.clickMenuItem(R.id.action_external_delete);
        yes(viewer, "DIALOG_TAG_PICKERUI_DELETE");
        // The picker request is taken off the started-activity queue, so later calls do not see it
        // again.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // This is the document URI that PhoneStorage gives for DCIM/a.jpg on the primary volume,
        // handed back as if the user had picked it.
        Uri document = PhoneStorage.document("primary", "DCIM/a.jpg");
        // Returning the picked document leads to the normal delete confirmation.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        yes(viewer, "DIALOG_TAG_DELETE");
        Open.until(() -> "1 / 1".equals(numberOf(viewer)));
        assertFalse(new File(phone, "DCIM/a.jpg").exists());
        // Confirming the notice once leaves this preference false.
        assertFalse(PrefAccess.getInstance().getNoCheckPickerUI());
    }

    @Test
    public void copiesOrMovesADevicePhotoToThePhone() throws Exception {
        File sd = tmp.newFolder("sd");
        write(new File(sd, "DCIM/p.jpg"));
        write(new File(sd, "DCIM/q.jpg"));
        // The device is built over the sd folder and stopped in finally, so it never keeps running
        // into the next test.
        PwsStandIn device = new PwsStandIn(sd, null, null, null);
        device.start();
        try {
            Phone.launch();
            // Storage type 0 takes a path relative to the device root, unlike the absolute phone
            // paths used with type 3.
            PhotoViewerActivity viewer = Open.file(0, "/DCIM", "p.jpg");
            shadowOf(viewer).clickMenuItem(R.id.action_copy);
            AlertDialog copy = dialog(viewer, "DIALOG_TAG_COPY");
            Spinner devices = (Spinner) copy.findViewById(R.id.device_spinner);
            // The device list is filled in the background, so the spinner has no adapter at first.
            Open.until(() -> devices.getAdapter() != null);
            for (int i = 0; i < devices.getCount(); i++) {
                // The entry whose storageType is 3 is chosen, the same type the phone files are
                // opened with in the other tests.
                if (((SpinnerItem) devices.getItemAtPosition(i)).storageType == 3) {
                    devices.setSelection(i);
                }
            }
            ((CheckBox) copy.findViewById(R.id.move_check)).setChecked(true);
            copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Moving p.jpg away leaves only q.jpg in the viewer, so the counter drops to "1 / 1".
            Open.until(() -> "1 / 1".equals(numberOf(viewer)));
            assertFalse(new File(sd, "DCIM/p.jpg").exists());
            // The copy may land in any subfolder of FileManager, so the whole tree is walked.
            // Exactly one p.jpg must be found, and the try closes the walk's stream.
            try (Stream<Path> copied = Files.walk(new File(phone, "FileManager").toPath())) {
                assertEquals(1, copied.filter(f -> f.endsWith("p.jpg")).count());
            }
        } finally {
            device.stop();
        }
    }

    @Test
    public void sharesTheFileOrSaysTheDeviceIsGone() throws Exception {
        // A photo can be shared once it is ready.
        PhotoViewerActivity viewer = Open.file(3, phone + "/DCIM", "b.jpg");
        // A one-element array lets the lambdas store the intent they find.
        Intent[] chooser = new Intent[1];
        // Share is clicked again on each round, because the photo can only be shared once it is
        // ready. getNextStartedActivity takes the intent off the queue, so each call sees a new
        // start.
        Open.until(() -> {
            shadowOf(viewer).clickMenuItem(R.id.action_share);
            return (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null;
        });
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // A phone photo is shared straight from its own file, with no copy made.
        assertEquals(Uri.fromFile(new File(phone, "DCIM/b.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A device movie is downloaded first; with the device gone, the screen says so and stays.
        File sd = tmp.newFolder("sd");
        write(new File(sd, "Video/v.mp4"));
        PwsStandIn device = new PwsStandIn(sd, null, null, null);
        device.start();
        try {
            Phone.launch();
            MoviePlayerActivity movie = Open.file(0, "/Video", "v.mp4");
            shadowOf(movie).clickMenuItem(R.id.action_share);
            // The device movie is downloaded first, so the chooser only appears once that has
            // finished.
            Open.until(() -> (chooser[0] = shadowOf(movie).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("video/mp4", send.getType());
            Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared file holds "v.mp4" because write stores each file's name as its content,
            // which shows the download is complete.
            assertEquals("v.mp4", Files.readString(new File(file.getPath()).toPath()));
            // The first player is closed so that only the reopened one is live.
            Open.close();

            MoviePlayerActivity again = Open.file(0, "/Video", "v.mp4");
            // The device is stopped before sharing, so the download cannot connect and the error
            // path runs.
            device.stop();
            shadowOf(again).clickMenuItem(R.id.action_share);
            says(again, R.string.err_not_connect_network);
            assertFalse(again.isFinishing());
        } finally {
            device.stop();
        }
    }

    @Test
    public void showsTheFilesInformationWithoutRename() throws Exception {
        PhotoViewerActivity viewer = Open.file(3, phone + "/DCIM", "b.jpg");
        shadowOf(viewer).clickMenuItem(R.id.action_information);
        AlertDialog info = dialog(viewer, "info");
        assertEquals("b.jpg", ((TextView) info.findViewById(R.id.fileNameText)).getText().toString());
        // The players' information dialog shows the name but hides the rename button.
        assertEquals(View.GONE, info.findViewById(R.id.renameButton).getVisibility());
    }
}
