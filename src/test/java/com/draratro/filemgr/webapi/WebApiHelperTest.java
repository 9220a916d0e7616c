/*
 * Checks WebApiHelper's conversions between the device's text replies and the app's values, with
 * no device involved. These cover result codes to exceptions, list and search lines to FileInfo,
 * and text to the hex of its UTF-8 bytes and back.
 */
package com.draratro.filemgr.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.DateTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiHelperTest {

    /**
     * Ends in a slash, so the storage type number is appended directly, as in BASE + "1/...".
     */
    static final String BASE = "http://127.0.0.1:55080/download/";

    final WebApiHelper helper = new WebApiHelper();

    @Test
    public void checkResultPassesZeroAndThrowsTheCodeOtherwise() throws Exception {
        // "0" passes without an exception.
        helper.checkResult("0");
        assertResult(12, "12");
        assertResult(3, "3");
        // A null or non-numeric result is reported as code 255.
        assertResult(255, null);
        assertResult(255, "OK");
    }

    void assertResult(int expected, String result) {
        try {
            helper.checkResult(result);
            fail(result);
        } catch (WebApiException e) {
            assertEquals(expected, e.getResult());
        }
    }

    @Test
    public void createFileInfoReadsListAndSearchEntries() {
        // A list line holds a name, a directory flag, a size, a yyyyMMddHHmmss time and a writable
        // flag, split on "|". The path joins the parent folder and the name, and the URI appends
        // the storage type and the percent-encoded path to the base.
        FileInfo f = helper.createFileInfo("a b.jpg|0|1234|20240102030405|1", "/DCIM", 1, BASE);
        assertEquals("a b.jpg", f.fileName);
        assertEquals("/DCIM/a b.jpg", f.filePath);
        assertFalse(f.isDirectory);
        assertEquals(1234, f.fileSize);
        assertEquals(DateTool.parseDate("yyyyMMddHHmmss", "20240102030405").getTime(), f.lastUpdateDate);
        assertTrue(f.writable);
        assertEquals(1, f.storageType);
        assertEquals(BASE + "1/DCIM/a%20b.jpg", f.fileUri.toString());

        FileInfo root = helper.createFileInfo("Music|1|0|20231231235959|0", "/", 0, BASE);
        // A root parent of "/" does not double the slash.
        assertEquals("/Music", root.filePath);
        assertTrue(root.isDirectory);
        assertFalse(root.writable);

        // A search line takes no parent argument: its first field is the full path, and the name
        // is its last part. A plus sign is encoded as %2B rather than left as it is.
        FileInfo found = helper.createFileInfo("/x/y/b+c.png|0|5|20240102030405|1", 2, BASE);
        assertEquals("b+c.png", found.fileName);
        assertEquals("/x/y/b+c.png", found.filePath);
        assertEquals(BASE + "2/x/y/b%2Bc.png", found.fileUri.toString());
    }

    @Test
    public void hexConversionKeepsUtf8AndNull() {
        // The hex output is upper case, and lower-case input is read as well.
        assertEquals("4D7957694669", helper.utfString2HexString("MyWiFi"));
        assertEquals("MyWiFi", helper.hexString2UtfString("4d7957694669"));
        // The round trip keeps accented and CJK characters, because the hex carries their UTF-8
        // bytes.
        assertEquals("caf\u00e9 \u7121\u7dda", helper.hexString2UtfString(
                helper.utfString2HexString("caf\u00e9 \u7121\u7dda")));
        // null maps to null in both directions.
        assertNull(helper.hexString2UtfString(null));
        assertNull(helper.utfString2HexString(null));
    }
}
