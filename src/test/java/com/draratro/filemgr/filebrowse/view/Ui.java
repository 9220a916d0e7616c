/*
 * Test helpers that act as a user of the file browser under Robolectric: they tap rows, tiles,
 * menus and dialog buttons, then wait until the app's reaction is visible. Nearly every helper
 * ends in until(), which alternates idling the main looper with short sleeps so the app's
 * background tasks can finish and post back. load() and tile() detect a fresh list read by
 * comparing the browse fragment and its list task before and after an action. shown(), alert() and
 * started() poll for a dialog or an intent to appear. copyService() and copied() start CopyService
 * the way Android would, since Robolectric only records started services.
 */
package com.draratro.filemgr.filebrowse.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.filebrowse.CopyService;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A user's hands on the file browser, under Robolectric. */
class Ui {

    /**
     * An action that may throw, run by load().
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the main looper until cond holds, while the app's background threads work. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // Fails after 2000 rounds, each idling the looper and then sleeping 10 ms, so a wait
        // allows at least about 20 seconds.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits out the tasks that show a progress dialog (a user can't tap past one). */
    static void settle() throws InterruptedException {
        // Besides ProgressDialog only exact Dialog instances count, so alerts and other Dialog
        // subclasses on screen don't hold the wait.
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && (d instanceof ProgressDialog || d.getClass() == Dialog.class)));
    }

    /** FileBrowseActivity as StartUpActivity starts it, once its storage list is read. */
    static FileBrowseActivity home() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowseActivity.class)
                .putExtra("isStartUSB", false);
        // setup() runs create, start and resume; settle() then waits out the progress dialog shown
        // while storages are read.
        FileBrowseActivity a = Robolectric.buildActivity(FileBrowseActivity.class, intent).setup().get();
        settle();
        return a;
    }

    static void back(Activity a) {
        // Calls onKeyDown directly, so the activity's own back handling runs without a key
        // dispatch.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void menu(Activity a, int id) {
        // Clicks the item through Robolectric's shadow, which calls the activity's menu handler.
        shadowOf(a).clickMenuItem(id);
    }

    /** Taps a home tile (0 photos, 1 videos, 2 music, 3 documents, 4 folders); the list shown. */
    static BrowseFragment tile(Activity a, int position) throws Exception {
        // A progress dialog may still be up from the last screen, and the grid is there only once
        // home shows.
        settle();
        until(() -> a.findViewById(R.id.contents_type_grid) != null);
        GridView tiles = (GridView) a.findViewById(R.id.contents_type_grid);
        return load(a, () -> tiles.performItemClick(null, position, position));
    }

    /** Does what reads a list, and returns the browse screen once it has read it. */
    static BrowseFragment load(Activity a, Step action) throws Exception {
        // Remembers the current fragment and its list task so a new read can be told from the old
        // one.
        BrowseFragment before = browse(a);
        Object task = before == null ? null : before.mListTask;
        action.run();
        // Done when the fragment or its task differs from before and the progress view is gone; an
        // action that starts no new read times out here.
        until(() -> browse(a) != null && browse(a).mListTask != null
                && (browse(a) != before || browse(a).mListTask != task)
                && browse(a).mProgress.getVisibility() == View.GONE);
        return browse(a);
    }

    static BrowseFragment browse(Activity a) {
        return (BrowseFragment) a.getFragmentManager()
                .findFragmentByTag(FileBrowseActivity.BROWSE_FRAGMENT_TAG);
    }

    static List<String> names(BrowseFragment f) {
        return names(f.mFileInfos);
    }

    static List<String> names(List<FileInfo> infos) {
        List<String> names = new ArrayList<>();
        for (FileInfo info : infos) {
            names.add(info.fileName);
        }
        return names;
    }

    static int position(BrowseFragment f, String name) {
        // -1 when the name isn't listed.
        return names(f).indexOf(name);
    }

    /** Taps the row of a file (in selection mode: checks or unchecks it). */
    static void tap(BrowseFragment f, String name) {
        int p = position(f, name);
        // Passes no view; the position and id are both p.
        f.mListView.performItemClick(null, p, p);
    }

    static void longPress(BrowseFragment f, String name) {
        int p = position(f, name);
        // Calls the list's long-click listener itself with position and id p.
        f.mListView.getOnItemLongClickListener().onItemLongClick(f.mListView, null, p, p);
    }

    /** Picks the first item of a spinner that matches. */
    static void pick(AdapterView<?> spinner, Predicate<Object> item) {
        // Leaves the spinner as it was when nothing matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.test(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /** Taps an item of the selection mode's menu. */
    static void selectionMenu(FileBrowseActivity a, int id) {
        // Runs the item on the action mode's menu as a tap on it would.
        a.mActionModeSelection.getMenu().performIdentifierAction(id, 0);
    }

    /** The dialog fragment shown under tag, once its dialog is there. */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T shown(Activity a, String tag) throws InterruptedException {
        // Both the fragment and its dialog must exist, since a dialog fragment makes its dialog
        // only after it is added.
        until(() -> a.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        // Unchecked cast: the caller names the fragment type expected under tag.
        return (T) a.getFragmentManager().findFragmentByTag(tag);
    }

    static Dialog dialog(Activity a, String tag) throws InterruptedException {
        return shown(a, tag).getDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The last alert dialog on screen that says text, as its message or title. */
    static AlertDialog alert(String text) throws InterruptedException {
        // A one-element array, since the lambda can't assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Keeps overwriting found[0], so the last matching dialog wins; String.valueOf
                // turns a missing message or title into "null".
                if (d instanceof AlertDialog && d.isShowing()
                        && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
                        || text.equals(String.valueOf(shadowOf(d).getTitle())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of a dialog, which then closes. */
    static void press(Dialog d, int which) throws InterruptedException {
        ((AlertDialog) d).getButton(which).performClick();
        // Waits for the dialog to close so a following step doesn't find it still showing.
        until(() -> !d.isShowing());
    }

    static void yes(Dialog d) throws InterruptedException {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void ok(String text) throws InterruptedException {
        // Finds the alert that says text and presses its positive button.
        yes(alert(text));
    }

    /** The activity the app asked Android for last. */
    static Intent started(Activity a) throws InterruptedException {
        Intent[] i = new Intent[1];
        // getNextStartedActivity hands out each recorded intent only once, so a later call won't
        // return this one again.
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Opens the copy dialog for the selection, once it lists the destinations. */
    static CopyConfirmationFragment copyDialog(FileBrowseActivity a) throws Exception {
        selectionMenu(a, R.id.action_copy);
        CopyConfirmationFragment copy = shown(a, "DIALOG_TAG_COPY");
        // The folder spinner gets its adapter once the destinations are listed.
        until(() -> copy.mFolderSpinner.getAdapter() != null);
        return copy;
    }

    /** The folder picker opened from the copy dialog, once it lists a folder. */
    static PickDirectoryFragment pickFolder(Activity a, CopyConfirmationFragment copy)
            throws Exception {
        // Selecting item 1 of the folder spinner opens the folder picker.
        copy.mFolderSpinner.setSelection(1);
        PickDirectoryFragment pick = shown(a, "DIALOG_TAG_PICKDIR");
        // Waits for the picker's first folder list to be read.
        until(() -> pick.mProgress.getVisibility() == View.GONE);
        return pick;
    }

    /** Opens a folder of the folder picker. */
    static void open(PickDirectoryFragment pick, String name) throws Exception {
        int p = names(pick.mFileInfos).indexOf(name);
        pick.mListView.performItemClick(null, p, p);
        // Done once the picker's path ends in the opened folder and its list has been read.
        until(() -> pick.mCurrentPath.endsWith("/" + name)
                && pick.mProgress.getVisibility() == View.GONE);
    }

    static Notification notice(Activity a) {
        // Null when no copy notice is posted.
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(StatusBarManager.NOTIFICATION_ID_COPY);
    }

    static String notice(Activity a, String extra) {
        Notification n = notice(a);
        // Null when there is no notice or it lacks the extra.
        return n == null || n.extras.getCharSequence(extra) == null ? null
                : n.extras.getCharSequence(extra).toString();
    }

    /** CopyService, as Android starts it for the copy the browser asked for. */
    static CopyService copyService(Activity a) throws Exception {
        Intent[] copy = new Intent[1];
        // Takes the started services in turn and skips any that aren't CopyService; each one taken
        // leaves the recorded queue.
        until(() -> {
            Intent i = shadowOf(a).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(CopyService.class.getName())) {
                copy[0] = i;
            }
            return copy[0] != null;
        });
        // create() and startCommand(0, 1) build the service and deliver the intent with flags 0
        // and start id 1.
        return Robolectric.buildService(CopyService.class, copy[0]).create().startCommand(0, 1).get();
    }

    /** Runs the copy asked for to its end (the last copy's notice swiped away); the notice's title. */
    static String copied(Activity a) throws Exception {
        // Clears an earlier copy's notice first, so the wait below sees only this copy's notice,
        // e.g. on the second pass of copiesIntoTheAutoFoldersRenamingAClash.
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_COPY);
        copyService(a);
        // Waits until the service's notice carries a title.
        until(() -> notice(a, Notification.EXTRA_TITLE) != null);
        return notice(a, Notification.EXTRA_TITLE);
    }
}
