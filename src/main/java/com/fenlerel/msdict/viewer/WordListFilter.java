/*
 * Filters a WordSource incrementally on a Handler and collects the indices of matching words in
 * results. A non-null pendingTask marks filtered mode: translatePosition then maps a list position
 * to a word index and getResultCount returns the match count; otherwise positions pass through
 * unchanged and the count is -1. A FilterTask checks up to 100 words per run and stops at each
 * match after calling onUpdate, so it moves on only when resumeSearch or resumeSearchDelayed posts
 * it again. search, reset, setFilterText and setFilterMode remove the posted task, and pause stops
 * it at the end of the list.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import app.codec.RuleCollator;
import app.codec.WordMatcher;
import app.text.html.HtmlSpanner;

import java.util.Vector;

public class WordListFilter {
	public interface WordSource {
		String getKey(int index);

		default String getWord(int index){
			return getWordText(index, true);
		}

		String getWordText(int index, boolean leftReplacement);

		int getWordCount();

		String getLanguage();

		RuleCollator getCollator();
	}

	public interface FilterListener {
		public void onUpdate();
		public void onPaused();
		public void onReset();
		public void onSearchFinished();
	}

	class FilterTask implements Runnable {
		String query;
		int position = 0;
		public FilterTask(String query)
		{
			this.query = query;
		}
		boolean isDone()
		{
			return position >= source.getWordCount();
		}

		void syncCount()
		{
			position = source.getWordCount();
		}

		public void run()
		{
			if (isDone()) {
				return;
			}
			// For example, starting at 0 with a match at 5, results becomes [5], position becomes
			// 6 and the run ends; the next run checks up to 106.
			int limit = position + 100;
			do
			{
				// continue with the next chunk later
				if (position >= limit)
				{
					handler.postDelayed(this, 10);
					return;
				}
				String word = source.getWord(position);
				// A null word ends the run without calling onSearchFinished.
				if (word == null)
					return;
				word = HtmlSpanner.removeTags(word);
				boolean match = false;
				// When filterText is set, only words whose key equals it are tested; all others
				// count as no match.
				if (filterText == null ||
					filterText.equals(source.getKey(position)))
				{
					switch (filterMode)
					{
					case 1:
						match = WordMatcher.matchExact(word, query);
						break;
					case 2:
						match = WordMatcher.matchPrefix(word, query, source.getCollator(), source.getLanguage());
						break;
					case 3:
						match = WordMatcher.matchTruncation(word, query);
						break;
					default:
						// An unknown mode throws only once a word reaches this switch.
						throw new RuntimeException("Invalid fiter Mode");
					}
				}

				if (match)
				{
					results.add(position);
					position++;
					listener.onUpdate();
					return;
				}
				position++;
			}
			while (!isDone());

			listener.onSearchFinished();
		}
	}
	WordSource source;
	Vector results = new Vector();
	String filterText = null;
	int filterMode;
	FilterListener listener;
	FilterTask pendingTask;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the filter, so the
	 * filter must be built on such a thread, and every chunk runs there.
	 */
	Handler handler = new Handler();

	public WordListFilter(WordSource source, FilterListener listener,
		int filterMode)
	{
		this.source = source;
		this.listener = listener;
		this.filterMode = filterMode;
	}

	public void reset()
	{
		// Does nothing when no task exists; otherwise listeners get onUpdate and then onReset.
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			results.removeAllElements();
			pendingTask = null;
			listener.onUpdate();
			listener.onReset();
		}
	}

	/**
	 * Translates filter positions into actual word index positions
	 */
	public int translatePosition(int position)
	{
		if (pendingTask != null)
		{
			Integer val = (Integer)results.get(position);
			position = val.intValue();
		}
		return position;
	}

	public void search(String query)
	{
		query = query.trim();

		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}

		// An empty query without filterText, or "*" in mode 3, leaves no task, so
		// translatePosition and getResultCount fall back to the unfiltered list.
		if (filterText == null && query.length() == 0 ||
			filterMode == 3 &&
			query.equals("*"))
		{
			listener.onUpdate();
			listener.onSearchFinished();
			return;
		}
		results.removeAllElements();
		listener.onUpdate();
		pendingTask = new FilterTask(query);
		// always delay the search by 500 ms
		handler.postDelayed(pendingTask, 500);
	}

	public String getFilterText() {
		return filterText;
	}

	public int getResultCount()
	{
		if (pendingTask != null)
		{
			return results.size();
		}
		return -1;
	}

	public String getPendingQuery()
	{
		if (pendingTask != null)
		{
			return pendingTask.query;
		}
		return null;
	}

	public int getFilterMode() {
		return filterMode;
	}

	public boolean isSearching()
	{
		return pendingTask != null && !pendingTask.isDone();
	}

	public boolean resumeSearch()
	{
		return resumeSearchDelayed(0);
	}

	public boolean resumeSearchDelayed(int delay)
	{
		// Returns false when there is no task or it has checked every word. Otherwise the task is
		// reposted, replacing any earlier posting.
		if (pendingTask == null ||
			pendingTask.isDone())
			return false;

		handler.removeCallbacks(pendingTask);
		handler.postDelayed(pendingTask, delay);
		return true;
	}

	public void setFilterText(String text) {
		filterText = text;
		// reset table
		results.clear();
		// Clears the results and drops the task without any listener callbacks.
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
		}
		pendingTask = null;
	}

	public void setFilterMode(int mode) {
		if (filterMode == mode)
		{
			return;
		}
		filterMode = mode;
		// reset table
		results.clear();
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
		}
		pendingTask = null;
	}

	public void pause()
	{
		if (pendingTask != null)
		{
			handler.removeCallbacks(pendingTask);
			// syncCount moves the task to the end of the list, so isSearching turns false and
			// resumeSearch returns false, while the results found so far stay readable.
			pendingTask.syncCount();
			listener.onPaused();
		}
	}
}
