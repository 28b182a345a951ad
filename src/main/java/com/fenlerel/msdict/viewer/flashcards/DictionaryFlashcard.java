package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.viewer.RecentDocuments;

/**
 * Cards from the recent words, newest first, at most count of them.
 */
public class DictionaryFlashcard extends FlashcardSession {

    public DictionaryFlashcard(int count, boolean shuffle, RecentDocuments documents) {
        super(shuffle);
        for (int i = 0; i < count && i < documents.size(); i++) {
            addCard(documents.getEntry(i).getWord(), documents.getEntry(i).getUrl());
        }
        start();
    }
}
