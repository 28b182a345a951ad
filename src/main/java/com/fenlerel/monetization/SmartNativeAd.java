/*
 * Shows one native ad inside an article, choosing the ad network from a remote-config order string
 * split on "-" and moving along that order whenever a network fails. The constructor inflates a
 * Facebook view and an AdMob container, hides both, and calls loadAd. loadAd reads the order and
 * calls loadAdOfType with "none", which resolveAdType and nextAdType turn into the first entry. A
 * failure callback from AdMob or Facebook calls loadAdOfType with its own type, so the entry after
 * it is tried next. When the order runs out, the view hides and the listener's onNoAd runs; the
 * adShown flag, cleared by hideAd, makes late callbacks skip showing.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.a_2;
import com.facebook.ads.d;
import com.facebook.ads.g;
import com.facebook.ads.l;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.util.DeviceUtils;
import com.fenlerel.msdict.util.AdSettings;
import app.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout {

    private SmartNativeAdListener listener;

    public static List<g> nativeAds = new ArrayList<>();
    private String facebookPlacementId;
    private String admobUnitId;
    private UnifiedNativeAdView unifiedAdView;
    private l facebookAd;
    private View facebookAdView;
    private FrameLayout admobContainer;
    /**
     * Set to true as soon as a load cycle starts, not when an ad arrives, and cleared only by
     * hideAd. Network callbacks check it, so a result that arrives after hideAd leaves the view
     * hidden and starts no fallback.
     */
    private boolean adShown = false;

    /**
     * Network names in priority order, e.g. "facebook-admob" gives {"facebook", "admob"}. It is
     * null when the remote value is empty, and then nextAdType hands back its input unchanged.
     */
    private String[] adOrder;
    private boolean loading = false;
    private boolean adDisabled = false;
    /**
     * A value of -1 means no request has been made yet, which the throttle checks treat as always
     * allowed.
     */
    private long admobRequestTime = -1;
    private long facebookRequestTime = -1;
    private AdMobListener admobListener;

    // Tries up to two following ad types of the configured order and falls back to "none"
    private String resolveAdType(Context context, String adType) {
        // Starting from "none" with order {"facebook", "admob"}, the first pass gives "facebook".
        // If Facebook is disabled, the second pass gives "admob". If that is disabled too, the
        // result is "none". An unknown entry matches no case, so adFound stays false and the loop
        // moves on.
        String resolvedAdType = adType;
        boolean adFound = false;
        for (int i = 0; i < 2; i++) {
            resolvedAdType = nextAdType(resolvedAdType);
            switch (resolvedAdType) {
                case "admob":
                    adFound = AdSettings.isAdmobEnabled(context);
                    break;
                case "facebook":
                    adFound = AdSettings.isFacebookEnabled(context);
                    break;
                case "none":
                    adFound = true;
                    break;
            }
            if (adFound) {
                break;
            }
        }
        if (!adFound) {
            resolvedAdType = "none";
        }
        return resolvedAdType;
    }

    /**
     * Returns the entry after adType in adOrder, matching the first equal entry. A type not in the
     * order has index -1, so it maps to adOrder[0]; this is how "none" starts a cycle. The last
     * entry maps to "none".
     */
    private String nextAdType(String adType) {
        String nextAdType = adType;
        if (adOrder != null && adOrder.length > 0 && nextAdType != null) {
            int currentAdIndex = -1;
            for (int i = 0; i < adOrder.length; i++) {
                if (nextAdType.equals(adOrder[i])) {
                    currentAdIndex = i;
                    break;
                }
            }

            // With order {"admob", "facebook"}: "admob" is at index 0, and 0 < 1, so the result is
            // "facebook". "facebook" is at index 1, which is not < 1, so the result is "none".
            if (currentAdIndex < adOrder.length - 1) {
                nextAdType = adOrder[currentAdIndex + 1];
            } else {
                nextAdType = "none";
            }
        }
        return nextAdType;
    }

    /**
     * Fills the inflated unified layout from the ad's assets and registers each view with the
     * UnifiedNativeAdView so the SDK can attach clicks and impressions to them.
     */
    private void populateUnifiedAd(Context context, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ImageView iconImage = adView.findViewById(R.id.ad_image);
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        TextView headline = adView.findViewById(R.id.ad_text_headline);
        Button actionButton = adView.findViewById(R.id.ad_button);
        TextView advertiser = adView.findViewById(R.id.ad_content_text_advertiser);
        TextView price = adView.findViewById(R.id.ad_text_price);
        RatingBar rating = adView.findViewById(R.id.ad_rating);

        if (nativeAd.getIcon() != null) {
            iconImage.setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        advertiser.setText(nativeAd.getAdvertiser());
        headline.setText(nativeAd.getHeadline());
        actionButton.setText(nativeAd.getCallToAction());

        CharSequence priceStr = nativeAd.getPrice();
        // A null price leaves the price text as inflated. An empty price shows the app's "free"
        // string in upper case.
        if (priceStr != null) {
            if (priceStr.length() > 0) {
                price.setText(priceStr);
            } else {
                price.setText(context.getString(R.string.free).toUpperCase());
            }
        }

        if (nativeAd.getStarRating() != null) {
            // The rating is parsed from its string form, e.g. 4.5 becomes "4.5" and then 4.5f.
            // Rating and advertiser swap places using INVISIBLE, so both keep their layout space.
            rating.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            rating.setVisibility(VISIBLE);
            advertiser.setVisibility(INVISIBLE);
        } else {
            rating.setVisibility(INVISIBLE);
            advertiser.setVisibility(VISIBLE);
        }

        adView.setIconView(iconImage);
        adView.setHeadlineView(headline);
        adView.setMediaView(mediaView);
        adView.setNativeAd(nativeAd);
        adView.setHeadlineView(headline);
        adView.setCallToActionView(actionButton);
        adView.setPriceView(price);
        adView.setStarRatingView(rating);
        adView.setAdvertiserView(advertiser);
    }

    private FrameLayout inflateAdmobView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With no parent given, layout params in the XML root are dropped, and the later addView
        // gives the container FrameLayout's default params.
        return (FrameLayout) inflater.inflate(R.layout.article_native_admob, null);
    }

    private void loadAdOfType(Context context, String type) {
        // The type is resolved before the enable check. If ads are disabled or there is no
        // network, the view is hidden without calling onNoAd, unlike the "none" case below.
        String newType = resolveAdType(context, type);

        if (isAdEnabled(context)) {
            setVisibility(VISIBLE);
            switch (newType) {
                case "admob":
                    loadAdmobAd(context);
                    break;
                case "facebook":
                    loadFacebookAd(context);
                    break;
                case "none":
                    hideAd();
                    if (listener != null) {
                        listener.onNoAd();
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("ArticleNativeAd.getNextAdType(" + type + ") returned an unknown native Ad type: " + newType);
            }
        } else {
            hideAd();
        }
    }

    private View createFacebookView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against this layout without attaching keeps the XML root's layout params for
        // the later addView.
        return inflater.inflate(R.layout.article_native_facebook, this, false);
    }

    private UnifiedNativeAdView createUnifiedAdView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_unified, null);
        return unifiedNativeAdView;
    }

    /**
     * Touches only the Facebook view and the AdMob container added in the constructor; the unified
     * view is a separate child.
     */
    private void hideAdViews() {
        if (facebookAdView != null) {
            facebookAdView.setVisibility(GONE);
        }
        if (admobContainer != null) {
            admobContainer.setVisibility(GONE);
        }
    }

    /**
     * Throttled requests are dropped silently: nothing is loaded and no callback arrives, so no
     * fallback follows.
     */
    private void loadAdmobAd(final Context context) {
        if (canRequestAdmob()) {
            AdLoader.Builder builder = new AdLoader.Builder(context, admobUnitId);

            if (admobListener != null) {
                // Each AdMobListener holds the install and content ads it received, so the old
                // listener's ads are destroyed before it is replaced.
                admobListener.destroyAds();
            }
            admobListener = new AdMobListener(context);
            // The same listener object serves as the unified-ad callback and as the AdListener
            // given below, which receives onAdFailedToLoad.
            builder.forUnifiedNativeAd(admobListener);

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            builder.withNativeAdOptions(adOptions);
            builder.withAdListener(admobListener).build().loadAd(new AdRequest.Builder().build());
            // The timestamp is taken after loadAd is called, so the 1500 ms window counts from
            // when the request was sent.
            admobRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * Uses the visible window frame height, converted with DisplayUtils.pxToDp. Below 400 counts
     * as small, so exactly 400 still gets an ad.
     */
    private boolean isScreenSmall() {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        int height = rect.height();
        return DisplayUtils.pxToDp(height) < 400;
    }

    private void loadAdOrder() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Reads the remote key "article_native_ad". TextUtils.isEmpty treats both null and "" as
        // no order.
        String orderStr = config.getString("article_native_ad");

        adOrder = null;
        if (!TextUtils.isEmpty(orderStr)) {
            adOrder = orderStr.split("-");
        }
    }

    private void loadFacebookAd(final Context context) {
        // The timestamp is stamped after the request so the 1500 ms throttle applies. A throttled
        // call does nothing and triggers no fallback.
        if (canRequestFacebook()) {
            if (facebookAd != null) {
                facebookAd.u();
            }
            facebookAd = new l(context, facebookPlacementId);
            facebookAd.a(new FacebookAdListener(context));
            facebookAd.b();
            facebookRequestTime = System.currentTimeMillis();
        }
    }

    // Requests are throttled to one per 1500 ms
    private boolean canRequestAdmob() {
        return (admobRequestTime == -1) || (System.currentTimeMillis() - admobRequestTime > 1500);
    }

    /**
     * Both conditions are rechecked on every load step, including fallbacks started by failure
     * callbacks.
     */
    private boolean isAdEnabled(Context context) {
        boolean showAdsOnArticle = AdSettings.isArticleAdEnabled(context);
        boolean networkConnected = DeviceUtils.isNetworkAvailable(context);
        return showAdsOnArticle && networkConnected;
    }

    private boolean canRequestFacebook() {
        // Same 1500 ms window as AdMob, with the extra case that a request is always allowed while
        // facebookAd is null.
        return ((facebookRequestTime == -1) || (System.currentTimeMillis() - facebookRequestTime > 1500) || (facebookAd == null));
    }

    /**
     * The only constructor takes an AttributeSet, so the view is built from XML. It starts loading
     * at once, before any listener can be set.
     */
    public SmartNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        admobUnitId = AppConfig.getInstance(context).getAdmobNativeAdId();
        facebookPlacementId = AppConfig.getInstance(context).getFacebookNativeAdId();

        facebookAdView = createFacebookView(context);
        admobContainer = inflateAdmobView(context);
        // The Facebook view is added first and the AdMob container second. Both are hidden until a
        // network delivers an ad.
        addView(facebookAdView);
        addView(admobContainer);
        hideAdViews();

        loadAd(context);
    }

    /**
     * Clearing adShown here is what lets the next loadAd start a new cycle. The call passes a null
     * d to the same method that received the FacebookAdListener in loadFacebookAd.
     */
    public void hideAd() {
        adShown = false;
        setVisibility(GONE);
        if (facebookAd != null) {
            facebookAd.a((d) null);
        }
    }

    public void loadAd(Context context) {
        // On a small screen the view is hidden and onNoAd is sent only when a listener is set. The
        // call made from the constructor has no listener yet, so it changes nothing.
        if (!isScreenSmall()) {
            // While a cycle is active, repeat calls return without requesting anything.
            if (!isAdShown()) {
                adShown = true;
                loadAdOrder();
                String type = "none";
                loadAdOfType(context, type);
            }
        } else {
            if (listener != null) {
                hideAd();
                listener.onNoAd();
            }
        }
    }

    /**
     * Releases the AdMob ads kept by the current listener and the unified view. Nulling the field
     * lets a later unified load skip its destroy-and-remove step.
     */
    public void destroy() {
        if (admobListener != null) {
            admobListener.destroyAds();
        }
        if (unifiedAdView != null) {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    public boolean isAdShown() {
        return adShown;
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Bound to the Context of one load request. Its fields keep the install and content ads so
     * destroyAds can release them when the listener is replaced or the view is destroyed.
     */
    private class AdMobListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;
        private Context context;

        private AdMobListener(Context context) {
            super();
            this.context = context;
        }

        private void destroyAds() {
            if (contentAd != null) {
                contentAd.destroy();
            }
            if (installAd != null) {
                installAd.destroy();
            }
        }

        /**
         * The container is cleared before anything is added, so at most one AdMob view sits in it.
         * If hideAd ran meanwhile, the container is left empty and hidden.
         */
        private void showAdView(View adView) {
            hideAdViews();
            admobContainer.removeAllViews();
            if (isAdShown()) {
                admobContainer.setVisibility(VISIBLE);
                admobContainer.addView(adView);
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            if (isAdShown()) {
                // Passing "admob" makes the next attempt use the entry after AdMob. With order
                // {"admob", "facebook"} that is Facebook; if AdMob is last, the view hides and
                // onNoAd runs.
                loadAdOfType(context, "admob");
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            installAd = ad;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the container without attaching, so the XML layout params are kept
            // for showAdView's addView.
            View adView = inflater.inflate(R.layout.article_native_admob_install, admobContainer, false);

            NativeAppInstallAdView installView = (NativeAppInstallAdView) adView.findViewById(R.id.ad_install_native);

            ImageView imageLarge = (ImageView) installView.findViewById(R.id.imageLarge);
            TextView headline = (TextView) installView.findViewById(R.id.ad_install_text_headline);
            ImageView iconImage = (ImageView) installView.findViewById(R.id.ad_install_image_icon);
            Button actionButton = (Button) installView.findViewById(R.id.ad_install_button);
            TextView priceText = (TextView) installView.findViewById(R.id.ad_install_text_price);
            RatingBar ratingBar = (RatingBar) installView.findViewById(R.id.ad_install_rating);

            // Only the first image is used, and only when the list is non-empty and that entry is
            // non-null.
            List<NativeAd.Image> images = ad.getImages();
            if (images != null && images.size() > 0) {
                NativeAd.Image firstImage = images.get(0);
                if (firstImage != null) {
                    imageLarge.setImageDrawable(firstImage.getDrawable());
                }
            }

            headline.setText(ad.getHeadline());
            iconImage.setImageDrawable(ad.getIcon().getDrawable());
            actionButton.setText(ad.getCallToAction());

            CharSequence price = ad.getPrice();
            if (price != null) {
                // Uses the same price rule as the unified path: an empty string becomes the
                // upper-cased "free" string, and null leaves the text alone.
                priceText.setText((price.length() > 0) ? price : context.getString(R.string.free).toUpperCase());
            }

            if (ad.getStarRating() != null) {
                ratingBar.setVisibility(VISIBLE);
                ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
            } else {
                // The view stays INVISIBLE rather than GONE, so the rating's space in the layout
                // is kept.
                ratingBar.setVisibility(INVISIBLE);
            }

            installView.setHeadlineView(headline);
            installView.setImageView(imageLarge);
            installView.setIconView(iconImage);
            installView.setCallToActionView(actionButton);
            installView.setPriceView(priceText);
            installView.setStarRatingView(ratingBar);
            installView.setNativeAd(ad);

            showAdView(adView);

            // The listener is called after the view is shown, whereas the content-ad path calls it
            // before showAdView.
            if (listener != null) {
                listener.onAdLoaded(ad, "admob");
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            contentAd = ad;
            LayoutInflater inflater = LayoutInflater.from(context);
            View adView = inflater.inflate(R.layout.article_native_admob_content, null);
            NativeContentAdView contentView = (NativeContentAdView) adView.findViewById(R.id.native_ad_layout);

            // The asset views are registered first, so the setters below reach them back through
            // the NativeContentAdView getters.
            contentView.setImageView(contentView.findViewById(R.id.imageLarge));
            contentView.setLogoView(contentView.findViewById(R.id.ad_content_icon));
            contentView.setHeadlineView(contentView.findViewById(R.id.ad_content_text_headline));
            contentView.setCallToActionView(contentView.findViewById(R.id.ad_content_button));
            contentView.setAdvertiserView(contentView.findViewById(R.id.ad_content_text_advertiser));

            List<NativeAd.Image> images = ad.getImages();
            if (images != null && images.size() > 0) {
                NativeAd.Image firstImage = images.get(0);
                if (firstImage != null) {
                    ((ImageView) contentView.getImageView()).setImageDrawable(firstImage.getDrawable());
                }
            }
            ((TextView) contentView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView) contentView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView) contentView.getAdvertiserView()).setText(ad.getAdvertiser());
            // A missing logo uses GONE, so its space collapses, unlike the INVISIBLE rating in the
            // other layouts.
            NativeAd.Image logo = ad.getLogo();
            if (logo != null) {
                ((ImageView) contentView.getLogoView()).setVisibility(VISIBLE);
                ((ImageView) contentView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                ((ImageView) contentView.getLogoView()).setVisibility(GONE);
            }
            contentView.setNativeAd(ad);

            if (listener != null) {
                listener.onAdLoaded(ad, "admob");
            }

            showAdView(adView);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
            // The previous unified view is destroyed and taken out of this layout before it is
            // replaced, so only one is kept in the field and on screen.
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
                removeView(unifiedAdView);
            }
            // This view is added as a direct child of this FrameLayout rather than through
            // admobContainer and showAdView.
            unifiedAdView = createUnifiedAdView(context);
            addView(unifiedAdView);
            populateUnifiedAd(context, ad, unifiedAdView);

            if (listener != null) {
                listener.onAdLoaded(ad, "admob");
            }
        }
    }

    /**
     * Receives the Facebook callbacks for one load request. a(a_2) fills facebookAdView, a(a_2, c)
     * moves the fallback on to the next network, and b and c do nothing.
     */
    private class FacebookAdListener implements d {

        private Context context;

        private FacebookAdListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void a(a_2 ad) {
            try {
                // Both views are hidden before the adShown check, so a result arriving after
                // hideAd leaves everything hidden.
                hideAdViews();

                if (!isAdShown()) {
                    return;
                }

                if (facebookAdView != null) {
                    facebookAdView.setVisibility(VISIBLE);
                }

                ImageView ivAdImage = facebookAdView.findViewById(R.id.imageLarge);
                ImageView ivAdIcon = facebookAdView.findViewById(R.id.imageIcon);
                Button buttonCallToAction = facebookAdView.findViewById(R.id.buttonCallToAction);

                TextView textTitle = facebookAdView.findViewById(R.id.textTitle);
                TextView textBody = facebookAdView.findViewById(R.id.textBody);
                LinearLayout adChoicesContainer = facebookAdView.findViewById(R.id.linearAdChoices);

                if (facebookAd != null) {
                    facebookAd.u();
                    l.a adImage = facebookAd.f();
                    l.a adIcon = facebookAd.e();
                    l.a(adImage, ivAdImage);
                    l.a(adIcon, ivAdIcon);
                    buttonCallToAction.setText(facebookAd.i());

                    String title = facebookAd.g();
                    if (!TextUtils.isEmpty(title)) {
                        // A title over 20 characters gets two lines and the body one; a shorter
                        // one gets one line and the body two. For example, 25 characters gives 2/1
                        // and 12 gives 1/2. An empty title leaves the previous text and line
                        // limits unchanged.
                        if (title.length() > 20) {
                            textTitle.setMaxLines(2);
                            textBody.setMaxLines(1);
                        } else {
                            textTitle.setMaxLines(1);
                            textBody.setMaxLines(2);
                        }
                        textTitle.setText(title);
                    }

                    textBody.setText(facebookAd.h());

                    com.facebook.ads.b adChoices = new com.facebook.ads.b(context, facebookAd, true);
                    // The container is emptied first so repeated loads do not stack AdChoices
                    // views.
                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adChoices);

                    List<View> clickables = new ArrayList<>();
                    clickables.add(ivAdImage);
                    clickables.add(ivAdIcon);
                    clickables.add(buttonCallToAction);
                    clickables.add(textTitle);
                    clickables.add(textBody);

                    // The five views listed above are passed with facebookAdView to facebookAd.a;
                    // the listener is told only after this, and only when facebookAd is set.
                    facebookAd.a(facebookAdView, clickables);

                    if (listener != null) {
                        listener.onAdLoaded(ad, "facebook");
                    }
                }
            } catch (NullPointerException e) {
                // A missing view or ad asset leaves the ad partly filled
            }
        }

        @Override
        public void a(a_2 ad, com.facebook.ads.c adError) {
            if (isAdShown()) {
                // Passing "facebook" moves to the entry after Facebook in adOrder, or to "none"
                // when it is last.
                loadAdOfType(context, "facebook");
            }
        }

        @Override
        public void b(a_2 ad) {

        }

        @Override
        public void c(a_2 ad) {

        }

    }

    /**
     * Callbacks for the hosting screen, set through setSmartNativeAdListener.
     */
    public interface SmartNativeAdListener {

        /**
         * Runs when the order is used up or no enabled network is found, and on a small screen. It
         * does not run when ads are disabled or offline.
         */
        void onNoAd();

        /**
         * nativeAd is whichever object the network delivered: an AdMob ad object, or the a_2 from
         * the Facebook callback. type is "admob" or "facebook" to match.
         */
        void onAdLoaded(Object nativeAd, String type);

    }
}
