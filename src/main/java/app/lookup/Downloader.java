package app.lookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file at a time on its own thread into a ".part" file, resuming where an earlier
 * transfer of the same file stopped. When all of it has arrived, a marker file (the part's name
 * plus ".done") records that until finishFile. The listener is called on the download thread.
 */
public class Downloader {

	public interface DownloadListener {
		void onError(File file, Throwable error);

		void onFileReady(File file);

		void onPaused();

		/** total is -1 while the server has not said it. */
		void onProgress(File file, long total, long progress);
	}

	private final DownloadListener listener;

	private Transfer transfer;

	public Downloader(DownloadListener listener) {
		this.listener = listener;
	}

	/** Starts downloading url into part, after stopping a transfer still running. */
	public synchronized void start(URL url, File part) {
		end(2);
		transfer = new Transfer(url, part);
		transfer.start();
	}

	/** Ends the transfer and keeps what has arrived, to resume from it. */
	public synchronized void pause() {
		end(1);
	}

	/** Ends the transfer and drops what has arrived. */
	public synchronized void stop() {
		Transfer last = transfer;
		end(2);
		if (last != null && !last.isAlive() && !isDownloaded(last.part))
			last.part.delete();
	}

	/**
	 * Waits for the transfer to end, unless called on its own thread, so that a new one does not write the same part with it;
	 * hanging up ends a read that waits for the server.
	 */
	private void end(int how) {
		if (transfer != null && transfer.isAlive()) {
			transfer.ending = how;
			transfer.interrupt();
			if (transfer.connection != null)
				transfer.connection.disconnect();
			try {
				if (transfer != Thread.currentThread())
					transfer.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		if (how == 2)
			transfer = null;
	}

	public boolean isDownloaded(File part) {
		return marker(part).exists();
	}

	/** Forgets that part is complete, once it has been put in place. */
	public void finishFile(File part) {
		marker(part).delete();
	}

	private static File marker(File part) {
		return new File(part.getPath() + ".done");
	}

	class Transfer extends Thread {

		final URL url;

		final File part;

		/** Set to end it: 1 pause (keep the part), 2 stop (delete it). */
		volatile int ending;

		volatile HttpURLConnection connection;

		Transfer(URL url, File part) {
			super("Downloader");
			this.url = url;
			this.part = part;
		}

		@Override
		public void run() {
			long have = part.exists() ? part.length() : 0;
			try {
				connection = (HttpURLConnection) url.openConnection();
				if (have > 0)
					connection.setRequestProperty("Range", "bytes=" + have + "-");
				connection.connect();
				// A server that ignores the range sends the whole file again.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
					have = 0;
				long length = connection.getContentLengthLong();
				long total = length < 0 ? -1 : have + length;
				InputStream in = connection.getInputStream();
				OutputStream out;
				try {
					out = new FileOutputStream(part, have > 0);
				} catch (IOException ex) {
					in.close();
					throw ex;
				}
				try {
					byte[] buffer = new byte[16384];
					int n;
					while (ending == 0 && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						have += n;
						listener.onProgress(part, total, have);
					}
				} finally {
					out.close();
					in.close();
					connection.disconnect();
				}
				if (ending == 0) {
					marker(part).createNewFile();
					listener.onFileReady(part);
				}
			} catch (IOException ex) {
				if (ending == 0)
					listener.onError(part, ex);
			}
			if (ending == 1)
				listener.onPaused();
			else if (ending == 2)
				part.delete();
		}
	}
}
