/*
 * Static helpers for HTTP transfers: copying streams into files, percent-encoding URL paths,
 * resolving relative links, and running a file download on the shared executor. downloadFile
 * configures a DownloadClient and queues innerDownload, which opens, connects, checks the status
 * and streams the body into the local file.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;
import android.net.Uri;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HttpTool {

	static final int BUF_SIZE = 16 * 1024;
	public static final String ENCODE = "UTF-8";

	/**
	 * Copies through a 16 KB buffer until read returns -1. Neither stream is closed, and pos is
	 * only a running byte count for trace logging.
	 */
	public static void copyStream(final InputStream in,
			final OutputStream out) throws IOException {
		int pos = 0;
		final byte[] buf = new byte[BUF_SIZE];
		while (true) {
			final int n = in.read(buf);
			if (n < 0) {
				break;
			}
			pos += n;
			out.write(buf, 0, n);
			LogMgr.trace("pos", pos);
		}
	}

	/**
	 * Closes the file stream even when copying fails; the input stream stays the caller's to
	 * close.
	 */
	public static void createFile(final InputStream in, final File localFile)
			throws IOException {
		final OutputStream out = new FileOutputStream(localFile);
		try {
			copyStream(in, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Encodes each segment between slashes separately and keeps the slashes, so "my dir/a+b.txt"
	 * becomes "my%20dir/a%2Bb.txt". A leading or trailing slash gives an empty segment that
	 * encodes to nothing.
	 */
	public static String encodeUrl(final String str) {
		final StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			final int ix = str.indexOf('/', pos);
			if (ix < 0) {
				break;
			}
			final String s = str.substring(pos, ix);
			sb.append(encode(s));
			sb.append('/');
			pos = ix + 1;
		}
		final String s = str.substring(pos);
		sb.append(encode(s));
		return sb.toString();
	}

	public static String encode(final String str) {
		try {
			// URLEncoder writes a space as + and a literal plus as %2B, so the replace turns only
			// spaces into %20, the form path segments need.
			return URLEncoder.encode(str, ENCODE).replace("+", "%20");
		} catch (final UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this wrapper should not be reached.
			throw new RuntimeException(e);
		}
	}

	public static FutureTask<Void> downloadFile(final Context context,
			final String surl, final File localFile) {
		LogMgr.debug("called.");
		final DownloadClient client = new DownloadClient(surl);

		// Both timeouts come from string resources in milliseconds and are set on the client
		// before the task is queued.
		final int connectTimeout = Integer
				.parseInt(context.getString(R.string.internet_connect_timeout));
		final int readTimeout = Integer.parseInt(context
				.getString(R.string.read_timeout));
		client.setConnectTimeout(connectTimeout);
		client.setReadTimeout(readTimeout);

		final Callable<Void> caller = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				innerDownload(client, localFile);
				return null;
			}
		};
		final FutureTask<Void> downloadTask = new WebApiHelper.DownloadClientTask<Void>(
				caller, client);
		// Runs asynchronously; callers wait on or cancel the returned task, which also carries the
		// client.
		TaskUtils.executor.execute(downloadTask);
		return downloadTask;
	}

	static void innerDownload(final DownloadClient client, final File localFile)
			throws IOException {
		LogMgr.debug("called.", localFile);
		client.open();
		// An error status, such as 404 for a file gone, fails the download.
		new WebApiHelper().checkResponseCode(client.connect());
		final InputStream in = client.getInputStream();
		// The finally block closes output before input, on success or failure; the client itself
		// is not closed here.
		final OutputStream out = new FileOutputStream(localFile);
		try {
			HttpTool.copyStream(in, out);
		} finally {
			out.close();
			in.close();
		}
	}

	public static String createUrl(final String baseUrl, final String path) {
		final Uri pathUri = Uri.parse(path);

		final String ret;
		if (pathUri.isAbsolute()) {
			ret = pathUri.toString();
		} else {
			// Taken beside the base's last segment, e.g. ".../update/metainfo.xml" and "fw.bin"
			// give ".../update/fw.bin"; a base ending in "/" or with no path takes it whole.
			ret = URI.create(baseUrl).resolve(path).toString();
		}
		return ret;
	}

}
