/*
 * Checks ExtensionDbClient against the database it builds from the application Context. A file
 * name's extension is looked up without regard to case and gives the MIME type, content type, exec
 * package and cache flag of its row. An unlisted extension, or a name with no extension, gives
 * null.
 */
package com.draratro.filemgr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable.ExtensionDbInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtensionDbClientTest {

    @Test
    public void answersForAFileNameFromTheSeededDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Fails first if the resources are not this app's, before the database is read.
        assertEquals("File Manager", context.getString(R.string.app_name));
        ExtensionDbClient client = ExtensionDbClient.getInstance();
        client.setup(context);

        ExtensionDbInfo jpeg = client.getExtDbInfo("Holiday.JPG");
        assertEquals("image/jpeg", jpeg.mimeType);
        assertEquals(MimeTypeInfo.CONTENT_TYPE_IMAGE, jpeg.contentType);
        assertEquals("com.draratro.filemgr", jpeg.execPkg);

        ExtensionDbInfo pdf = client.getExtDbInfo("manual.pdf");
        assertNull(pdf.execPkg);
        assertEquals(CoreDbHelper.FileExtensionTable.CACHE_YES, pdf.isCache);

        assertNull(client.getExtDbInfo("archive.zip"));
        assertNull(client.getExtDbInfo("README"));
    }
}
