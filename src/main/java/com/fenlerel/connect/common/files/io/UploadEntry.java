/*
 * Holds the content type, stream and length of one upload, where -1 means the length is unknown.
 * FilesIOUtil uses that value to choose between a chunked and a single-request upload.
 */
package com.fenlerel.connect.common.files.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UploadEntry {
	private InputStream inputStream;
	private String contentType;
	private long length = -1;

	public static UploadEntry text(String text) {
		// Encodes with the platform default charset and leaves the length at -1.
		return new UploadEntry("text/plain", new ByteArrayInputStream(text.getBytes()));
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getLength() {
		return length;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public UploadEntry() {
	}

	public UploadEntry(String contentType, InputStream inputStream) {
		this(contentType, inputStream, -1);
	}

	public UploadEntry(String contentType, InputStream inputStream, long length) {
		this.contentType = contentType;
		this.inputStream = inputStream;
		this.length = length;
	}

	/**
	 * Keeps its own contentLength, and its three-argument constructor goes through the
	 * two-argument super constructor, so getLength still reports -1.
	 */
	public static class WithLength extends UploadEntry {
		public WithLength() {
		}

		private long contentLength;

		public long getContentLength() {
			return contentLength;
		}

		/**
		 * Unboxes the Long, so a null argument throws NullPointerException.
		 */
		public void setContentLength(Long contentLength) {
			this.contentLength = contentLength;
		}

		public WithLength(String contentType, InputStream inputStream, long contentLength) {
			super(contentType, inputStream);
			this.contentLength = contentLength;
		}
	}
}
