/*
 * Checks the word-of-the-day pick against the sample dictionary, which is copied and opened before
 * each test. pick runs WotdDispatcher for a given date and captures the URL its listener receives,
 * and the tests read the headword back through WordLookup. WotdUtils.rejectedCount is static, so
 * it is reset to zero before each count that matters.
 */
package app.peldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

import app.dialogs.RandomWordList;
import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.InstalledSample;

/** The word of the day: the daily pick by date among the words of IncludedRandomWords.txt. */
@RunWith(RobolectricTestRunner.class)
public class WotdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String picked;

    @Before
    public void sampleOpen() throws Exception {
        InstalledSample.copy(app);
        WordLookup.getInstance(app).loadDictionary(0);
        // rejectedCount is static and outlives a test, so each test starts counting from zero.
        WotdUtils.rejectedCount = 0;
    }

    private String pick(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // set changes only the date fields; the time of day stays as getInstance read it.
        date.set(year, month, day);
        // Cleared so a dispatch that never calls onUrlReady yields null, not an earlier pick. The
        // listener must be called before showWotdForDate returns, because picked is read right
        // after.
        picked = null;
        WotdDispatcher.showWotdForDate(new WotdListener() {
            @Override
            public void onUrlReady(String url) {
                picked = url;
            }

            @Override
            public void onWordChosen(WotdEntry entry) {
            }
        }, app, date);
        return picked;
    }

    private int indexOf(String headword) {
        WordLookup lookup = WordLookup.getInstance(app);
        for (int i = 0; i < lookup.getDictCount(); i++) {
            if (headword.equals(lookup.getDictSubName(i))) {
                return i;
            }
        }
        // Fails the test when the sample dictionary has no such headword.
        throw new AssertionError(headword);
    }

    @Test
    public void theDaysWordStaysAllDayAndIsAnIncludedWord() {
        String url = pick(2024, Calendar.MARCH, 5);
        assertNotNull(url);
        assertTrue(url, url.startsWith("en?article&open&idx="));
        String word = WordLookup.getInstance(app).getDictSubName(WordLookup.getIndexFromUrl(url));
        // The headword is lower-cased with the UK locale before the included list is searched, so
        // a capitalised headword still matches.
        assertTrue(word, RandomWordList.getIncludedInstance(app).contains(word.toLowerCase(Locale.UK)));

        // Reset so the second pick of the same date starts from the same counter as the first.
        WotdUtils.rejectedCount = 0;
        assertEquals(url, pick(2024, Calendar.MARCH, 5));
    }

    @Test
    public void onlyWordsOfTheIncludedListAreAllowedAndEachRefusalIsCounted() {
        // "the" is a headword of the sample but is refused, which counts one rejection. The
        // accepted "cat" and the txt= URL leave the count at 1.
        assertFalse(WotdUtils.isWordAllowed("en?article&open&idx=" + indexOf("the"), app));
        assertEquals(1, WotdUtils.rejectedCount);
        assertTrue(WotdUtils.isWordAllowed("en?article&open&idx=" + indexOf("cat"), app));
        assertTrue(WotdUtils.isWordAllowed("en?article&open&txt=cat", app));
        assertEquals(1, WotdUtils.rejectedCount);
    }
}
