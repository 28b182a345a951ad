package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.viewer.RecentDocuments;

import java.util.ArrayList;

import app.codec.TreeNode;

/**
 * The card decks there are to review: every bookmark folder that holds bookmarks (the root
 * first, then the folders in tree order), then the recent words when there are any.
 */
public class CardDeck {

    private final TreeNode root;
    private final RecentDocuments recent;

    public CardDeck(TreeNode root, RecentDocuments recent) {
        this.root = root;
        this.recent = recent;
    }

    private static void collect(TreeNode folder, ArrayList<TreeNode> decks) {
        if (folder.countItems() > 0) {
            decks.add(folder);
        }
        for (int i = 0; i < folder.getChildCount(); i++) {
            if (folder.getChild(i).isFolder()) {
                collect(folder.getChild(i), decks);
            }
        }
    }

    /**
     * The number of bookmark folders with bookmarks.
     */
    public int getCardCount() {
        ArrayList<TreeNode> decks = new ArrayList<>();
        collect(root, decks);
        return decks.size();
    }

    /**
     * The folder at position, counted in the tree rooted at tree.
     */
    public TreeNode getCard(int position, TreeNode tree) {
        ArrayList<TreeNode> decks = new ArrayList<>();
        collect(tree, decks);
        return position < decks.size() ? decks.get(position) : null;
    }

    public boolean includesRecent() {
        return recent.size() > 0;
    }
}
