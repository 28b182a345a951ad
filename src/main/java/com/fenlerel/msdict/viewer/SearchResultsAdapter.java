package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.codec.RuleCollator;
import app.dialogs.ThemeActivity;
import app.text.html.HtmlSpanner;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.url.QueryBuilder;

/**
 * Adapter for the search results list. Filters as needed using either a {@link WordListFilter} or {@link
 * PinnedSearch} instance.
 */
public class SearchResultsAdapter extends ResultsFragmentBase.ResultsAdapterBase {
	protected Activity activity;
	WordSource wordSource = null;
	WordListFilter filter;
	PinnedSearch pinnedSearch;
	public boolean noResults = false;
	public static boolean sectionHeaders = false;
	/**
	 * Whether the list may carry ads, set by MainActivity. The list builds no ad rows: the
	 * section header rows would hold them, and those stay off.
	 */
	public static boolean adsEnabled;

	/**
	 * Word source backed by {@link WordLookup}. While the lookup is not set to this source's text, a
	 * {@link WordSourceTask} is queued and no words are returned.
	 */
	public class WordSource implements WordListFilter.WordSource {
		String text;
		/**
		 * -1 means the count is not known yet; onComplete fills it from the lookup only while it
		 * is still negative.
		 */
		int resultCount = -1;
		boolean failed = false;
		WordSourceTask pendingTask;

		public WordSource(String text) {
			this.text = text;
		}
		/**
		 * Queued while the lookup holds other words; onComplete clears pendingTask, so the next
		 * updateTask can queue again.
		 */
		class WordSourceTask extends ArticleCallback {
			boolean restarted = false;
			WordSourceTask(String key) {
				super(key);
			}

			@Override
			protected Context getContext() {
				return getActivity();
			}

			@Override
			public void onStateChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onComplete() {
				// Cleared first so that a later updateTask queues a new task instead of returning
				// early on this finished one.
				pendingTask = null;
				if (resultCount < 0) {
					resultCount = WordLookup.getInstance(getContext()).getDictCount();
				}
				// onError sets restarted, so an errored run skips onSuccess once; the flag is then
				// reset for the next run.
				if (!restarted) {
					onSuccess();
				}
				restarted = false;
				super.onComplete();
			}

			@Override
			public void onSuccess() {
				notifyDataSetChanged();
				// The lookup now holds this source's words, so a paused filter scan resumes, or
				// the pinned search continues.
				WordListFilter current = getFilter();
				if (current != null) {
					current.resumeSearch();
				} else if (pinnedSearch != null) {
					pinnedSearch.refreshFilter();
				}
			}

			@Override
			public void onError(Throwable t) {
				restarted = true;
				// The scan is paused on error and resumed by the next successful onSuccess.
				if (getFilter() != null) {
					getFilter().pause();
				}

				super.onError(t);
			}

			String getSearchKey() {
				return getUrl();
			}

		}
		@Override
		public String getKey(int index) {
			// Returns null while the words are not ready; a null from the lookup forces a new
			// task.
			if (updateTask(false)) {
				return null;
			}
			String key = WordLookup.getInstance(getActivity()).getDictNameAt(index);
			if (key == null) {
				updateTask(true);
			}
			return key;
		}

		@Override
		public int getWordCount() {
			// Also caches the count in resultCount, so onComplete does not overwrite it.
			return resultCount = WordLookup.getInstance(getActivity()).getDictCount();
		}
		@Override
		public RuleCollator getCollator() {
			return WordLookup.getInstance(getActivity()).getCollator();
		}

		@Override
		public String getLanguage() {
			return WordLookup.getInstance(getActivity()).getPrimaryName();
		}

		@Override
		public String getWordText(int index, boolean actual) {
			// Only actual reads check whether the lookup is ready; other reads go to the lookup
			// directly.
			if (actual) {
				if (updateTask(false)) {
					return null;
				}
			}
			String name = WordLookup.getInstance(getActivity()).getDictSubName(index);
			if (name == null) {
				updateTask(true);
			}
			return name;
		}

		/**
		 * Returns false when the lookup already holds this source (and force is off); otherwise
		 * true, with a task queued for text. A queued task with the same key is reused, so
		 * repeated reads do not flood the queue; a task for other text is removed first.
		 */
		boolean updateTask(boolean force) {
			WordLookup lookup = WordLookup.getInstance(getActivity());
			if (!force && getSearchText().equals(lookup.getCurrentLanguage())) {
				return false;
			}
			if (pendingTask != null) {
				if (pendingTask.getSearchKey().equals(text)) {
					return true;
				} else {
					lookup.removeFromQueue(pendingTask);
				}
			}
			lookup.enqueue(pendingTask = new WordSourceTask(text));
			return true;
		}

