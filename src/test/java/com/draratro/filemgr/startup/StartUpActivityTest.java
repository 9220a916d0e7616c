package com.draratro.filemgr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ActionBar;
import android.widget.GridView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.webapi.PwsManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.PwsStandIn;

/** The app's start, from its launcher intent to the file browser's home. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The connection is the process's, and a test's process goes on. */
    @After
    public void leaveTheHome() {
        PwsManager.getInstance().disconnectPws();
    }

    @Test
    public void startReachesHomeWithTheDevicesTabs() throws Exception {
        PwsStandIn device = new PwsStandIn(tmp.newFolder("sd"), tmp.newFolder("usb"), null, null);
        device.start();
        try {
            ActionBar bar = Phone.launch().getActionBar();
            assertEquals(3, bar.getTabCount());
            assertEquals(FileBrowseActivity.TAB_SD, bar.getTabAt(0).getTag());
            assertEquals(FileBrowseActivity.TAB_USB, bar.getTabAt(1).getTag());
            assertEquals(FileBrowseActivity.TAB_LOCAL, bar.getTabAt(2).getTag());
            assertEquals("PWS", PwsManager.getInstance().getConnectedPws().deviceName);
        } finally {
            device.stop();
        }
    }

    @Test
    public void startWithNoDeviceSkipsToTheLocalHome() throws Exception {
        FileBrowseActivity home = Phone.launch();
        assertNull(PwsManager.getInstance().getConnectedPws());
        assertEquals(0, home.getActionBar().getTabCount());
        GridView tiles = (GridView) home.findViewById(R.id.contents_type_grid);
        assertEquals(5, tiles.getAdapter().getCount());
        assertNotNull(home.findViewById(R.id.storage_spinner));
    }
}
