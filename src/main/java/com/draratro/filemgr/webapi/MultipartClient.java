/*
 * Sends one multipart POST of string fields and files through an HttpClient the caller supplies,
 * and reads the reply as a status, a raw stream, or a map of key: value lines. Calls go in order:
 * open to create the request, then the timeout setters and add methods, then send, then the
 * response readers. close aborts a request in progress.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;

import com.draratro.filemgr.util.LogMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MultipartClient {

	static final int BUF_SIZE = 16 * 1024;
	static final String ENCODE = "UTF-8";
	static final Charset charset = Charset.forName("UTF-8");

	HttpClient httpClient;

	HttpResponse httpResponse;

	HttpPost httpPost;

	Context context;

	String command;

	/**
	 * Field values keyed by part name. As a HashMap, adding a key again replaces its value, and
	 * parts are not sent in insertion order.
	 */
	Map<String, String> data = new HashMap<>();

	/**
	 * Files keyed by part name; each is sent as application/octet-stream.
	 */
	Map<String, File> files = new HashMap<>();

	boolean closed = false;

	String mUrl;

	ProgressListener listener;

	public MultipartClient(final HttpClient client, final String location) {
		mUrl = location;
		httpClient = client;
	}

	public synchronized void open() throws IOException {
		if (!closed) {
			httpPost = new HttpPost(mUrl);
		}
	}

	/**
	 * The command also goes into data as the COMMAND part, so a later addValue with that key
	 * replaces it.
	 */
	public void setCommand(final String str) {
		command = str;
		addValue("COMMAND", str);
	}

	/**
	 * Returns the live map, so changes made through it are sent.
	 */
	public Map<String, String> getData() {
		return data;
	}

	public void addValue(final String key, final String val) {
		data.put(key, val);
	}

	public void addFile(final String key, final File file) {
		files.put(key, file);
	}

	/**
	 * Sets the parameter on the request, not on the client, so this must follow open.
	 */
	public void setConnectionTimeout(final int milliseconds) {
		final HttpParams params = httpPost.getParams();
		HttpConnectionParams.setConnectionTimeout(params, milliseconds);
	}

	public void setSoTimeout(final int milliseconds) {
		final HttpParams params = httpPost.getParams();
		HttpConnectionParams.setSoTimeout(params, milliseconds);
	}

	/**
	 * Reports 0 before building the body and 100 after execute returns; in between,
	 * ProgressHttpEntity reports the share of body bytes written. Blocks until the response
	 * arrives.
	 */
	public void send(final ProgressListener listener) throws IOException {
		LogMgr.debug("called.");
		this.listener = listener;
		notifyListener(0);
		final MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		{
			for (final Map.Entry<String, String> entry : data.entrySet()) {
				final StringBody stringBody = new StringBody(
						entry.getValue(), charset);
				multipartEntity.addPart(entry.getKey(), stringBody);
			}
		}
		{
			for (final Map.Entry<String, File> entry : files.entrySet()) {
				final File file = entry.getValue();
				final FileBody fileBody = new FileBody(file,
						"application/octet-stream", "UTF-8");
				multipartEntity.addPart(entry.getKey(), fileBody);
			}
		}
		if (listener != null) {
			// The wrapper is given the multipart length up front so that it can turn bytes written
			// into a percentage.
			final HttpEntity entity = new ProgressHttpEntity(multipartEntity,
					listener);
			((ProgressHttpEntity) entity).setContentLength(multipartEntity
					.getContentLength());
			httpPost.setEntity(entity);
		} else {
			httpPost.setEntity(multipartEntity);
		}
		httpResponse = httpClient.execute(httpPost);
		notifyListener(100);
	}

	void notifyListener(final int progress) {
		if (listener != null) {
			listener.progress(progress);
		}
	}

	public int getResponseCode() throws IOException {
		return httpResponse.getStatusLine().getStatusCode();
	}

	public String getResponseMessage() throws IOException {
		return httpResponse.getStatusLine().getReasonPhrase();
	}

	public InputStream getInputStream() throws IOException {
		final HttpEntity httpEntity = httpResponse.getEntity();
		return httpEntity.getContent();
	}

	/**
	 * Closes the response stream after parsing, even when parsing fails.
	 */
	public Map<String, String> getResponseMap() throws IOException {
		final InputStream is = getInputStream();
		try {
			return parseResponse(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Splits each line at its first ": ". "STATUS: OK" maps STATUS to OK, and "A: b: c" maps A to
	 * "b: c". Lines without the separator are dropped, a repeated key keeps its last value, and
	 * the reader decodes with the platform default charset.
	 */
	static Map<String, String> parseResponse(final InputStream is)
			throws IOException {
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));

		final Map<String, String> result = new HashMap<>();

		for (String line = reader.readLine(); line != null; line = reader
				.readLine()) {
			LogMgr.trace("line", line);
			final int ix = line.indexOf(": ");
			if (ix >= 0) {
				result.put(line.substring(0, ix), line.substring(ix + 2));
			}
		}
		return result;
	}

	/**
	 * Aborts a pending or running request only once; the borrowed HttpClient is never shut down
	 * here.
	 */
	public synchronized void close() {
		LogMgr.debug("called.", closed);
		if (!closed) {
			if (httpPost != null) {
				httpPost.abort();
			}
			closed = true;
		}
	}

	@Override
	public String toString() {
		return "MultipartClient[" + httpPost + "," + data + "]";
	}

}
