/*
 * Shows the search result list through a SearchResultsView and opens the article for a tapped row
 * through the host's MSDictApp.FragmentListener. searchText and paddingLeft come from the creation
 * arguments or from saved state and are saved again. onResume brings the host's toolbar and search
 * view in line with searchText. showFirstResult opens the row at position 1 at once, or registers
 * a DataSetObserver that waits for that row; onStop unregisters it. The host is cast to
 * MainActivity and to the listener interfaces throughout, so it has to implement them.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

import app.util.DisplayUtils;
import app.flavor.FeatureFlags;
import app.lookup.WordLookup;
import app.offer.OfferManager;
import promo.PromoAnalytics;

public class SearchResultsFragment2 extends ResultsFragmentBase {
  private String searchText;
  private SearchResultsView searchResults;
  /**
   * Defaults to 64 and is carried through the arguments and saved state.
   */
  private int paddingLeft;
  /**
   * Non-null only while a pending showFirstResult is waiting for results; it stops a second
   * observer from being registered.
   */
  private DataSetObserver observer;
  /**
   * Kept so onCreateView can apply a value that was set before the view existed.
   */
  private boolean scopeBarVisible = false;
  private HomeFragment.NoAdsListener listener;

  /**
   * Needs at least two rows and opens the item at position 1, which the adapter returns as a
   * "text?query" key string.
   */
  private boolean openSingleResult() {
    ResultsAdapterBase adapter = getResultsAdapter();
    if (adapter != null && adapter.getCount() > 1) {
      Object child = adapter.getItem(1);
      ((MSDictApp.FragmentListener) getActivity()).onShowFragment(this, (String) child);
      return true;
    }
    return false;
  }

  public static SearchResultsFragment2 newInstance(final String text, final int paddingLeft) {
    final SearchResultsFragment2 f = new SearchResultsFragment2();
    final Bundle args = new Bundle();
    args.putString("searchText", text);
    args.putInt("paddingLeft", paddingLeft);
    f.setArguments(args);
    return f;
  }

  /**
   * Sets the text in the results fragment to highlight for selection.
   *
   * @param text the text to highlight
   */
  public void highlightText(final String text) {
    // Stored even without a view, so a later call such as the one in onResume can apply it.
    searchText = text;
    if (getView() != null) {
      if (searchResults != null) {
        searchResults.setHighlightText(searchText);
      }
    }
  }

  /**
   * Returns null before the view is created, so callers must check the result.
   */
  public ResultsAdapterBase getResultsAdapter() {
    View view = getView();
    if (view == null) return null;
    return searchResults.getAdapter();
  }

  /**
   * Unlike getResultsAdapter, this does not need a view; onInvalidated relies on that.
   */
  public ResultsAdapterBase getAdapterOrNull() {
    if (searchResults != null) {
      return searchResults.getAdapter();
    }
    return null;
  }

  /**
   * setWordList resets any filter and replaces the word source before the highlight is applied
   * again.
   */
  public void submitQuery(final String text) {
    if (searchResults != null && searchResults.getAdapter() != null) {
      searchResults.getAdapter().setWordList(text);
      highlightText(searchText);
    }
  }

  public void setScopeBarEnabled(final boolean enabled) {
    scopeBarVisible = enabled;
    if (getView() == null) return;
    final DictionaryInfo[] configs = WordLookup.getInstance(getActivity()).getDictionaries();
    // The scope bar appears only when more than one dictionary is installed, even if it was
    // requested.
    searchResults.setScopeBarVisible(enabled && configs.length > 1);
  }

  protected void updateActivityChrome() {
    ((MainActivity) getActivity()).showOfflineBanner();
    ((MainActivity) getActivity()).setDrawerIndicator(true);
    ((MainActivity) getActivity()).getSearchContainer().setVisibility(View.VISIBLE);
    ((MainActivity) getActivity()).updateLanguageSwitcher();
    ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(16.0F));
    ((MainActivity) getActivity()).setSubtitleVisible(true);
    getActivity().setTitle(MSDictApp.getDictionaryTitle(getActivity()));
    final SearchView sv = ((MainActivity) getActivity()).getSearchView();
    ((MainActivity) getActivity()).setupSearchView(sv);
    CharSequence query = sv.getQuery();
    if (searchText != null) {
      // Setting the query only when it differs keeps the view from resubmitting the same text,
      // because setQuery is called with submit set to true.
      if (query == null || !searchText.equals(query.toString())) {
        sv.setQuery(searchText, true);
      }
    }
    ((MainActivity)getActivity()).getFooterView().setVisibility(View.VISIBLE);
  }

  public void refreshResults() {
    // Needs a created view; refreshAds checks for an adapter first.
    getResultsAdapter().notifyDataSetChanged();
  }

  /**
   * The ad state changed: the rows are drawn again.
   */
  public void refreshAds() {
    if (getResultsAdapter() != null) {
      refreshResults();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    paddingLeft = 64;
    // On a fresh start searchText defaults to "" and is then overridden from the arguments; on
    // restore it keeps its current value when the key is missing.
    if (savedInstanceState == null) {
      searchText = "";
      final Bundle args = getArguments();
      if (args != null) {
        if (args.containsKey("searchText")) {
          searchText = args.getString("searchText");
        }
        if (args.containsKey("paddingLeft")) {
          paddingLeft = args.getInt("paddingLeft", 64);
        }
      }
    } else {
      if (savedInstanceState.containsKey("searchText")) {
        searchText = savedInstanceState.getString("searchText");
      }
      if (savedInstanceState.containsKey("paddingLeft")) {
        paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
      }
    }
    // The listener is set only when the host implements NoAdsListener, so the menu item O1 may go
    // unhandled.
    if (getActivity() instanceof HomeFragment.NoAdsListener) {
      listener = (HomeFragment.NoAdsListener) getActivity();
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    if (FeatureFlags.showSearchMenu()) {
      inflater.inflate(R.menu.f, menu);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.m0, parent, false);
    searchResults = (SearchResultsView) view.findViewById(R.id.a3);
    // The adapter and scope bar are initialised before the click listener and visibility are set
    // on the view.
    searchResults.initAdapter(getActivity());
    searchResults.initScopeBar(getActivity());
    searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> av, final View container, final int position, final long did) {
        // Taps are ignored while the results view reports itself busy.
        if (!searchResults.isBusy()) {
          String val = (String) av.getAdapter().getItem(position);
          ((MSDictApp.FragmentListener) getActivity()).onShowFragment(SearchResultsFragment2.this, val);
          PromoAnalytics.logEventWithItem(getActivity(), "Article_Open", "From_List");
        }
      }

    });
    searchResults.setScopeBarVisible(scopeBarVisible);
    setHasOptionsMenu(true);
    ((MainActivity) getActivity()).clearToolbarMenu();
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.N1) {
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).shareApp();
        PromoAnalytics.logEvent(getActivity(), "Search_List_More_Dicts");
      }
      return true;
    } else if (item.getItemId() == R.id.O1) {
      // O1 is consumed only when a listener exists; otherwise it falls through to the superclass.
      if (listener != null) {
        listener.onNoAds();
        PromoAnalytics.logEvent(getActivity(), "Search_List_No_Ads");
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the soft keyboard from whatever view holds focus as the fragment pauses.
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The no-ads item is removed for users who are not eligible for the offer.
    if (!OfferManager.isOfferEligible(getActivity())) {
      menu.removeItem(R.id.O1);
      return;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    updateActivityChrome();
    final String q = searchResults.getAdapter().getCurrentQuery();
    // Returns when both values are null or equal: q "cat" with searchText "cat" returns, but q
    // null with searchText "" goes on to search.
    if ((q == null || q.equals(searchText)) && (searchText == null || searchText.equals(q))) {
      return;
    }
    // Large screens rerun the search through the activity; other screens only show the scope bar
    // and apply the highlight.
    if (DisplayUtils.isLargeScreen(getActivity())) {
      ((MainActivity) getActivity()).search(searchText);
    } else {
      setScopeBarEnabled(true);
      highlightText(searchText);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("searchText", searchText);
    savedInstanceState.putInt("paddingLeft", paddingLeft);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onStop() {
    // Drops a still-pending first-result observer so it cannot open an article after the fragment
    // stops.
    if (observer != null) {
      getResultsAdapter().unregisterDataSetObserver(observer);
      observer = null;
    }
    super.onStop();
  }

  @Override
  public void refreshOptionsMenu() {
    super.refreshOptionsMenu();
    if (isAdded()) {
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  protected void showFirstResult() {
    if (openSingleResult()) return;
    // A waiting observer already exists, so another is not registered.
    if (observer != null) return;
    // wait for the results to arrive before opening the first one
    observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        // The observer stays registered until a change finally brings at least two rows and the
        // item opens.
        if (openSingleResult() && getResultsAdapter() != null) {
          getResultsAdapter().unregisterDataSetObserver(this);
          observer = null;
        }
      }

      @Override
      public void onInvalidated() {
        // After invalidation the observer is unregistered and the reference is dropped, so the next
        // showFirstResult can register a new observer.
        final ResultsAdapterBase adapter = getAdapterOrNull();
        if (adapter != null) {
          adapter.unregisterDataSetObserver(this);
        }
        observer = null;
      }
    };
    getResultsAdapter().registerDataSetObserver(observer);
  }
}
