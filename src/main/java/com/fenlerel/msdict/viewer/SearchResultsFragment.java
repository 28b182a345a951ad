/*
 * Shows dictionary headwords as a list, built from an index document loaded for each dictionary.
 * On a first load, onCreate creates the static indexes list and enqueues an IndexBuildTask for
 * dictionary 0. Each task wraps the returned document in a DictIndexEntry and appends it to the
 * list. On completion the task refreshes the adapter and enqueues the next dictionary; after the
 * last one it sets indexesLoaded, loads the fragment's own dictionary and selects a default row.
 * Without a "url" argument, MergedResultsAdapter lists every index's top-level entries. With one,
 * SingleIndexAdapter lists the children of the node that the url names. Selected rows become query
 * URLs through buildResultUrl and are passed to the host's openWord.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ads2.PopupAds;
import app.codec.RecordCursor;
import app.dialogs.ThemeActivity;
import app.text.html.HtmlSpanner;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import rtf.Document;
import app.util.DisplayUtils;

/**
 * This class displays a tree of search results, grouped per dictionary.
 */
public class SearchResultsFragment extends ResultsFragmentBase {

    /**
     * Assigned in onCreateView; until then refreshAdapter does nothing.
     */
    private ListView listView;

    /**
     * Holds a URL passed to selectWord before the adapter existed; refreshAdapter applies it once
     * and then clears it.
     */
    private String pendingWord = null;

    /**
     * Static, so it is shared by every instance of this fragment. It becomes true after the last
     * dictionary's index completes, or at once when there are no dictionaries. A failed load
     * leaves it false, so the next onCreate starts over.
     */
    static boolean indexesLoaded;

    /**
     * Static raw list of DictIndexEntry, filled in load order. onCreate replaces it whenever
     * loading is not finished, and running tasks compare their captured list against it.
     */
    static ArrayList indexes;

    /**
     * Created in onCreate rather than with the view, so it outlives view recreation.
     */
    private ResultsAdapterBase adapter;

    /**
     * Dictionary passed to loadDictionary by startIndexing. It comes from the host's language
     * index on a fresh create, or from saved state.
     */
    private int dictIndex;

    /**
     * Saved and restored, so loadDictionary runs at most once per fragment state, even across
     * recreation.
     */
    private boolean indexRestored;

    private static class DictIndexEntry {

        String dictName;

        String title;

        RecordCursor tree;

        /**
         * Wraps the document in a RecordCursor, through which the adapters reach entries by child
         * position.
         */
        DictIndexEntry(String dictName, String title, Document doc) {
            this.dictName = dictName;
            this.title = title;
            this.tree = new RecordCursor(doc);
        }
    }

    /**
     * Loads the index of each dictionary in turn and stores it as a
     * DictIndexEntry.
     */
    private class IndexBuildTask extends ArticleCallback {

        /**
         * Position in getDictionaries() of the dictionary this task loads; onComplete increments
         * it to pick the next one. It shadows the fragment's field of the same name.
         */
        int dictIndex;

        /**
         * Set by onError so that onComplete ends the chain without marking the indexes loaded.
         */
        boolean failed = false;

        /** The list this load fills; a fragment made again meanwhile starts a new one. */
        final ArrayList list = indexes;

        /**
         * The request URL is the dictionary's root URL with the fixed query
         * "?special&locate&idx=0" appended as is.
         */
        IndexBuildTask(Context context, int dictIndex) {
            super(WordLookup.getInstance(context).getDictionaries()[dictIndex]
                    .getRootUrl()
                    + "?special&locate&idx=0");
            this.dictIndex = dictIndex;
        }

        @Override
        protected Context getContext() {
            // getActivity() returns null once the fragment is detached.
            return getActivity();
        }

