/*
 * Shows the word-of-the-day article for a chosen date, building on ArticleFragment's view and
 * controller. The date lives in calendar: onCreate fills it from saved state or else from the
 * "date" argument set by newInstance, and onSaveInstanceState writes it back. onCreateView builds
 * the view and controller, then asks WotdDispatcher for that date's word. The callback records
 * currentUrl, tells the DateSelectedListener and loads the article. The options menu is enabled
 * only after that request is made.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.views.ArticleView;

import app.util.DeviceUtils;
import app.dialogs.ThemeActivity;
import ui.theme.drawable.ThemeDrawables;
import app.experiment.ExperimentConfig;
import app.lookup.WordLookup;
import app.peldania.WotdDispatcher;
import app.peldania.WotdEntry;
import app.peldania.WotdListener;
import app.peldania.WotdUtils;

import java.util.Calendar;

public class DatedArticleFragment extends ArticleFragment {
	private DateSelectedListener dateListener;

	private Calendar calendar = Calendar.getInstance();

	/**
	 * Picks layout e only when the experiment variant is on and a local dictionary directory
	 * exists; in every other case layout h is used.
	 */
	private View inflateArticleView(LayoutInflater inflater, ViewGroup container) {
		boolean offlineDict = WordLookup.getInstance(getActivity()).getLocalDir() != null;
		boolean showAds = ExperimentConfig.isVariantEnabled(getActivity());

		if (showAds && offlineDict) {
			return inflater.inflate(R.layout.e, container, false);
		} else {
			return inflater.inflate(R.layout.h, container, false);
		}
	}

	private void setupArticleView(Bundle savedInstanceState) {
		articleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		articleView.setZoomEnabled(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Falls back to "normal" when the preference was never set.
		String textSize = prefs.getString("TextSize", "normal");

		articleView.setTextSize(textSize);

		// A URL argument is loaded only on first creation; after recreation the controller was
		// already built with the saved state instead.
		if (savedInstanceState == null && getArguments() != null) {
			Bundle args = getArguments();
			String url = args.getString("article-url");

			if (url != null) {
				articleController.loadUrl(url);
			}
		}
	}

	private void loadArticleForDate(final Calendar calendar) {
		// The dispatcher needs the activity, so nothing is requested while the fragment is
		// detached.
		if (!isAdded()) {
			return;
		}

		// Kept so that onSaveInstanceState stores the last requested date.
		this.calendar = calendar;

		WotdListener wotdResultListener = new WotdListener() {
			@Override
			public void onWordChosen(WotdEntry wordOfTheDay) {
			}

			@Override
			public void onUrlReady(String wordUrl) {
				// Recorded before the listener is told, so it can read the new URL from this
				// fragment.
				currentUrl = wordUrl;

				if (dateListener != null) {
					dateListener.onDateSelected(wordUrl, DatedArticleFragment.this);
				}

				loadArticle(wordUrl);
			}
		};

		WotdDispatcher.showWotdForDate(wotdResultListener, getActivity(), calendar);
	}

	public static DatedArticleFragment newInstance(long date) {
		Bundle args = new Bundle();
		args.putLong("date", date);

		DatedArticleFragment frag = new DatedArticleFragment();

		frag.setArguments(args);

		return frag;
	}

	public void setDateListener(DateSelectedListener dateListener) {
		this.dateListener = dateListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments; when neither holds a date, calendar keeps the time it
		// was created with.
		if (savedInstanceState == null) {
			if (getArguments() != null && getArguments().containsKey("date")) {
				long date = getArguments().getLong("date");

				calendar.setTimeInMillis(date);
			}
		} else {
			if (savedInstanceState.containsKey("date")) {
				long date = savedInstanceState.getLong("date");

				calendar.setTimeInMillis(date);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.e, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WotdUtils.rejectedCount = 0;

		View root = inflateArticleView(inflater, container);

		articleView = (ArticleView) root.findViewById(R.id.h);
		articleView.setProgressListener(progressListener);
		articleController = new ArticleFragment.ArticleController(articleView, this, savedInstanceState);
		articleController.setPageContentListener(new ArticleFragment.PageController.PageContentListener() {
			@Override
			public void onPageReady(String url) {
				// needsRefresh and pageContentListener come from ArticleFragment; the refresh runs
				// first, then the outer listener is told.
				if (needsRefresh) {
					refreshArticle();
				}

				if (pageContentListener != null) {
					pageContentListener.onPageReady(url);
				}
			}
		});

		setupArticleView(savedInstanceState);

		WordLookup wordLookup = WordLookup.getInstance(getActivity());

		// Stops before loading when a non-premium user needs a local install, has no network and
		// hasNoDownloadedDictionary is false; the view is then returned with no article and no
		// options menu.
		if (!MSDictApp.isPremium(getActivity()) && wordLookup.needsLocalInstall() && !DeviceUtils.isNetworkAvailable(getActivity()) && !MainActivity.hasNoDownloadedDictionary(getActivity())) {
			return root;
		}

		loadArticleForDate(calendar);

		setHasOptionsMenu(true);

		return root;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem bookmarkItem = menu.findItem(R.id.L1);
		MenuItem searchItem = menu.findItem(R.id.Q1);
		MenuItem shareItem = menu.findItem(R.id.M1);

		// Without bookmarking, both the bookmark and search items are hidden, while share stays
		// visible.
		if (canBookmark()) {
			if (isBookmarked()) {
				bookmarkItem.setIcon(ThemeDrawables.getBookmarkedIcon(getActivity()));
			} else {
				bookmarkItem.setIcon(ThemeDrawables.getBookmarkIcon(getActivity()));
			}
		} else {
			bookmarkItem.setVisible(false);
			searchItem.setVisible(false);
		}

		// Item titles are forced to white on the dark theme.
		if (ThemeActivity.isDarkTheme(getActivity())) {
			int color = Color.WHITE;

			setItemTitleColor(bookmarkItem, color);
			setItemTitleColor(searchItem, color);
			setItemTitleColor(shareItem, color);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same key.
		outState.putLong("date", calendar.getTimeInMillis());

		super.onSaveInstanceState(outState);
	}

	public interface DateSelectedListener {
		void onDateSelected(String url, ArticleFragment frag);
	}
}
