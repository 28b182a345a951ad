package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.SearchResultsAdapter;

import app.lookup.WordLookup;

/**
 * The word list of the search screen: a scope bar naming the dictionaries above a list of their
 * headwords. With highlight text the list shows the words matching it (pinned search), without it
 * the whole word list. A tap on a dictionary of the scope bar lists that dictionary's words.
 */
public class SearchResultsView extends LinearLayout {

    private final LinearLayout scopeBar;
    private final ListView listView;
    private SearchResultsAdapter adapter;
    private String highlightText;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scopeBar = new LinearLayout(context);
        scopeBar.setVisibility(GONE);
        addView(scopeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Lists the words of the preferred dictionary.
     */
    public void initAdapter(Activity activity) {
        adapter = new SearchResultsAdapter();
        adapter.setActivity(activity);
        WordLookup lookup = WordLookup.getInstance(activity);
        if (lookup.getDictionaries().length > 0) {
            adapter.setWordList(lookup.getPreferredDict(activity).getId());
        }
        listView.setAdapter(adapter);
    }

    public void initScopeBar(final Activity activity) {
        scopeBar.removeAllViews();
        for (final DictionaryInfo dict : WordLookup.getInstance(activity).getDictionaries()) {
            TextView item = new TextView(activity);
            item.setText(dict.label);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 24, 0, 24);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDictionary(activity, dict);
                }
            });
            scopeBar.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * A dictionary the user may not open brings the purchase offer instead.
     */
    void selectDictionary(Activity activity, DictionaryInfo dict) {
        if (!WordLookup.getInstance(activity).isDictAccessible(activity, dict)) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showGoPremium("Lang_Switch");
            }
            return;
        }
        adapter.setWordList(dict.getId());
        setHighlightText(highlightText);
    }

    public void setScopeBarVisible(boolean visible) {
        scopeBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setHighlightText(String text) {
        highlightText = text;
        if (TextUtils.isEmpty(text)) {
            adapter.setFilterMode(-1);
        } else {
            adapter.setFilterMode(4);
            adapter.applyQuery(text);
        }
    }

    /**
     * True while the list has no word to open (no dictionary, or only the no-results row).
     */
    public boolean isBusy() {
        return adapter == null || adapter.getWordSource() == null || adapter.isNoResults();
    }

    public SearchResultsAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
