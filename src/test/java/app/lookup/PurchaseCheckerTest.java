package app.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The purchase gate answers "not purchased" while neither billing nor a licence says otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseCheckerTest {

    @Test
    public void nothingIsPurchasedUnlessBillingOrALicenceSaysSo() {
        PurchaseChecker checker = PurchaseChecker.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(checker.isPurchased(1, 1));
        assertFalse(checker.check(1, 1));
        assertEquals(0, checker.getPurchaseCount());
        assertEquals(0, checker.getCount());
        // the trial runs from the install day
        assertEquals(7, checker.getTrialDaysLeft());
        assertTrue(checker.getFreeSearches() > 0);
    }
}
