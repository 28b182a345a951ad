/*
 * Provides a base for reading and uploading stored files over HTTP; subclasses supply the URL
 * lookup, the logging and the server's stream create and commit calls. Reads go through
 * CloudReadStream, which fetches the file with 1 MiB Range requests into one buffer and loads the
 * next chunk when the position passes the buffered data. Uploads run in a fixed order: a create
 * call returns the target URL, method and chunk size, upload sends the bytes, and a commit call
 * finalizes the returned id and revision.
 */
package com.fenlerel.connect.common.files.io;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.Request;

public abstract class FilesIOUtil {
	private static final int READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(2);
	private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);

	public interface BytesListener {
		void onBytesUploaded(final long bytesUploaded, final long totalBytes);
	}

	// this stream is thread unsafe
	public static class CloudReadStream extends InputStream {
		public final static int HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
		public final static long chunk = 1 << 20;
		private final String url;
		private int bufferIdx = 0;
		private int bufferSize;
		private byte[] buffer = new byte[(int) chunk];
		private long currentPos = 0;
		/**
		 * Set when a chunk comes back short or with status 416, and it stops read and skip from
		 * asking for more chunks; only seekTo to another chunk clears it.
		 */
		private boolean eos = false;

		private FilesIOUtil ioUtil;

		/**
		 * Replaces the buffer with chunk bufferIdx and sets bufferIdx, bufferSize and eos to
		 * match. Index 2 gives the header bytes=2097152-3145728, and the read loop stops once the
		 * buffer holds its 1048576 bytes.
		 */
		private void readChunk(int bufferIdx) throws IOException {
			long from = bufferIdx * chunk;
			long to = from + chunk;

			ioUtil.log("reading chunk", from, to, bufferIdx);
			Request chunkRangeRequest = new Request.Builder()
					.url(url)
					.header("Range", "bytes=" + from + "-" + to)
					.build();
			int responseCode = 0;
			try (Response response = HttpUtils.CLIENT.newCall(chunkRangeRequest).execute()) {
				responseCode = response.code();
				// A 416 means the offset is past the end of the file, so the chunk is recorded as
				// empty and the stream as ended.
				if (responseCode == HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE) {
					eos = true;
					this.bufferIdx = bufferIdx;
					this.bufferSize = 0;
					return;
				}
				if (responseCode < 200 || responseCode >= 300) {
					throw new IOException("HTTP status " + responseCode);
				}
				InputStream is = response.body().byteStream();
				int r;
				int cr = 0;
				do {
					r = is.read(buffer, cr, buffer.length - cr);
					if (r == -1) break;
					cr += r;
				} while (cr != buffer.length);
				if (cr != buffer.length) {
					eos = true;
				}
				this.bufferIdx = bufferIdx;
				this.bufferSize = cr;
			} catch (IOException e) {
				// I/O failures are wrapped and rethrown, but with status 416 they mark the stream
				// as ended instead.
				if (responseCode != HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE) {
					throw new IOException(e);
				} else {
					eos = true;
					this.bufferIdx = bufferIdx;
					this.bufferSize = 0;
				}
			}
		}

		@Override
		public int available() throws IOException {
			// Counts the bytes still buffered after currentPos; bufferIdx 1, bufferSize 1048576
			// and currentPos 1048676 give 1048476.
			return (int) ((bufferIdx * chunk + bufferSize) - currentPos);
		}

		@Override
		public int read() throws IOException {
			// Goes through read(byte[]), which InputStream routes to read(b, 0, 1), and the mask
			// returns the byte as 0 to 255.
			byte[] b = new byte[1];
			int c = read(b);
			if (c == -1) return -1;
			else return b[0] & 0xFF;
		}

		public void seekTo(long pos) throws IOException {
			currentPos = pos;
			// Only a move to a different chunk reloads, and eos is cleared first so readChunk can
			// decide again whether the new chunk is the last. A seek within the current chunk
			// keeps both the buffer and eos.
			int newBufferIdx = ((int) (pos / chunk));
			if (newBufferIdx != bufferIdx) {
				eos = false;
				readChunk(newBufferIdx);
			}
		}

		@Override
		public long skip(long n) throws IOException {
			if (n <= 0) {
				return 0;
			}
			// If the skip target lies beyond the buffered data, this loads the chunk holding the
			// skip target and retries. Once eos is set it returns 0.
			if (currentPos + n >= bufferIdx * chunk + bufferSize) {
				if (eos) {
					return 0;
				} else {
					readChunk((int) ((currentPos + n) / chunk));
					return skip(n);
				}
			}
			// At most the bytes left in the buffer are skipped, so a call can return less than n.
			long ret = Math.min(available(), n);
			currentPos += ret;
			return ret;
		}

		private CloudReadStream(String url, FilesIOUtil ioUtil) throws Throwable {
			this.url = url;
			this.ioUtil = ioUtil;
			ioUtil.log("stream create", url);
			// Loading chunk 0 here makes the constructor fail when the first Range request fails.
			readChunk(0);
			this.currentPos = 0;
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException {
			// Once past the buffered data, this loads the next chunk and retries the read, or
			// returns -1 when eos is set.
			if (currentPos >= bufferIdx * chunk + bufferSize) {
				if (eos) {
					return -1;
				} else {
					readChunk(bufferIdx + 1);
					return read(b, off, len);
				}
			}
			// Each call copies from one buffer only, so it may return fewer than len bytes; with
			// currentPos 1048676 in chunk 1, the copy starts at buffer offset 100.
			int ret = Math.min(available(), len);

			int bOff = (int) (currentPos - bufferIdx * chunk);
			System.arraycopy(buffer, bOff, b, off, ret);

			currentPos += ret;

			return ret;
		}
	}

	protected abstract String url(FileId id, DataType dataType, String revisionId) throws Exception;

	protected abstract void log(Object... s);

	public InputStream openStream(FileId id, DataType dataType, String revisionId) throws Throwable {
		return openStream(id, dataType, revisionId, null);
	}

	protected abstract Files.UrlAndRevision urlAndRevision(FileId id, DataType dataType, String revisionId) throws Exception;

	/**
	 * Asks the subclass for the URL and revision, appends the revision to usedRevision when both
	 * are non-null, and opens a stream that loads its first chunk at once.
	 */
	public CloudReadStream openStream(FileId id, DataType dataType, String revisionId, StringBuilder usedRevision) throws Throwable {
		Files.UrlAndRevision urlAndRevision = urlAndRevision(id, dataType, revisionId);
		if (usedRevision != null) {
			String _revision = urlAndRevision.getRevision();
			if (_revision != null) {
				usedRevision.append(_revision);
			}
		}
		return new CloudReadStream(urlAndRevision.getUrl(), this);
	}

	/**
	 * Every scFileOnly overload ends in the eight-argument form, passing null for strategy,
	 * publicShareAccess and mTime and false for any flag not given.
	 */
	public FileResult scFileOnly(FileId fileId, String name, UploadEntry entry) throws Throwable {
		return scFileOnly(fileId, name, entry, false);
	}

	public FileResult scFileOnly(FileId fileId, String name, UploadEntry entry, boolean allowIdxRename) throws Throwable {
		return scFileOnly(fileId, name, entry, null, allowIdxRename);
	}

	/**
	 * Runs create, upload and commit for a thumbnail: the chunk, URL and method from the create
	 * response drive the upload, and its id and revision are committed as DataType.thumb.
	 */
	public FileResult scThumbOnly(FileId id, String name, UploadEntry entry) throws Throwable {
		log("building stream request");
		StreamCreateRequest scRequest = StreamCreateRequest.forThumb(id, name, entry.getContentType());
		log("stream request ready", scRequest);

		log("executing stream create");
		StreamCreateResponse scResponse = streamCreate(scRequest);
		log("stream create executed", scResponse);

		log("scResponse.isHeadChanged()", scResponse.isHeadChanged());

		log("start upload file");
		upload(scResponse.getChunk(), scResponse.getUrl(), scResponse.getMethod(), entry.getInputStream(), entry.getLength());
		log("file upload over");

		log("executing stream commit");
		FileResult result = streamCommit(scResponse.getId(), scResponse.getRevisionId(), DataType.thumb);
		log("stream commit executed", result);

		return result;
	}

	protected void upload(long chunk, String url, String method, InputStream is, long size) throws Exception {
		// Passes a no-op listener, so this overload reports no progress.
		upload(chunk, url, method, is, size, (bytesUploaded, totalBytes) -> {

		});
	}

	protected void upload(long chunk, String url, String method, InputStream is, long size, BytesListener listener) throws Exception {
		// Length -1 means unknown, so the path that finds the end from the stream is used. A known
		// length above chunk uses ranges computed from that length, and anything else goes in one
		// request. With chunk 8388608, size 20971520 is sent in chunks and 5242880 in one request.
		// Math.toIntExact throws ArithmeticException if chunk exceeds the int range.
		if (size == -1) {
			UploadUtil.uploadOnChunks(url, method, is, Math.toIntExact(chunk), listener);
		} else if (chunk < size) {
			UploadUtil.uploadKnownSizeOnChunks(url, method, is, Math.toIntExact(chunk), size, listener);
		} else {
			UploadUtil.uploadKnownSize(url, method, is, size, listener);
		}
	}

	public FileResult scThumbOnly(FileResult head, UploadEntry entry) throws Throwable {
		return scThumbOnly(head, head.getHeadRevision(), entry);
	}

	public FileResult scFileOnly(FileId fileId, String name, UploadEntry entry, boolean allowIdxRename, Date mTime) throws Throwable {
		return scFileOnly(fileId, name, entry, null, allowIdxRename, null, mTime);
	}

	private FileResult scFileOnly(FileId fileId, String name, UploadEntry entry, Files.DeduplicateStrategy strategy, boolean allowIdxRename) throws Throwable {
		return scFileOnly(fileId, name, entry, strategy, allowIdxRename, null);
	}

	public FileResult scFileOnly(FileId fileId, String name, UploadEntry entry, Files.DeduplicateStrategy strategy, boolean allowIdxRename, String publicShareAccess) throws Throwable {
		return scFileOnly(fileId, name, entry, strategy, allowIdxRename, publicShareAccess, null);
	}

	private FileResult scFileOnly(FileId fileId, String name, UploadEntry entry, Files.DeduplicateStrategy strategy, boolean allowIdxRename, String publicShareAccess, Date mTime) throws Throwable {
		return scFileOnly(fileId, name, entry, strategy, allowIdxRename, publicShareAccess, mTime, false);
	}

	public FileResult scFileOnly(FileId fileId, String path, UploadEntry entry, Files.DeduplicateStrategy strategy, boolean allowIdxRename, String publicShareAccess, Date mTime, boolean fasterCommit) throws Throwable {
		log("building stream request");
		StreamCreateRequest scRequest = StreamCreateRequest.forFile(fileId, path, entry.getContentType(), null, null, mTime);
		// The file size is set only for a positive length, so unknown (-1) and empty entries leave
		// it unset.
		if (entry.getLength() > 0) {
			scRequest.setFileSize(entry.getLength());
		}
		if (strategy != null) {
			scRequest.setStrategy(strategy);
		}
		scRequest.setAllowIdxRename(allowIdxRename);
		scRequest.setPublicShareAccess(publicShareAccess);
		log("stream request ready", scRequest);

		log("executing stream create");
		// fasterCommit switches both create and commit to their Opt variants, so the two calls
		// stay paired.
		StreamCreateResponse scResponse = fasterCommit ? streamCreateOpt(scRequest) : streamCreate(scRequest);
		log("stream create executed", scResponse, "chunk", scResponse.getChunk());

		long uploadStart = System.currentTimeMillis();

		log("start upload file");
		upload(scResponse.getChunk(), scResponse.getUrl(), scResponse.getMethod(), entry.getInputStream(), entry.getLength());
		log("file upload over");

		log("SENDING BYTES TOOK", System.currentTimeMillis() - uploadStart);

		log("executing stream commit", System.currentTimeMillis());
		FileResult result = fasterCommit ? streamCommitOpt(scResponse.getId(), scResponse.getRevisionId(), DataType.file) : streamCommit(scResponse.getId(), scResponse.getRevisionId(), DataType.file);
		log("stream commit executed", System.currentTimeMillis(), result);

		return result;
	}

	protected abstract FileResult streamCommitOpt(FileId id, String revision, DataType dataType) throws Exception;

	protected abstract StreamCreateResponse streamCreateOpt(StreamCreateRequest scRequest) throws Exception;

	protected abstract FileResult streamCommit(FileId id, String revision, DataType dataType) throws Exception;

	protected abstract StreamCreateResponse streamCreate(StreamCreateRequest scRequest) throws Exception;

	protected abstract StreamCreateResponse streamCreateVersion(StreamCreateRequest addThumbRequest, String revision) throws Exception;

	protected abstract StreamCreateResponse streamCreateVersionOpt(StreamCreateRequest addThumbRequest, String revision) throws Exception;
}
