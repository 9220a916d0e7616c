package com.draratro.filemgr.filebrowse.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A user's hands on the file browser, under Robolectric. */
class Ui {

    /** Runs the main looper until cond holds, while the app's background threads work. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the tasks that show a progress dialog, so none ends in the next test. */
    static void settle() throws InterruptedException {
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && (d instanceof ProgressDialog || d.getClass() == Dialog.class)));
    }

    /** FileBrowseActivity as StartUpActivity starts it, once its storage list is read. */
    static FileBrowseActivity home() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowseActivity.class)
                .putExtra("isStartUSB", false);
        FileBrowseActivity a = Robolectric.buildActivity(FileBrowseActivity.class, intent).setup().get();
        until(() -> a.findViewById(R.id.storage_spinner) == null
                || ((AdapterView<?>) a.findViewById(R.id.storage_spinner)).getCount() > 0);
        return a;
    }

    /** Taps a home tile (0 photos, 1 videos, 2 music, 3 documents, 4 folders); the list shown. */
    static BrowseFragment tile(Activity a, int position) throws Exception {
        settle();
        until(() -> a.findViewById(R.id.contents_type_grid) != null);
        GridView tiles = (GridView) a.findViewById(R.id.contents_type_grid);
        return load(a, () -> tiles.performItemClick(null, position, position));
    }

    /** Does what reads a list, and returns the browse screen once it has read it. */
    interface Step {
        void run() throws Exception;
    }

    static BrowseFragment load(Activity a, Step action) throws Exception {
        BrowseFragment before = browse(a);
        Object task = before == null ? null : before.mListTask;
        action.run();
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
        return names(f).indexOf(name);
    }

    /** Taps the row of a file (in selection mode: checks or unchecks it). */
    static void tap(BrowseFragment f, String name) {
        int p = position(f, name);
        f.mListView.performItemClick(null, p, p);
    }

    static void longPress(BrowseFragment f, String name) {
        int p = position(f, name);
        f.mListView.getOnItemLongClickListener().onItemLongClick(f.mListView, null, p, p);
    }

    /** Taps an item of the selection mode's menu. */
    static void selectionMenu(FileBrowseActivity a, int id) {
        a.mActionModeSelection.getMenu().performIdentifierAction(id, 0);
    }

    /** The dialog fragment shown under tag. */
    static Dialog dialog(Activity a, String tag) throws InterruptedException {
        until(() -> a.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The last alert dialog on screen that says text, as its message or title. */
    static AlertDialog alert(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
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

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of a dialog. */
    static void press(Dialog d, int which) throws InterruptedException {
        ((AlertDialog) d).getButton(which).performClick();
        until(() -> !d.isShowing());
    }

    static void ok(String text) throws InterruptedException {
        press(alert(text), DialogInterface.BUTTON_POSITIVE);
    }
}
