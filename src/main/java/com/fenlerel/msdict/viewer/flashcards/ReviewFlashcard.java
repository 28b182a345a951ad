package com.fenlerel.msdict.viewer.flashcards;

import java.util.LinkedHashSet;
import java.util.Random;

import app.url.QueryBuilder;

/**
 * Cards of count different words picked at random among the wordCount words of a dictionary;
 * their titles come with their articles.
 */
public class ReviewFlashcard extends FlashcardSession {

    public ReviewFlashcard(int count, int wordCount, String dictionary) {
        super(false);
        LinkedHashSet<Integer> picked = new LinkedHashSet<>();
        Random random = new Random();
        while (picked.size() < Math.min(count, wordCount)) {
            picked.add(random.nextInt(wordCount));
        }
        for (int index : picked) {
            QueryBuilder builder = new QueryBuilder();
            builder.setType((byte) 1);
            builder.setIndex(index);
            addCard(null, dictionary + "?" + builder.toString());
        }
        start();
    }
}
