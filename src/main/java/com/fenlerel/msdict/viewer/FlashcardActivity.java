/*
 * Runs a flashcard session in which each card shows a title on its front and a dictionary article
 * on its back. onCreate turns the intent's SOURCE index into a session through createSession, then
 * initViews builds the layout and calls updateViews, which matches the visible side to the session
 * options and queues an article lookup. CardArticleCallback fills in the article when that lookup
 * finishes. A flip runs in two rotation stages chained through FlipListener, and the animating
 * field blocks new flips while a stage runs. Menu items move between cards, flip the card or show
 * its statistics.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;
import app.dialogs.WordStatsDialog;
import com.fenlerel.msdict.viewer.flashcards.ArticleFlashcard;
import com.fenlerel.msdict.viewer.flashcards.CardDeck;
import com.fenlerel.msdict.viewer.flashcards.DictionaryFlashcard;
import com.fenlerel.msdict.viewer.flashcards.FlashcardOptions;
import com.fenlerel.msdict.viewer.flashcards.FlashcardSession;
import com.fenlerel.msdict.viewer.flashcards.FlipAnimation;
import com.fenlerel.msdict.viewer.flashcards.ReviewFlashcard;
import app.logs.Debug2;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.views.ArticleView;
import rtf.Document;

/**
 * Shows flashcards that can be flipped between their title and their article.
 */
public class FlashcardActivity extends AppCompatActivity {
    /**
     * Shows the back of the card (the article); it is rebound each time initViews inflates the
     * layout.
     */
    private ArticleView articleView;

    /**
     * Shows the front of the card (the title); it is rebound by initViews like articleView.
     */
    private TextView titleView;

    /**
     * Set in onCreate before any view code runs; its options record which side is showing and the
     * hard/not-hard marks.
     */
    private FlashcardSession session;

    private boolean animating = false; // safeguard against double clicking (on top/back to fast.)

    /**
     * Rotates the card views.
     *
     * @param startDeg Rotation angle to start with.
     * @param endDeg   Rotation angle to animate into.
     */
    private void rotateView(final float startDeg, final float endDeg, final Animation.AnimationListener listener) {
        // The pivot is the card's centre, so a 300x200 card turns about (150, 100).
        final View rootCard = findViewById(R.id.s0);

        final float centerX = rootCard.getWidth() / 2.0f;
        final float centerY = rootCard.getHeight() / 2.0f;

        final Animation rotation = new FlipAnimation(startDeg, endDeg, centerX, centerY);
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the last frame, so a card stopped at 90 degrees stays edge-on until the
        // next stage starts.
        rotation.setFillAfter(true);

        if (listener != null)
            rotation.setAnimationListener(listener);

        rootCard.startAnimation(rotation);
    }

    /**
     * A listener built with true ends the first stage: it swaps the visible view and starts a
     * second stage whose listener has false, which ends the chain.
     */
    private class FlipListener implements Animation.AnimationListener {
        private boolean showBack;

        FlipListener(boolean showBack) {
            this.showBack = showBack;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Set while a stage runs so that flipCard ignores further requests.
            animating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;

            if (showBack) {
                // If the article is hidden, the flip goes from front to back. The card reached +90
                // (or -90 for the reverse flip), so the new face comes in from the opposite edge,
                // -90 (or +90), and turns back to 0.
                if (articleView.getVisibility() == View.GONE) {
                    titleView.setVisibility(View.GONE);
                    articleView.setVisibility(View.VISIBLE);
                    rotateView(-90, 0, new FlipListener(false));
                } else {
                    articleView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    rotateView(+90, 0, new FlipListener(false));
                }
            }
        }
    }

    /**
     * Show either front or back of the card.
     */
    private void flipCard() {
        if (animating)
            return;

        // The direction is chosen from the view visibility. The option is updated now, so
        // updateButtons shows or hides the mark buttons when the flip starts, not when it
        // finishes.
        if (articleView.getVisibility() == View.GONE) {
            rotateView(0, 90, new FlipListener(true));
            session.getOptions().setShowBack(true);
        } else {
            rotateView(0, -90, new FlipListener(true));
            session.getOptions().setShowBack(false);
        }
        updateButtons(true);
    }

