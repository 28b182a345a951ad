package app.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.offer.ReadingStats;

/** The purchase gate answers "not purchased" while neither billing nor a licence says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckerTest {

    @Test
    public void nothingIsPurchasedUnlessBillingOrALicenceSaysSo() throws Exception {
        // it keeps the first context it gets: make it this test's
        Field cached = PurchaseChecker.class.getDeclaredField("instance");
        cached.setAccessible(true);
        cached.set(null, null);
        WordLookup.reset(RuntimeEnvironment.getApplication());
        PurchaseChecker checker = PurchaseChecker.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(checker.isPurchased(1, 1));
        assertFalse(checker.check(1, 1));
        assertEquals(0, checker.getPurchaseCount());
        assertEquals(0, checker.getCount());
        // the dictionary's trial runs from the install day; the free searches are the day's free words left
        assertEquals(WordLookup.getInstance(RuntimeEnvironment.getApplication()).getDaysLimit(), checker.getTrialDaysLeft());
        assertEquals(10, checker.getFreeSearches());
        ReadingStats.addToHistory(RuntimeEnvironment.getApplication(), "cat");
        assertEquals(9, checker.getFreeSearches());
    }
}
