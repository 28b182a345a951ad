/*
 * Checks the recent-words history kept by RecentDocuments, both through the UI and directly.
 * Through the UI, looked-up words appear on the home card and on the recent words screen newest
 * first, and an item there reopens its article. Directly, adding an address again moves it to the
 * front, the list is capped at fifty, and save writes it to the history preferences. The list is a
 * singleton for the process, so it is cleared before each test.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.AppUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.fenlerel.msdict.viewer.views.ArticleView;

/** The words opened, newest first, on the home card and the recent words screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentWordsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noWordsYet() {
        // The list is held for the process; each test starts without recent words
        RecentDocuments.getInstance(app).clear();
    }

    /**
     * Joins the text of each child with no separator; a child that is not a TextView throws
     * ClassCastException.
     */
    private static String texts(LinearLayout layout) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            text.append(((TextView) layout.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void wordsOpenedAreListedNewestFirstAndOpenAgain() {
        // The user answered the notification question, which would hold back the third article
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = AppUser.startFromLauncher(app);
        AppUser.lookUp(main, "cat");
        // The three backs must end on HomeFragment, which the assertion below checks.
        main.onBackPressed();
        AppUser.lookUp(main, "dog");
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertTrue(AppUser.shown(main) instanceof HomeFragment);
        String card = texts(main.findViewById(R.id.C1));
        // The pattern requires dog before cat, the newer word first, with any text after each
        // word.
        assertTrue(card, card.matches("dog.*, cat.*"));

        // Clicking this view must show a ProfileHost whose list starts with dog.
        main.findViewById(R.id.Z4).performClick();
        idle();
        Fragment recent = AppUser.shown(main);
        assertTrue(recent instanceof ProfileHost);
        ListView list = recent.getView().findViewById(android.R.id.list);
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("dog"));

        // Position 1 is cat, the older word, and clicking it must open an ArticleFragment2 whose
        // article text contains the checked phrase.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        Fragment article = AppUser.shown(main);
        assertTrue(article instanceof ArticleFragment2);
        ArticleView view = article.getView().findViewById(R.id.h);
        assertTrue(view.getText(), view.getText().contains("a small animal"));
    }

    @Test
    public void aWordOpenedAgainMovesFirstAndTheOldestGoBeyondFifty() {
        RecentDocuments recent = RecentDocuments.getInstance(app);
        // Adds w0 to w50, 51 entries, then adds idx=10 again: w0 falls off past fifty, w10 moves
        // ahead of w50, and w1 ends up last at index 49.
        for (int i = 0; i < 51; i++) {
            recent.add("en?article&idx=" + i, "w" + i);
        }
        recent.add("en?article&idx=10", "w10");
        recent.save(app);

        assertEquals(50, recent.size());
        assertEquals("w10", recent.getEntry(0).getWord());
        assertEquals("w50", recent.getEntry(1).getWord());
        assertEquals("w1", recent.getEntry(49).getWord());
        // save stores count and, for each position, urlN and titleN keys, index 0 being the
        // newest.
        SharedPreferences saved = MSDictApp.getHistoryPreferences(app);
        assertEquals(50, saved.getInt("count", 0));
        assertEquals("en?article&idx=10", saved.getString("url0", null));
        assertEquals("w1", saved.getString("title49", null));
    }
}
