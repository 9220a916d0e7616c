/*
 * Wraps a single Apache HttpClient GET for a download and keeps the response and its entity
 * between calls, so that status, length, body stream and Last-Modified can be read separately. The
 * object either owns its HttpClient or borrows one from the caller, and that choice decides what
 * close tears down.
 */
package com.draratro.filemgr.webapi;

import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.LogMgr;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP GET. Call open and connect first, then read the entity or headers, then close. open and
 * close are synchronized: a close from another thread aborts the request that open made, or keeps
 * open from making one.
 */
public class DownloadClient {

	boolean closed = false;

	/**
	 * True only when the constructor created its own client. close then shuts down that client's
	 * connection manager, while a borrowed client is left running.
	 */
	boolean connectionShutdown = false;

	HttpClient httpClient;

	HttpResponse httpResponse;

	HttpEntity httpEntity;

	HttpGet httpGet;

	public DownloadClient(final String location) {
		httpClient = new DefaultHttpClient();
		connectionShutdown = true;
		mUrl = location;
	}

	public DownloadClient(final HttpClient client, final String location) {
		httpClient = client;
		connectionShutdown = false;
		mUrl = location;
	}

	String mUrl;

	public void setConnectTimeout(final int milliseconds) {
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, milliseconds);
	}

	public void setReadTimeout(final int milliseconds) {
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setSoTimeout(params, milliseconds);
	}

	public synchronized void open() throws IOException {
		LogMgr.debug("called.", closed);
		if (!closed) {
			httpGet = new HttpGet(mUrl);
		}
	}

	/**
	 * Needs open first so that httpGet is set. Runs the request synchronously, keeps the entity
	 * for getContentLength and getInputStream, and returns the status code.
	 */
	public int connect() throws IOException {
		LogMgr.debug("called.");
		httpResponse = httpClient.execute(httpGet);
		if (LogMgr.isDebugEnabled()) {
			final Header[] headers = httpResponse.getAllHeaders();
			DebugTool.dumpObject(headers);
		}
		httpEntity = httpResponse.getEntity();
		return httpResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Negative when the server sent no length.
	 */
	public long getContentLength() {
		return httpEntity.getContentLength();
	}

	public InputStream getInputStream() throws IOException {
		LogMgr.debug("called.");
		return httpEntity.getContent();
	}

	/**
	 * Pattern for the HTTP date form: weekday, day, month name, four-digit year, 24-hour time and
	 * zone name.
	 */
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Expects at least one Last-Modified header and uses the first. Returns epoch milliseconds, or
	 * 0 when the value does not match DATE_FORMAT.
	 */
	public long getLastModified() {
		final Header[] headers = httpResponse.getHeaders("Last-Modified");
		DebugTool.dumpObject(headers);
		final String str = headers[0].getValue();
		long ret = 0;
		try {
			ret = DateTool.parseDate(DATE_FORMAT, str).getTime();
		} catch (final DateTool.DateFormatException e) {
			// ignore
		}
		return ret;
	}

	public synchronized void close() {
		LogMgr.debug("called.", closed);
		if (!closed) {
			if (httpGet != null) {
				httpGet.abort();

				if (connectionShutdown) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		closed = true;
	}

	@Override
	public String toString() {
		return "DownloadClient[" + httpGet + "]";
	}

}
