/*
 * Wraps a device's HTTP command interface in asynchronous calls that list, copy, delete, rename,
 * search, upload and download files, and that read or change system, Wi-Fi and storage settings.
 * Each public method builds a MultipartClient or DownloadClient for one endpoint and wraps the
 * matching package-private inner method in a Callable. It hands that Callable to a ClientTask or
 * DownloadClientTask, starts it on the executor and returns the FutureTask, so the caller can wait
 * for the result. The inner methods follow one order: set the command and values, open, optionally
 * set a read timeout, send, check the HTTP status, read the reply, and pass RESULT to the helper
 * before parsing other fields. Every client shares one HttpClient, which release shuts down.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.setting.FPSettings.StorageInfo;
import com.draratro.filemgr.setting.FPSettings.WifiInfo;
import com.draratro.filemgr.setting.FPSettings.WifiSurveyInfo;
import com.draratro.filemgr.setting.FPSettings.WispInfo;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.webapi.WebApiHelper.ClientTask;
import com.draratro.filemgr.webapi.WebApiHelper.DownloadClientTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;

/**
 * Holds two base URLs built from string resources and a host name, plus the HttpClient, helper and
 * executor used by every request. One instance serves one host until release is called.
 */
public class WebApiClient {

    /**
     * Endpoint suffixes joined straight onto mServerUri with no separator added. A base whose
     * resource ends in a slash, followed by FILE, gives a URL ending in /file.
     */
    public interface UrlPath {
        String NETWORK = "net";
        String SYSTEM = "system";
        String FILE = "file";
        String PROTECTED = "pc";
        String UPLOAD = "upload";
    }

    /**
     * Numeric result codes. No method in this class compares against them; each one hands the raw
     * RESULT string to helper.checkResult instead.
     */
    public interface Result {
        int SUCCESS = 0;
        int INVALID_PARAMETERS = 1;
        int MAXIMUM_REQUESTS = 2;
        int MEDIA_NOT_PRESENT = 3;
        int NOT_ENOUGH_STORAGE_SIZE = 4;
        int MAXIMUM_CONTENT_STORED = 5;
        int NETWORK_ERROR = 6;
        int FILE_EXISTS = 11;
        int FILE_NOT_FOUND = 12;
        int WRITE_PROTECTED = 13;
        int FILE_IO_ERROR = 14;
        int NOT_ENOUGH_BATTERY = 31;
        int FIRMWARE_VERIFY_FAILED = 32;
        int FIRMWARE_VERSION_OLD = 33;
        int UNKNOWN = 255;
    }

    /**
     * Storage selectors sent as STORAGE, STORAGEFROM, STORAGETO or GSTSTOR. Several file commands
     * leave STORAGE out entirely when the type passed is negative, so -1 there means no storage
     * value is sent.
     */
    public interface StorageType {
        int SD = 0; // Storage type(SDCARD)
        int USB = 1; // Storage type(USB)
        int GUEST = 2; // Storage type(GUEST)
    }

    /**
     * Called once for each FLIST_ line of a search reply, on the thread running the search task,
     * as each line is read rather than after the whole reply has arrived.
     */
    public static interface FileSearchListener {
        void findFile(FileInfo fileInfo);
    }

    /**
     * Selectors for setWifiEncryption and setWifiNetworkAddress: 0 picks the OWN* keys and 1 picks
     * the GST* keys. Any other value sends SETWI-FI with neither pair.
     */
    public static int OWNER_NETWORK_MODE = 0;
    public static int GUEST_NETWORK_MODE = 1;

    /**
     * Command endpoint base: the webapi_url resource with $(hostname) substituted. UrlPath
     * suffixes are appended to it for every multipart request.
     */
    String mServerUri;
    /**
     * Download base: the webapi_download_url resource with the same substitution. It is passed to
     * helper.getDownloadUrl and to helper.createFileInfo rather than used as a request URL itself.
     */
    String mDownloadUrl;
    /**
     * Shared by every MultipartClient and DownloadClient this instance creates, so shutting down
     * its connection manager in release affects all of them at once.
     */
    HttpClient httpClient;
    /**
     * Kept so the inner methods, which run on task threads, can read the timeout resources when
     * they need them.
     */
    Context context;

    WebApiHelper helper = new WebApiHelper();
    /**
     * One executor per instance. Every public asynchronous method submits its task here before
     * returning, so the FutureTask it hands back is already scheduled.
     */
    Executor executor = new WebApiHelper.ThreadPerTaskExecutor();

    /**
     * String.replace substitutes every occurrence of the literal $(hostname) token rather than
     * matching a pattern, so a host name containing regex characters is inserted exactly as given.
     */
    public WebApiClient(Context context, String hostname) {
        this.context = context;
        mServerUri = context.getString(R.string.webapi_url);
        mServerUri = mServerUri.replace("$(hostname)", hostname);
        mDownloadUrl = context.getString(R.string.webapi_download_url);
        mDownloadUrl = mDownloadUrl.replace("$(hostname)", hostname);
        LogMgr.debug("url", mServerUri, mDownloadUrl);

        this.httpClient = helper.getDefaultHttpClient(context);
    }

    public WebApiHelper getHelper() {
        return helper;
    }


