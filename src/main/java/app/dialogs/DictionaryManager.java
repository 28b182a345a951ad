/*
 * Manages a tree of bookmark entries kept in shared preferences as flat keys, along with a second
 * "dirty" preference file whose true booleans, keyed by URL, mark entries as selected. getRootNode
 * loads the tree once and caches it in a static field, and saveTree writes it back. applyToAll
 * walks the tree with a numbered action to mark entries, start downloads or test a condition. A
 * download queues a DownloadTask on WordLookup, and its callbacks re-index or remove the node,
 * save the tree and run the refresh callback stored by startDownload.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.msdict.registration.MSBackupAgent;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RecentDocuments;

import app.codec.TreeNode;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.url.QueryBuilder;
import rtf.Document;

import java.util.Set;

public abstract class DictionaryManager {
    private static Runnable refreshCallback;
    private static TreeNode rootNode;

    // Actions: 0 marks entries selected, 1 downloads selected entries,
    // 2 checks for an opus url, 3 checks for a nested folder
    private static boolean applyAction(TreeNode node, int action, final Context context) {
        // Actions 0 and 1 work by side effect and return false. Actions 2 and 3 return their test
        // result so that applyToAll can OR the results together, and unknown actions return false.
        if (action == 0) {
            if (!node.isFolder()) {
                setSelected(context, node, true);
            }
        } else if (action == 1) {
            if (isSelected(context, node) && !node.isFolder()) {
                downloadDictionary(context, node);
            }
        } else if (action == 2) {
            return isOpusUrl(context, node.getUrl());
        } else if (action == 3) {
            return node.getParent() != null && node.isFolder();
        } else {
            return false;
        }

        return false;
    }

    /**
     * Walks depth-first and applies the action to each child only after that child's own subtree.
     * The node passed in is never given to applyAction. The result is true if any action returned
     * true, and the loop never stops early, so side-effect actions reach every node.
     */
    public static boolean applyToAll(TreeNode node, int action, Context context) {
        if (node == null) {
            return false;
        } else {
            boolean found = false;

            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode child = node.getChild(i);

                if (child != null) {
                    found |= applyToAll(child, action, context);
                    found |= applyAction(child, action, context);
                }
            }

            return found;
        }
    }

    public static boolean commitTree(Context context, TreeNode node) {
        SharedPreferences cachePrefs = MSDictApp.getBookmarksPreferences(context);
        SharedPreferences dirtyPrefs = MSDictApp.getBookmarksDirtyPreferences(context);

        SharedPreferences.Editor cacheEditor = cachePrefs.edit();
        SharedPreferences.Editor dirtyEditor = dirtyPrefs.edit();
        // Captures the existing dirty keys so writeNode can re-add those whose URL is still in the
        // tree. Because both editors are cleared, the keys of URLs no longer in the tree are
        // dropped.
        Set<String> dirtySet = dirtyPrefs.getAll().keySet();

        cacheEditor = cacheEditor.clear();
        dirtyEditor = dirtyEditor.clear();

        writeNode(cacheEditor, dirtyEditor, dirtySet, node, "");

        // The dirty set is applied asynchronously, and the value returned reports only whether the
        // tree itself was committed.
        dirtyEditor.apply();
        return cacheEditor.commit();
    }

    public static int countAll(Context context) {
        TreeNode node = getRootNode(context);
        return countIn(node, context);
    }

    /**
     * Counts the selected nodes in a subtree. A selected node is counted and its children are
     * searched too, while an unselected folder is only searched. For example, a folder holding two
     * selected entries gives 2, or 3 if the folder's own URL is also marked.
     */
    public static int countIn(TreeNode rootNode, Context context) {
        if (rootNode != null) {
            int count = 0;

            for (int i = 0; i < rootNode.getChildCount(); ++i) {
                TreeNode child = rootNode.getChild(i);
                if (child != null && isSelected(context, child)) {
                    ++count;
                    count += countIn(child, context);
                } else if (child.isFolder()) {
                    count += countIn(child, context);
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    private static void downloadDictionary(Context context, TreeNode node) {
        String rawUrl = node.getUrl();
        // The URL converted by toOpusUrl is stored back on the node before the task is built.
        String url = toOpusUrl(context, rawUrl);
        node.setUrl(url);
        String dictId = WordLookup.getPathPart(url);
        String displayName = node.getName();

        // With more than one dictionary loaded, the last " (" and everything after it are cut from
        // the name, so "Cat (EN)" becomes "Cat".
        if (hasMultipleSources(context)) {
            int pos = node.getName().lastIndexOf(" (");
            if (pos != -1) {
                displayName = displayName.substring(0, pos);
            }
        }

        // No task is queued when getPathPart yields null.
        if (dictId != null) {
            DictionaryManager.DownloadTask downloadTask = new DictionaryManager.DownloadTask(context, node, dictId, displayName);
            WordLookup.getInstance(context).enqueue(downloadTask);
        }
    }

    /**
     * loadNode always returns a node, so after the first call the cached root is never null. An
     * empty root title is replaced by a string resource.
     */
    public static TreeNode getRootNode(Context context) {
        if (rootNode != null) {
            return rootNode;
        } else {
            SharedPreferences prefs = MSDictApp.getBookmarksPreferences(context);
            rootNode = loadTree(prefs);

            if (rootNode.getTitle().length() == 0) {
                rootNode.setTitle(context.getResources().getString(R.string.m));
            }
            return rootNode;
        }
    }

    private static boolean hasMultipleSources(Context context) {
        if (WordLookup.getInstance(context).getDictionaries().length > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Action 3 is true for any node with a parent that is a folder, so this reports whether a
     * folder exists anywhere below the root.
     */
    public static boolean hasSubfolder(Context context) {
        TreeNode rootNode = getRootNode(context);
        return applyToAll(rootNode, 3, context);
    }

    /**
     * Stops at the first child that is selected or has a selected descendant. Null children are
     * skipped.
     */
    public static boolean hasSelectedIn(TreeNode rootNode, Context context) {
        if (rootNode != null) {
            boolean selected = false;

            for (int i = 0; !selected && i < rootNode.getChildCount(); ++i) {
                TreeNode child = rootNode.getChild(i);
                if (child != null) {
                    if (!isSelected(context, child) && !hasSelectedIn(child, context)) {
                        selected = false;
                    } else {
                        selected = true;
                    }
                }
            }

            return selected;
        } else {
            return false;
        }
    }

    public static boolean hasSelectedItem(Context context) {
        TreeNode rootNode = getRootNode(context);
        return hasSelectedIn(rootNode, context);
    }

    /**
     * The remap dialog is wanted while bookmarks are marked for a new index.
     */
    public static boolean shouldShowRemapDialog(Context context) {
        return hasSelectedItem(context);
    }

    /**
     * Returns true only for a URL that does not already contain "opus" and whose part before '?'
     * equals the URL of a loaded dictionary whose file path contains "opus", once "opus." is
     * removed from that dictionary URL. For example, dictionary URL a.opus.b and url a.b?x=1 give
     * path a.b, which matches.
     */
    public static boolean isOpusUrl(Context context, String url) {
        if (url == null) {
            return false;
        } else if (url.contains("opus")) {
            return false;
        } else {
            DictionaryInfo[] dicts = WordLookup.getInstance(context).getDictionaries();
            String path = url.split("[?]")[0];

            for (DictionaryInfo dict : dicts) {
                if (dict.getFilePath().contains("opus") && dict.getUrl().replace("opus.", "").equals(path)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Selection lives only in the dirty preferences, keyed by the node's URL, so a node that was
     * never marked reads false.
     */
    public static boolean isSelected(Context context, TreeNode node) {
        SharedPreferences prefs = MSDictApp.getBookmarksDirtyPreferences(context);
        return prefs.getBoolean(node.getUrl(), false);
    }

    public static TreeNode loadTree(SharedPreferences pref) {
        return loadNode(pref, "");
    }

    /**
     * Each key is the node's path followed by a field name. The root's path is empty, its children
     * are "0", "1" and so on, and deeper levels join indices with '_', so "1_0" is the first child
     * of the second root child.
     */
    private static TreeNode loadNode(SharedPreferences pref, String path) {
        String title = pref.getString(path + "title", "");
        String url = pref.getString(path + "url", null);
        // An empty stored URL is treated as no URL.
        if (url != null && url.length() == 0) {
            url = null;
        }

        int numChilds = pref.getInt(path + "numChilds", 0);
        int index = pref.getInt(path + "order", 0);
        String originTitle = pref.getString(path + "originTitle", "");
        // Entries stored without originTitle use their title as the name.
        if (TextUtils.isEmpty(originTitle)) {
            originTitle = title;
        }

        TreeNode node = new TreeNode(originTitle, title, url, numChilds);
        node.setIndex(index);

        if (!path.isEmpty()) {
            path = path + "_";
        }

        // This is the fallback prefix with the underscores removed; for example, "1_" becomes "1",
        // so child 0 is also looked for at "10".
        String root = path.replace("_", "");

        for (int i = 0; i < numChilds; ++i) {
            TreeNode child = loadNode(pref, path + i);
            // loadNode always returns a node, so an empty title is the only sign that no child is
            // stored at this key.
            if (!child.getTitle().isEmpty()) {
                node.attachChild(child, -1);
                // The key without "_" is read only in its absence: "10" may be a child of "1" or
                // the root's eleventh child.
                continue;
            }

            child = loadNode(pref, root + i);

            // At the root both keys are the same, so the fallback result is ignored there.
            if (!path.isEmpty() && !child.getTitle().isEmpty()) {
                node.attachChild(child, -1);
            }
        }

        return node;
    }

    /**
     * Clears the recent documents and marks every non-folder entry as selected.
     */
    public static void resetAll(Context context) {
        RecentDocuments.getInstance(context).clear();
        TreeNode rootNode = getRootNode(context);
        applyToAll(rootNode, 0, context);
    }

    /**
     * Does nothing until getRootNode has loaded the tree. After writing, it tells the backup agent
     * that the data changed.
     */
    public static void saveTree(Context context) {
        if (rootNode != null) {
            commitTree(context, rootNode);
            MSBackupAgent.notifyDataChanged(context);
        }
    }

    /**
     * Deselecting removes the key instead of storing false; isSelected reads both cases as false.
     */
    private static void setSelected(Context context, TreeNode node, boolean select) {
        SharedPreferences prefs = MSDictApp.getBookmarksDirtyPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (select) {
            editor.putBoolean(node.getUrl(), select);
        } else {
            editor.remove(node.getUrl());
        }

        editor.apply();
    }

    /**
     * The callback is stored in one static field that all tasks read when they run, so a later
     * call replaces it for tasks queued earlier.
     */
    public static void startDownload(final Context context, Runnable refreshCallback) {
        DictionaryManager.refreshCallback = refreshCallback;
        DictionaryManager.applyToAll(getRootNode(context), 1, context);
    }

    private static String toOpusUrl(Context context, String url) {
        // Replaces every occurrence of the display name followed by a dot with that name followed
        // by "opus.". For example, with name N, "N.x" becomes "N.opus.x". Other URLs are returned
        // as they are.
        return isOpusUrl(context, url) ? url.replace(MSDictApp.getDictionaryDisplayName(context) + ".", MSDictApp.getDictionaryDisplayName(context) + ".opus.") : url;
    }

    /**
     * Uses the same key layout as loadNode, but writes only the '_'-joined paths and never the
     * fallback keys.
     */
    private static void writeNode(SharedPreferences.Editor prefs, SharedPreferences.Editor dirtyPrefs, Set<String> dirtyUrl, TreeNode node, String path) {
        prefs.putString(path + "title", node.getTitle());
        prefs.putString(path + "url", node.getUrl());
        prefs.putInt(path + "numChilds", node.getChildCount());
        prefs.putInt(path + "order", node.getIndex());
        prefs.putString(path + "originTitle", node.getName());

        // A node is marked selected again if it is dirty itself or its URL was selected before the
        // rewrite. Nodes without a URL are never marked.
        if (node.getUrl() != null && (node.isDirty() || dirtyUrl.contains(node.getUrl()))) {
            dirtyPrefs.putBoolean(node.getUrl(), true);
        }

        if (!path.isEmpty()) {
            path = path + "_";
        }

        for (int i = 0; i < node.getChildCount(); ++i) {
            TreeNode child = node.getChild(i);
            writeNode(prefs, dirtyPrefs, dirtyUrl, child, path + i);
        }

    }

    /**
     * A queued download for one tree node. Its callbacks re-index or remove the node, save the
     * tree and run the shared refresh callback.
     */
    private static class DownloadTask extends ArticleCallback {
        private final Context context;
        private final TreeNode node;
        private final String title;
        private final String url;

        public DownloadTask(Context context, TreeNode node, String url, String title) {
            super(buildDownloadUrl(url, title));
            this.context = context;
            this.node = node;
            this.url = url;
            this.title = title;
        }

        /**
         * The request is the dictionary id, then '?', then a query of type 2 that carries the
         * display name.
         */
        private static String buildDownloadUrl(String url, String title) {
            QueryBuilder builder = new QueryBuilder();
            builder.setType((byte) 2);
            builder.setText(title);
            return url + "?" + builder.toString();
        }

        /**
         * Replaces everything from the last "&idx=" onward with the chosen index, so "...&idx=0"
         * with index 3 becomes "...&idx=3", and renames the node after that sub-dictionary. It
         * then deselects, saves and refreshes even when the URL has no index part. A null URL does
         * nothing.
         */
        private static void updateIndex(TreeNode node, Context context, int index) {
            String url = node.getUrl();
            if (url != null) {
                int ix = url.lastIndexOf("&idx=");
                if (ix != -1) {
                    String name = url.substring(0, ix);
                    node.setUrl(name + "&idx=" + index);
                    node.setName(WordLookup.getInstance(context).getDictSubName(index));
                }

                setSelected(context, node, false);
                saveTree(context);

                if (refreshCallback != null) {
                    refreshCallback.run();
                }
            }
        }

        @Override
        protected Context getContext() {
            return this.context;
        }

        @Override
        public void onFailure(Throwable error) {
            super.onFailure(error);
            if (refreshCallback != null) {
                refreshCallback.run();
            }
        }

        @Override
        public void onFileReady(String path) {
            super.onFileReady(path);
            // The file is treated as this node's download only when the text after the last
            // "&txt=" (5 characters) equals the URI-encoded display name. In that case the node is
            // removed, the tree is saved and a toast is shown.
            int ix = path.lastIndexOf("&txt=");
            if (ix != -1) {
                String encodedName = Uri.encode(title);
                if (encodedName.equals(path.substring(ix + 5))) {
                    node.removeFromParent();
                    saveTree(context);
                    Toast.makeText(context, getContext().getString(R.string.T, new Object[]{node.getTitle()}), Toast.LENGTH_LONG).show();
                    if (refreshCallback != null) {
                        refreshCallback.run();
                    }
                }
            }
        }

        @Override
        public void onIndexSelected(int ix) {
            updateIndex(node, context, ix);
        }

        @Override
        public void onProgress(long progress, long total) {
            super.onProgress(progress, total);
        }

        @Override
        public void onStarted(String title, Document result, String url) {
            super.onStarted(title, result, url);
        }
    }
}