		public String getText() {
			return text;
		}

	}

	final WordListFilter.FilterListener filterListener = new WordListFilter.FilterListener() {
		@Override
		public void onPaused() {
			notifyDataSetChanged();
		}

		@Override
		public void onReset() {
			notifyDataSetChanged();
		}

		@Override
		public void onSearchFinished() {
			// Set only when the scan ends with nothing; getCount then reports the single
			// no-results row.
			noResults = getBaseCount() == 0;
			notifyDataSetChanged();
		}


		@Override
		public void onUpdate() {
			// Each update resumes the filter, so the scan runs in steps with a list refresh
			// between them.
			if (filter != null) {
				filter.resumeSearch();
			}
			notifyDataSetChanged();
		}
	};
	/**
	 * Number of section headers before position, counting neither the row itself nor later ones.
	 * Headers sit at 4 and at every nonzero multiple of 30 (see isSectionHeader). Examples:
	 * position 4 gives 0, 30 gives 1 (the one at 4), 65 gives 3 (at 4, 30 and 60).
	 */
	public int headerCount(final int position) {
		if (!sectionHeaders) {
			return 0;
		}
		int ret = position / 30;
		if (position != 0 && (position % 30) == 0) {
			--ret;
		}
		if (position > 4) {
			++ret;
		}
		return ret;
	}

	/**
	 * Progress rows at the end of the list are disabled by isEnabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Clears any active filter from the iterator, and calls notifyDataSetChanged.
	 */
	protected void clearFilter() {
		// The filter is nulled before reset, so anything reset triggers already sees the adapter
		// without a filter.
		WordListFilter f = filter;
		filter = null;
		if (f != null) {
			f.reset();
		}
		noResults = false;
		notifyDataSetChanged();
	}

	/**
	 * Applies a search query using the filter or the pinned search. Will return false and do nothing
	 * if there is neither.
	 *
	 * @param query the query to search for, or null
	 * @return true if the query could be handled, otherwise false
	 */
	public boolean applyQuery(final String query) {
		if (filter != null) { // if there is a filter, use it
			noResults = false;
			filter.search(query);
			return true;
		} else if (pinnedSearch != null) {
			noResults = false;
			pinnedSearch.search(query);
			return true;
		}
		return false; // otherwise, the query was not used, so return false
	}

	/**
	 * The activity containing this adapter, if it has been set.
	 *
	 * @return the default activity, or null
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Result rows plus section headers, without extra rows such as progress or the no-results row.
	 * Pinned mode counts pinned results. With no filter, or before the filter has a count, it
	 * counts the whole word list.
	 */
	public int getBaseCount() {
		if (wordSource != null) {
			int base;
			int ret;
			if (getFilterMode() == 4) {
				ret = pinnedSearch.getResultCount();
				ret += headerCount(ret);
			} else if (filter == null || filter.getResultCount() < 0) {
				base = wordSource.getWordCount();
				base += (headerCount(base) * 2);
				ret = base;
			} else {
				base = filter.getResultCount();
				base += headerCount(base);
				ret = base;
			}
			return ret;
		}
		return 0;
	}

	@Override
	public int getCount() {
		// A no-results state shows exactly one placeholder row (view type 5).
		if (noResults) {
			return 1;
		}
		if (wordSource == null) {
			return 0;
		}
		int base;
		int ret;
		if (getFilterMode() == 4) {
			// Pinned mode: one extra row for the top row, one for the divider when scanned results
			// follow the pinned ones, one for the progress row while work is pending, and the
			// headers.
			ret = pinnedSearch.getResultCount();
			if (ret > 0) {
				++ret;
			}
			if (pinnedSearch.getPinnedCount() > 0 && pinnedSearch.getResultCount() > pinnedSearch.getPinnedCount()) {
				++ret;
			}
			if (pinnedSearch.hasPendingTask()) {
				++ret;
			}
			base = headerCount(pinnedSearch.getResultCount());
		} else if (filter == null) {
			base = wordSource.getWordCount();
			ret = (headerCount(base) * 2);
		} else {
			// A negative filter count means no result yet, so the full word list is shown.
			if (filter.getResultCount() >= 0) {
				ret = filter.getResultCount();
				if (filter.isSearching()) {
					// The progress row sits after the last result while the filter is still
					// searching.
					++ret;
				}
				base = headerCount(filter.getResultCount());
			} else {
				ret = wordSource.getWordCount();
				base = headerCount(ret) * 2;
			}
		}
		base += ret;
		return base;
	}

