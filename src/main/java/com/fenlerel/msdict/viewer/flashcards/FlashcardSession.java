package com.fenlerel.msdict.viewer.flashcards;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One review of a list of cards, each a title (the front) and the link of its article (the
 * back), taken in order or shuffled. Subclasses add the cards in their constructor, then call
 * start().
 */
public abstract class FlashcardSession {

    private final boolean shuffle;
    private final ArrayList<String> titles = new ArrayList<>();
    private final ArrayList<String> links = new ArrayList<>();
    private final ArrayList<FlashcardOptions> options = new ArrayList<>();
    private final ArrayList<Integer> order = new ArrayList<>();
    private int current;

    protected FlashcardSession(boolean shuffle) {
        this.shuffle = shuffle;
    }

    protected void addCard(String title, String link) {
        order.add(titles.size());
        titles.add(title);
        links.add(link);
        options.add(new FlashcardOptions(title));
    }

    protected void start() {
        if (shuffle) {
            Collections.shuffle(order);
        }
        current = 0;
        getOptions().onShown();
    }

    public FlashcardOptions getOptions() {
        return options.get(order.get(current));
    }

    /**
     * The front of the current card, or null when it is known only from its article.
     */
    public String getTitle() {
        return titles.get(order.get(current));
    }

    public String getLink() {
        return links.get(order.get(current));
    }

    public boolean hasNext() {
        return current < order.size() - 1;
    }

    public void next() {
        current++;
        getOptions().onShown();
    }

    public boolean hasPrevious() {
        return current > 0;
    }

    public void previous() {
        current--;
        getOptions().onShown();
    }
}
