package app.lookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import rtf.Document;

/**
 * One request to the dictionary: its key (see DictionaryService.load) and what to do with the
 * answer. WordLookup queues these through next and passes the service's events (DictionaryListener)
 * to the one being answered; this base turns them into the hooks below, which do nothing unless
 * overridden:
 * <ul>
 * <li>onResult: onArticleLoaded, onArticle, onDocument and onStarted with (title, document, key);
 * with no document: onNoResult, onNotFound and onFileReady with the request's key</li>
 * <li>onStreamReady: onDataReceived</li>
 * <li>onMessage (the word asked for, then the headword found): onTitle, onWordResolved</li>
 * <li>onStatus (the key of the article found): onUrlResolved, onStateChanged</li>
 * <li>onProgress (an entry index): onArticleIndex, onIndexSelected, fetchSuggestions</li>
 * <li>onDownloadProgress (two counts or sizes): onProgress(long, long), onSizeReceived,
 * onResultCounts</li>
 * <li>onStart: onStarted, onQueryStarted; onDone: onDictionaryReady; onError: onFailure</li>
 * <li>onFinished, which ends every request: onComplete, then onCompleted</li>
 * </ul>
 */
public abstract class ArticleCallback {

	/** The next request in WordLookup's queue. */
	public ArticleCallback next;

	private final String url;

	public ArticleCallback(String url) {
		this.url = url;
	}

	protected abstract Context getContext();

	/** The key of the request. */
	public String getUrl() {
		return url;
	}

	/** The key the service is to answer, once the request is taken from the queue. */
	public String begin() {
		return url;
	}

	/**
	 * An I/O failure of the network rather than of the device.
	 */
	public static boolean isNetworkError(Throwable error) {
		return error instanceof UnknownHostException || error instanceof ConnectException
				|| error instanceof SocketTimeoutException || error instanceof SocketException;
	}

	public static void showNetworkDialog(Activity activity) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity).setTitle(R.string.q1).setMessage(R.string.c1)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// Events of the service

	public void onStart() {
		onStarted();
		onQueryStarted(url);
	}

	public void onPause() {
	}

	public void onMessage(String message) {
		onTitle(message);
		onWordResolved(message);
	}

	public void onStatus(String status) {
		onUrlResolved(status);
		onStateChanged();
	}

	public void onProgress(int progress) {
		onArticleIndex(progress);
		onIndexSelected(progress);
		fetchSuggestions(progress);
	}

	public void onDownloadProgress(long loaded, long total) {
		onProgress(loaded, total);
		onSizeReceived(loaded, total);
		onResultCounts(loaded, total);
	}

	public void onResult(String title, Document doc, String key) {
		if (doc == null) {
			onNoResult(url);
			onNotFound(url);
			onFileReady(url);
			return;
		}
		onArticleLoaded(title, doc, key);
		onArticle(title, doc, key);
		onDocument(title, doc, key);
		onStarted(title, doc, key);
	}

	public void onStreamReady(String key, int length, InputStream stream) {
		onDataReceived(key, length, stream);
	}

	public void onDone() {
		onDictionaryReady();
	}

	public void onCancel() {
	}

	public void onError(Throwable error) {
		onFailure(error);
	}

	public void onFinished() {
		onComplete();
	}

	// Hooks

	public void onStarted() {
	}

	public void onQueryStarted(String key) {
	}

	public void onTitle(String title) {
	}

	public void onWordResolved(String word) {
	}

	public void onUrlResolved(String key) {
	}

	public void onStateChanged() {
	}

	public void onArticleIndex(int index) {
	}

	public void onIndexSelected(int index) {
	}

	/** start is the entry where the words beginning with the query start. */
	public void fetchSuggestions(int start) {
	}

	public void onProgress(long progress, long total) {
	}

	public void onSizeReceived(long size, long total) {
	}

	/** The counts of entries equal to the word and of entries that only begin with it. */
	public void onResultCounts(long exact, long prefix) {
	}

	public void onArticleLoaded(String title, Document doc, String key) {
	}

	public void onArticle(String title, Document doc, String key) {
	}

	public void onDocument(String title, Document doc, String key) {
	}

	public void onStarted(String title, Document doc, String key) {
	}

	public void onNoResult(String key) {
	}

	public void onNotFound(String key) {
	}

	public void onFileReady(String key) {
	}

	public void onDataReceived(String key, int length, InputStream stream) {
	}

	public void onDictionaryReady() {
	}

	public void onFailure(Throwable error) {
		error.printStackTrace();
	}

	public void onComplete() {
		onCompleted();
	}

	public void onCompleted() {
	}

	public void onSuccess() {
	}
}
