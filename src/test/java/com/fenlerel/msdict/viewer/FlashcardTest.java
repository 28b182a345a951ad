/*
 * Tests FlashcardActivity and the ArticleFlashcard session behind it. Before each test, the sample
 * files are copied, the word lookup is closed, and the bookmark tree and recent documents are
 * emptied, as in a new process after an install. The first test adds two bookmarks, steps through
 * the cards with menu items, turns and rates them, and checks the numbers in the stats dialog. The
 * second checks that words of the dictionary are used when no bookmarks or recent words exist. The
 * third drives an ArticleFlashcard with no activity, to pin down how each showing and its rating
 * are counted.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;
import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.flashcards.ArticleFlashcard;
import com.fenlerel.msdict.viewer.flashcards.FlashcardOptions;
import com.fenlerel.msdict.viewer.views.ArticleView;

/** Flashcards, started with their intent (extras TITLE, SOURCE). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashcardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installedAndNotOpen() throws Exception {
        // What an earlier start left on the device; in this new process no dictionary is open yet
        InstalledSample.copy(app);
        // Emptying the lookup, the bookmark root and the recents makes each test pick its source
        // of cards from nothing, with only the bookmarks it adds itself.
        WordLookup.getInstance(app).cleanup();
        DictionaryManager.getRootNode(app).clearChildren();
        RecentDocuments.getInstance(app).clear();
    }

    private FlashcardActivity start() {
        // Starts the activity with the extras it is started with (a title and source 0), runs it
        // to visible and drains the main looper, so the first card is on screen before any check.
        Intent intent = new Intent(app, FlashcardActivity.class).putExtra("TITLE", "Cards").putExtra("SOURCE", 0);
        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return cards;
    }

    private static void flip(FlashcardActivity cards) {
        // Taps the flip menu item and moves the main looper's clock three seconds on, so timed
        // work the flip schedules runs before the caller checks the card.
        shadowOf(cards).clickMenuItem(R.id.U1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String text(FlashcardActivity cards, int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksAreTurnedRatedAndScored() {
        TreeNode root = DictionaryManager.getRootNode(app);
        root.addChild("cat", "en?article&open&txt=cat");
        root.addChild("dog", "en?article&open&txt=dog");
        FlashcardActivity cards = start();
        // Although cat was added first, the first card shows dog.
        assertEquals("dog", text(cards, R.id.F2));

        flip(cards);
        ArticleView article = cards.findViewById(R.id.h);
        assertEquals(View.VISIBLE, article.getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.F2).getVisibility());
        assertTrue(article.getText(), article.getText().startsWith("dog"));
        // Q5 rates dog and, further down, h2 rates the card then shown; the stats count one
        // correct and one wrong of two, so the two buttons give opposite ratings.
        cards.findViewById(R.id.Q5).performClick();

        shadowOf(cards).clickMenuItem(R.id.Y1);
        assertEquals("cat", text(cards, R.id.F2));
        shadowOf(cards).clickMenuItem(R.id.X1);
        flip(cards);
        cards.findViewById(R.id.h2).performClick();

        shadowOf(cards).clickMenuItem(R.id.S1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog stats = (AlertDialog) ShadowDialog.getLatestDialog();
        // With one correct and one wrong of two cards and none left unrated, the score comes to 1
        // of 2, that is 50%.
        assertEquals("Correct: 1 of 2", ((TextView) stats.findViewById(R.id.d)).getText().toString());
        assertEquals("Wrong: 1 of 2", ((TextView) stats.findViewById(R.id.e)).getText().toString());
        assertEquals("Not answered: 0 of 2", ((TextView) stats.findViewById(R.id.g)).getText().toString());
        assertEquals("Score: 50%", ((TextView) stats.findViewById(R.id.f)).getText().toString());
        // Closing the stats with the positive button finishes the activity.
        stats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards.isFinishing());
    }

    @Test
    public void withoutBookmarksOrRecentWordsWordsOfTheDictionaryAreReviewed() {
        // With no bookmarks and no recents, the cards fall back to words of the dictionary, and
        // this opens the en dictionary as the current language.
        FlashcardActivity cards = start();

        String word = text(cards, R.id.F2);
        assertFalse(word.isEmpty());
        assertEquals("en", WordLookup.getInstance(app).getCurrentLanguage());
        flip(cards);
        ArticleView article = cards.findViewById(R.id.h);
        assertTrue(article.getText(), article.getText().startsWith(word));
    }

    @Test
    public void eachShowingCountsItsLastRatingOnceAndUnratedShowingsAreNotAnswered() {
        TreeNode folder = new TreeNode("Animals", "Animals", null, 0);
        folder.addChild("cat", "en?article&open&txt=cat");
        folder.addChild("dog", "en?article&open&txt=dog");
        // The session is built straight on a folder of two bookmarks, with no activity behind it.
        ArticleFlashcard session = new ArticleFlashcard(folder.getChildCount(), false, folder);

        // Trace: dog is shown first (showing 1); hard then not-hard on that showing counts once,
        // as not-hard. Next and back makes showing 2, rated hard. Next and back again makes
        // showing 3, left unrated. So dog is shown 3 times, with 1 not-hard and 1 hard.
        session.getOptions().setMarkHard(true);
        session.getOptions().setMarkHard(false);
        session.next();
        session.previous();
        session.getOptions().setMarkHard(true);
        session.next();
        session.previous();

        FlashcardOptions dog = session.getOptions();
        assertEquals("dog", dog.getWord());
        assertEquals(3, dog.getTimesShown());
        assertEquals(1, dog.getTimesMarkedNotHard());
        assertEquals(1, dog.getTimesMarkedHard());
        // Back on the first card, there is nothing before it and cat after it.
        assertFalse(session.hasPrevious());
        assertTrue(session.hasNext());
    }
}
