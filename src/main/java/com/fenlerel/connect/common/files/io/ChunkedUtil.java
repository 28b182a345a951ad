/*
 * Uploads an InputStream to one URL as a series of PUT requests, each carrying up to 16 MiB from
 * one reused buffer plus a Content-Range header. readChunkBytes fills the buffer, upload picks the
 * range form from its signed result, and sendChunkBytes sends each request synchronously. The
 * listener gets the running byte total after every request, and the pair returned is the one from
 * the last request.
 */
package com.fenlerel.connect.common.files.io;

import com.fenlerel.connect.common.util.HttpUtils;
import android.util.Pair;
import com.fenlerel.connect.common.util.UtilLogger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ChunkedUtil {
	public interface Listener {
		void sent(long bytes);

		/**
		 * No-op listener that upload uses in place of a null argument.
		 */
		Listener DEFAULT = new Listener() {
			@Override
			public void sent(long bytes) {
			}
		};
	}

	// returns the number of bytes read; negated when the stream ended before the buffer was filled
	private static int readChunkBytes(InputStream input, byte [] buffer) throws IOException {
		int readSum = 0;
		do {
			int read = input.read(buffer, readSum, buffer.length - readSum);
			if (read == -1) {
				// An empty stream, or one that ends exactly on a buffer boundary, yields 0 here
				// because -0 equals 0, and upload gives 0 its own range form.
				return -readSum;
			}
			readSum += read;
		} while (readSum < buffer.length);

		return readSum;
	}

	private static Pair<String, Boolean> sendChunkBytes(String url, byte[] chunkBytes, int contentLength, String range) throws IOException {
		RequestBody requestBody = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.get("application/octet-stream");
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				UtilLogger.log("writing chunk", contentLength, "to", url);
				// Only the first contentLength bytes are sent, since past that point the shared
				// buffer still holds bytes from the previous chunk.
				sink.write(chunkBytes, 0, contentLength);
			}
		};

		Request uploadRequest = new Request.Builder()
				.url(url)
				.header("Content-Range", range)
				.put(requestBody)
				.build();

		try (Response response = HttpUtils.CLIENT.newCall(uploadRequest).execute()) {
			Boolean successful = response.isSuccessful();
			ResponseBody responseBody = response.body();
			// The body is read inside the try block because closing the response releases it.
			String result = (responseBody == null ? null : responseBody.string());
			return new Pair<>(result, successful);
		}
	}

	// url: where to upload the bytes
	// input: from where to read the bytes
	// returns:
	//   first: the server's response body, or null if there is none
	//   second: false if unsuccessful, else, true
	public static Pair<String, Boolean> upload(String url, InputStream input, Listener listener) throws IOException {
		if (listener == null)
			listener = Listener.DEFAULT;

		byte[] buffer = new byte[16 * 1024 * 1024]; // 16 MiB chunks
		Pair<String, Boolean> result;
		long currentOffset = 0;
		long readSum = 0;
		long readBytes;

		// Repeats only while a full 16 MiB was read, so any short read, including zero, makes the
		// final request.
		do {
			readBytes = readChunkBytes(input, buffer);

			String contentRange;
			if (readBytes < 0) { // starting here, will read no more
				contentRange = "bytes " + currentOffset + "-" + (currentOffset - readBytes - 1) + "/" + (readSum - readBytes);
			} else if (readBytes > 0) {
				contentRange = "bytes " + currentOffset + "-" + (currentOffset + readBytes - 1) + "/*";
			} else {
				contentRange = "bytes */" + readSum;
			}

			result = sendChunkBytes(url, buffer, (int) Math.abs(readBytes), contentRange);

			currentOffset += readBytes;
			readSum += Math.abs(readBytes);
			listener.sent(readSum);
		} while (readBytes >= 16 * 1024 * 1024);

		return result;
	}
}
