// Stand-in for the phone's storage providers under Robolectric: the media index (MediaStore,
// authority "media") over the phone's storage folder, and the external storage documents provider
// whose documents the system picker hands out.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PhoneStorage extends ContentProvider {

    public static final String DOCUMENTS = "com.android.externalstorage.documents";

    /** The documents provider's volumes by the name its document ids start with. */
    public static final Map<String, File> VOLUMES = new HashMap<>();

    /**
     * Installs both providers, the documents one known to the package manager as a documents
     * provider, as on a phone; "primary" is the phone's storage.
     */
    public static void install() {
        VOLUMES.clear();
        VOLUMES.put("primary", Environment.getExternalStorageDirectory());
        Robolectric.setupContentProvider(PhoneStorage.class, "media");
        Robolectric.setupContentProvider(PhoneStorage.class, DOCUMENTS);
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo documents = new ProviderInfo();
        documents.packageName = app.getPackageName();
        documents.name = PhoneStorage.class.getName();
        documents.authority = DOCUMENTS;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(documents);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(app, PhoneStorage.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The picker's document for a file: "volume:path within it". */
    public static Uri document(String volume, String path) {
        return DocumentsContract.buildDocumentUri(DOCUMENTS, volume + ":" + path);
    }

    /** The document the picker creates for a file to be written: the resolver opens it. */
    public static Uri create(String volume, String path) {
        Uri document = document(volume, path);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStreamSupplier(document, () -> {
                    try {
                        return new FileOutputStream(file(document));
                    } catch (FileNotFoundException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        return document;
    }

    static File file(Uri document) {
        String[] id = DocumentsContract.getDocumentId(document).split(":", 2);
        return new File(VOLUMES.get(id[0]), id[1]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every file of the phone's storage, as the index has scanned them all; internal is empty. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getPathSegments().get(0).equals("internal")) {
            return cursor;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i).toString();
            // a look-up of one file: "_data= 'path'"
            if (selection != null && selection.startsWith("_data")
                    && !selection.contains("'" + path.replace("'", "''") + "'")) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < row.length; c++) {
                // Every column but _id gets the file's path, so a name, size or MIME type column
                // also holds the path, unlike MediaStore; ids are positions in the walk, so they
                // can change when files are added.
                row[c] = projection[c].equals("_id") ? (Object) (i + 1L) : path;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The documents provider's delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
        // Only android:deleteDocument is answered; any other call method, such as a rename or copy
        // the real documents provider handles, throws here.
        if (!method.equals("android:deleteDocument") || !file(document).delete()) {
            throw new IllegalStateException(method + " " + document);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Removes nothing and always reports 0 rows, unlike MediaStore's delete.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the documents provider gives each document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Creates nothing and returns null, while MediaStore returns the new item's uri.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and always reports 0 rows.
        return 0;
    }
}
