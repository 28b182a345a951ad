package com.fenlerel.msdict.viewer.flashcards;

import app.codec.TreeNode;

/**
 * Cards from the bookmarks of one folder (its sub-folders are left out), at most count of them.
 */
public class ArticleFlashcard extends FlashcardSession {

    public ArticleFlashcard(int count, boolean shuffle, TreeNode folder) {
        super(shuffle);
        for (int i = 1; i <= count; i++) {
            TreeNode bookmark = folder.getNthLinked(i);
            if (bookmark == null) {
                break;
            }
            addCard(bookmark.getTitle(), bookmark.getUrl());
        }
        start();
    }
}
