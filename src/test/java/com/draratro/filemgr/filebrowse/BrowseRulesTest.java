/*
 * Runs under Robolectric against real FileInfo lists and files in a temporary folder. It covers
 * FileSort orders, the extension database's search lists and icons, FileCopy's numbering of
 * clashing names and its quiet end on cancel, CopyService replacing its timer, and the relative
 * path of a volume's root document.
 */
package com.draratro.filemgr.filebrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.Intent;

import com.draratro.filemgr.R;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.PhoneStorage;

/** The rules the browser's lists, views and copies rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets only the name, folder flag and date; every other field keeps its default.
     */
    static FileInfo info(String name, boolean dir, long date) {
        FileInfo f = new FileInfo();
        f.fileName = name;
        f.isDirectory = dir;
        f.lastUpdateDate = date;
        return f;
    }

    static List<String> sorted(List<FileInfo> list, int order) {
        // The order lives in FileSort's static state, so each call sets it before sorting; sort
        // reorders the list in place, and the names are read back from that list.
        FileSort.setSortOrder(order, true);
        FileSort.sort(list, true);
        List<String> names = new ArrayList<>();
        for (FileInfo f : list) {
            names.add(f.fileName);
        }
        return names;
    }

    @Test
    public void sortIgnoresCaseAndOrdersEqualExtensionsByName() {
        List<FileInfo> list = new ArrayList<>(Arrays.asList(info("b.TXT", false, 2),
                info("a.txt", false, 3), info("C.jpg", false, 1), info("z", true, 0), info("Y", true, 5)));
        // Folders lead in every order; "Y" before "z" and "a.txt" before "b.TXT" show that names
        // compare without case.
        assertEquals(Arrays.asList("Y", "z", "a.txt", "b.TXT", "C.jpg"), sorted(list, FileSort.SORT_NAME_ASC));
        // jpg sorts before txt, and the two txt files, whose extensions differ only in case, fall
        // back to name order.
        assertEquals(Arrays.asList("Y", "z", "C.jpg", "a.txt", "b.TXT"), sorted(list, FileSort.SORT_EXTENSION_ASC));
        // Descending reverses the folders, the extensions and the name order within an equal
        // extension, so b.TXT comes before a.txt.
        assertEquals(Arrays.asList("z", "Y", "b.TXT", "a.txt", "C.jpg"), sorted(list, FileSort.SORT_EXTENSION_DESC));
    }

    @Test
    public void extensionDatabaseGivesTheSortedListsTheViewsSearchBy() {
        // The keyword for view 0 joins its extensions as *.ext in alphabetical order with no
        // separator.
        assertEquals("*.bmp*.gif*.jpeg*.jpg*.png", ExtensionUtils.getKeywordForSearch(app, 0));
        assertEquals(Arrays.asList("aac", "aiff", "m4a", "mp3", "ogg", "wav"),
                Arrays.asList(ExtensionUtils.getExtensions(app, 2, false)));
        assertEquals(R.drawable.img_defaultdoc, ExtensionUtils.getResourceId("Manual.PDF"));
        // An extension with no database row gives the unsupported icon, and the upper-case PDF
        // still finds its row.
        assertEquals(R.drawable.img_unsupported, ExtensionUtils.getResourceId("archive.zip"));
    }

    @Test
    public void copyNamesAClashWithTheFirstFreeNumber() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        new File(src, "Photos").mkdir();
        new File(dst, "Photos").mkdir();
        // dst already holds a.txt and a (1).txt, so the copied a.txt has to take a (2).txt, the
        // first free number.
        for (String name : new String[] {"src/a.txt", "src/Photos/b.jpg", "dst/a.txt", "dst/a (1).txt"}) {
            Files.write(tmp.getRoot().toPath().resolve(name), name.getBytes());
        }
        FileCopy copy = FileCopy.createInstance(app, null, 3, 3, null, false, null, null);
        copy.copy(StorageAccess.createFileInfo(new File(src, "a.txt"), null, null, true), dst.getPath(), false);
        copy.copy(StorageAccess.createFileInfo(new File(src, "Photos"), null, null, true), dst.getPath(), false);
        assertEquals(0, copy.mFailedCount);
        assertEquals("src/a.txt", new String(Files.readAllBytes(new File(dst, "a (2).txt").toPath())));
        // The clashing folder is renamed as a whole, and its files are copied under the new name.
        assertEquals("src/Photos/b.jpg", new String(Files.readAllBytes(new File(dst, "Photos (1)/b.jpg").toPath())));

        // A name without a dot takes the number at its end, whatever dots its folder has.
        File dotted = new File(dst, "v1.2");
        dotted.mkdir();
        Files.write(new File(src, "README").toPath(), "src".getBytes());
        Files.write(new File(dotted, "README").toPath(), "dst".getBytes());
        copy = FileCopy.createInstance(app, null, 3, 3, null, false, null, null);
        copy.copy(StorageAccess.createFileInfo(new File(src, "README"), null, null, true), dotted.getPath(), false);
        assertEquals("src", new String(Files.readAllBytes(new File(dotted, "README (1)").toPath())));
    }

    @Test
    public void aCancelWhileATransferWaitsEndsTheCopyQuietly() throws Exception {
        // a device copy that doesn't end until it is cancelled
        WebApiClient waiting = new WebApiClient(app, "127.0.0.1") {
            @Override
            public FutureTask<Void> copy(FileInfo file, int storage, String path) {
                // This future is never run, so its get blocks until cancel and then throws
                // CancellationException.
                return new FutureTask<Void>(() -> null);
            }
        };
        FileCopy copy = FileCopy.createInstance(app, waiting, 0, 1, null, false, null, null);
        copy.mDestinationPathList = new ArrayList<>();
        FileInfo file = info("a.txt", false, 0);
        file.filePath = "/a.txt";
        new Thread(() -> {
            // Spins until FileCopy has stored the future it waits on, so the cancel lands during
            // the wait and not before the copy starts.
            while (copy.mFuture == null) {
                Thread.yield();
            }
            copy.cancel();
        }).start();
        copy.copy(file, "/", false);
        // A copy cancelled this way counts no failure.
        assertEquals(0, copy.mFailedCount);
    }

    @Test
    public void aSecondCopyStopsTheFirstsNoticeTimer() throws Exception {
        Intent intent = new Intent(app, CopyService.class).putExtra("sourceStorage", 3)
                .putExtra("destinationStorage", 3).putExtra("destinationDirectory", tmp.getRoot().getPath())
                .putExtra("totalFileCount", 1);
        ServiceController<CopyService> service = Robolectric.buildService(CopyService.class).create();
        // both starts come before the first copy's end reaches the main thread
        CopyDataAccess.getInstance().setFileInfos(new ArrayList<FileInfo>());
        service.get().onStartCommand(intent, 0, 1);
        // The first start's timer is kept so the test can check that the second start cancelled
        // it.
        Timer first = service.get().timer;
        CopyDataAccess.getInstance().setFileInfos(new ArrayList<FileInfo>());
        service.get().onStartCommand(intent, 0, 2);
        // a cancelled timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        service.destroy();
    }

    @Test
    public void aVolumesRootDocumentHasTheEmptyRelativePath() {
        PhoneStorage.install();
        // The root document of the primary volume gives the empty string, not a slash.
        assertEquals("", StorageAccess.getRelativePath(app, PhoneStorage.document("primary", "")));
    }
}
