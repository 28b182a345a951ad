/*
 * Runs the dictionary home screen as a fragment that assembles a column of cards, tracks the
 * word-of-the-day date, and plays its audio. Each card is looked up in the inflated layout, or
 * inflated into a placeholder FrameLayout when one exists. On tablets, refreshCardLayout packs the
 * optional cards into five placeholder slots in a fixed order. For the word of the day,
 * selectedDate drives loadWotd, then WotdDispatcher, then playWotdAudio, which queues a
 * WordLookupCallback; onArticleLoaded fills the definition and finds soundUrl, and a tap on the
 * audio button sends soundUrl through playAudio to an AudioCallback. The date, ad unit id, sound
 * url and word url survive recreation through the saved-instance Bundle.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.fenlerel.msdict.viewer.views.SearchView;

import app.ads2.PopupAds;
import app.dialog.InviteFriendsDialog;
import app.dialogs.DialogUtils;
import app.dialogs.RatePrompt;
import app.flavor.FeatureFlags;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.offer.OfferManager;
import app.text.html.TextHelper;
import app.peldania.WotdDispatcher;
import app.peldania.WotdEntry;
import app.peldania.WotdListener;
import app.peldania.WotdRepository;
import app.peldania.WotdUtils;
import app.util.DeviceFeatures;
import app.offer.ReadingStats;
import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.util.TimeUtils;
import app.url.AudioRequest;
import app.media.AudioButtonBinder;
import app.media.AudioPlaybackCallback;
import app.media.AudioPlayer;
import promo.PremiumCardPicker;
import promo.PromoAnalytics;
import promo.PromoCardView;
import rtf.Document;
import ui.theme.drawable.ThemeDrawables;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Acts as the single click listener for every card and word-of-the-day control, and onClick tells
 * them apart by identity. onComplete runs the deferred word-of-the-day load when MainActivity
 * later calls back the callback it was given in onViewCreated.
 */
