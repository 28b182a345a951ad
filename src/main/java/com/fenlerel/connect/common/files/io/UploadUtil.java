/*
 * Sends a stream to an upload URL by one of three paths: a single request of fixed length, chunks
 * for a stream of unknown size, or chunks whose ranges come from a known length. Both chunked
 * paths use ChunkedUploader, which refills one buffer from the stream while each request body is
 * written and labels each request with a Content-Range header. KnownSizeChunkedUploader changes
 * only how the chunk size and the end are worked out.
 */
package com.fenlerel.connect.common.files.io;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.util.HttpUtils;
import com.fenlerel.connect.common.util.SizeUnit;
import com.fenlerel.connect.common.util.StreamUtils;
import com.fenlerel.connect.common.util.UtilLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class UploadUtil {
	private UploadUtil() {
	}

	private static Request buildRequest(String url, String method, RequestBody requestBody, Map<String, String> headers) {
		Request.Builder builder = new Request.Builder()
				.url(url)
				.header("User-Agent", "Mozilla/5.0 (platform; rv:geckoversion) Gecko/geckotrail Firefox/firefoxversion")
				.method(method, requestBody);
		// Added headers replace any header of the same name set above, User-Agent included.
		headers.forEach(builder::header);
		return builder.build();
	}

	static void uploadKnownSize(String url, String method, final InputStream stream, final long length, FilesIOUtil.BytesListener bytesListener) throws IOException {
		RequestBody requestBody = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.get("application/octet-stream");
			}

			@Override
			public long contentLength() {
				return length;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Passes each count that StreamUtils.copy reports to the listener, together with
				// the full length.
				StreamUtils.copy(stream, sink.outputStream(), (bytesWritten) -> bytesListener.onBytesUploaded(bytesWritten, length));
			}
		};

		Request uploadRequest = buildRequest(url, method, requestBody, Collections.emptyMap());

		try (Response response = HttpUtils.CLIENT.newCall(uploadRequest).execute()) {
			if (!response.isSuccessful()) {
				UtilLogger.log("error sending bytes");
				throw new IOException("Error uploading file: " + response.code());
			}
		}
	}

	static void uploadKnownSizeOnChunks(String url, String method, InputStream stream, int chunk, long length, FilesIOUtil.BytesListener bytesListener) throws IOException {
		ChunkedUploader uploader = new KnownSizeChunkedUploader(chunk, length, bytesListener, stream);
		uploader.work(url, method);
	}

	static void uploadOnChunks(String url, String method, InputStream input, int chunk, FilesIOUtil.BytesListener bytesListener) throws IOException {
		ChunkedUploader uploader = new ChunkedUploader(chunk, chunk, bytesListener, input);
		uploader.work(url, method);
	}

	private static class ChunkedUploader {
		final int chunk;

		private final FilesIOUtil.BytesListener bytesListener;
		private final InputStream input;
		/**
		 * Holds bufferSize bytes plus one lookahead byte, so a read that fills it shows that the
		 * stream has more data.
		 */
		private final byte[] buffer;
		long start;
		private int readBytesCount;
		private int readBytesOffset;
		private boolean isEof;
		private int lookaheadSize;

		/**
		 * With bufferSize 4 and a 7-byte stream, the first call reads 5 bytes and keeps 4, with
		 * the fifth as lookahead and isEof false. The next call moves that byte to index 0, reads
		 * 2 more, and ends with 3 bytes and isEof true.
		 */
		private void readBytes() throws IOException {
			int r;
			int cr = lookaheadSize;
			int last = buffer.length - 1;
			if (lookaheadSize > 0) {
				buffer[0] = buffer[last];
			}
			while ((r = input.read(buffer, cr, buffer.length - cr)) != -1) {
				cr += r;
				if (cr >= buffer.length) {
					break;
				}
			}
			isEof = cr <= last;
			readBytesCount = Math.min(cr, last);
			readBytesOffset = 0;
			lookaheadSize = cr - readBytesCount;
		}

		private String toContentRange(long contentSize) {
			StringBuilder sb = new StringBuilder("bytes ");
			if (contentSize == 0) {
				sb.append('*');
			} else {
				sb.append(this.start).append('-').append(this.start + contentSize - 1);
			}
			sb.append('/');
			if (isEof()) {
				sb.append(this.start + contentSize);
			} else {
				sb.append('*');
			}
			return sb.toString();
		}

		/**
		 * Each range is built after the previous body was written, because writing a body refills
		 * the buffer and so sets the size and end flag for the next chunk.
		 */
		private void work(String url, String method) throws IOException {
			readBytes();
			long contentSize = getContentSize();
			while (true) {
				RequestBody requestBody = new RequestBody() {
					@Override
					public MediaType contentType() {
						return MediaType.get("application/octet-stream");
					}

					@Override
					public void writeTo(@NonNull BufferedSink sink) throws IOException {
						writeChunkTo(sink);
					}
				};

				String contentRange = toContentRange(contentSize);

				Request uploadRequest = buildRequest(url, method, requestBody, new HashMap<String, String>() {{
					put("Content-Range", contentRange);
				}});

				try (Response response = HttpUtils.CLIENT.newCall(uploadRequest).execute()) {
					UtilLogger.log("response code", response.code());
					// 308 (Resume Incomplete) answers every chunk but the last
					if (!response.isSuccessful() && response.code() != 308) {
						throw new IOException("Error uploading file: " + response.code());
					}
				}

				// Reports the chunk's starting offset and size before start moves past it.
				bytesListener.onBytesUploaded(start, contentSize);

				this.start += contentSize;
				contentSize = getContentSize();
				if (contentSize <= 0) {
					break;
				}
			}
		}

		private void writeChunkTo(BufferedSink sink) throws IOException {
			// Writes exactly chunk bytes unless the stream runs out, refilling whenever a whole
			// buffered block fits. With chunk 8 and 3-byte blocks it writes 3, 3 and then 2,
			// leaving 1 byte for the next chunk.
			int bytesLefToWrite = chunk;
			while (bytesLefToWrite >= readBytesCount && readBytesCount > 0) {
				sink.write(buffer, readBytesOffset, readBytesCount);
				bytesLefToWrite -= readBytesCount;
				readBytes();
			}
			if (bytesLefToWrite > 0 && readBytesCount > 0) {
				sink.write(buffer, readBytesOffset, bytesLefToWrite);
				readBytesOffset += bytesLefToWrite;
				readBytesCount -= bytesLefToWrite;
			}
		}

		long getContentSize() {
			return readBytesCount;
		}

		boolean isEof() {
			return isEof;
		}

		private ChunkedUploader(int chunk, int bufferSize, FilesIOUtil.BytesListener bytesListener, InputStream input) {
			this.chunk = chunk;
			this.bytesListener = bytesListener;
			this.input = input;
			this.buffer = new byte[bufferSize + 1];
		}
	}

	private static class KnownSizeChunkedUploader extends ChunkedUploader {
		private final long length;

		/**
		 * The end is worked out from the length: with length 20 and chunk 8 it is reached at start
		 * 16, giving bytes 16-19/20. After that, getContentSize returns 0 and work stops.
		 */
		@Override
		boolean isEof() {
			return chunk >= length - start;
		}

		@Override
		long getContentSize() {
			return Math.min(chunk, length - start);
		}

		private KnownSizeChunkedUploader(int chunk, long length, FilesIOUtil.BytesListener bytesListener, InputStream input) {
			// The buffer is sized from SizeUnit.parse("8kb") and not from the chunk, so
			// writeChunkTo refills it many times per request.
			super(chunk, Math.toIntExact(SizeUnit.parse("8kb")), bytesListener, input);
			this.length = length;
		}
	}
}
