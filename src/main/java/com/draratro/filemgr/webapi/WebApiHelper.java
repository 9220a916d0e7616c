/*
 * Stateless helpers shared by the web API code: a pooled plain-HTTP client, checks that turn a
 * non-200 status or a RESULT other than success into exceptions, and parsers that turn a
 * pipe-separated list entry into a FileInfo whose URI is the file's download address. It also
 * holds hex conversions of UTF-8 text and FutureTask subclasses whose cancel also closes their
 * client.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;
import android.net.Uri;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Shared pieces of the web API: the HTTP client, the checks of an answer, the FLIST entry and the
 * download URL.
 */
public class WebApiHelper {

    /** Connections one client keeps to the device, shared by its parallel tasks. */
    static final int MAX_CONNECTIONS = 16;

    /**
     * Pattern of the lastModified field in list entries, given to DateTool.parseDate.
     */
    static final String DATE_FORMAT = "yyyyMMddHHmmss";

    static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * One client for all tasks of a WebApiClient, with connect_timeout and read_timeout (ms).
     * Built with HttpClientBuilder and RequestConfig, plain HTTP only: the device speaks HTTP,
     * and this keeps clear of the org.apache.http.conn.scheme and conn.ssl classes that Android
     * itself carries. A request's own timeout (MultipartClient.setSoTimeout) overrides these.
     */
    public HttpClient getDefaultHttpClient(Context context) {
        int connectTimeout = Integer.parseInt(context.getString(R.string.connect_timeout));
        int readTimeout = Integer.parseInt(context.getString(R.string.read_timeout));
        // Only the http scheme is registered, so the pool has no socket factory for any other
        // scheme.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        // Total and per-route limits are equal because every request goes to the single device
        // host, so that one route may use all 16 connections.
        connManager.setMaxTotal(MAX_CONNECTIONS);
        connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(readTimeout)
                .build();
        return HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(config)
                .build();
    }

    public void checkResponseCode(MultipartClient client) throws IOException {
        int code = client.getResponseCode();
        if (code != 200) {
            throw new IOException("response " + code + " " + client.getResponseMessage());
        }
    }

    public void checkResponseCode(int responseCode) throws IOException {
        if (responseCode != 200) {
            throw new IOException("response " + responseCode);
        }
    }

    /**
     * Passes RESULT 0. Any other code is thrown as WebApiException; a missing RESULT or one that is
     * not a number as Result.UNKNOWN.
     */
    public void checkResult(String result) throws WebApiException {
        // Starting at UNKNOWN lets a null or unparsable RESULT fall through to the throw below.
        int code = WebApiClient.Result.UNKNOWN;
        if (result != null) {
            try {
                code = Integer.parseInt(result);
            } catch (NumberFormatException e) {
                LogMgr.warn("bad result." + result);
            }
        }
        // For example "0" passes, "3" throws WebApiException with result 3, and "ok" is logged and
        // then thrown with Result.UNKNOWN.
        if (code != WebApiClient.Result.SUCCESS) {
            throw new WebApiException(code);
        }
    }

    /**
     * A GETLIST entry, "name|isDirectory|size|lastModified|writable", in the folder fldPath.
     * isDirectory and writable are 1 or 0, size in bytes, lastModified yyyyMMddHHmmss local time.
     */
    public FileInfo createFileInfo(String entry, String fldPath, int storageType, String downloadUrl) {
        String name = entry.substring(0, entry.indexOf('|'));
        // A folder with or without a trailing slash gets one separator: "/DCIM" or "/DCIM/" with
        // the entry "p.jpg|0|..." both give "/DCIM/p.jpg".
        String path = (fldPath.endsWith("/") ? fldPath : fldPath + "/") + name;
        return createFileInfo(entry, path, name, storageType, downloadUrl);
    }

    /**
     * An FSEARCH entry: as a GETLIST entry, with the whole absolute path in place of the name.
     */
    public FileInfo createFileInfo(String entry, int storageType, String downloadUrl) {
        String path = entry.substring(0, entry.indexOf('|'));
        // With no slash in the path, lastIndexOf gives -1 and the name is the whole path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return createFileInfo(entry, path, name, storageType, downloadUrl);
    }

    FileInfo createFileInfo(String entry, String path, String name, int storageType, String downloadUrl) {
        // The -1 limit keeps trailing empty fields, so an entry whose writable field is empty
        // still has index 4. Field 0 was already read by the caller and extra fields are ignored.
        // A shorter entry throws ArrayIndexOutOfBoundsException, and a non-numeric size throws
        // NumberFormatException.
        String[] ss = entry.split("\\|", -1);
        FileInfo fi = new FileInfo();
        fi.fileName = name;
        fi.filePath = path;
        fi.isDirectory = "1".equals(ss[1]);
        fi.fileSize = Long.parseLong(ss[2]);
        fi.lastUpdateDate = DateTool.parseDate(DATE_FORMAT, ss[3]).getTime();
        fi.writable = "1".equals(ss[4]);
        fi.storageType = storageType;
        // Both entry kinds build the URI from the full path, so a file found by search and the
        // same file found by listing get the same download address.
        fi.fileUri = Uri.parse(getDownloadUrl(downloadUrl, storageType, path));
        return fi;
    }

    /**
     * base + storage number + the absolute path with each segment URL-encoded, e.g.
     * http://host:55080/download/0/DCIM/a%20b.jpg.
     */
    public String getDownloadUrl(String baseUrl, int storageType, String path) {
        // Nothing is inserted between the parts, so baseUrl must end where the storage number goes
        // and path must start with a slash.
        return baseUrl + storageType + HttpTool.encodeUrl(path);
    }

    /** Hex of UTF-8 bytes (as the device sends an SSID) to text; null stays null. */
    public String hexString2UtfString(String hex) {
        if (hex == null) {
            return null;
        }
        // The byte count is rounded down, so an odd-length string loses its last digit; a pair
        // that is not hex throws NumberFormatException. "C3A9" gives two bytes and the text é.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, UTF8);
    }

    /** Text to the hex of its UTF-8 bytes; null stays null. */
    public String utfString2HexString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : str.getBytes(UTF8)) {
            // Masking with 0xff turns a negative byte into 0..255, so every byte gives exactly two
            // upper-case digits, the form hexString2UtfString reads back.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A web API call whose cancel also closes its client, which aborts the request in progress.
     */
    public static class ClientTask<V> extends FutureTask<V> {

        final MultipartClient client;

        public ClientTask(Callable<V> callable, MultipartClient client) {
            super(callable);
            this.client = client;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            LogMgr.debug("called.", client);
            // Because the task is marked cancelled before the client closes, FutureTask drops any
            // exception that the close causes in the running call, and get throws
            // CancellationException. The client is closed even when cancel returns false because
            // the task had already finished.
            boolean ret = super.cancel(mayInterruptIfRunning);
            client.close();
            return ret;
        }
    }

    /**
     * A download whose cancel also closes its client, which aborts the transfer in progress.
     */
    public static class DownloadClientTask<V> extends FutureTask<V> {

        final DownloadClient client;

        public DownloadClientTask(Callable<V> callable, DownloadClient client) {
            super(callable);
            this.client = client;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            LogMgr.debug("called.", client);
            // Same order as ClientTask: the future is marked cancelled first, then the client is
            // closed to break a blocked transfer.
            boolean ret = super.cancel(mayInterruptIfRunning);
            client.close();
            return ret;
        }
    }

    /** The one in TaskUtils, under the name the web API's callers use. */
    public static class ThreadPerTaskExecutor extends TaskUtils.ThreadPerTaskExecutor {
    }

}