        @Override
        public void onArticle(String articleUrl, Document doc, String historyUrl) {
            // The name and title are read from WordLookup when the article arrives; they are not
            // derived from dictIndex. SingleIndexAdapter matches on this name, and buildResultUrl
            // uses it as the URL prefix.
            WordLookup wl = WordLookup.getInstance(getActivity());
            DictIndexEntry entry = new DictIndexEntry(wl.getCurrentLanguage(),
                    wl.getLastDictName(), doc);

            // Appends to the list captured at construction, so a superseded load fills an
            // abandoned list rather than the current one.
            list.add(entry);
        }

        @Override
        public void onComplete() {
            // Refreshes first, so rows loaded so far appear even when the chain stops here.
            refreshAdapter();

            // Stops after an error, or when a newer onCreate has replaced indexes with a fresh
            // list.
            if (failed || list != indexes)
                return;

            // With three dictionaries, tasks run for 0, 1 and 2; after 2 completes, dictIndex
            // becomes 3, which is at least 3, so loading ends.
            dictIndex++;
            WordLookup wl = WordLookup.getInstance(getActivity());
            if (dictIndex >= wl.getDictionaries().length) {
                indexesLoaded = true;

                startIndexing();
                selectDefaultItem();
            } else
                wl.enqueue(new IndexBuildTask(getContext(), dictIndex));
        }

        @Override
        public void onError(Throwable ex) {
            // Records the failure so that onComplete does not enqueue another task.
            failed = true;

            super.onError(ex);
        }
    }

    /**
     * Runs only after every index has loaded, and asks WordLookup to load the dictionary at the
     * fragment's dictIndex once.
     */
    private void startIndexing() {

        if (!indexRestored) {
            indexRestored = true;
            WordLookup.getInstance(getActivity()).loadDictionary(dictIndex);
        }
    }

    /**
     * A null lastPath leaves the arguments without "url", so onCreate picks the merged adapter.
     */
    public static SearchResultsFragment newInstance(String lastPath) {

        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        if (lastPath != null)
            args.putString("url", lastPath);

        return fragment;
    }

    /**
     * Find a tree node by its name, searching the subtrees recursively.
     *
     * @param tree search results tree
     * @param name name of the searched node (usually, the key)
     * @return the specified node, null if not found
     */
    static RecordCursor findNode(RecordCursor tree, String name) {
        // Depth-first: each child that has children is checked by name and then searched before
        // the next sibling. A match deep under an earlier sibling therefore wins over a later
        // sibling of the same name. Leaf children are never matched.
        for (int cidx = 0; cidx < tree.childCount(); cidx++) {
            if (tree.hasChildren(cidx)) {
                RecordCursor subtree = tree.child(cidx);
                String nodeName = tree.nameAt(cidx);
                if (name.equals(nodeName))
                    return subtree;

                RecordCursor node = findNode(subtree, name);
                if (node != null)
                    return node;
            }
        }
        // Reached when the tree has no children or no branching child matches.
        return null;
    }

    void selectDefaultItem() {

        // The host activity must implement ReadyCheck, or the cast throws. When the merged adapter
        // shows separators, row 0 is a separator, so row 1 is picked as the first word.
        if (getView() != null && ((ReadyCheck) getActivity()).isReady(this)
                && adapter.getCount() != 0) {
            // jump to the first word
            onItemSelected(
                    adapter instanceof MergedResultsAdapter
                            && ((MergedResultsAdapter) adapter).hasMultipleIndexes() ? 1
                            : 0);
        }
    }

