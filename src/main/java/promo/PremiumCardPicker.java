/*
 * Chooses which premium card a free-edition user sees and rotates it over time.
 * showCardWithListener reads the last card and a deadline from default preferences. Once the
 * deadline has passed, resolveCard walks the feature-flag order via nextCard until it finds a card
 * that still applies, falling back to premium after five tries. The chosen card is bound on a
 * PromoCardView, reported to the optional listener and saved with its deadline for the next call;
 * PromoAnalytics reads the same saved card to name click events.
 */
package promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;

import app.flavor.FeatureFlags;
import app.lookup.WordLookup;

public class PremiumCardPicker {

    public static final String CARD_PROMO = "promo";
    private static final String PREF_NEXT_PREMIUM_CARD_TIME = "next-premium-card-time";
    public static final String PREF_NEXT_PREMIUM_CARD = "next-premium-card";
    private static final long CARD_TIMEOUT = 10000L;
    public static final String CARD_PREMIUM = "premium";
    public static final String CARD_TRIAL = "trial";
    public static final String CARD_ADS = "ads";
    public static final String CARD_AUDIO = "audio";
    public static final String CARD_OFFLINE = "offline";
    private static final String CARD_THESAURUS = "theusaurus";

    /**
     * Card names in rotation order, split on dashes from the feature flag; null when the flag is
     * empty, which makes nextCard return its input unchanged.
     */
    private String[] premiumCardLevels;

    public PremiumCardPicker() {
        loadCardOrder();
    }

    /**
     * Premium users get the first applicable card after offline; other users get offline directly.
     */
    private String getDefaultCard(Context context) {
        if (MSDictApp.isPremium(context)) {
            return resolveCard(context, CARD_OFFLINE);
        } else {
            return CARD_OFFLINE;
        }
    }

    /**
     * Returns the entry after card, wrapping around. Example with the order offline-premium-ads:
     * offline gives premium, ads (the last entry) gives offline, and a name not in the list also
     * gives offline, the first entry.
     */
    private String nextCard(String card) {
        if (premiumCardLevels == null) {
            return card;
        }
        if (card == null) {
            return card;
        }
        int i, next = -1;

        for (i = 0; i < premiumCardLevels.length; i++) {
            if (card.equals(premiumCardLevels[i])) {
                break;
            }
        }
        if (i < premiumCardLevels.length - 1) {
            next = i + 1;
        }
        if (next >= 0 && next < premiumCardLevels.length) {
            card = premiumCardLevels[next];
        } else {
            card = premiumCardLevels[0];
        }
        return card;
    }

    /**
     * Thesaurus editions always get the thesaurus card. Otherwise up to five rotations are tried,
     * each checked against the user's state: premium and offline only for non-premium users, ads
     * only when not ad-free, audio only for extended editions without audio content, trial only
     * when local install is ready. A name no case covers never counts as applicable.
     */
    private String resolveCard(Context context, String card) {
        if (MSDictApp.isThesaurusEdition(context)) {
            card = CARD_THESAURUS;
        } else {
            int tries = 5;
            boolean isValid = false;
            while (tries-- != 0) {
                card = nextCard(card);
                assert card != null;
                switch (card) {
                    case CARD_PREMIUM:
                        isValid = !MSDictApp.isPremium(context);
                        break;
                    case CARD_ADS:
                        isValid = !MSDictApp.isAdFree(context);
                        break;
                    case CARD_AUDIO:
                        isValid = MSDictApp.isExtendedEdition(context) && !MSDictApp.hasAudioContent(context);
                        break;
                    case CARD_TRIAL:
                        isValid = WordLookup.getInstance(context).isLocalInstallReady();
                        break;
                    case CARD_OFFLINE:
                        isValid = !MSDictApp.isPremium(context);
                        break;
                }
                if (isValid) {
                    break;
                }
            }
            // After five inapplicable tries the premium card is used even if it does not apply;
            // with no rotation order, the same card is checked all five times.
            if (!isValid) {
                card = CARD_PREMIUM;
            }
        }
        return card;
    }

    /**
     * The constructor reads the order once; later flag changes take effect only when this is
     * called again.
     */
    public void loadCardOrder() {
        String s = FeatureFlags.getPremiumCardLevels();
        premiumCardLevels = null;
        if (!TextUtils.isEmpty(s)) {
            premiumCardLevels = s.split("-");
        }
    }

    public void showCard(Activity context, PromoCardView cardView) {
        showCardWithListener(context, cardView, null);
    }

    /**
     * Non-free editions only hide the card. For free editions, the promo card with its percentage
     * is shown whenever Notificator allows it, and in that case nothing is saved, so the stored
     * card and deadline stay as they were.
     */
    public void showCardWithListener(Activity context, PromoCardView cardView, CardSelectedListener listener) {
        if (MSDictApp.isFreeEdition(context)) {
            cardView.show();
            boolean shouldShowPromo = Notificator.shouldShowPromo(context);
            cardView.setPercentVisibility(shouldShowPromo ? View.VISIBLE : View.GONE);
            if (shouldShowPromo) {
                cardView.bindSubscribeCardWithPercent(context);
                if(listener != null) {
                    listener.onCardSelected(CARD_PROMO);
                }
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String card = prefs.getString(PremiumCardPicker.PREF_NEXT_PREMIUM_CARD, getDefaultCard(context));
                if (MSDictApp.isThesaurusEdition(context)) {
                    card = CARD_THESAURUS;
                }

                long currentTime = System.currentTimeMillis();
                // No saved deadline means a first display: the card is kept and a deadline ten
                // seconds ahead is saved. Example: a first call at t=0 saves 10000; a call at
                // t=5000 keeps the card; a call at t=12000 passes the deadline, rotates the card
                // and saves 22000.
                long nextCardTime = prefs.getLong(PremiumCardPicker.PREF_NEXT_PREMIUM_CARD_TIME, -1);
                if (nextCardTime == -1) {
                    nextCardTime = currentTime + PremiumCardPicker.CARD_TIMEOUT;
                }
                if (currentTime > nextCardTime) {
                    nextCardTime = System.currentTimeMillis() + PremiumCardPicker.CARD_TIMEOUT;
                    card = resolveCard(context, card);
                }

                // A stored name that matches no case binds nothing and leaves the view's earlier
                // content, but it is still reported and saved.
                switch (card) {
                    case CARD_OFFLINE:
                        cardView.bindStartTrialCard(context);
                        break;
                    case CARD_PREMIUM:
                        cardView.bindSubscribeCard(context);
                        break;
                    case CARD_ADS:
                        cardView.bindAdsCard(context);
                        break;
                    case CARD_AUDIO:
                        cardView.bindAudioCard(context);
                        break;
                    case CARD_TRIAL:
                        cardView.bindTrialCard(context);
                        break;
                    case CARD_THESAURUS:
                        cardView.bindThesaurusCard(context);
                        break;
                }
                if (listener != null) {
                    listener.onCardSelected(card);
                }

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PremiumCardPicker.PREF_NEXT_PREMIUM_CARD, card);
                edit.putLong(PremiumCardPicker.PREF_NEXT_PREMIUM_CARD_TIME, nextCardTime);
                edit.apply();
            }
        } else {
            cardView.hide();
        }
    }

    public interface CardSelectedListener {
        void onCardSelected(String card);
    }

}