	/**
	 * Maps a list row back to a word index, then builds a type-1 query on the search text. In
	 * pinned mode the top row and the divider after the pinned block are skipped.
	 */
	@Override
	public Object getItem(int position) {
		int itemIndex;
		if (getFilterMode() == 4) {
			if (position > 0) {
				--position;
			}
			position -= headerCount(position);
			if (pinnedSearch.getPinnedCount() > 0 && (position > pinnedSearch.getPinnedCount())) {
				--position;
			}
			itemIndex = pinnedSearch.getResultAt(position);
		} else if (getFilterMode() != -1) {
			position -= headerCount(position);
			itemIndex = filter.translatePosition(position);
		} else {
			itemIndex = position - headerCount(position);
		}
		final QueryBuilder builder = new QueryBuilder();
		builder.setType((byte) 1);
		builder.setIndex(itemIndex);
        return getSearchText() + '?' + builder.toString();
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Types: 0 word, 1 progress row, 2 pinned top row, 3 divider, 4 section header, 5 no-results.
	 * getViewTypeCount must stay above the largest.
	 */
	@Override
	public int getItemViewType(int position) {
		if (noResults) {
			return 5;
		}
		if (pinnedSearch != null) {
			if (pinnedSearch.getPinnedCount() > 0) {
				if (position == 0) {
					return 2;
				}
				--position;
			}
			if (pinnedSearch.getResultCount() > pinnedSearch.getPinnedCount()) {
				final int headerCount = headerCount(position);
				// The divider comes right after the pinned block and its headers, but never on a
				// header position.
				if (!isSectionHeader(position) && (pinnedSearch.getPinnedCount() + headerCount == position)) {
					return 3;
				}
				if (position > pinnedSearch.getPinnedCount() + headerCount) {
					--position;
				}
			}
			if (pinnedSearch.getResultCount() == position) {
				return 1;
			}
		}
		if (isSectionHeader(position)) {
			return 4;
		}
		final WordListFilter current = filter;
		if (current != null) {
			if (current.getResultCount() == position) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		if (type == 5) {
			if (convertView == null) {
				return View.inflate(parent.getContext(), R.layout.c0, null);
			}
			return convertView;
		} else if (type == 1) {
			if (convertView == null) {
				return View.inflate(parent.getContext(), R.layout.o0, null);
			}
			return convertView;
		} else if (type == 2) {
			if (convertView == null) {
				return View.inflate(parent.getContext(), R.layout.S, null);
			}
			return convertView;
		} else if (type == 3) {
			if (convertView == null) {
				return View.inflate(parent.getContext(), R.layout.T, null);
			}
			return convertView;
		} else if (type == 4) {
			return convertView;
		}
		final View v = super.getView(position, convertView, parent);
		final ImageView bookmark = (ImageView) v.findViewById(R.id.F0);
		final TextView titleView = (TextView) v.findViewById(R.id.v3);
		int itemIndex;
		if (getFilterMode() == 4) {
			// Pinned mode: row 0 is the top row, so results start at position 1.
			int usePosition = position - 1;
			final int headers = headerCount(usePosition);
			if (pinnedSearch.getPinnedCount() > 0 && (usePosition > pinnedSearch.getPinnedCount() + headers)) {
				--usePosition;
			}
			usePosition -= headers;
			itemIndex = pinnedSearch.getResultAt(usePosition);
		} else if (getFilterMode() != -1) {
			itemIndex = position - headerCount(position);
			itemIndex = filter.translatePosition(itemIndex);
		} else {
			itemIndex = position - headerCount(position);
		}
		// Null while the word is not loaded; the title is then cleared rather than left from a
		// recycled view.
		String symbolText = wordSource.getWord(itemIndex);
		if (symbolText != null) {
			final Spannable spanned = HtmlSpanner.toSpannable(symbolText, MSDictApp.getSymbolTypeface(activity));
			if (ThemeActivity.isDarkTheme(getActivity())) {
				// In the dark theme, white text overrides any colors from the HTML markup.
				spanned.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			titleView.setText(spanned);
		} else {
			titleView.setText(null);
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the six view types returned by getItemViewType.
		return 6;
	}

	/**
	 * The WordSource interface used with this adapter.
	 */
	public WordSource getWordSource() {
		return wordSource;
	}

	/**
	 * The text of the current word source.
	 *
	 * @return the text or null
	 */
	public String getSearchText() {
		if (wordSource == null) {
			return null;
		}
		return wordSource.getText();
	}
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(final int position) {
		final int type = getFilterMode();
		if (type != -1) {
			if (type != 4) {
				// The last row is the progress row while a search is running; it cannot be
				// selected.
				return !(filter.isSearching() && (position + 1 == getCount()));
			} else {
				if (pinnedSearch.hasPendingTask() && position + 1 == getCount()) return false;
			}
		}
		return true;
	}

	/**
	 * The WordListFilter set on the adapter.
	 *
	 * @return the current filter or null
	 */
	public WordListFilter getFilter() {
		return filter;
	}

	/**
	 * The textual part of any filter pattern applied to the iterator.
	 *
	 * @return the filter query or null
	 */
	public String getFilterQuery() {
		if (getFilter() != null) {
			return getFilter().getFilterText();
		}
		return null;
	}

	/**
	 * The mode in use by the filter, if a filter has been set.
	 *
	 * @return the current filter mode, or -1
	 */
	public int getFilterMode() {
		// A pinned search takes precedence over any filter mode; -1 means no filtering.
		if (pinnedSearch != null) {
			return 4;
		}
		if (filter != null) {
			return filter.getFilterMode();
		}
		return -1;
	}

	public String getCurrentQuery() {
		if (pinnedSearch != null) {
			return pinnedSearch.getQuery();
		}
		if (getFilter() != null) {
			return getFilter().getPendingQuery();
		}
		return null;
	}
	public boolean isSectionHeader(final int position) {
		if (!sectionHeaders) {
			return false;
		}
		// Headers are placed at 4 and at every nonzero multiple of 30; headerCount uses the same
		// positions.
		if (position == 4) {
			return true;
		} else if (position != 0 && (position % 30) == 0) {
			return true;
		}
		return false;
	}

	public boolean isNoResults() {
		return noResults;
	}

	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Sets the dictionary list to use for this list. Resets and clears any filter and sets a new
	 * WordSource.
	 *
	 * @param language the text to set
	 */
	public void setWordList(String language) {
		// With a null language the adapter stays without a source and getCount returns 0.
		wordSource = null;
		if (filter != null) {
			filter.reset();
			filter = null;
		}
		if (language != null) {
			wordSource = new WordSource(language);
		}
		noResults = false;
		notifyDataSetChanged();
	}

	/**
	 * Sets the filter text on the current filter, if there is one.
	 *
	 * @param text the filter text
	 */
	public void setFilterText(final String text) {
		if (getFilter() != null) {
			getFilter().setFilterText(text);
		}
	}

	/**
	 * Sets the mode for filtering: -1 turns filtering off, 1 to 3 select a {@link WordListFilter}
	 * mode and 4 uses a {@link PinnedSearch}.
	 *
	 * @param mode an integer constant
	 * @see WordListFilter
	 */
	public void setFilterMode(int mode) {
		// Selecting the current mode does nothing; a new PinnedSearch is created only when
		// switching into mode 4.
		if (getFilterMode() == mode) return;
		if (mode != -1) {
			if (mode == 1 || mode == 2 || mode == 3) {
				if (pinnedSearch != null) {
					pinnedSearch.cancelSearch();
					pinnedSearch = null;
				}
				// An existing filter keeps its state and only changes mode. A new filter is built
				// on the current wordSource.
				if (filter == null) {
					filter = new WordListFilter(wordSource, filterListener, mode);
				} else {
					filter.setFilterMode(mode);
				}
			} else if (mode == 4) {
				clearFilter();
				pinnedSearch = new PinnedSearch(this);
			} else {
				// Any mode other than -1 and 1 to 4 is rejected.
				throw new RuntimeException("Unknown filtering mode");
			}
		} else {
			if (pinnedSearch != null) {
				pinnedSearch.cancelSearch();
				pinnedSearch = null;
			}
			clearFilter();
		}
		notifyDataSetChanged();
	}
}