    /**
     * Handles a selection of a search result.
     *
     * @param position the position of the selected word
     */
    void onItemSelected(int position) {

        // The selection mark is set even for separator rows and for taps that the popup below
        // intercepts.
        adapter.setSelectedIndex(position);

        Object item = adapter.getItem(position);
        // Only URL items open a word; separator rows give null and end here.
        if (String.class.isInstance(item)) {
            String url = (String) item;
            // When isPremium and hasNoDownloadedDictionary both return false and the host is
            // MainActivity, the host shows the PopupAds popup and no word opens.
            if (!MSDictApp.isPremium(getActivity())
                    && !MainActivity.hasNoDownloadedDictionary(getActivity())
                    && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).performAction(
                        PopupAds.getNoInternetPopup(getActivity(), true), null);
                return;
            }

            ((MSDictApp.DictActivityHost) getActivity()).openWord(this, url);
        }
    }

    /**
     * Runs on every onResume, and the host must be a MainActivity. The 72 dp right margin is
     * converted to pixels.
     */
    protected void configureActionBar() {
        ((MainActivity) getActivity()).hideOfflineBanner();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(72.0F));
        ((MainActivity) getActivity()).setTitle(R.string.W);
        ((MainActivity) getActivity()).setSubtitleVisible(true);
        ((MainActivity) getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    /**
     * The URL is compared with getItem of each row in turn. For example, a URL equal to row 5's
     * item selects 5. A null URL, or one with no match, clears the selection. Separator rows
     * return null and never match.
     */
    public void selectWord(String url) {

        if (adapter == null) {
            pendingWord = url;
            return;
        }

        if (url == null) {
            adapter.setSelectedIndex(-1);
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            if (url.equals(adapter.getItem(i))) {
                adapter.setSelectedIndex(i);
                return;
            }
        }

        adapter.setSelectedIndex(-1);
    }

    void refreshAdapter() {

        // The ListView's adapter is assumed to be a ResultsAdapterBase.
        if (getView() == null || listView == null)
            return;

        // A single-index adapter first tries to find its node, since indexes may have arrived
        // since the last refresh.
        if (listView.getAdapter() instanceof SingleIndexAdapter)
            ((SingleIndexAdapter) listView.getAdapter()).reloadResults();

        ((ResultsAdapterBase) listView.getAdapter()).notifyDataSetChanged();

        // Runs after the refresh, so the search in selectWord sees the current rows.
        if (pendingWord != null) {
            selectWord(pendingWord);
            pendingWord = null;
        }
    }

    /**
     * This adapter displays the headwords from all available indexes.
     */
    private class MergedResultsAdapter extends ResultsAdapterBase {

        /**
         * Separator rows appear only when more than one index is loaded.
         */
        boolean hasMultipleIndexes() {
            return indexes.size() > 1;
        }

        public int getCount() {
            // With indexes of 3 and 5 top-level entries, the count is 1 + 3 + 1 + 5 = 10; a single
            // index of 4 entries gives 4.
            int total = 0;
            for (int i = 0; i < indexes.size(); i++) {
                if (hasMultipleIndexes())
                    total++;
                DictIndexEntry entry = (DictIndexEntry) indexes.get(i);
                total += entry.tree.childCount();
            }
            return total;
        }

        /**
         * Only the number of indexes counts here, so loaded indexes whose trees have no children
         * still make this false.
         */
        public boolean isEmpty() {
            return indexes == null || indexes.size() == 0;
        }

        /**
         * Gets a unique URL (string) that represents this search result.
         */
        public Object getItem(int position) {
            // Each index's separator and rows are subtracted in turn. With sizes 3 and 5, position
            // 5 becomes 4, then 1, then 0 inside the second index's separator offset, giving its
            // first entry. Positions 0 and 4 are separators and return null, as does any position
            // past the end.
            for (int i = 0; i < indexes.size(); i++) {

                if (hasMultipleIndexes()) {
                    if (position == 0)
                        return null;

                    position--;
                }

                DictIndexEntry indexEntry = (DictIndexEntry) indexes.get(i);
                int totalInIdx = indexEntry.tree.childCount();
                if (position < totalInIdx)
                    return buildResultUrl(indexEntry.dictName, indexEntry.tree,
                            position);

                position -= totalInIdx;
            }
            return null;
        }

        public boolean areAllItemsEnabled() {

            // Separator rows cannot be clicked.
            return false;
        }

        public boolean isEnabled(int position) {
            // Only separators (type 2) are disabled; the -1 returned past the end counts as
            // enabled.
            return getItemViewType(position) != 2;
        }

        public int getItemViewType(int position) {
            // Uses the same walk as getItem: 2 marks a separator, 1 an entry with children, 0 a
            // leaf, and -1 a position past the end.
            for (int i = 0; i < indexes.size(); i++) {

                if (hasMultipleIndexes()) {
                    if (position == 0)
                        return 2; // show a separator

                    position--;
                }

                DictIndexEntry indexEntry = (DictIndexEntry) indexes.get(i);
                int totalInIdx = indexEntry.tree.childCount();
                if (position < totalInIdx) {
                    return indexEntry.tree.hasChildren(position) ? 1 : 0;
                }
                position -= totalInIdx;
            }
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // Three types let the ListView recycle separator rows and entry rows separately.
            return 3;
        }

        /**
         * Returns the view that displays the search result.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class supplies the row, possibly a recycled one.
            final View v = super.getView(position, convertView, parent);
            final ImageView fav = (ImageView) v.findViewById(R.id.F0);

            final TextView view = (TextView) v.findViewById(R.id.v3);
            String key = null;
            // Uses the same walk as getItem; the label lets the inner break leave the loop once
            // the row is found.
            find: for (int i = 0; i < indexes.size(); i++) {

                if (hasMultipleIndexes()) {
                    if (position == 0) {

                        // display the separator (i.e. the dictionary name)
                        DictIndexEntry indexEntry = (DictIndexEntry) indexes
                                .get(i);
                        key = indexEntry.title;

                        // Separators show the dictionary title in bold on a shaded background: a
                        // theme colour in dark theme, otherwise black at alpha 48 of 255.
                        view.setTypeface(view.getTypeface(), Typeface.BOLD);

                        if (ThemeActivity.isDarkTheme(getActivity()))
                            v.setBackgroundColor(getResources().getColor(R.color.f));
                        else
                            v.setBackgroundColor(Color.argb(48, 0, 0, 0));
                        break;
                    }

                    position--;
                }

                DictIndexEntry indexEntry = (DictIndexEntry) indexes.get(i);
                int totalInIdx = indexEntry.tree.childCount();
                if (position < totalInIdx) {
                    // The row shows valueAt, while getItem builds its URL from nameAt.
                    key = indexEntry.tree.valueAt(position);
                    // Entries with children get a visible marker; tablets and dark theme use one
                    // drawable, and other cases use another.
                    if (indexEntry.tree.hasChildren(position)) {
                        ImageView markerView = (ImageView) v
                                .findViewById(R.id.V1);
                        if (DisplayUtils.isTablet(requireActivity()) || ThemeActivity.isDarkTheme(getActivity()))
                            markerView.setImageResource(R.drawable.c);
                        else
                            markerView.setImageResource(R.drawable.d);
                        markerView.setVisibility(View.VISIBLE);
                    }
                    break find;
                }
                position -= totalInIdx;
            }

            // The key is rendered from HTML with the symbol typeface; it stays null for a position
            // past the end.
            view.setText(HtmlSpanner.toSpannable(key,
                    MSDictApp.getSymbolTypeface(getActivity())));

            fav.setImageResource(android.R.color.transparent);
            return v;
        }
    }

    /**
     * This adapter displays the headwords found within a single dictionary.
     */
    private class SingleIndexAdapter extends ResultsAdapterBase {

        /**
         * Compared case-insensitively with each DictIndexEntry.dictName.
         */
        String dictName;

        String findKey;

        /**
         * Stays null until reloadResults finds the node, and getCount returns 0 meanwhile.
         */
        RecordCursor tree;

        /**
         * The constructor only parses the URL, into a dictionary name and the name of its path;
         * the tree is found later.
         */
        SingleIndexAdapter(String url) {
            AudioRequest req = AudioRequest.parse(url);
            this.dictName = req.getDictName();
            this.findKey = DictUrl.of(req.getPath()).getName();
        }

        public void reloadResults() {
            // Searches only the first index whose name matches. If the node is not there, tree
            // stays null and the next refresh tries again.
            if (tree == null) {
                for (int i = 0; i < indexes.size(); i++) {
                    DictIndexEntry indexEntry = (DictIndexEntry) indexes.get(i);
                    if (indexEntry.dictName.equalsIgnoreCase(dictName)) {
                        tree = findNode(indexEntry.tree, findKey);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            if (tree == null)
                return 0;

            return tree.childCount();
        }

        public boolean isEmpty() {
            return tree == null || tree.childCount() == 0;
        }

        /**
         * Gets a unique URL (string) that represents this search result.
         */
        public Object getItem(int position) {
            // Positions exist only while tree is non-null, since getCount is 0 otherwise.
            return buildResultUrl(dictName, tree, position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            ImageView fav = (ImageView) v.findViewById(R.id.F0);

            TextView view = (TextView) v.findViewById(R.id.v3);
            final String keyName = tree.valueAt(position);
            view.setText(HtmlSpanner.toSpannable(keyName,
                    MSDictApp.getSymbolTypeface(getActivity())));

            // The marker for entries with children follows the same rule as the merged adapter.
            if (tree.hasChildren(position)) {
                ImageView markerView = (ImageView) v.findViewById(R.id.V1);
                if (DisplayUtils.isTablet(requireActivity()) || ThemeActivity.isDarkTheme(getActivity()))
                    markerView.setImageResource(R.drawable.c);
                else
                    markerView.setImageResource(R.drawable.d);
                markerView.setVisibility(View.VISIBLE);
            }

            fav.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    android.R.color.transparent));

            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh create takes the host's language index; a restored one reads each key only if it
        // was saved.
        if (savedInstanceState == null) {
            dictIndex = ((MainActivity) getActivity()).getLanguageIndex();
            indexRestored = false;
        } else {

            if (savedInstanceState.containsKey("dictIndex"))
                dictIndex = savedInstanceState.getInt("dictIndex");

            if (savedInstanceState.containsKey("indexRestored"))
                indexRestored = savedInstanceState.getBoolean("indexRestored");
        }

        // Starts a new load whenever the previous one did not finish. The new list makes tasks
        // from an older load stop at their next onComplete. With no dictionaries, loading is
        // marked done at once with an empty list.
        if (!indexesLoaded) {
            indexes = new ArrayList();

            WordLookup wl = WordLookup.getInstance(getActivity());
            if (wl.getDictionaries() == null
                    || wl.getDictionaries().length == 0)
                indexesLoaded = true;
            else
                wl.enqueue(new IndexBuildTask(getActivity(), 0));
        }

        String url = null;
        if (getArguments() != null)
            url = getArguments().getString("url");

        // The "url" argument from newInstance decides between the merged list and one node's
        // children.
        if (url == null)
            adapter = new MergedResultsAdapter();
        else
            adapter = new SingleIndexAdapter(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.t0, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        // Row taps go through onItemSelected, the same path that selectDefaultItem uses.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onItemSelected(position);
            }
        });

        listView.setAdapter(adapter);
        // Keep the empty placeholder hidden.
        View empty = v.findViewById(android.R.id.empty);
        empty.setVisibility(View.INVISIBLE);

        ((MainActivity) getActivity()).clearToolbarMenu();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here picks up indexes that loaded while the fragment was paused.
        refreshAdapter();
        configureActionBar();
    }

    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate.
        outState.putInt("dictIndex", dictIndex);
        outState.putBoolean("indexRestored", indexRestored);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshAdapter();
    }

    @Override
    protected void refresh() {
        // A refresh requested by the base class re-selects the default row.
        selectDefaultItem();
    }

    /**
     * Builds the URL that identifies the search result at the given position.
     *
     * @param dictName name of the dictionary being searched
     * @param tree     record cursor on the search results
     * @param position the position of the result within the tree
     */
    String buildResultUrl(String dictName, RecordCursor tree, int position) {
        // The result is dictName + "?" + the builder text, with type 1 and the node name from
        // nameAt. Kind is 0 for an entry with children and 1 for a leaf.
        QueryBuilder builder = new QueryBuilder();
        builder.setType((byte) 1);
        builder.setName(tree.nameAt(position));
        if (tree.hasChildren(position))
            builder.setKind((byte) 0);
        else
            builder.setKind((byte) 1);
        return dictName + "?" + builder.toString();
    }
}
