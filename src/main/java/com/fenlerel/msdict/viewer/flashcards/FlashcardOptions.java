package com.fenlerel.msdict.viewer.flashcards;

/**
 * The state of one card of a session: the side shown, the rating of the current showing (hard,
 * not hard or none) and how often the card was shown and rated.
 */
public class FlashcardOptions {

    private static final int UNRATED = 0;
    private static final int HARD = 1;
    private static final int NOT_HARD = 2;

    private final String word;
    private boolean showBack;
    private int rating = UNRATED;
    private int timesShown;
    private int earlierHard;
    private int earlierNotHard;

    FlashcardOptions(String word) {
        this.word = word;
    }

    /**
     * A new showing of the card starts on its front, unrated; the rating of the last showing is
     * kept in the counts.
     */
    void onShown() {
        if (rating == HARD) {
            earlierHard++;
        } else if (rating == NOT_HARD) {
            earlierNotHard++;
        }
        rating = UNRATED;
        showBack = false;
        timesShown++;
    }

    /**
     * The card's word, or null while it is not known.
     */
    public String getWord() {
        return word;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }

    public boolean isShowingBack() {
        return showBack;
    }

    public void setMarkHard(boolean hard) {
        rating = hard ? HARD : NOT_HARD;
    }

    public boolean isMarkedHard() {
        return rating == HARD;
    }

    public boolean isMarkedNotHard() {
        return rating == NOT_HARD;
    }

    public int getTimesShown() {
        return timesShown;
    }

    public int getTimesMarkedHard() {
        return earlierHard + (rating == HARD ? 1 : 0);
    }

    public int getTimesMarkedNotHard() {
        return earlierNotHard + (rating == NOT_HARD ? 1 : 0);
    }
}
