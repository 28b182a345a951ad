/*
 * Answers platform search-suggestion queries by collecting matching entries from each dictionary
 * in turn. query blocks its calling thread while a SuggestionQuery runs on the main looper and
 * enqueues a SuggestionSearch into WordLookup. Each search adds rows to the query's shared
 * MatrixCursor, and its onFinished advances the dictionary position and enqueues the next search.
 * Once the position passes the last dictionary, the query object is notified and the filled cursor
 * is returned. Shortcut requests always get null.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.url.QueryBuilder;
import rtf.Document;

public class SearchSugguestionsProvider extends ContentProvider {
  /**
   * Lookup callback for the dictionary at the query's current position; its URL is fixed from that
   * position when the search is constructed.
   */
  static class SuggestionSearch extends ArticleCallback {
    SuggestionQuery query;
    private Context context;
    SuggestionSearch(SuggestionQuery query, Context context) {
      super(query.getCurrentDictUrl());
      this.query = query;
      this.context = context;
    }

    @Override
    protected Context getContext() {
      return context;
    }

    @Override
    public void fetchSuggestions(int start) { // start is a dictionary index
      // Scans entries from start and lowercases each name. It stops at a null name, at the first
      // name that does not begin with the lowercase query, or after 5 new rows. For the query ab
      // and names abc, abd and bcd, it adds two rows and stops at bcd. Duplicates do not count
      // toward the 5.
      int current = 0;
      int count = 5;
      for (int idx = start; idx < WordLookup.getInstance(getContext()).getDictCount()
          && current < count; idx++) {
        String name = WordLookup.getInstance(getContext()).getDictSubName(idx);
        if (name == null) {
          break;
        }
        name = name.toLowerCase();
        // stop the suggestions once the start of the string
        // is not matching
        if (!name.startsWith(query.getQuery())) {
          break;
        }
        // The intent data is the dictionary name, then ?idx=, then the entry index.
        String detailData = query.getCurrentDictName() + "?idx=" + Integer.toString(idx);
        if (query.addSuggestion(name, detailData)) {
          current++;
        }
      }
    }

    @Override
    public void onDocument(String id, Document d, String title) {
      // Walks the document chain through getNext. Each node of kind 7 adds its attribute 1 as a
      // path after the dictionary name, with its text as the suggestion.
      for (; d != null; d = d.getNext()) {
        if (d.kind() == 7) {
          String tag = d.getAttribute(1);
          String detailData = query.getCurrentDictName() + tag;
          String value = SearchSugguestionsProvider.toQueryText(d);
          query.addSuggestion(value, detailData);
        }
      }
    }

    @Override
    public void onError(Throwable serviceError) {
    }

    @Override
    public void onFinished() {
      // Advances first, then either wakes the waiting provider thread after the last dictionary or
      // enqueues a search for the next one. The null check keeps a search from being built past
      // the end of the list.
      super.onFinished();
      query.advance();
      if (query.getCurrentDictName() == null) {
        synchronized (query) {
          query.notify();
        }
      } else {
        SuggestionSearch next = new SuggestionSearch(query, context);
        WordLookup.getInstance(context).enqueue(next);
      }
    }

  }

  class SuggestionQuery implements Runnable {
    /**
     * WordLookup callbacks fill this, and querySuggestions returns it once notified.
     */
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    String lowerQuery;
    String encodedQuery;
    /**
     * Index into WordLookup's dictionary list; only advance moves it.
     */
    int position = 0;
    public SuggestionQuery(String query) {
      // The lowercase copy drives the prefix match, while the original text goes through
      // QueryBuilder into the dictionary URL.
      this.lowerQuery = query.toLowerCase();
      QueryBuilder builder = new QueryBuilder();
      builder.setMode((byte) 0);
      builder.setQuery(query);
      this.encodedQuery = builder.toString();
    }
    boolean addSuggestion(String word, String path) {
      boolean added = true;
      WordLookup wl = WordLookup.getInstance(getContext());
      // A linear scan looks for a row with the same word and the same dictionary name; a duplicate
      // adds nothing and returns false. Row ids follow the row count, so they run 0, 1, 2 and so
      // on.
      if (cursor.moveToFirst()) {
        int wordColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int dictColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
        do {
          if (cursor.getString(wordColumn).equals(word) &&
              cursor.getString(dictColumn).equals(wl.getLastDictName())) {
            added = false;
            break;
          }
        } while (cursor.moveToNext());
      }
      if (added) {
        String[] row = new String[4];
        row[0] = Long.toString(cursor.getCount());
        row[1] = word;
        // TODO: Should we filter out and give priority to the current dictionary?
        row[2] = wl.getLastDictName();
        row[3] = path;
        cursor.addRow(row);
      }
      return added;
    }
    Cursor getCursor()  {
      return cursor;
    }
    public String getCurrentDictName() {
      WordLookup wl = WordLookup.getInstance(getContext());
      DictionaryInfo[] dicts = wl.getDictionaries();
      // Null once position reaches the list length or when no list is loaded; that null ends the
      // chain.
      if (dicts == null || position >= dicts.length) {
        return null;
      }
      return dicts[position].getName();
    }
    public String getCurrentDictUrl() {
      return getCurrentDictName() + "?" + encodedQuery;
    }
    public String getQuery() {
      return lowerQuery;
    }
    void advance() {
      position++;
    }
    @Override
    public void run() {
      // Starts the chain on the main looper. With no dictionaries, it notifies at once, so the
      // waiting query gets an empty cursor.
      if (getCurrentDictName() == null) {
        synchronized (this) {
          notify();
        }
      } else {
        SuggestionSearch search = new SuggestionSearch(this, getContext());
        WordLookup.getInstance(getContext()).enqueue(search);
      }
    }
  }
  static String toQueryText(Document d) {
    // Builds plain text from a node and the nodes after it, up to a limit: the next sibling of the
    // nearest ancestor that has one, or otherwise the end of the chain. Kind 1 appends text, kinds
    // 10 and 11 request one space before the next text, and kind 13 appends ?. For the nodes [1
    // run, 10, 1 away], the result is "run away"; a space request before any text produces a
    // leading space.
    String s = "";
    boolean space = false;

    // Stop at the next sibling of the nearest ancestor that has one.
    Document limit = d.getParent();
    while (limit != null) {
      if (limit.nextSibling() != null) {
        limit = limit.nextSibling();
        break;
      }
      limit = limit.getParent();
    }
    for (Document cursor = d; cursor != limit; cursor = cursor.getNext()) {
      switch (cursor.kind()) {
        case 1:
          if (space) s += " ";
          s += cursor.toString();
          space = false;
          break;
        case 10:
        case 11:
          space = true;
          break;
        case 13:
          if (space) s += " ";
          s += "?";
          space = false;
          break;
        default:
          break;
      }
    }
    return s;
  }
  private UriMatcher uriMatcher;
  private static final String[] COLUMNS = {
    BaseColumns._ID,
    SearchManager.SUGGEST_COLUMN_TEXT_1,
    SearchManager.SUGGEST_COLUMN_TEXT_2,
    SearchManager.SUGGEST_COLUMN_INTENT_DATA
  };
  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // The authority is this package name. The matcher is built before super.attachInfo, so it
    // exists by the time onCreate and any query run.
    this.uriMatcher = createUriMatcher(context.getPackageName());
    super.attachInfo(context, info);
  }
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  public String getType(Uri uri) {
    // Code 0 means suggestions and 1 means shortcuts, as registered in createUriMatcher.
    switch (uriMatcher.match(uri)) {
      case 0:
        return SearchManager.SUGGEST_MIME_TYPE;
      case 1:
        return SearchManager.SHORTCUT_MIME_TYPE;
      default:
        return null;
    }
  }
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  public boolean onCreate() {
    return true;
  }
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
    Cursor cursor;
    // Only the URI carries input: a selection, selection arguments or a sort order is rejected.
    // The projection is ignored, and the cursor always has COLUMNS.
    if (!TextUtils.isEmpty(selection)) {
      throw new IllegalArgumentException("selection not allowed for " + uri);
    }
    if (selectionArgs != null && selectionArgs.length != 0) {
      throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
    }
    if (!TextUtils.isEmpty(order)) {
      throw new IllegalArgumentException("sortOrder not allowed for " + uri);
    }
    switch (uriMatcher.match(uri)) {
      case 0:
        String query = null;
        // The typed text is the last path segment; a bare path with a single segment leaves it
        // null. For …/search_suggest_query/abc, the query is abc.
        if (uri.getPathSegments().size() > 1) {
          query = uri.getLastPathSegment();
        }
        cursor = this.querySuggestions(query, projection);
        break;
      case 1:
        query = null;
        if (uri.getPathSegments().size() > 1) {
          query = uri.getLastPathSegment();
        }
        cursor = this.queryShortcut(query, projection);
        break;
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }
    return cursor;
  }
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  private static UriMatcher createUriMatcher(String authority) {
    UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Each kind matches both with and without a trailing segment.
    uriMatcher.addURI(authority, "search_suggest_query", 0);
    uriMatcher.addURI(authority, "search_suggest_query/*", 0);
    uriMatcher.addURI(authority, "search_suggest_shortcut", 1);
    uriMatcher.addURI(authority, "search_suggest_shortcut/*", 1);
    return uriMatcher;
  }

  private Cursor querySuggestions(String query, String[] projection) {
    // A missing query returns null instead of a cursor.
    if (query == null) {
      Log.w("MSDict", "DONE [query==null]");
      return null;
    }
    SuggestionQuery search = new SuggestionQuery(query);
    // The monitor is held while posting, so neither run nor onFinished can notify until wait
    // releases it, and no wakeup is lost. An interrupt returns null while the chain keeps running.
    synchronized (search) {
      try {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(search);
        search.wait();
      } catch (InterruptedException e) {
        Log.w("MSDict", "query='" + query + "' DONE [interupted]");
        return null;
      }
      return search.getCursor();
    }
  }

  private Cursor queryShortcut(String query, String[] projection) {
    // Returns null for every input.
    return null;
  }
}