public class HomeFragment extends BannerFragment implements
        OxfordBannerHelper.BannerListener, View.OnClickListener, WordLookup.Callback {

    private CardView wotdCard;
    private CardView recentCard;
    private CardView lookupCard;
    private CardView translatorCard;
    private CardView hindiCard;
    private PromoCardView promoCard;
    private CardView inviteCard;
    private CardView rateCard;
    private CardView noAdsCard;

    private ImageView wotdCover;
    private ImageView wotdInfoButton;
    private ImageView wotdAudioButton;
    private ProgressBar wotdAudioProgress;
    private TextView wotdTitle;
    private TextView wotdWord;
    private TextView wotdDefinition;
    private TextView wotdDate;
    private ImageView wotdPrevButton;
    private ImageView wotdNextButton;

    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentFirstText;
    private TextView recentSecondText;
    private LinearLayout recentWordsLayout;

    private TextView noAdsText;

    /**
     * Makes sure the promo card's shown event is logged at most once between resets; onResume sets
     * it back to false before loading the card.
     */
    private boolean notified;

    /**
     * Remembers a date while a prev/next move or a word lookup is in progress, with 0 meaning
     * nothing is held; playWotdAudio reads it and clears it.
     */
    private long pendingDate;
    /**
     * Holds the epoch millis of the word-of-the-day date on screen. It starts at the current time,
     * is restored from the Bundle, and shiftDate moves it by whole days.
     */
    private long selectedDate;
    private OxfordBannerHelper bannerHelper;
    /**
     * Holds the URL of the current word-of-the-day lookup. loadWotd clears it for each date, and
     * playAudio parses it so a relative sound url can be resolved against it.
     */
    private String wotdUrl;
    /**
     * Holds the audio lookup currently queued; playAudio removes it before queuing a new one, so
     * repeated taps leave one request in the queue.
     */
    private ArticleCallback pendingLookup;
    /**
     * Set by onArticleLoaded from findDataUrl; when it is empty the audio button is hidden and
     * playAudio does nothing.
     */
    private String soundUrl;
    private String adUnitId;
    private PremiumCardPicker cardPicker;
    /**
     * Set only when the host activity implements NoAdsListener; it stays null otherwise, and the
     * no-ads card and menu item then do nothing.
     */
    private NoAdsListener noAdsListener;

    private boolean isHindiCardVisible() {
        // The "hindi_closed" flag is written by the card's close button, so once a user dismisses
        // the card it stays hidden.
        boolean isClosed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hindi_closed", false);
        // All four conditions must hold: the Oxford English edition, not dismissed, the promo flag
        // on, and the Hindi app not yet installed.
        return MSDictApp.isOxfordDictionaryOfEnglish(getActivity()) && !isClosed
                && FeatureFlags.isHindiPromoEnabled() && !MSDictApp.isHindiInstalled(getActivity());
    }

    private boolean isRateCardVisible() {
        String edition = FeatureFlags.getEdition(getActivity());
        // Requires both the rate feature flag and a match between the edition and the premium
        // state as judged by RatePrompt.
        return FeatureFlags.isRateEnabled(getActivity()) && RatePrompt.matchesEdition(edition, MSDictApp.isPremium(getActivity()));
    }

    private boolean isTranslatorCardVisible() {
        // The feature flag is checked first; after it, either the Wordnet or the Oxford edition is
        // enough.
        if (!FeatureFlags.isTranslatorPromoEnabled()) {
            return false;
        }

        if (MSDictApp.isWordnet(getActivity())) {
            return true;
        }

        if (MSDictApp.isOxford(getActivity())) {
            return true;
        }

        return false;
    }

    /**
     * Uses the card found in the layout by default; if the y0 placeholder exists, a fresh copy is
     * inflated there and replaces it. It only ever turns the card visible here, and hiding is left
     * to refreshCardLayout.
     */
    private CardView createHindiCard(final View view, LayoutInflater inflater) {
        CardView _hindiCard = view.findViewById(R.id.M);
        FrameLayout hindiCardParent = view.findViewById(R.id.y0);
        if (hindiCardParent != null) {
            _hindiCard = (CardView) inflater.inflate(R.layout.m, hindiCardParent, false);
            hindiCardParent.addView(_hindiCard);
        }
        // There is no else branch, so whether the card starts hidden depends on the layout's own
        // visibility.
        if (isHindiCardVisible()) {
            _hindiCard.setVisibility(View.VISIBLE);
        }

        ImageView hindiCloseButton = view.findViewById(R.id.R0);
        if (hindiCloseButton != null) {
            hindiCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persists the dismissal before hiding the card, so isHindiCardVisible returns
                    // false from now on and refreshCardLayout can close the gap on tablets.
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("hindi_closed", true)
                            .apply();
                    ((CardView)view.findViewById(R.id.M)).setVisibility(View.GONE);
                    // Reflows the tablet slots now, so the slot the Hindi card held is taken by
                    // the next visible card.
                    refreshCardLayout();
                }
            });
        }
        RelativeLayout hindiLayout = view.findViewById(R.id.L2);
        // Each card's clickable area gets the themed ripple for R.attr.k, the same drawable used
        // across this screen.
        hindiLayout.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        return _hindiCard;
    }

    /**
     * Follows the createHindiCard pattern: the layout's own card unless the C0 placeholder exists,
     * in which case an inflated copy is added there.
     */
    private CardView createInviteCard(View view, LayoutInflater inflater) {
        CardView _inviteCard = view.findViewById(R.id.N);
        FrameLayout frameLayout = view.findViewById(R.id.C0);
        if (frameLayout != null) {
            _inviteCard = (CardView) inflater.inflate(R.layout.n, frameLayout, false);
            frameLayout.addView(_inviteCard);
        }
        LinearLayout included = view.findViewById(R.id.w1);
        included.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        return _inviteCard;
    }

    /**
     * Same lookup-or-inflate pattern, with z0 as the placeholder; whether the card shows is
     * decided later by onResume and refreshCardLayout.
     */
    private CardView createLookupCard(View view, LayoutInflater inflater) {
        CardView _lookupCard = view.findViewById(R.id.O);
        FrameLayout frameLayout = view.findViewById(R.id.z0);
        if (frameLayout != null) {
            _lookupCard = (CardView) inflater.inflate(R.layout.o, frameLayout, false);
            frameLayout.addView(_lookupCard);
        }
        LinearLayout included = view.findViewById(R.id.y1);
        included.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        return _lookupCard;
    }

    /**
     * Same pattern with the A0 placeholder; onCreateView then fills its text and sets its click
     * listener.
     */
    private CardView createNoAdsCard(final View view, LayoutInflater inflater) {
        CardView _noAdsCard = view.findViewById(R.id.P);
        FrameLayout frameLayout = view.findViewById(R.id.A0);
        if (frameLayout != null) {
            _noAdsCard = (CardView) inflater.inflate(R.layout.p, frameLayout, false);
            frameLayout.addView(_noAdsCard);
        }
        LinearLayout included = view.findViewById(R.id.z1);
        included.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        return _noAdsCard;
    }

    /**
     * Same pattern with the B0 placeholder; onCreateView hides it when isRateCardVisible is false.
     */
    private CardView createRateCard(final View view, LayoutInflater inflater) {
        CardView _rateCard = view.findViewById(R.id.R);
        FrameLayout frameLayout = view.findViewById(R.id.B0);
        if (frameLayout != null) {
            _rateCard = (CardView) inflater.inflate(R.layout.q, frameLayout, false);
            frameLayout.addView(_rateCard);
        }
        LinearLayout included = view.findViewById(R.id.B1);
        included.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        return _rateCard;
    }

    /**
     * Same pattern with the x0 placeholder; refreshCardLayout never moves this card.
     */
    private CardView createRecentCard(View view, LayoutInflater inflater) {
        CardView _recentCard = view.findViewById(R.id.S);
        FrameLayout frameLayout = view.findViewById(R.id.x0);
        if (frameLayout != null) {
            _recentCard = (CardView) inflater.inflate(R.layout.r, frameLayout, false);
            frameLayout.addView(_recentCard);
        }
        return _recentCard;
    }

    /**
     * Shares the y0 placeholder with the Hindi card; refreshCardLayout later empties y0 and
     * decides which card occupies it on tablets.
     */
    private CardView createTranslatorCard(View view, LayoutInflater inflater) {
        CardView _translatorCard = view.findViewById(R.id.T);
        FrameLayout frameLayout = view.findViewById(R.id.y0);
        if (frameLayout != null) {
            _translatorCard = (CardView) inflater.inflate(R.layout.s, frameLayout, false);
            frameLayout.addView(_translatorCard);
        }
        // Like the Hindi card, this only turns the card visible and never hides it here.
        if (isTranslatorCardVisible()) {
            _translatorCard.setVisibility(View.VISIBLE);
        }
        return _translatorCard;
    }

    /**
     * Same pattern with the w0 placeholder, which refreshCardLayout never touches.
     */
    private CardView createWotdCard(View view, LayoutInflater inflater) {
        CardView _wotdCard = view.findViewById(R.id.U);
        FrameLayout frameLayout = view.findViewById(R.id.w0);
        if (frameLayout != null) {
            _wotdCard = (CardView) inflater.inflate(R.layout.t, frameLayout, false);
            frameLayout.addView(_wotdCard);
        }
        return _wotdCard;
    }

    /**
     * Moves one slot forward through layout1 to layout5. Given layout5, or a layout matching none
     * of the five, it returns its input, so any further cards pile into that last slot. Example:
     * three visible cards land in layout1, layout2 and layout3.
     */
    private FrameLayout nextLayout(FrameLayout _layout, FrameLayout layout1, FrameLayout layout2,
                                   FrameLayout layout3, FrameLayout layout4, FrameLayout layout5) {
        FrameLayout next;
        if (_layout == layout1) {
            next = layout2;
        } else if (_layout == layout2) {
            next = layout3;
        } else if (_layout == layout3) {
            next = layout4;
        } else if (_layout == layout4) {
            next = layout5;
        } else {
            return _layout;
        }

        return next;
    }

    private void openMarketPage(String packageName) {
        // The display name is only a fallback; it is used unencoded when the URL-encoding of the
        // string resource throws.
        String appName = MSDictApp.getDictionaryDisplayName(getActivity());
        try {
            appName = URLEncoder.encode(getString(R.string.b), "utf-8");
        }
        catch (Exception ignored) {
        }
        // The referrer value is already percent-encoded (%3D for '=', %26 for '&'), so the store
        // receives the utm fields as one referrer parameter.
        Uri details = Uri.parse("market://details?id=" + packageName +
                "&referrer=utm_source%3D" + appName +
                "%26utm_medium%3DDictInstallApps" +
                "%26utm_campaign%3DHomeScreenCard");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(details);
        // Launch failures, for example when no activity handles market: URIs, are printed and
        // swallowed rather than passed to the caller.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists up to 10 recent words as clickable TextViews, each tagged with its index, and cuts the
     * list so about 35 characters show. The progress bar is shown and hidden within this
     * synchronous call.
     */
    private void loadRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);
        final int maxWords = 10;
        RecentDocuments documents = RecentDocuments.getInstance(getActivity());
        int count = documents.size();
        int availableWords = Math.min(count, maxWords);
        recentWordsLayout.removeAllViews();
        // An empty history shows the fixed "No recent words." text instead.
        if (count > 0) {
            int chars = 0;
            for (int i = 0; i < availableWords; i++) {
                String badgeText = documents.getEntry(i).getWord();

                TextView textView = new TextView(getActivity());
                textView.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
                textView.setTextSize(22);
                textView.setTextColor(ThemeDrawables.getTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);

                // Only words before the last one available get a trailing comma and space.
                if (i < availableWords - 1) {
                    badgeText += ", ";
                }
                // The running total counts the separators as well as the words.
                chars += badgeText.length();

                TextHelper.setHtmlText(textView, badgeText, TextHelper.TextSize.Smaller);
                // The tag carries the word's position, which the click handler passes to
                // showRecentWords to open that entry.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (int) v.getTag();
                        ((MainActivity)getActivity()).showRecentWords(null, tag);
                    }
                });

                recentWordsLayout.addView(textView);
                // Cut the last word so the whole line stays short
                if (chars > 35) {
                    // Trims the word just added so the total drops to 32 characters plus "...".
                    // Example: with 30 characters before, adding "elephant, " (10) gives 40;
                    // maxLen is 8 and maxNewLength is 2, so the text becomes "el...".
                    int maxLen = chars - 32;
                    int maxNewLength = badgeText.length() - maxLen;
                    // maxNewLength works out to 32 minus the total before this word, so it is
                    // negative when that total was 33 to 35; the word is then left whole, but the
                    // loop still stops.
                    if (maxNewLength >= 0) {
                        badgeText = badgeText.substring(0, maxNewLength) + "...";
                        TextHelper.setHtmlText(textView, badgeText, TextHelper.TextSize.Smaller);
                    }
                    break;
                }
            }
        } else {
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
            recentWordsLayout.addView(textView);
        }
        recentProgress.setVisibility(View.GONE);
    }

    /**
     * On tablets, empties the five placeholder slots and refills them in a fixed priority order
     * (translator, Hindi, lookup, no-ads, rate, invite), so visible cards stay packed with no
     * gaps. On every device it then sets the visibility of the optional cards.
     */
    private void refreshCardLayout() {
        if (DisplayUtils.isTablet(requireActivity())) {
            View view = getView();

            if (view != null) {
                FrameLayout layout1 = view.findViewById(R.id.y0);
                FrameLayout layout2 = view.findViewById(R.id.z0);
                FrameLayout layout3 = view.findViewById(R.id.A0);
                FrameLayout layout4 = view.findViewById(R.id.B0);
                FrameLayout layout5 = view.findViewById(R.id.C0);

                // Clearing all five slots first detaches the cards placed on earlier runs, because
                // addView throws for a child that still has a parent.
                if (layout1 != null) {
                    layout1.removeAllViews();
                }
                if (layout2 != null) {
                    layout2.removeAllViews();
                }
                if (layout3 != null) {
                    layout3.removeAllViews();
                }
                if (layout4 != null) {
                    layout4.removeAllViews();
                }
                if (layout5 != null) {
                    layout5.removeAllViews();
                }

                // Example: with only the Hindi, lookup, rate and invite cards eligible, they fill
                // y0, z0, A0 and B0, and C0 stays empty.
                FrameLayout _layout = layout1;
                if (isTranslatorCardVisible() && translatorCard != null) {
                    _layout.addView(translatorCard);
                    _layout = nextLayout(_layout, layout1, layout2, layout3, layout4, layout5);
                }
                if (isHindiCardVisible() && hindiCard != null) {
                    _layout.addView(hindiCard);
                    _layout = nextLayout(_layout, layout1, layout2, layout3, layout4, layout5);
                }
                if (DeviceFeatures.isLookupCardEnabled(getActivity()) && lookupCard != null) {
                    _layout.addView(lookupCard);
                    _layout = nextLayout(_layout, layout1, layout2, layout3, layout4, layout5);
                }
                if (OfferManager.isOfferEligible(getActivity()) && noAdsCard != null) {
                    _layout.addView(noAdsCard);
                    _layout = nextLayout(_layout, layout1, layout2, layout3, layout4, layout5);
                }
                if (isRateCardVisible() && rateCard != null) {
                    _layout.addView(rateCard);
                    _layout = nextLayout(_layout, layout1, layout2, layout3, layout4, layout5);
                }
                // The invite card is the last candidate, so the slot is not advanced after it.
                if (FeatureFlags.getInviteConfig() != null && inviteCard != null) {
                    _layout.addView(inviteCard);
                }
            }
        }

        // The lookup card is missing from these visibility updates; onResume hides it when it is
        // disabled.
        if (noAdsCard != null) {
            noAdsCard.setVisibility(OfferManager.isOfferEligible(getActivity()) ? View.VISIBLE : View.GONE);
        }

        if (translatorCard != null) {
            translatorCard.setVisibility(isTranslatorCardVisible() ? View.VISIBLE : View.GONE);
        }

        if (hindiCard != null) {
            hindiCard.setVisibility(isHindiCardVisible() ? View.VISIBLE : View.GONE);
        }


        if (rateCard != null) {
            rateCard.setVisibility(isRateCardVisible() ? View.VISIBLE : View.GONE);
        }

        if (inviteCard != null) {
            inviteCard.setVisibility(FeatureFlags.getInviteConfig() != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Points each control at this fragment so onClick can dispatch by view identity. The no-ads
     * card's listener is set in onCreateView instead.
     */
    private void bindClickListeners() {
        if (wotdCover != null) {
            wotdCover.setOnClickListener(this);
        }
        if (wotdInfoButton != null) {
            wotdInfoButton.setOnClickListener(this);
        }
        if (wotdAudioButton != null) {
            wotdAudioButton.setOnClickListener(this);
        }
        if (wotdTitle != null) {
            wotdTitle.setOnClickListener(this);
        }
        if (wotdWord != null) {
            wotdWord.setOnClickListener(this);
        }
        if (wotdDefinition != null) {
            wotdDefinition.setOnClickListener(this);
        }
        if (wotdPrevButton != null) {
            wotdPrevButton.setOnClickListener(this);
        }
        if (wotdNextButton != null) {
            wotdNextButton.setOnClickListener(this);
        }

        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }
        if (recentFirstText != null) {
            recentFirstText.setOnClickListener(this);
        }
        if (recentSecondText != null) {
            recentSecondText.setOnClickListener(this);
        }

        if (lookupCard != null) {
            lookupCard.setOnClickListener(this);
        }

        if (translatorCard != null) {
            translatorCard.setOnClickListener(this);
        }

        if (hindiCard != null) {
            hindiCard.setOnClickListener(this);
        }

        // Not null-checked, so onCreateView must build promoCard before calling this method.
        promoCard.setOnClickListener(this);

        if (inviteCard != null) {
            inviteCard.setOnClickListener(this);
        }
        if (rateCard != null) {
            rateCard.setOnClickListener(this);
        }
    }

    private void loadAds() {
        // The picker fills promoCard, and the callback reports which card it chose so analytics
        // can record it.
        cardPicker.showCardWithListener(getActivity(), promoCard, new PremiumCardPicker.CardSelectedListener() {
            @Override
            public void onCardSelected(String cardName) {
                // The notified guard keeps repeated loadAds calls, such as those from onAdRefresh,
                // from logging a second impression until onResume resets it.
                if (!notified) {
                    PromoAnalytics.logCardShown(getActivity(), cardName);
                    notified = true;
                }
            }
        });
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.k2)
                .setMessage(R.string.j2)
                .setPositiveButton(R.string.t, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Disables the next button when moving one more day would pass the current time, comparing
     * full instants. Example: with selectedDate at today 10:00 and now at 15:00, tomorrow 10:00 is
     * after now, so the button is disabled; from yesterday 10:00 it would be enabled.
     */
    private void updateNextDayButton(long selectedDate) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);
        cal.add(Calendar.DATE, 1);
        if (cal.after(now)) {
            wotdNextButton.setEnabled(false);
        } else {
            wotdNextButton.setEnabled(true);
        }
    }

    /**
     * Called with the word URL for the date on screen. It either queues a lookup for that URL or,
     * when ReadingStats already has the URL and a date is held, shows the word counter and goes
     * back to the held date.
     */
    private void playWotdAudio(String url) {
        if (getActivity() != null) {
            // The URL is recorded in ReadingStats first when the held date's day index differs
            // from today's; in that case the hasWord check below succeeds.
            if (TimeUtils.getDayIndex(pendingDate) != TimeUtils.getTodayIndex()) {
                ReadingStats.addWord(getActivity(), url);
            }

            // A URL not yet recorded is queued for lookup; its article fills the definition and
            // sound url in WordLookupCallback.
            if (!ReadingStats.hasWord(getActivity(), url)) {
                pendingDate = selectedDate;
                wotdUrl = url;
                WordLookup.getInstance(getActivity()).enqueue(new WordLookupCallback(url));
            } else {
                // After a prev/next tap, pendingDate holds the date shown before the move, so this
                // branch returns the view to that date.
                if (pendingDate != 0) {
                    ((MainActivity)getActivity()).showWordCounter(url);
                    selectedDate = pendingDate;
                    // Zeroing pendingDate before the reload means that, when loadWotd comes back
                    // here and the URL is already recorded, this branch does nothing, which ends
                    // the cycle.
                    pendingDate = 0;
                    loadWotd(selectedDate);
                }
            }
        }
    }

    /**
     * Resets the card for a date: wotdUrl is cleared, the date is shown with empty word and
     * definition, and the next button is updated before the dispatcher is asked for that day's
     * word. The parameter shadows the field of the same name.
     */
    private void loadWotd(final long selectedDate) {
        wotdUrl = null;
        showDate(selectedDate);
        updateNextDayButton(selectedDate);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);
        WotdDispatcher.showWotdForDate(new WotdListener() {
            @Override
            public void onUrlReady(String url) {
                // This url is with a word to lookup. We should lookup it and get the sound url for
                // the AudioPlayer
                int dictionaryIndex = WordLookup.getIndexFromUrl(url);
                if (dictionaryIndex != -1) {
                    final String dictionarySubtitle = WordLookup.getInstance(getActivity()).getDictSubName(dictionaryIndex);
                    // The text change is posted to the main looper, so this view write runs on the
                    // UI thread whichever thread delivered the callback.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dictionarySubtitle != null) {
                                wotdWord.setText(dictionarySubtitle);
                            }
                        }
                    });
                }
                playWotdAudio(url);
            }

            @Override
            public void onWordChosen(final WotdEntry entry) {
                // Skips the update when the fragment is detached, since getActivity would then be
                // null.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wotdWord.setText(entry.word);
                            wotdDefinition.setText(entry.definition);
                        }
                    });
                }
            }
        }, getActivity(), cal);
    }

    /**
     * Moves the shown date by dayShift days, where each day is 86,400,000 ms; -1 goes back one
     * day. The button check here uses the date before the move, and loadWotd checks again with the
     * new date.
     */
    private void shiftDate(int dayShift) {
        long day = DateUtils.DAY_IN_MILLIS;

        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);
        cal.add(Calendar.DATE, 1);
        if (cal.after(now)) {
            wotdNextButton.setEnabled(false);
        } else {
            wotdNextButton.setEnabled(true);
        }

        // The dispatcher's rejection counter is reset so the new date's word is chosen from a
        // fresh count.
        WotdUtils.rejectedCount = 0;
        // The new date is stored before loadWotd, so a later save, reload or open uses it.
        selectedDate += dayShift * day;
        loadWotd(selectedDate);
    }

    private void openWotd() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openWordOfDay(selectedDate);
        }
    }

    /**
     * Formats the date in the default locale's date style. It also clears the word and definition,
     * so a previous day's text never shows beside a new date, and onArticleLoaded can tell whether
     * the word is still empty.
     */
    private void showDate(long date) {
        Calendar shownDate = Calendar.getInstance();
        shownDate.setTimeInMillis(date);

        DateFormat dateFormat = DateFormat.getDateInstance();
        String formattedDate = dateFormat.format(shownDate.getTime());
        wotdDate.setText(formattedDate);
        wotdWord.setText("");
        wotdDefinition.setText("");
    }

    @Override
    public void onUpdate() {
        // Besides the base update, reflows the cards because eligibility may have changed.
        super.onUpdate();
        refreshCardLayout();
    }

    /**
     * Resolves soundUrl against the current word URL, or against nothing when that URL is null,
     * and queues an AudioCallback for the result. An empty soundUrl does nothing.
     */
    public void playAudio(String soundUrl, AudioPlaybackCallback callback) {
        if (!TextUtils.isEmpty(soundUrl)) {
            AudioRequest wotdRequest;
            if (wotdUrl != null) {
                wotdRequest = AudioRequest.parse(wotdUrl);
            } else {
                wotdRequest = null;
            }

            AudioRequest request = AudioRequest.resolve(wotdRequest, soundUrl);
            WordLookup lookup = WordLookup.getInstance(getActivity());
            // When the dictionary needs a local install and the user is not premium, the premium
            // offer is shown instead of playing, and nothing is queued.
            if (lookup.needsLocalInstall() && !MSDictApp.isPremium(getActivity())) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showGoPremium("Article_Audio");
                }
                return;
            }
            // Removing the previous request before queuing the new one keeps at most one audio
            // lookup pending from this fragment.
            lookup.removeFromQueue(pendingLookup);
            pendingLookup = new AudioCallback(request.toString(), callback);
            lookup.enqueue(pendingLookup);
        }
    }

    /**
     * Sets up MainActivity's toolbar, search and footer for the home screen; every cast assumes
     * the host is MainActivity.
     */
    protected void setupToolbar() {
        ((MainActivity)getActivity()).showOfflineBanner();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).updateLanguageSwitcher();
        ((MainActivity)getActivity()).setSubtitleVisible(true);
        getActivity().setTitle(MSDictApp.getDictionaryTitle(getActivity()));
        SearchView searchView = ((MainActivity)getActivity()).getSearchView();
        ((MainActivity)getActivity()).setupSearchView(searchView);
        ((MainActivity)getActivity()).getSearchContainer().setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).getFooterView().setVisibility(View.VISIBLE);

        // On phones, the right margin is 16 dp when the home menu is enabled and 64 dp when it is
        // not.
        if (!DisplayUtils.isTablet(getActivity())) {
            if (FeatureFlags.isHomeMenuEnabled()) {
                ((MainActivity)getActivity()).setToolbarRightMargin((int)DisplayUtils.dpToPx(16));
            } else {
                ((MainActivity)getActivity()).setToolbarRightMargin((int)DisplayUtils.dpToPx(64));
            }
        }
    }

    /**
     * Does the work onViewCreated postponed when no dictionary was ready: the card order is loaded
     * before loadAds asks the picker for a card.
     */
    @Override
    public void onComplete() {
        if (isAdded()) {
            cardPicker.loadCardOrder();
            loadWotd(selectedDate);
            loadAds();
        }
    }

    @Override
    public void onMoreDictionaries() {
        // Only a MainActivity host handles this; other hosts ignore it.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).shareApp();
        }
    }

    @Override
    public void onAdRefresh() {
        super.onAdRefresh();
        // After an ad refresh, reloads the promo card and rebuilds the options menu so
        // onPrepareOptionsMenu can recheck whether the no-ads item belongs there.
        if (isAdded()) {
            loadAds();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch returns once handled. The no-ads branch returns only when a listener exists;
        // otherwise it falls through without logging.
        if (view != null) {
            // The word, definition, cover and title all open the full word-of-the-day entry and
            // log the same event.
            if (view == wotdWord) {
                openWotd();
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Open");
                return;
            } else if (view == wotdDefinition) {
                openWotd();
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Open");
                return;
            } else if (view == wotdCover) {
                openWotd();
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Open");
                return;
            } else if (view == wotdTitle) {
                openWotd();
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Open");
                return;
            } else if (view == wotdInfoButton) {
                showInfoDialog();
                return;
            } else if (view == wotdAudioButton) {
                // The fallback popup replaces playback only when the device is offline, a
                // dictionary is downloaded and the host is MainActivity.
                if (!DeviceUtils.isOnline(getActivity()) && !MainActivity.hasNoDownloadedDictionary(getActivity())
                        && getActivity() instanceof MainActivity) {
                    PopupAds.PopupType popupType = PopupAds.getFallbackPopup(getActivity());
                    ((MainActivity)getActivity()).performAction(popupType, "Article_Audio");
                    return;
                }
                playAudio(soundUrl, AudioButtonBinder.bind(getActivity(), view, wotdAudioProgress, WordLookup.isDictionaryReady(getActivity())));
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Audio");
                return;
            } else if (view == wotdPrevButton) {
                // The current date is held before the shift so that playWotdAudio can return to it
                // if the new date's word is already recorded.
                pendingDate = selectedDate;
                shiftDate(-1);
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Go_Back");
                return;
            } else if (view == wotdNextButton) {
                pendingDate = selectedDate;
                shiftDate(1);
                PromoAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
                return;
            } else if (view == recentIcon || view == recentFirstText || view == recentSecondText) {
                ((MainActivity)getActivity()).showRecent(this);
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Recent_Word");
                return;
            } else if (promoCard.isActionView(view)) {
                PromoAnalytics.logPremiumCardClick(getActivity());
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showGoPremium("Home_Card");
                }
                return;
            } else if (view == lookupCard) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showLookup();
                }
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Lookup");
                return;
            } else if (view == translatorCard) {
                String packageName = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
                // If the translator app is installed it is launched; otherwise its store page
                // opens. A null launch intent does nothing.
                if (DeviceUtils.isPackageInstalled(getActivity(), packageName)) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    openMarketPage(packageName);
                }
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Translator");
                return;
            } else if (view == hindiCard) {
                String packageName = "com.fenlerel.msdict.embedded.wireless.oxford.hindi";
                // Same install-or-store handling as the translator card, for the Hindi package.
                if (DeviceUtils.isPackageInstalled(getActivity(), packageName)) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    openMarketPage(packageName);
                }
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Hindi");
                return;
            } else if (view == noAdsCard) {
                if (noAdsListener != null) {
                    noAdsListener.onNoAds();
                    PromoAnalytics.logEvent(getActivity(), "Home_Card_No_Ads");
                    return;
                }
            } else if (view == rateCard) {
                ((MainActivity) getActivity()).startRate();
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Rate");
                return;
            } else if (view == inviteCard) {
                InviteFriendsDialog.shareApp(getActivity());
                PromoAnalytics.logEvent(getActivity(), "Home_Card_Invite_Friends");
                return;
            }
        }
    }

    /**
     * On first creation, the date starts at now and the ad unit id comes from WordLookup. On
     * recreation, each saved key is restored only if present, so missing keys keep their defaults.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            selectedDate = cal.getTimeInMillis();
            adUnitId = WordLookup.getInstance(getActivity()).getHomeAdUnitId();
        } else {
            if (savedInstanceState.containsKey("date-millis")) {
                selectedDate = savedInstanceState.getLong("date-millis");
            }
            if (savedInstanceState.containsKey("ad-unit-id")) {
                adUnitId = savedInstanceState.getString("ad-unit-id");
            }
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }

        // A new picker and a fresh listener lookup happen on every creation, whether or not a
        // state was restored.
        cardPicker = new PremiumCardPicker();
        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing removes items left by other screens; when the home menu flag is off, the menu
        // stays empty.
        menu.clear();
        if (FeatureFlags.isHomeMenuEnabled()) {
            inflater.inflate(R.menu.f, menu);
        }
    }
    
    /**
     * Builds every card and binds their child views. The order matters: promoCard is created
     * before bindClickListeners, and bannerHelper before onResume uses it without a null check.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.U, container, false);
        wotdCard = createWotdCard(view, inflater);
        wotdCover = wotdCard.findViewById(R.id.g1);
        wotdInfoButton = wotdCard.findViewById(R.id.h1);
        wotdAudioButton = wotdCard.findViewById(R.id.k1);
        wotdAudioProgress = wotdCard.findViewById(R.id.l1);
        wotdTitle = wotdCard.findViewById(R.id.s5);
        wotdWord = wotdCard.findViewById(R.id.u5);
        wotdDefinition = wotdCard.findViewById(R.id.t5);
        wotdDate = wotdCard.findViewById(R.id.r5);
        wotdPrevButton = wotdCard.findViewById(R.id.i1);
        wotdNextButton = wotdCard.findViewById(R.id.j1);

        // Every control gets a themed ripple so its touch feedback matches the rest of the screen.
        wotdPrevButton.setImageDrawable(ThemeDrawables.getPrevArrowDrawable(getActivity()));
        wotdNextButton.setImageDrawable(ThemeDrawables.getNextArrowDrawable(getActivity()));
        wotdCover.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdInfoButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdAudioButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdTitle.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdWord.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdDefinition.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdDate.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdPrevButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        wotdNextButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));

        recentCard = createRecentCard(view, inflater);
        recentProgress = recentCard.findViewById(R.id.D2);
        recentIcon = recentCard.findViewById(R.id.c1);
        recentFirstText = recentCard.findViewById(R.id.Z4);
        recentSecondText = recentCard.findViewById(R.id.a5);
        recentWordsLayout = recentCard.findViewById(R.id.C1);

        recentIcon.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        recentFirstText.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        recentSecondText.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));
        recentWordsLayout.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.k));

        lookupCard = createLookupCard(view, inflater);

        translatorCard = createTranslatorCard(view, inflater);
        hindiCard = createHindiCard(view, inflater);

        // promoCard must exist before bindClickListeners runs, because that method uses it without
        // a null check.
        promoCard = new PromoCardView(getActivity(), view, true);

        inviteCard = createInviteCard(view, inflater);
        rateCard = createRateCard(view, inflater);
        noAdsCard = createNoAdsCard(view, inflater);

        noAdsText = noAdsCard.findViewById(R.id.K4);
        // Inserts the feature flag's no-ads value into the format string R.string.G.
        String noAdsString = String.format(getString(R.string.G), FeatureFlags.getNoAdsValue());
        noAdsText.setText(noAdsString);
        noAdsCard.setOnClickListener(this);

        // Only hides here; refreshCardLayout and later updates set the rate card's visibility from
        // then on.
        if (!isRateCardVisible()) {
            rateCard.setVisibility(View.GONE);
        }

        // bannerHelper is built here and used by onResume and the options menu.
        bannerHelper = new OxfordBannerHelper(this, view);
        // Enables the options menu for this fragment after clearing whatever the toolbar menu held
        // before.
        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).clearToolbarMenu();
        bindClickListeners();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The more-dictionaries item is always consumed, even when there is no banner listener to
        // call.
        if (item.getItemId() == R.id.N1) {
            if (bannerHelper != null && bannerHelper.getListener() != null) {
                this.bannerHelper.getListener().onMoreDictionaries();
                PromoAnalytics.logEvent(getActivity(), "Home_Icon_More_Dicts");
            }
            return true;
        }
        // The no-ads item is consumed only when a listener exists; otherwise it falls through to
        // super.
        if (item.getItemId() == R.id.O1) {
            if (noAdsListener != null) {
                noAdsListener.onNoAds();
                PromoAnalytics.logEvent(getActivity(), "Home_Icon_No_Ads");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The no-ads item is removed whenever the offer does not apply; onAdRefresh and refreshAd
        // rebuild the menu so this check runs again.
        if (!OfferManager.isOfferEligible(getActivity())) {
            menu.removeItem(R.id.O1);
        }
    }

    /**
     * Runs on each return to the screen: toolbar, recent words and banner refresh, then a new
     * promo card with notified reset so one impression is logged. The next button is rechecked
     * because the current time may have passed a day boundary.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        loadRecentWords();
        bannerHelper.updateBanner();
        notified = false;
        loadAds();
        updateNextDayButton(selectedDate);
        if (!DeviceFeatures.isLookupCardEnabled(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys match the ones onCreate reads back.
        outState.putLong("date-millis", selectedDate);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the word of the day now if dictionaries are present; otherwise it hands itself to
        // MainActivity so that onComplete does the load later.
        if (WordLookup.getInstance(getActivity()).hasDictionaries()) {
            loadWotd(selectedDate);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).setPendingCallback(this);
            }
        }
    }

    @Override
    public void refreshAd() {
        // Skips the refresh when the fragment is detached or has no view, because the card and
        // menu updates need both.
        if (isAdded() && getView() != null) {
            super.refreshAd();
            getActivity().invalidateOptionsMenu();

            boolean offerEligible = OfferManager.isOfferEligible(getActivity());
            if (noAdsCard != null) {
                // Sets no-ads visibility at once; refreshCardLayout then applies the same rule and
                // reflows the tablet slots.
                if (offerEligible) {
                    noAdsCard.setVisibility(View.VISIBLE);
                } else {
                    noAdsCard.setVisibility(View.GONE);
                }
            }

            refreshCardLayout();
        }
    }

    /**
     * Implemented by a host activity that handles the no-ads purchase flow started from the card
     * or the menu item.
     */
    public interface NoAdsListener {
        void onNoAds();
    }

    /**
     * Receives the audio data for a single playAudio request and hands it to AudioPlayer together
     * with the caller's playback callback.
     */
    private class AudioCallback extends ArticleCallback {
        private AudioPlaybackCallback callback;

        AudioCallback(String query, AudioPlaybackCallback callback) {
            super(query);
            this.callback = callback;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onDataReceived(String soundUrl, int len, InputStream data) {
            // A false result from AudioPlayer.play means playback did not start, so the error
            // dialog is shown with the R.string.m1 message.
            if (AudioPlayer.play(getContext(), len, data, callback)) {
                return;
            }

            String msg = getContext().getString(R.string.m1);
            DialogUtils.showErrorDialog(getActivity(), msg, null);
        }
    }

    /**
     * Receives the article for the word-of-the-day lookup, fills in the word and definition if
     * they are still missing, and finds the sound url that controls the audio button.
     */
    private class WordLookupCallback extends ArticleCallback {

        /**
         * Written by onUrlResolved and not read anywhere in this class; the constructor does not
         * set it.
         */
        String url;

        public WordLookupCallback(String query) {
            super(query);
        }

        /**
         * Walks the node and its getNext siblings, without descending into children, and returns
         * the first kind-7 URL from a matching dictionary whose query has a bare "data" parameter.
         * Example: "x?id=5&data" matches, while "x?data=1" does not, because its token is
         * "data=1".
         */
        private String findDataUrl(Document doc) {
            String dataUrl = null;
            while (doc != null) {
                if (doc.kind() == 7) {
                    boolean matches = matchesDictionary(doc);
                    String url = doc.getAttribute(1);
                    if (url != null && matches) {
                        int index = url.indexOf("?");
                        // A matching URL without '?' ends the whole search with null, even if
                        // later siblings would match.
                        if (index < 0) {
                            return null;
                        }

                        String queryString = url.substring(index + 1);
                        StringTokenizer st = new StringTokenizer(queryString, "&");
                        while (st.hasMoreTokens()) {
                            String param = st.nextToken();
                            if ("data".equalsIgnoreCase(param)) {
                                dataUrl = url;
                                break;
                            }
                        }
                    }
                }

                if (dataUrl != null) {
                    break;
                }
                doc = doc.getNext();
            }

            return dataUrl;
        }

        /**
         * Accepts nodes with no dictionary name. A named node must equal, ignoring case, the name
         * of the first dictionary whose language is the current one; if no dictionary has that
         * language, requiredName keeps its initial value and any named node fails.
         */
        private boolean matchesDictionary(Document doc) {
            String dictionaryName = doc.getAttribute(3);
            String currentLanguage = WordLookup.getInstance(getContext()).getCurrentLanguage();
            String requiredName = "";
            for (DictionaryInfo info : WordLookup.getInstance(getContext()).getDictionaries()) {
                if (info.getLanguage().equals(currentLanguage)) {
                    requiredName = info.name;
                    break;
                }
            }

            boolean matches;
            if (!TextUtils.isEmpty(dictionaryName)) {
                matches = dictionaryName.equalsIgnoreCase(requiredName);
            } else {
                matches = true;
            }
            return matches;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onQueryStarted(String query) {
        }

        @Override
        public void onArticleLoaded(String query, Document doc, String baseUrl) {
            // Uses the query only when nothing filled the word yet. Queries over 20 characters are
            // cut to 18 plus "...": a 25-character query shows as 21 characters.
            if (TextUtils.isEmpty(wotdWord.getText())) {
                if (query.length() > 20) {
                    query = query.substring(0, 18) + "...";
                }
                wotdWord.setText(query);
            }

            Document bodyNode = doc.content();
            // The definition is taken from the article only while WotdRepository is disabled,
            // using the content's first child with empty image tags removed.
            if (bodyNode != null && !WotdRepository.getInstance(getActivity()).isEnabled()) {
                Document n = bodyNode.firstChild();
                String html = "";
                if (n != null) {
                    html = n.toString();
                    html = html.replace("<img></img>", "");
                }
                CharSequence str = Html.fromHtml(html);
                // A first child that renders as a table of contents is not used as the definition.
                if (!str.toString().startsWith("Table of contents:")) {
                    wotdDefinition.setText(Html.fromHtml(html));
                }
            }

            // Stored in the fragment field so that a later tap on the audio button plays this url.
            soundUrl = findDataUrl(doc);

            // With audio, the info button is unpinned from the right edge (addRule with 0) and
            // given a 4 dp margin beside the audio button; without audio, it is pinned to the
            // right edge with no margin.
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdAudioButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).rightMargin = (int)DisplayUtils.dpToPx(4);
            } else {
                wotdAudioButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).rightMargin = (int)DisplayUtils.dpToPx(0);
            }
        }

        @Override
        public void onUrlResolved(String sourceUrl) {
            url = sourceUrl;
        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
        }
    }
}