    /**
     * Creates a new flash card session.
     *
     * @param cards List of articles that should be reviewed.
     * @param pos   Index of the card in this session.
     */
    private FlashcardSession createSession(CardDeck cards, int pos) {
        // Positions map to card kinds. With 3 article cards and recent documents included,
        // positions 0 to 2 are article cards, 3 is the recent documents card and 4 or more is the
        // review card. Without recent documents, 3 is already the review card.
        if (pos < cards.getCardCount()) {
            final TreeNode articles = DictionaryManager.getRootNode(this);

            final TreeNode node = cards.getCard(pos, articles);
            Debug2.assertTrue(node != null && node.getChildCount() > 0);
            // The node's child count is passed as the number of cards, which is why the assertion
            // above requires at least one child.
            return new ArticleFlashcard(node.getChildCount(), false, node);
        } else if ((pos == cards.getCardCount()) && cards.includesRecent()) {
            final RecentDocuments docs = RecentDocuments.getInstance(this);
            Debug2.assertTrue(docs.size() > 0);
            return new DictionaryFlashcard(docs.size(), false, docs);
        } else {
            final WordLookup lookup = WordLookup.getInstance(this);
            if (lookup.getCurrentLanguage() == null) {
                // With no current language, a lookup of the first dictionary's link is queued
                // before the review card is built, and that dictionary is opened now so its word
                // count is known.
                lookup.enqueue(new ArticleCallback(lookup.getDictionaries()[0].getLink()) {
                    @Override
                    protected Context getContext() {
                        return FlashcardActivity.this;
                    }
                });
                lookup.loadDictionary(0);
            }
            // When a language was just set up above, getCurrentLanguage may still be null here if
            // the queued lookup has not finished yet.
            return new ReviewFlashcard(20, lookup.getDictCount(), lookup.getCurrentLanguage());
        }
    }