    /**
     * Returns at once while the listing runs on the executor. The client is built outside the
     * Callable so that the same instance is used by innerGetFileList and is also held by the
     * ClientTask.
     */
    public FutureTask<List<FileInfo>> getFileList(
            final int storageType, final String fldPath) {
        LogMgr.debug("called.", storageType, fldPath);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);
        Callable<List<FileInfo>> caller = new Callable<List<FileInfo>>() {

            @Override
            public List<FileInfo> call() throws Exception {
                return innerGetFileList(
                        client, storageType, fldPath);
            }

        };
        FutureTask<List<FileInfo>> task = new ClientTask<List<FileInfo>>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Sends GETLIST to the file endpoint and turns the numbered FLIST_ entries into FileInfo
     * objects, each given the folder path, storage type and download base. With FCOUNT "2",
     * FLIST_0 and then FLIST_1 are read. If FCOUNT is missing or not a number, Integer.parseInt
     * throws NumberFormatException.
     */
    List<FileInfo> innerGetFileList(
            MultipartClient client, int storageType, String fldPath) throws IOException {
        LogMgr.debug("called.", storageType, fldPath);
        client.setCommand("GETLIST");
        // A negative storageType leaves STORAGE out of the request instead of sending a negative
        // number.
        if (0 <= storageType) {
            client.addValue("STORAGE", String.valueOf(storageType));
        }
        client.addValue("FLDPATH", fldPath);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        // RESULT reaches the helper before FCOUNT is read, so whatever checkResult does for a
        // failure code happens before any list parsing begins.
        helper.checkResult(response.get("RESULT"));

        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        // An empty reply map yields an empty list without reading FCOUNT.
        if ((response != null) && (0 < response.size())) {
            int fCount = Integer.parseInt(response.get("FCOUNT"));
            for (int i = 0; i < fCount; i++) {
                String key = "FLIST_" + i;
                fileInfos.add(helper.createFileInfo(
                        response.get(key), fldPath, storageType, mDownloadUrl));
            }
        }
        return fileInfos;
    }

