/*
 * Builds and edits a tree of folders and links: a node with a null url is a folder, and any other
 * node is a link. Children live in a lazily created list and hold a weak reference back to their
 * parent. Each child also keeps the index it got when first attached, which the index sorts use to
 * restore attachment order. Every sort keeps folders ahead of links, and inserting or moving a
 * node places it after the leading folders. markDirty and isDirty carry a one-shot flag down the
 * tree.
 */
package app.codec;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TreeNode{
    /**
     * Null until a child is attached or the constructor gets a positive count; the accessors that
     * read it directly need it non-null.
     */
    private ArrayList children;
    private String name;
    private String title;
    private String url;
    /**
     * -1 until first attached; attachChild then sets it to the list size minus one and does not
     * change it again.
     */
    private int index;
    /**
     * Weak, so getParent() returns null once the parent is no longer otherwise reachable.
     */
    private WeakReference parent;

    public TreeNode(String nodeName, String nodeTitle, String nodeUrl, int childrenCount) {
        this.children = null;
        this.parent = null;
        this.name = nodeName;
        this.title = nodeTitle;
        this.url = nodeUrl;
        this.index = -1;
        if (childrenCount > 0) {
            this.children = new ArrayList(childrenCount);
        }
    }

    private void ensureChildren() {
        if (this.children==null) {
            this.children = new ArrayList(1);
        }
    }

    /**
     * Does not clear the removed child's parent reference.
     */
    public void removeChild(int index) {
        this.children.remove(index);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    final public void setName(String name) {
        this.name = name;
    }

    final public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Folders come first. A null or empty title sorts before any other title.
     */
    public void sortByTitle() {
        if (this.children!=null) {
            Collections.sort(this.children, new Comparator() {

                public int compareNodes(TreeNode a, TreeNode b) {
                    if (!a.isFolder() && b.isFolder()) {
                        return 1;
                    }
                    if (a.isFolder() && !b.isFolder()) {
                        return -1;
                    }
                    if (TextUtils.isEmpty(a.title) || TextUtils.isEmpty(b.title)) {
                        // Example: a empty and b titled gives 0 - 1 = -1, so a comes first; both
                        // empty gives 0, and the stable Collections.sort keeps their order.
                        return (TextUtils.isEmpty(a.title) ? 0 : 1) - (TextUtils.isEmpty(b.title) ? 0 : 1);
                    }
                    // Lowercased first, so apple sorts before Banana.
                    return a.title.toLowerCase().compareTo(b.title.toLowerCase());
                }

                public int compare(Object a, Object b) {
                    return compareNodes((TreeNode) a, (TreeNode) b);
                }
            });
        }
    }

    public void sortByIndex() {
        if (this.children!=null) {
            Collections.sort(this.children, new Comparator() {

                public int compareNodes(TreeNode a, TreeNode b) {
                    if (!a.isFolder() && b.isFolder()) {
                        return 1;
                    }
                    if (a.isFolder() && !b.isFolder()) {
                        return -1;
                    }
                    // Ascending first-attach index within each group, so folders and links each
                    // return to the order they were attached in.
                    return a.index - b.index;
                }

                public int compare(Object a, Object b) {
                    return compareNodes((TreeNode) a, (TreeNode) b);
                }
            });
        }
    }

    /**
     * Same grouping as sortByIndex, with the latest attachment first within each group.
     */
    public void sortByIndexDescending() {
        if (this.children!=null) {
            Collections.sort(this.children, new Comparator() {

                public int compareNodes(TreeNode a, TreeNode b) {
                    if (!a.isFolder() && b.isFolder()) {
                        return 1;
                    }
                    if (a.isFolder() && !b.isFolder()) {
                        return -1;
                    }
                    return b.index - a.index;
                }

                public int compare(Object a, Object b) {
                    return compareNodes((TreeNode) a, (TreeNode) b);
                }
            });
        }
    }

    public void sortByTitleDescending() {
        if (this.children!=null) {
            Collections.sort(this.children, new Comparator() {

                public int compareNodes(TreeNode a, TreeNode b) {
                    if (!a.isFolder() && b.isFolder()) {
                        return 1;
                    }
                    if (a.isFolder() && !b.isFolder()) {
                        return -1;
                    }
                    if (TextUtils.isEmpty(a.title) || TextUtils.isEmpty(b.title)) {
                        // Reversed here: an empty title gives 1 - 0 = 1 against a titled node, so
                        // empty titles go last.
                        return (TextUtils.isEmpty(b.title) ? 0 : 1) - (TextUtils.isEmpty(a.title) ? 0 : 1);
                    }
                    return -a.title.toLowerCase().compareTo(b.title.toLowerCase());
                }

                public int compare(Object a, Object b) {
                    return compareNodes((TreeNode) a, (TreeNode) b);
                }
            });
        }
    }

    public String getChildTitle(int index) {
        return ((TreeNode)this.children.get(index)).title;
    }

    public String getChildUrl(int index) {
        return ((TreeNode)this.children.get(index)).url;
    }

    /**
     * The new node is a link named and titled name. It goes before the first link, after the
     * leading folders, or at the end when there is no link. Example: F1, F2, B1 gives position 2.
     */
    public void insertChild(String name, TreeNode nextNode, String url) {
        TreeNode child = new TreeNode(name, name, url, 0);
        int index = -1;
        if (this.children!=null) {
            int i = 0;
            // skip the leading folders
            for (; i < this.children.size() && ((TreeNode)this.children.get(i)).url == null; i++) {
            }
            if (!(i == this.children.size())) {
                index = i;
            }
        }
        attachChild(child, index);
        // With nextNode given, the node is moved there instead, again after that node's folders.
        if (nextNode != null) {
            child.moveTo(nextNode);
        }
    }

    public void addChild(String name, String url) {
        insertChild(name, null, url);
    }

    /**
     * Adds a folder with a null url, titled title, at the front of the list.
     */
    public void appendChild(String title) {
        TreeNode newFolder =new TreeNode(title, title, null, 0);
        attachChild(newFolder, 0);
    }

    public TreeNode clone() {
        // The copy has no parent; its children start at index -1, so attachChild renumbers them in
        // their current order.
        TreeNode result = new TreeNode(this.getName(), this.getTitle(), this.getUrl(), this.getChildCount());
        if (this.children!=null) {
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                result.attachChild(((TreeNode)it.next()).clone(), -1);
            }
        }
        return result;
    }

    /**
     * Depth-first, this node before its children, returning the first match; url must be non-null
     * whenever a visited node has a url.
     */
    public TreeNode findNodeByUrl(String url) {
        if (this.getUrl()!=null && url.equals(this.getUrl())) {
            return this;
        }
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode iNode = getChild(i).findNodeByUrl(url);
            if (iNode != null) {
                return iNode;
            }
        }
        return null;
    }

    /**
     * Returns the position of the direct child whose subtree holds url, or -1 for null or no
     * match.
     */
    public int indexOfUrl(String url) {
        if (url != null) {
            int count = this.getChildCount();
            for (int i = 0; i < count; i++) {
                if (getChild(i).findNodeByUrl(url) != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Null when the child at position is a link.
     */
    public TreeNode getFolderAt(int position) {
        TreeNode atPos = (TreeNode)this.children.get(position);
        if (atPos.url == null) {
            return atPos;
        }
        return null;
    }

    public TreeNode getChild(int index) {
        return (TreeNode) this.children.get(index);
    }

    final public int getChildCount() {
        return this.children!=null ? this.children.size():0;
    }

    public int getIndex() {
        return this.index;
    }

    final public String getName() {
        return this.name;
    }

    final public TreeNode getParent() {
        return this.parent==null ? null : (TreeNode) this.parent.get();
    }

    final public String getTitle() {
        return this.title;
    }

    final public String getUrl() {
        return this.url;
    }

    /**
     * A negative index appends. Example: attaching at 0 to a list of 3 sets a fresh child's index
     * to 3, not 0.
     */
    public void attachChild(TreeNode child, int index) {
        ensureChildren();
        if (index >= 0) {
            this.children.add(index, child);
        } else {
            this.children.add(child);
        }
        if (child.getIndex() == -1) {
            child.setIndex(this.children.size() - 1);
        }
        child.parent = new WeakReference(this);
    }

    public boolean isFolder() {
        return this.url == null;
    }

    /**
     * Compares by identity; gives -1 with no parent, or when the node was removed from its
     * parent's list, since removal keeps the reference.
     */
    public int indexInParent() {
        if (this.parent == null) {
            return -1;
        }
        for (int i = 0; i < getParent().getChildCount(); i++) {
            if (getParent().getChild(i) == this) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs a parent. Detaches this node, then inserts it after target's leading folders and
     * returns that position; its index is kept. Example: target F, B gives 1.
     */
    public int moveTo(TreeNode target) {
        getParent().removeChild(indexInParent());
        int index = 0;

        /* skip the target's leading folders so the node lands before its first bookmark */
        while (index < target.getChildCount() && target.getFolderAt(index) != null) {
            index++;
        }
        target.attachChild(this, index);
        return index;
    }

    /**
     * ordinal counts from 1 over children with a non-empty url, so a child with an empty url is
     * skipped though isFolder is false. Example: F, B1, F2, B2 with ordinal 2 gives B2.
     */
    public TreeNode getNthLinked(int ordinal) {
        int nUrls = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            TreeNode child = this.getChild(i);
            if (child.getUrl() != null && child.getUrl().length() > 0) nUrls++;
            if (nUrls == ordinal) return child;
        }
        return null;
    }

    /**
     * Counts children that are not folders; a child with an empty url still counts.
     */
    public int countItems() {
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            if (getFolderAt(i) != null) {
                count--;
            }
        }
        return count;
    }

    public String getChildName(int index) {
        return ((TreeNode)this.children.get(index)).name;
    }

    /**
     * Cleared children keep their parent reference.
     */
    public void clearChildren() {
        if (this.children!=null)
            this.children.clear();
    }

    /**
     * Needs a live parent; removes by identity, as TreeNode keeps Object's equals.
     */
    public void removeFromParent() {
        this.getParent().children.remove(this);
    }

    // Names FavoritesFragment uses for the members above.
    public int getCount() { return getChildCount(); }
    public TreeNode getFolder(int position) { return getFolderAt(position); }
    public String getItemPath(int index) { return getChildUrl(index); }
    public String getLabel(int index) { return getChildTitle(index); }
    public String getTitle(int index) { return getChildTitle(index); }
    public int indexOf(String url) { return indexOfUrl(url); }
    public void remove(int index) { removeChild(index); }
    public void sortAZ() { sortByTitle(); }
    public void sortZA() { sortByTitleDescending(); }
    public void sortFirst() { sortByIndex(); }
    public void sortLast() { sortByIndexDescending(); }
    public String getPath() { return getUrl(); }

    /**
     * Set only by markDirty; each isDirty call clears it.
     */
    private boolean dirty;

    /**
     * Marks this node and all below it as needing their entry found again (their "&idx=" may no
     * longer hold after the dictionary changed).
     */
    public void markDirty() {
        dirty = true;
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).markDirty();
        }
    }

    /**
     * True once after markDirty: DictionaryManager's next save writes the mark into the
     * bookmarks.dirty preferences, which keep it until the entry is found again.
     */
    public boolean isDirty() {
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }
}