    /**
     * Initializes views.
     */
    private void initViews() {
        // Called again on configuration changes, so the view fields and the radio listeners are
        // replaced each time.
        setContentView(R.layout.D);

        articleView = findViewById(R.id.h);
        titleView = findViewById(R.id.F2);

        TextView optionsTitle = findViewById(R.id.n1);
        optionsTitle.setText(R.string.x0);

        RadioButton radioHard = findViewById(R.id.Q5);
        radioHard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radio buttons write straight into the session options; updateButtons reads
                // these options back to set the checked state.
                session.getOptions().setMarkHard(true);
            }
        });

        RadioButton radioNotHard = findViewById(R.id.h2);
        radioNotHard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                session.getOptions().setMarkHard(false);
            }
        });

        updateViews();
    }

    /**
     * Shows a dialog with card details.
     */
    private void showDetails() {
        final FlashcardOptions options = session.getOptions();
        final WordStatsDialog dialog = WordStatsDialog.newInstance(options.getWord(), options.getTimesShown(),
                options.getTimesMarkedNotHard(), options.getTimesMarkedHard());
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Updates views of the current flash card.
     */
    private void updateViews() {
        // initViews calls this method, so onCreate must create the session before it calls
        // initViews.
        Debug2.assertTrue(session != null);
        boolean flipped = true;

        // The views are left alone only when the option side matches the article's visibility and
        // exactly one of the two views is visible. For example, with the front option set, the
        // article GONE and the title VISIBLE, flipped stays false. With both views VISIBLE,
        // flipped becomes true and the article is hidden.
        if ((session.getOptions().isShowingBack()) == (articleView.getVisibility() == View.VISIBLE)) {
            if ((titleView.getVisibility() != articleView.getVisibility())) {
                // The views already show the side the card is on.
                flipped = false;
            }
        }

        if (flipped) {
            if (session.getOptions().isShowingBack()) {
                titleView.setVisibility(View.GONE);
                if (articleView.getVisibility() == View.GONE) {
                    articleView.setVisibility(View.VISIBLE);
                }
            } else {
                articleView.setVisibility(View.GONE);
                if (titleView.getVisibility() == View.GONE) {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Button visibility is reset only when the views had to change; otherwise only the checked
        // state is refreshed.
        updateButtons(flipped);

        String title = session.getTitle();
        if (title == null) {
            // The placeholder title may later be replaced by the loaded word in
            // CardArticleCallback.
            title = getResources().getString(R.string.D0);
        }
        titleView.setText(title);

        final WordLookup lookup = WordLookup.getInstance(this);
        // The article arrives later through the lookup queue, not here.
        lookup.enqueue(new CardArticleCallback(session.getLink()));
    }

    /**
     * @param showHideEvent true if buttons should be hidden/shown.
     *                      false if we only need to set their states.
     */
    private void updateButtons(boolean showHideEvent) {
        final FlashcardOptions options = session.getOptions();

        if (showHideEvent) {
            // The mark buttons are shown only while the back of the card is showing.
            int visibility = (options.isShowingBack()) ? View.VISIBLE : View.GONE;
            TextView optionsTitle = findViewById(R.id.n1);
            optionsTitle.setVisibility(visibility);

            RadioButton radioHard = findViewById(R.id.Q5);
            radioHard.setVisibility(visibility);

            RadioButton radioNotHard = findViewById(R.id.h2);
            radioNotHard.setVisibility(visibility);
        }

        if (options.isShowingBack()) {
            RadioGroup radios = findViewById(R.id.P5);
            // Hard is checked first, so it wins if both marks are set; with neither mark set, the
            // group is cleared.
            if (options.isMarkedHard()) {
                radios.check(R.id.Q5);
            } else if (options.isMarkedNotHard()) {
                radios.check(R.id.h2);
            } else {
                radios.clearCheck();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Clears any running or filled-after rotation before the layout is rebuilt, so the card is
        // not left turned.
        findViewById(R.id.s0).clearAnimation();
        initViews();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("TITLE");
        // SOURCE defaults to 0, the first position in createSession's numbering.
        final int index = getIntent().getIntExtra("SOURCE", 0);
        setTitle(title);

        final TreeNode articles = DictionaryManager.getRootNode(this);
        final RecentDocuments docs = RecentDocuments.getInstance(this);
        // The deck is built from the same root node and recent documents that createSession reads
        // again.
        session = createSession(new CardDeck(articles, docs), index);

        initViews();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.b, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.Y1) {
            if (session.hasNext()) {
                session.next();
                // The menu is invalidated so that onPrepareOptionsMenu re-evaluates which of next
                // and previous can be enabled.
                invalidateOptionsMenu();
                updateViews();
            }
            return true;
        } else if (id == R.id.X1) {
            if (session.hasPrevious()) {
                session.previous();
                invalidateOptionsMenu();
                updateViews();
            }
            return true;
        } else if (id == R.id.U1) {
            flipCard();
            return true;
        } else if (id == R.id.S1) {
            showDetails();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only updates the next and previous items when a session exists.
        if (session != null) {
            MenuItem nextItem = menu.findItem(R.id.Y1);
            nextItem.setEnabled(session.hasNext());

            MenuItem prevItem = menu.findItem(R.id.X1);
            prevItem.setEnabled(session.hasPrevious());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * updateViews queues this callback for the current card's link; when the article loads, it
     * fills the article view.
     */
    private class CardArticleCallback extends ArticleCallback {
        CardArticleCallback(String link) {
            super(link);
        }

        @Override
        protected Context getContext() {
            return FlashcardActivity.this;
        }

        @Override
        public void onArticleLoaded(final String word, Document doc, final String linkWord) {
            articleView.setDocument(doc);
            WordLookup lookup = WordLookup.getInstance(getContext());
            // The article view is restricted whenever the lookup reports that no dictionary is
            // loaded.
            articleView.setRestricted(!lookup.isDictLoaded());
            // The loaded word replaces the placeholder only when the session has no title of its
            // own.
            if (session.getTitle() == null)
                titleView.setText(word);
        }
    }
}