    /**
     * The source location comes from the FileInfo's storageType and filePath, and the target is
     * given separately. A copy between storages is therefore expressed by differing STORAGEFROM
     * and STORAGETO values.
     */
    public FutureTask<Void> copy(
            final FileInfo sourceFile, final int targetStorage,
            final String targetPath) {
        LogMgr.debug("called.", sourceFile, targetPath);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerCopy(client, sourceFile, targetStorage, targetPath);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerCopy(
            MultipartClient client,
            FileInfo sourceFile, int targetStorage, String targetPath) throws IOException {
        LogMgr.debug("called.", sourceFile, targetPath);
        client.setCommand("COPY");
        client.addValue("STORAGEFROM", String.valueOf(sourceFile.storageType));
        client.addValue("PATHFROM", sourceFile.filePath);
        client.addValue("STORAGETO", String.valueOf(targetStorage));
        client.addValue("PATHTO", targetPath);
        // open comes before setSoTimeout here and in the other timed commands. The timeout is set
        // before send, so it already applies while the reply is awaited.
        client.open();

        // set read timeout
        String timeout = context.getString(R.string.copy_read_timeout);
        client.setSoTimeout(Integer.parseInt(timeout));

        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Same task setup as getFileList; the future yields null because the reply carries nothing
     * besides RESULT.
     */
    public FutureTask<Void> delete(
            final int storageType, final String path) {
        LogMgr.debug("called.", storageType, path);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerDelete(client, storageType, path);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerDelete(
            MultipartClient client, int storageType, String path) throws IOException {
        LogMgr.debug("called.", storageType, path);
        // Sends DELETE with PATH, and with STORAGE only when storageType is not negative. Nothing
        // beyond RESULT is read from the reply.
        client.setCommand("DELETE");
        if (0 <= storageType) {
            client.addValue("STORAGE", String.valueOf(storageType));
        }
        client.addValue("PATH", path);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Schedules a RENAME whose future yields null once RESULT has been checked.
     */
    public FutureTask<Void> rename(
            final int storageType, final String path, final String newName) {
        LogMgr.debug("called.", storageType, path, newName);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerRename(client, storageType, path, newName);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerRename(
            MultipartClient client, int storageType, String path, String newName) throws IOException {
        LogMgr.debug("called.", storageType, path, newName);
        client.setCommand("RENAME");
        if (0 <= storageType) {
            client.addValue("STORAGE", String.valueOf(storageType));
        }
        client.addValue("PATH", path);
        // The new name is sent as FNAME alongside the existing PATH. Both strings are passed
        // through unchanged.
        client.addValue("FNAME", newName);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Schedules a folder creation on the file endpoint, using the same storage rule as the other
     * file commands.
     */
    public FutureTask<Void> createFolder(
            final int storageType, final String fldPath, final String fldName) {
        LogMgr.debug("called.", storageType, fldPath, fldName);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerCreateFolder(client, storageType, fldPath, fldName);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerCreateFolder(
            MultipartClient client, int storageType,
            String fldPath, String fldName) throws IOException {
        LogMgr.debug("called.", storageType, fldPath, fldName);
        // CREATFLD is the exact command string sent. FLDPATH and FLDNAME carry the two arguments
        // unchanged.
        client.setCommand("CREATFLD");
        if (0 <= storageType) {
            client.addValue("STORAGE", String.valueOf(storageType));
        }
        client.addValue("FLDPATH", fldPath);
        client.addValue("FLDNAME", fldName);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Collects every match into a list that the future returns. The list is handed out only after
     * innerFileSearch has returned, so no other thread sees it while it is being filled.
     */
    public FutureTask<List<FileInfo>> fileSearch(
            final int storageType, final String keyword) {
        LogMgr.debug("called.", storageType, keyword);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);

        Callable<List<FileInfo>> caller = new Callable<List<FileInfo>>() {

            @Override
            public List<FileInfo> call() throws Exception {
                final List<FileInfo> fileList = new ArrayList<FileInfo>();
                innerFileSearch(client, storageType, keyword,
                        new FileSearchListener() {

                            @Override
                            public void findFile(FileInfo fileInfo) {
                                fileList.add(fileInfo);
                            }

                        });
                return fileList;
            }

        };

        FutureTask<List<FileInfo>> task = new ClientTask<List<FileInfo>>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Streams each match to the caller's listener as soon as its line is parsed, and the future
     * itself yields null. A null listener is accepted, in which case matches are parsed and then
     * dropped.
     */
    public FutureTask<Void> fileSearch(
            final int storageType, final String keyword,
            final FileSearchListener listener) {
        LogMgr.debug("called.", storageType, keyword, listener);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.FILE);

        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerFileSearch(client, storageType, keyword, listener);
                return null;
            }

        };

        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Unlike the other commands, the reply is read as a stream of lines rather than a response
     * map, so matches reach the listener before the whole reply has arrived. The input stream is
     * closed in finally even when parsing throws.
     */
    void innerFileSearch(
            MultipartClient client, int storageType,
            String keyword, FileSearchListener listener) throws IOException {
        LogMgr.debug("called.", storageType, keyword, listener);
        client.setCommand("FSEARCH");
        if (0 <= storageType) {
            client.addValue("STORAGE", String.valueOf(storageType));
        }
        client.addValue("KEYWORD", keyword);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        InputStream in = client.getInputStream();
        try {
            getFileSearchResponse(in, storageType, listener);
        } finally {
            in.close();
        }
    }

    /**
     * Splits each line at its first ": " into key and value; "FLIST_3: data" gives key FLIST_3 and
     * value data. FLIST_ keys become FileInfo objects through the createFileInfo overload without
     * a folder path, RESULT keys go to checkResult wherever they appear, and other lines are
     * ignored.
     */
    void getFileSearchResponse(
            InputStream in, int storageType,
            FileSearchListener listener) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            LogMgr.trace("line", line);
            // The limit of 2 keeps any later ": " inside the value intact.
            String[] ss = line.split(": ", 2);
            if (ss[0].startsWith("FLIST_")) {
                FileInfo fileInfo = helper.createFileInfo(
                        ss[1], storageType, mDownloadUrl);
                if (listener != null) {
                    listener.findFile(fileInfo);
                }
            } else if (ss[0].startsWith("RESULT")) {
                helper.checkResult(ss[1]);
            }
        }
    }

    /**
     * The URL comes from the helper's download URL builder, not from the command endpoint. The
     * task is a DownloadClientTask that holds this DownloadClient.
     */
    public FutureTask<Void> download(final int storageType, final String path,
            final File localFile, final ProgressListener listener) {
        LogMgr.debug("called.", storageType, path, localFile, listener);
        String surl = helper.getDownloadUrl(mDownloadUrl, storageType, path);
        final DownloadClient client = new DownloadClient(httpClient, surl);

        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerDownload(client, storageType, path, localFile, listener);
                return null;
            }

        };

        FutureTask<Void> task = new DownloadClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Streams the body into a .tmp sibling of localFile, sets its timestamp and only then renames
     * it, so localFile is touched solely by that final rename.
     */
    void innerDownload(DownloadClient client,
            int storageType, String path,
            File localFile,
            ProgressListener listener) throws IOException {
        LogMgr.debug("called.", storageType, path, localFile, listener);
        File tmpFile = getTmpFile(localFile);

        client.open();
        // The status is checked on the value connect returned, before the content length or the
        // body is read.
        int responseCode = client.connect();
        helper.checkResponseCode(responseCode);
        long contentLength = client.getContentLength();
        LogMgr.debug("contentLength", contentLength);
        InputStream in = client.getInputStream();
        try {
            innerCopyStream(in, tmpFile, contentLength, listener);
        } catch (IOException e) {
            tmpFile.delete();
            throw e;
        } finally {
            in.close();
        }

        // The server's last-modified time is applied before the rename. Failing to set it is only
        // logged, with existence and access flags at debug level, and the download carries on.
        long lastModified = client.getLastModified();
        if (tmpFile.setLastModified(lastModified) == false) {
            LogMgr.warn("failed set lastModified." + lastModified + ", " + tmpFile);
            LogMgr.debug("",
                    tmpFile.exists(),
                    tmpFile.canRead(),
                    tmpFile.canWrite());
        }


        // File.renameTo reports failure by returning false rather than throwing, so that case is
        // turned into an IOException naming both files.
        if (tmpFile.renameTo(localFile) == false) {
            throw new IOException("failed rename." + tmpFile + ", " + localFile);
        }
    }

    /**
     * Copies in 16 KiB chunks and reports progress before each read. The percent is 100 * pos /
     * contentLength in long arithmetic, so large sizes do not overflow. With contentLength 40000
     * and pos 16384 it reports 40, since 1638400 / 40000 is 40.96 truncated. After the last chunk
     * 100 is reported just before the read that returns -1, and a contentLength of zero or less
     * makes every report 100.
     */
    void innerCopyStream(InputStream in,
            File tmpFile, long contentLength, ProgressListener listener) throws IOException {
        OutputStream out = new FileOutputStream(tmpFile);
        byte[] buf = new byte[16 * 1024];
        try {
            long pos = 0;
            while (true) {
                if (listener != null) {
                    if (0 < contentLength) {
                        listener.progress((int) (100 * pos / contentLength));
                    } else {
                        listener.progress(100);
                    }
                }
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                pos += n;
            }
        } finally {
            // Closing in finally releases the file handle before the caller deletes or renames the
            // temp file.
            out.close();
        }
    }

    /**
     * Names the temp file after the target plus .tmp in the same directory, so photo.jpg becomes
     * photo.jpg.tmp and renameTo moves it within one directory. A target with no parent gives a
     * null parent, which File resolves against the working directory.
     */
    File getTmpFile(File f) {
        String fn = f.getName();
        return new File(f.getParent(), fn + ".tmp");
    }

    /**
     * Variant that writes to a content Uri rather than a File. The Context passed here, not the
     * stored field, opens the output stream.
     */
    public FutureTask<Void> download(final Context context, final int storageType,
            final String path, final Uri uri, final ProgressListener listener) {
        LogMgr.debug("called.", storageType, path, uri, listener);
        String surl = helper.getDownloadUrl(mDownloadUrl, storageType, path);
        final DownloadClient client = new DownloadClient(httpClient, surl);

        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerDownload(context, client, storageType, path, uri, listener);
                return null;
            }

        };

        FutureTask<Void> task = new DownloadClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Writes straight into the Uri target with no temp file, rename or timestamp, so any bytes
     * already written stay there if the transfer fails. The catch only rethrows.
     */
    void innerDownload(Context context, DownloadClient client,
            int storageType, String path,
            Uri uri,
            ProgressListener listener) throws IOException {
        LogMgr.debug("called.", storageType, path, uri, listener);

        client.open();
        int responseCode = client.connect();
        helper.checkResponseCode(responseCode);
        long contentLength = client.getContentLength();
        LogMgr.debug("contentLength", contentLength);
        InputStream in = client.getInputStream();
        try {
            innerCopyStream(context, in, uri, contentLength, listener);
        } catch (IOException e) {
            throw e;
        } finally {
            in.close();
        }
    }

    void innerCopyStream(Context context, InputStream in,
            Uri uri, long contentLength, ProgressListener listener) throws IOException {
        // openOutputStream can return null, and that case becomes an IOException before any bytes
        // are read. The chunking and progress arithmetic below match the File variant.
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("failed openOutputStream.");
        }
        byte[] buf = new byte[16 * 1024];
        try {
            long pos = 0;
            while (true) {
                if (listener != null) {
                    if (0 < contentLength) {
                        listener.progress((int) (100 * pos / contentLength));
                    } else {
                        listener.progress(100);
                    }
                }
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                pos += n;
            }
        } finally {
            out.close();
        }
    }

     /**
      * Returns an unstarted DownloadClient for the storage path without scheduling anything. The
      * caller drives open, connect and reading itself.
      */
     public DownloadClient getDownloader(int storageType, String path) {
         LogMgr.debug("called.", storageType, path);
         String surl = helper.getDownloadUrl(mDownloadUrl, storageType, path);
         return new DownloadClient(httpClient, surl);
     }

    /**
     * Same as above, but for a ready-made URL, which is used verbatim.
     */
    public DownloadClient getDownloader(String url) {
        LogMgr.debug("called.", url);
        return new DownloadClient(httpClient, url);
    }


    /**
     * Targets the upload endpoint rather than the file endpoint. It is the only multipart request
     * here that passes a ProgressListener to send.
     */
    public FutureTask<Void> upload(final File localFile, final int storageType, final String path,
            final ProgressListener listener) {
        LogMgr.debug("called.", localFile, storageType, path, listener);
        final MultipartClient client = new MultipartClient(
                httpClient, mServerUri + UrlPath.UPLOAD);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerUpload(client, localFile, storageType, path, listener);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerUpload(MultipartClient client, File localFile,
            int storageType, String path,
            ProgressListener listener) throws IOException {
        LogMgr.debug("called.", localFile, storageType, path, listener);
        client.setCommand("UPLOAD");
        client.addValue("STORAGE", String.valueOf(storageType));
        client.addValue("PATH", path);
        // LASTMOD carries the local file's modification time in yyyyMMddHHmmss form, the same
        // pattern used for DATETIME. File.lastModified returns 0 for a missing file, and that 0 is
        // still formatted and sent.
        String sdate = DateTool.format("yyyyMMddHHmmss", new Date(localFile.lastModified()));
        client.addValue("LASTMOD", sdate);
        // The file goes in as the FILE part after the text values. The open, timeout and send
        // order then matches innerCopy.
        client.addFile("FILE", localFile);
        client.open();

        // set read timeout
        String timeout = context.getString(R.string.upload_read_timeout);
        client.setSoTimeout(Integer.parseInt(timeout));

        // リクエスト送信
        client.send(listener);
        helper.checkResponseCode(client);

        // レスポンス受信＆解析
        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }


    /**
     * Schedules a GETCONF request on the system endpoint; the future yields a freshly built
     * SystemConfig.
     */
    public FutureTask<FPSettings.SystemConfig> getSystemConfig() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<FPSettings.SystemConfig> caller = new Callable<FPSettings.SystemConfig>() {

            @Override
            public FPSettings.SystemConfig call() throws Exception {
                return innerGetSystemConfig(client);
            }

        };
        FutureTask<FPSettings.SystemConfig> task = new ClientTask<FPSettings.SystemConfig>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Maps reply keys onto a new SystemConfig. A flag is true only for the exact string "1", so a
     * missing key gives false. POFFTIME and BATTERY go through Integer.parseInt, so a missing or
     * non-numeric value throws and no config is returned. DATETIME is parsed with yyyyMMddHHmmss
     * and stored as epoch milliseconds via getTime.
     */
    FPSettings.SystemConfig innerGetSystemConfig(
            MultipartClient client) throws IOException{
        LogMgr.debug("called.");
        client.setCommand("GETCONF");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
        FPSettings.SystemConfig config = new FPSettings.SystemConfig();
        config.deviceName = response.get("DEVNAME");
        config.dateTime = DateTool.parseDate("yyyyMMddHHmmss", response.get("DATETIME")).getTime();
        config.powerOffTime = Integer.parseInt(response.get("POFFTIME"));
        config.dlnaEnabled = "1".equals(response.get("DLNAON"));
        config.nfcEnabled = "1".equals(response.get("NFCON"));
        config.lang = response.get("LANG");
        config.fwVersion = response.get("FIRMVER");
        config.battery = Integer.parseInt(response.get("BATTERY"));
        config.acPower = "1".equals(response.get("ACPOWER"));
        // WISPSSID arrives hex-encoded and is turned back into text by the helper; the other WISP
        // fields are copied as plain strings.
        config.wispSsid = helper.hexString2UtfString(response.get("WISPSSID"));
        config.wispIPAddress = response.get("WISPIPADR");
        config.wispNetmaskAddress = response.get("WISPMASK");
        config.wispGateway = response.get("WISPGW");
        config.wispDnsAddress1 = response.get("WISPNS1");
        config.wispDnsAddress2 = response.get("WISPNS2");

        return config;
    }

    /**
     * Sends SETCONF with DEVNAME as its only value, so no other setting is part of this request.
     */
    public FutureTask<Void> setSystemDeviceName(final String deviceName) {
        LogMgr.debug("called.", deviceName);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetSystemDeviceName(client, deviceName);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerSetSystemDeviceName(MultipartClient client, String deviceName) throws IOException {
        LogMgr.debug("called.", deviceName);
        client.setCommand("SETCONF");
        client.addValue("DEVNAME", deviceName);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setSystemDateTime(final Date datetime) {
        LogMgr.debug("called.", datetime);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetSystemDateTime(client, datetime);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * The date is formatted with yyyyMMddHHmmss, the pattern innerGetSystemConfig uses to parse
     * DATETIME.
     */
    void innerSetSystemDateTime(MultipartClient client, Date datetime) throws IOException {
        LogMgr.debug("called.", datetime);
        client.setCommand("SETCONF");
        String s = DateTool.format("yyyyMMddHHmmss", datetime);
        client.addValue("DATETIME", s);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setDlnaService(final boolean isEnabled) {
        LogMgr.debug("called.", isEnabled);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetDlnaService(client, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * The boolean is sent as "1" or "0", mirroring how DLNAON is read in innerGetSystemConfig.
     */
    void innerSetDlnaService(MultipartClient client, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETCONF");
        if (isEnabled) {
            client.addValue("DLNAON", "1");
        } else {
            client.addValue("DLNAON", "0");
        }
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setPowerOffTimer(final int timer) {
        LogMgr.debug("called.", timer);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetPowerOffTimer(client, timer);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * The timer goes out as its decimal string, and no range is checked here.
     */
    void innerSetPowerOffTimer(MultipartClient client, int timer) throws IOException {
        LogMgr.debug("called.", timer);
        client.setCommand("SETCONF");
        client.addValue("POFFTIME", Integer.toString(timer));
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setNfcService(final boolean isEnabled) {
        LogMgr.debug("called.", isEnabled);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetNfcService(client, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Same "1"/"0" encoding as DLNAON, under the NFCON key.
     */
    void innerSetNfcService(MultipartClient client, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETCONF");
        if (isEnabled) {
            client.addValue("NFCON", "1");
        } else {
            client.addValue("NFCON", "0");
        }
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<WifiInfo> getWifiInfo() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<WifiInfo> caller = new Callable<WifiInfo>() {

            @Override
            public WifiInfo call() throws Exception {
                return innerGetWifiInfo(client);
            }

        };
        FutureTask<WifiInfo> task = new ClientTask<WifiInfo>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * OWNSEC and GSTSEC are required integers that throw NumberFormatException when missing.
     * GSTSTOR is parsed only when present, so otherwise guestStorageType keeps the WifiInfo
     * default. GSTON, WISPON and WISPSRV become true only for "1".
     */
    WifiInfo innerGetWifiInfo(
            MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("GETWI-FI");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
        WifiInfo info = new WifiInfo();
        info.ownerSecurity = Integer.parseInt(response.get("OWNSEC"));
        info.ownerIPAddress = response.get("OWNADR");
        info.guestEnabled = "1".equals(response.get("GSTON"));
        info.guestSecurity = Integer.parseInt(response.get("GSTSEC"));
        info.guestIPAddress = response.get("GSTADR");
        if (response.get("GSTSTOR") != null) {
            info.guestStorageType = Integer.parseInt(response.get("GSTSTOR"));
        }
        info.guestPath = response.get("GSTFLD");
        info.wispEnabled = "1".equals(response.get("WISPON"));
        info.wispAllowAccess = "1".equals(response.get("WISPSRV"));

        return info;
    }

    /**
     * The password goes into the request but is left out of the debug log, which records only the
     * mode and the security type.
     */
    public FutureTask<Void> setWifiEncryption(final int networkMode,
            final String typeSecurity, final String newPassword) {
        LogMgr.debug("called.", networkMode, typeSecurity);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetWifiEncryption(client, networkMode, typeSecurity, newPassword);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Picks the owner or guest key pair by networkMode. A mode that is neither still sends
     * SETWI-FI, just with no values.
     */
    void innerSetWifiEncryption(MultipartClient client, int networkMode,
            String typeSecurity, String newPassword) throws IOException {
        LogMgr.debug("called.", networkMode, typeSecurity);
        client.setCommand("SETWI-FI");
        if (networkMode == OWNER_NETWORK_MODE) {
            client.addValue("OWNSEC", typeSecurity);
            client.addValue("OWNPASS", newPassword);
        } else if (networkMode == GUEST_NETWORK_MODE) {
            client.addValue("GSTSEC", typeSecurity);
            client.addValue("GSTPASS", newPassword);
        }
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setWifiNetworkAddress(final int networkMode,
            final String newIpAddress) {
        LogMgr.debug("called.", networkMode, newIpAddress);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetWifiNetworkAddress(client, networkMode, newIpAddress);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Same mode switch as innerSetWifiEncryption, choosing OWNADR or GSTADR for the address.
     */
    void innerSetWifiNetworkAddress(MultipartClient client, int networkMode,
            String newIpAddress) throws IOException {
        LogMgr.debug("called.", networkMode, newIpAddress);
        client.setCommand("SETWI-FI");
        if (networkMode == OWNER_NETWORK_MODE) {
            client.addValue("OWNADR", newIpAddress);
        } else if (networkMode == GUEST_NETWORK_MODE) {
            client.addValue("GSTADR", newIpAddress);
        }
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Sends the guest on/off flag, storage and folder in one SETWI-FI request. setGuestNetworkMode
     * and setGuestFolder each send only part of these values.
     */
    public FutureTask<Void> setGuestNetworkModeAndFolder(final int storageType,
            final String folderPath, final boolean isEnabled) {
        LogMgr.debug("called.", storageType, folderPath);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetGuestNetworkModeAndFolder(client, storageType,
                        folderPath, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    void innerSetGuestNetworkModeAndFolder(MultipartClient client, int storageType,
            String folderPath, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETWI-FI");
        if (isEnabled) {
            client.addValue("GSTON", "1");
        } else {
            client.addValue("GSTON", "0");
        }
        // GSTSTOR is always added, so unlike the file commands a negative storageType is sent here
        // as it stands.
        client.addValue("GSTSTOR", Integer.toString(storageType));
        client.addValue("GSTFLD", folderPath);

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setGuestNetworkMode(final boolean isEnabled) {
        LogMgr.debug("called.", isEnabled);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetGuestNetworkMode(client, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Sends only GSTON, leaving the guest storage and folder out of the request.
     */
    void innerSetGuestNetworkMode(MultipartClient client, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETWI-FI");
        if (isEnabled) {
            client.addValue("GSTON", "1");
        } else {
            client.addValue("GSTON", "0");
        }

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setGuestFolder(final int storageType,final String folderPath) {
        LogMgr.debug("called.", storageType, folderPath);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);

        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerSetGuestFolder(client, storageType, folderPath);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Sends GSTSTOR and GSTFLD only, with no GSTON value.
     */
    void innerSetGuestFolder(MultipartClient client, int storageType, String folderPath) throws IOException {
        LogMgr.debug("called.", storageType, folderPath);
        client.setCommand("SETWI-FI");
        client.addValue("GSTSTOR", Integer.toString(storageType));
        client.addValue("GSTFLD", folderPath);

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setWispConnection(final boolean isEnabled) {
        LogMgr.debug("called.", isEnabled);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerWispConnection(client, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * WISPON is sent as "1" or "0"; innerGetWifiInfo reads the same key into wispEnabled.
     */
    void innerWispConnection(MultipartClient client, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETWI-FI");
        if (isEnabled) {
            client.addValue("WISPON", "1");
        } else {
            client.addValue("WISPON", "0");
        }

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> setAccessFromWispNetwork(final boolean isEnabled) {
        LogMgr.debug("called.", isEnabled);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerAccessFromWispNetwork(client, isEnabled);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * WISPSRV is sent as "1" or "0"; innerGetWifiInfo reads it back as wispAllowAccess.
     */
    void innerAccessFromWispNetwork(MultipartClient client, boolean isEnabled) throws IOException {
        LogMgr.debug("called.", isEnabled);
        client.setCommand("SETWI-FI");
        if (isEnabled) {
            client.addValue("WISPSRV", "1");
        } else {
            client.addValue("WISPSRV", "0");
        }

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Schedules a GETWISP request; the future yields one WispInfo per record in the reply.
     */
    public FutureTask<FPSettings.WispInfo[]> getWispInfo() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<FPSettings.WispInfo[]> caller = new Callable<FPSettings.WispInfo[]>() {

            @Override
            public FPSettings.WispInfo[] call() throws Exception {
                return innerGetWispInfo(client);
            }

        };
        FutureTask<FPSettings.WispInfo[]> task = new ClientTask<FPSettings.WispInfo[]>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * The array length is the reply's entry count minus one, so every entry other than RESULT
     * counts as a WISP_ record. A reply holding RESULT, WISP_0 and WISP_1 yields two WispInfo
     * objects. Records are fetched by index from WISP_0 upward, so a missing index makes get
     * return null before split is called.
     */
    WispInfo[] innerGetWispInfo(
            MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("GETWISP");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
        WispInfo[] info = new WispInfo[(response.size() - 1)];
        for (int cnt = 0; cnt < response.size() - 1; cnt++) {
            // Each record holds nine pipe-separated fields: static-IP flag, security, address,
            // netmask, gateway, manual-DNS flag, two DNS servers and a hex-encoded SSID. The -1
            // limit keeps trailing empty fields, so "0|A|||||||" still gives nine elements instead
            // of two.
            String[] wispValue = response.get("WISP_" + Integer.toString(cnt)).split("\\|", -1);

            info[cnt] = new WispInfo();
            info[cnt].ipStatic = "1".equals(wispValue[0]);
            info[cnt].security = wispValue[1];
            info[cnt].ipAddress = wispValue[2];
            info[cnt].netmaskAddress = wispValue[3];
            info[cnt].gateway = wispValue[4];
            info[cnt].dnsManual = "1".equals(wispValue[5]);
            info[cnt].dnsAddress1 = wispValue[6];
            info[cnt].dnsAddress2 = wispValue[7];
            info[cnt].ssid = helper.hexString2UtfString(wispValue[8]);
        }
        return info;

    }

    public FutureTask<Void> addWispInfo(final WispInfo wispInfo) {
        LogMgr.debug("called.", wispInfo);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerAddWispInfo(client, wispInfo);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Hex-encodes the SSID before sending, the reverse of how GETWISP and GETCONF SSIDs are
     * decoded. WISPPASS is sent only when security is not exactly "NONE". The address trio is sent
     * only when ipStatic is set and the DNS pair only when dnsManual is set, while each flag
     * itself always goes out as "1" or "0".
     */
    void innerAddWispInfo(MultipartClient client, WispInfo wispInfo) throws IOException {
        LogMgr.debug("called.", wispInfo);
        client.setCommand("ADDWISP");
        client.addValue("WISPSSID", helper.utfString2HexString(wispInfo.ssid));
        // security must not be null, because equals is called on it directly.
        if (!wispInfo.security.equals("NONE")) {
            client.addValue("WISPPASS", wispInfo.password);
        }
        client.addValue("SECURITY", wispInfo.security);
        if (wispInfo.ipStatic == true) {
            client.addValue("WISPIP", "1");
            client.addValue("WISPIPADR", wispInfo.ipAddress);
            client.addValue("WISPMASK", wispInfo.netmaskAddress);
            client.addValue("WISPGW", wispInfo.gateway);
        } else {
            client.addValue("WISPIP", "0");
        }
        if (wispInfo.dnsManual == true) {
            client.addValue("WISPDNS", "1");
            client.addValue("WISPNS1", wispInfo.dnsAddress1);
            client.addValue("WISPNS2", wispInfo.dnsAddress2);
        } else {
            client.addValue("WISPDNS", "0");
        }

        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> delWispInfo(final String ssid) {
        LogMgr.debug("called.", ssid);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerDelWispInfo(client, ssid);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Sends DELWISP with the SSID as its only key, hex-encoded the same way as in
     * innerAddWispInfo.
     */
    void innerDelWispInfo(MultipartClient client, String ssid) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("DELWISP");
        client.addValue("WISPSSID", helper.utfString2HexString(ssid));
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }
        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<WifiSurveyInfo[]> getWifiSurveyInfo() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.NETWORK);
        Callable<FPSettings.WifiSurveyInfo[]> caller = new Callable<FPSettings.WifiSurveyInfo[]>() {

            @Override
            public WifiSurveyInfo[] call() throws Exception {
                return innerGetWifiSurveyInfo(client);
            }

        };
        FutureTask<FPSettings.WifiSurveyInfo[]> task = new ClientTask<FPSettings.WifiSurveyInfo[]>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Sizes the scan result the same way as GETWISP, taking every entry except RESULT as a WINFO_
     * record. The reply is dumped at debug level rather than trace. The client is closed right
     * after the map is fetched, before RESULT is checked.
     */
    WifiSurveyInfo[] innerGetWifiSurveyInfo(
            MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("WIFISCAN");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);
        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isDebugEnabled()) {
            DebugTool.dumpObject(response);
        }
        client.close();

        helper.checkResult(response.get("RESULT"));

        WifiSurveyInfo[] info = new WifiSurveyInfo[(response.size() - 1)];
        for (int cnt = 0; cnt < response.size() - 1; cnt++) {
            // Each record holds eight pipe-separated fields. signal is parsed as an integer and
            // the SSID at index 7 is hex-decoded, while the -1 limit keeps trailing empty fields
            // so the indexes stay in place.
            String[] wifiSurveyValue = response.get("WINFO_" + Integer.toString(cnt)).split("\\|", -1);

            info[cnt] = new WifiSurveyInfo();
            info[cnt].bssid = wifiSurveyValue[0];
            info[cnt].security = wifiSurveyValue[1];
            info[cnt].signal = Integer.parseInt(wifiSurveyValue[2]);
            info[cnt].wmode = wifiSurveyValue[3];
            info[cnt].extch = wifiSurveyValue[4];
            info[cnt].nt = wifiSurveyValue[5];
            info[cnt].channel = wifiSurveyValue[6];
            info[cnt].ssid = helper.hexString2UtfString(wifiSurveyValue[7]);
        }
        return info;
    }

    public FutureTask<Void> resetFactoryDefault() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerResetFactoryDefault(client);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * SYSCTRL takes an ACTION number. This class sends 2 here, 3 for firmware, and 4 and 5 for the
     * two DLNA database requests, each paired with its own extra values.
     */
    void innerResetFactoryDefault(MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("SYSCTRL");
        client.addValue("ACTION", "2");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> updateFW(final File fwFile) {
        LogMgr.debug("called.", fwFile);
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerUpdateFW(client, fwFile);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Attaches the firmware as the FIRMWARE part and applies updatefw_read_timeout between open
     * and send. send gets no listener, so no upload progress is reported.
     */
    void innerUpdateFW(MultipartClient client, File fwFile) throws IOException {
        LogMgr.debug("called.", fwFile);
        client.setCommand("SYSCTRL");
        client.addValue("ACTION", "3");
        client.addFile("FIRMWARE", fwFile);
        client.open();

        // set read timeout
        String timeout = context.getString(R.string.updatefw_read_timeout);
        client.setSoTimeout(Integer.parseInt(timeout));

        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> updateDlnaDb(final String mediaType) {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerUpdateDlnaDb(client, mediaType);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * mediaType is sent unchanged as the STORAGE value, as a string rather than a StorageType
     * number.
     */
    void innerUpdateDlnaDb(MultipartClient client, String mediaType) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("SYSCTRL");
        client.addValue("ACTION", "4");
        client.addValue("STORAGE", mediaType);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    public FutureTask<Void> rebuildDlnaDb(final String mediaType) {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<Void> caller = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                innerRebuildDlnaDb(client, mediaType);
                return null;
            }

        };
        FutureTask<Void> task = new ClientTask<Void>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Same request shape as innerUpdateDlnaDb, with ACTION 5.
     */
    void innerRebuildDlnaDb(MultipartClient client, String mediaType) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("SYSCTRL");
        client.addValue("ACTION", "5");
        client.addValue("STORAGE", mediaType);
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        helper.checkResult(response.get("RESULT"));
    }

    /**
     * Schedules a STORINFO request; the future yields a StorageInfo filled from whichever keys the
     * reply holds.
     */
    public FutureTask<FPSettings.StorageInfo> getStorageInfo() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<FPSettings.StorageInfo> caller = new Callable<FPSettings.StorageInfo>() {

            @Override
            public FPSettings.StorageInfo call() throws Exception {
                return innerGetStorageInfo(client);
            }

        };
        FutureTask<FPSettings.StorageInfo> task = new ClientTask<FPSettings.StorageInfo>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * Every key is optional and parsed only when present, so an absent SD or USB entry leaves that
     * field at its StorageInfo default. Sizes use Long.parseLong, so values above 2147483647 parse
     * without overflow.
     */
    FPSettings.StorageInfo innerGetStorageInfo(MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("STORINFO");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        // The client is closed once the map is in hand, before RESULT is checked and the fields
        // are parsed.
        client.close();
        helper.checkResult(response.get("RESULT"));
        StorageInfo info = new FPSettings.StorageInfo();
        if (response.get("SD_CAPA") != null) {
            info.sdCapability = Long.parseLong(response.get("SD_CAPA"));
        }
        if (response.get("SD_FREE") != null) {
            info.sdFreeCapability = Long.parseLong(response.get("SD_FREE"));
        }
        // The property flags are true only for the exact string "1".
        if (response.get("SD_PROP") != null) {
            info.isSeeQVaultSupportedSd = "1".equals(response.get("SD_PROP"));
        }
        if (response.get("USB_CAPA") != null) {
            info.usbCapability = Long.parseLong(response.get("USB_CAPA"));
        }
        if (response.get("USB_FREE") != null) {
            info.usbFreeCapability = Long.parseLong(response.get("USB_FREE"));
        }
        if (response.get("USB_PROP") != null) {
            info.isSeeQVaultSupportedUsb = "1".equals(response.get("USB_PROP"));
        }
        return info;
    }

    /**
     * Schedules a CRINFO request; the future yields the decoded text.
     */
    public FutureTask<String> getCopyrightInfo() {
        LogMgr.debug("called.");
        final MultipartClient client = new MultipartClient(httpClient, mServerUri + UrlPath.SYSTEM);
        Callable<String> caller = new Callable<String>() {

            @Override
            public String call() throws Exception {
                return innerGetCopyrightInfo(client);
            }

        };
        FutureTask<String> task = new ClientTask<String>(caller, client);
        executor.execute(task);
        return task;
    }

    /**
     * CRINFO holds Base64 text without line wrapping. The decoded bytes become a String in the
     * platform default charset, which is UTF-8 on Android.
     */
    String innerGetCopyrightInfo(MultipartClient client) throws IOException {
        LogMgr.debug("called.");
        client.setCommand("CRINFO");
        client.open();
        client.send(null);
        helper.checkResponseCode(client);

        Map<String, String> response = client.getResponseMap();
        if (LogMgr.isTraceEnabled()) {
            DebugTool.dumpObject(response);
        }

        client.close();
        helper.checkResult(response.get("RESULT"));
        String infoBase64 = response.get("CRINFO");
        return new String(Base64.decode(infoBase64, Base64.NO_WRAP));
    }

    /**
     * Shuts down the connection manager of the HttpClient that every client from this instance
     * shares. Tasks still running, or started afterwards, then have no working connections, so
     * this should follow the last request.
     */
    public void release() {
        LogMgr.debug("called.");
        httpClient.getConnectionManager().shutdown();
    }

}
