/*
 * Makes the multipart entity write every byte through a CountingOutputStream, which calls the
 * listener after each write. Writing happens when the HTTP client sends the request, so callbacks
 * run on the thread that executes it, once per write call.
 */
package com.torderio.android.chat.network;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener	listener;
	
	private ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * mode sets the style of the part headers; listener must be non-null, because every write
	 * calls it without a check.
	 */
	public ProgressMultipartEntity(final HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	private ProgressMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outputStream) throws IOException {
		// Wraps the stream rather than replacing it, so the parent's serialisation is only
		// observed, and a new wrapper on each call starts a fresh count.
		super.writeTo(new CountingOutputStream(outputStream, this.listener));
	}

	public static interface ProgressListener {
		/**
		 * Takes no arguments, so the callback learns only that some bytes were written, not how
		 * many.
		 */
		void onProgress();
	}

	/**
	 * Counts the bytes written through it and tells the listener after each write.
	 */
	public static final class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener	listener;
		private long					bytesWritten = 0;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			bytesWritten = 0;

		}

		/**
		 * len is added only after the write returns; a write that throws leaves the count
		 * unchanged and tells the listener nothing.
		 */
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// Overrides FilterOutputStream's array write, which would otherwise pass bytes on one
			// at a time; forwarding the whole range keeps a bulk write as one call and one
			// callback.
			out.write(b, off, len);
			bytesWritten += len;
			listener.onProgress();
		}

		/**
		 * Single-byte writes also notify, so writing byte by byte produces one callback per byte.
		 */
		public void write(final int b) throws IOException {
			out.write(b);
			bytesWritten++;
			listener.onProgress();
		}

	}

}
