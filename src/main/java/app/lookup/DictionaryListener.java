package app.lookup;

import java.io.InputStream;

import rtf.Document;

/**
 * What DictionaryService reports while it answers a request, in this order: onStart, then what
 * the request found (onMessage with the word, onDownloadProgress with the counts of exact and
 * prefix matches, onProgress with the entry index, onStatus with the article's key, onResult
 * with the document, or onStreamReady with data), then onDone, or onError instead; onFinished
 * always comes last. onResult with no document means nothing was found.
 */
public interface DictionaryListener {

	void onStart();

	void onPause();

	void onMessage(String message);

	void onStatus(String status);

	void onProgress(int progress);

	void onDownloadProgress(long loaded, long total);

	void onResult(String query, Document doc, String index);

	void onStreamReady(String query, int length, InputStream stream);

	void onDone();

	void onCancel();

	void onError(Throwable error);

	void onFinished();
}
