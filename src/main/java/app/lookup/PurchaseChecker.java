package app.lookup;

import android.content.Context;

import app.offer.BillingHub;
import app.offer.ReadingStats;
import app.startup.InstallDays;
import license.store.LicenseStore;

/**
 * Whether the product is paid for, and what is left of the free tier. A product is purchased only
 * when the billing manager reports a purchase or the licence store holds a registered licence for
 * the dictionary's product code; anything else, including no billing manager and no licence store
 * yet, is "not purchased". The trial lasts the dictionary's trial days (WordLookup.getDaysLimit),
 * counted from the install day; the free searches are the free-word counter's (ReadingStats).
 */
public class PurchaseChecker {

	/** A screen whose ads follow the purchase state. */
	public interface Listener {
		void onAdRefresh();
	}

	/** A screen told when purchases have changed. */
	public interface PurchaseListener {
		void onPurchasesUpdated();
	}

	private static PurchaseChecker instance;

	private final Context context;

	private PurchaseChecker(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PurchaseChecker getInstance(Context context) {
		if (instance == null)
			instance = new PurchaseChecker(context);
		return instance;
	}

	public static PurchaseChecker getChecker(Context context) {
		return getInstance(context);
	}

	/**
	 * The dictionary with these product codes (see DictionaryService.getStatus and getEdition) is
	 * paid for.
	 */
	public boolean isPurchased(int productCode, int editionCode) {
		return isBilled() || isLicensed(productCode);
	}

	public boolean check(int productCode, int editionCode) {
		return isPurchased(productCode, editionCode);
	}

	/** The manager lists a verified purchase (its isPurchased only tells that it is connected). */
	private boolean isBilled() {
		return BillingHub.getManager() != null && BillingHub.hasProducts();
	}

	private boolean isLicensed(int productCode) {
		LicenseStore store = LicenseStore.getInstance();
		return store != null && store.isRegistered() && store.getPrimaryCode() == productCode;
	}

	/** Purchases found: one for billing, one for a licence. */
	public int getPurchaseCount() {
		int count = isBilled() ? 1 : 0;
		LicenseStore store = LicenseStore.getInstance();
		if (store != null && store.isRegistered())
			count++;
		return count;
	}

	public int getCount() {
		return getPurchaseCount();
	}

	/** Days of the trial left, 0 once it is over. */
	public int getTrialDaysLeft() {
		int left = WordLookup.getInstance(context).getDaysLimit() - InstallDays.getDaysSinceInstall(context);
		return left > 0 ? left : 0;
	}

	/** Free searches left: the words of the day that the free-word counter still lets through. */
	public int getFreeSearches() {
		return ReadingStats.getFreeWordsLeft(context);
	}

	public int getRemainingCount() {
		return getFreeSearches();
	}
}
