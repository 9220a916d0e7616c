/*
 * Wraps an entity so that each write of its body reports percent progress to a listener, on the
 * thread doing the writing.
 */
package com.draratro.filemgr.webapi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntity extends HttpEntityWrapper {

	final ProgressListener listener;

	/**
	 * Stays -1 unless setContentLength is called; any value of zero or less makes every write
	 * report 100.
	 */
	long contentLength = -1;

	public ProgressHttpEntity(final HttpEntity entity,
			final ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	public void setContentLength(final long len) {
		contentLength = len;
	}

	class ProgressOutputStream extends FilterOutputStream {

		long transferred = 0;

		ProgressOutputStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			out.write(b, off, len);
			transferred += len;
			if (contentLength > 0) {
				// Example: 4096 of 16384 bytes gives 409600 / 16384 = 25. Long arithmetic keeps
				// transferred * 100 from overflowing an int.
				final long p = (transferred * 100) / contentLength;
				listener.progress((int) p);
			} else {
				listener.progress(100);
			}
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			transferred += 1;
			if (contentLength > 0) {
				final long p = (transferred * 100) / contentLength;
				listener.progress((int) p);
			} else {
				listener.progress(100);
			}
		}
	}

	/**
	 * Wraps the stream only once, so a nested writeTo that gets an already wrapped stream does not
	 * count bytes twice.
	 */
	@Override
	public void writeTo(final OutputStream out) throws IOException {
		wrappedEntity
				.writeTo(out instanceof ProgressOutputStream ? out
						: new ProgressOutputStream(out));

	}

}
