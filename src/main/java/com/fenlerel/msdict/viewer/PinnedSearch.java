/*
 * Runs a two-phase search over the adapter's word source. search() cancels earlier work, clears
 * the results and queues a PinnedSearchTask with WordLookup. Entries from the documents that task
 * delivers are inserted at the front as pinned rows, and its progress callbacks scan the word list
 * in blocks. When the task completes and the query has at least two characters, a WordListFilter
 * scan starts, and filterListener appends its matches below the pinned block. task and filterTask
 * are cleared as each phase ends, so hasPendingTask reports whether work is still outstanding.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.util.Vector;

import app.codec.WordMatcher;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import rtf.Document;
import app.url.DictUrl;
import app.url.QueryBuilder;

/**
 * A search that first pins the results of a lookup task at the top of the list, then adds the
 * matches of a {@link WordListFilter} scan of the word list below them.
 */
public class PinnedSearch {
	protected String query;
	protected WordListFilter filterTask;
	protected SearchResultsAdapter adapter;
	/**
	 * Boxed word indexes; the first pinnedCount entries are the pinned block, and everything after
	 * it was appended.
	 */
	Vector results = new Vector();

	/**
	 * Number of filterTask results already copied into results, so each onUpdate only takes the
	 * new ones.
	 */
	protected int scanIndex;
	protected int pinnedCount;

	/**
	 * The lookup in flight; onComplete compares against it to detect that a newer search replaced
	 * it.
	 */
	protected ArticleCallback task;

	protected class PinnedSearchTask extends ArticleCallback {
		public PinnedSearchTask(String text, String query) {
			super(buildKey(text, query));
		}

		@Override
		protected Context getContext() {
			return adapter != null ? adapter.getActivity() : null;
		}

		@Override
		public void onProgress(int progress) {
			// Each progress value is taken as the first word index of a block of up to 1000 words
			// to scan.
			scanWords(progress);
		}

		@Override
		public void onMessage(String id) {

		}

		@Override
		public void onComplete() {
			super.onComplete();
			// A newer search may already have replaced task; a stale task then stops here.
			if (task != this) {
				return;
			}
			task = null;
			adapter.notifyDataSetChanged();
			// A one-character query such as "a" ends here with only the pinned and scanned
			// results; no filter scan is started.
			if (query.length() < 2) return;
			scanIndex = 0;
			int mode = 2;
			// Mode 2 is used when results already exist and mode 1 when there are none.
			if (getResultCount() == 0) mode = 1;
			filterTask = new WordListFilter(adapter.getWordSource(), filterListener, mode);
			filterTask.search(query);
		}

		@Override
		public void onDocument(String url, Document doc, String title) {
			addResultsFrom(doc);
		}

	}

	/**
	 * Every terminal callback nulls filterTask, which is what lets hasPendingTask turn false.
	 */
	protected final WordListFilter.FilterListener filterListener = new WordListFilter.FilterListener() {

		@Override
		public void onPaused() {
			filterTask = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onReset() {
			filterTask = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onSearchFinished() {
			filterTask = null;
			adapter.notifyDataSetChanged();
			adapter.filterListener.onSearchFinished();
		}

		@Override
		public void onUpdate() {
			// Copies only results added since the last update: with scanIndex 3 and 7 filter
			// results, positions 3 to 6 are translated and appended, and addResult drops any index
			// already present.
			while (scanIndex < filterTask.getResultCount()) {
				addResult(filterTask.translatePosition(scanIndex++), false);
			}
			adapter.notifyDataSetChanged();
			if (filterTask != null) {
				filterTask.resumeSearchDelayed(100);
			}
		}
	};

	PinnedSearch(SearchResultsAdapter adapter) {
		this.adapter = adapter;
	}

	static String buildKey(String url, String query) {
		final QueryBuilder builder = new QueryBuilder();
		builder.setType((byte) 3);
		builder.setText(query);
		return url + '?' + builder.toString();
	}

	/**
	 * Linear duplicate check. With front set, an existing unpinned index moves to the end of the
	 * pinned block: results [5, 9, 12] with pinnedCount 1 and addResult(12, true) give [5, 12, 9]
	 * with pinnedCount 2. An index that is already pinned, or a back add of an existing index,
	 * changes nothing.
	 */
	void addResult(int index, boolean front) {
		for (int i = 0; i < getResultCount(); ++i) {
			int val = ((Integer) results.get(i)).intValue();
			if (val == index) {
				if (front) {
					if (i >= pinnedCount) {
						results.remove(i);
						results.insertElementAt(index, pinnedCount++);
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
		}
		if (front) results.insertElementAt(index, pinnedCount++);
		else results.add(index);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stops both phases but leaves results and pinnedCount as they are; search clears them
	 * afterwards.
	 */
	void cancelSearch() {
		WordLookup.getInstance(adapter.getActivity()).removeFromQueue(task);
		task = null;
		if (filterTask != null) {
			filterTask.reset();
			filterTask = null;
		}
	}

	int getResultAt(int position) {
		return ((Integer) results.get(position)).intValue();
	}

	int getResultCount() {
		return results.size();
	}

	int getPinnedCount() {
		return pinnedCount;
	}

	public String getQuery() {
		return query;
	}
	boolean hasPendingTask() {
		if (task != null) {
			return true;
		} else if (filterTask != null && filterTask.isSearching()) {
			return true;
		}
		return false;
	}

	public void search(final String text) {
		cancelSearch();
		query = text;
		results.clear();
		adapter.notifyDataSetChanged();
		pinnedCount = 0;
		// A null query leaves an empty list and starts no work.
		if (query != null) {
			task = new PinnedSearchTask(adapter.getWordSource().getText(), query);
			WordLookup.getInstance(adapter.getActivity()).enqueue(task);
		}
	}

	void addResultsFrom(Document root) {
		// step into the wrapper nodes of types 0 and 8
		if (root.kind() == 0) {
			root = root.firstChild();
		}
		if (root.kind() == 8) {
			root = root.firstChild();
		}
		// Each remaining sibling's first child carries attribute 1; its first character is dropped
		// before parsing, and the parsed index is pinned.
		while (root != null) {
			Document child = root.firstChild();
			DictUrl url = DictUrl.parse(child.getAttribute(1).substring(1));
			addResult(url.getIndex(), true);
			root = root.nextSibling();
		}
	}

	void refreshFilter() {
		if (filterTask != null) {
			filterTask.resumeSearch();
		}
	}

	/**
	 * Example: position 2000 with 2500 words scans indexes 2000 to 2499, stopping early at the
	 * first null word; matches are appended unpinned.
	 */
	void scanWords(int position) {
		int end = position + 1000;
		if (end > adapter.getWordSource().getWordCount()) {
			end = adapter.getWordSource().getWordCount();
		}
		for (int i = position; i < end; ++i) {
			String text = adapter.getWordSource().getWord(i);
			if (text == null) {
				break;
			} else {
				if (WordMatcher.matches(text, query, adapter.getWordSource().getCollator(), adapter.getWordSource().getLanguage())) {
					addResult(i, false);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}
