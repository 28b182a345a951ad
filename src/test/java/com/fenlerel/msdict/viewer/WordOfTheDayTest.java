/*
 * Robolectric tests of the home card's word of the day. After AppUser.startFromLauncher, the card
 * shows today's date in the default date format and a non-empty word; after a click it shows the
 * day before and that day's word, and clicking the word opens DateViewerFragment with the word as
 * title and at the head of its article. The WOTD intent, delivered through onNewIntent, opens the
 * same viewer on the word the card showed for today.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.AppUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.DateFormat;
import java.util.Calendar;

import com.fenlerel.msdict.viewer.views.ArticleView;

/** The home card's word of the day, its other days, its article; the WOTD intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordOfTheDayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of the TextView with that id in the activity.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeCardShowsTheDaysWordOtherDaysAndOpensItsArticle() {
        MainActivity main = AppUser.startFromLauncher(app);
        Calendar day = Calendar.getInstance();
        assertEquals(DateFormat.getDateInstance().format(day.getTime()), text(main, R.id.r5));
        assertFalse(text(main, R.id.u5).isEmpty());

        main.findViewById(R.id.i1).performClick();
        idle();
        // Calendar.add with -1 gives the day before across month and year ends too, e.g. the 1st
        // of March becomes the last day of February.
        day.add(Calendar.DATE, -1);
        assertEquals(DateFormat.getDateInstance().format(day.getTime()), text(main, R.id.r5));
        String word = text(main, R.id.u5);
        assertFalse(word.isEmpty());

        main.findViewById(R.id.u5).performClick();
        idle();
        Fragment viewer = AppUser.shown(main);
        assertTrue(viewer instanceof DateViewerFragment);
        assertEquals(word, text(main, R.id.title_text));
        ArticleView article = viewer.getView().findViewById(R.id.h);
        // The article text begins with the word itself.
        assertTrue(article.getText(), article.getText().startsWith(word));
    }

    @Test
    public void wotdIntentOpensTheDaysArticle() {
        MainActivity main = AppUser.startFromLauncher(app);
        // Taken before the intent, while the card still shows today's word.
        String word = text(main, R.id.u5);

        // onNewIntent is called directly with an explicit MainActivity intent, as if the activity
        // were already running.
        main.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.WOTD").setClass(app, MainActivity.class));
        idle();

        assertTrue(AppUser.shown(main) instanceof DateViewerFragment);
        // The viewer's title is the word the card showed, so the intent opens today's article.
        assertEquals(word, text(main, R.id.title_text));
    }
}
