/*
 * A FrameLayout that shows one banner at a time by walking an ordered, dash-separated list of ad
 * providers, with a static image as the placeholder. loadAds stores the list and starts at its
 * head. loadAdOfType picks the next provider that has a unit id. The AdMob banner and native
 * listeners either show their ad or, on failure, call loadAdOfType again with their own type so
 * the walk moves on. Reaching the last configured type posts a 30-second refresh that starts over,
 * and a shared request timestamp plus the Resumed state decide whether an asynchronous callback
 * still counts.
 */
package com.fenlerel.libs.msbase.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ads.BannerListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.fenlerel.libs.msbase.R;

import app.util.DeviceUtils;

import java.util.Arrays;

/**
 * Implements OnClickListener only so that clicks on the placeholder image can be forwarded to the
 * listener.
 */
public class SmartAdBanner extends FrameLayout implements View.OnClickListener {

	/**
	 * Delay before RefreshRunnable restarts the provider walk once the last configured type was
	 * reached: 30 * 1000 = 30000 ms.
	 */
	private static final long REFRESH_AD_DELAY = 30 * 1000;	// ms

	/**
	 * Marks that no request has been made yet, so canRequestAfterDelay allows the request at once
	 * instead of using a time difference.
	 */
	private static final long INVALID_REQUEST_TIME = -1;

	/**
	 * Names must match the entries of the ad type string exactly, because AdType.valueOf parses
	 * them; none serves both as the start point before the first entry and as the result when
	 * nothing can load.
	 */
	public enum AdType {
		none,
		admob,
		admob_n,
		ms,
		huawei,
	}

	private State state;
	private BannerListener listener;

	/**
	 * Ordered provider names split from the dash-separated string; null when that string was null
	 * or empty.
	 */
	private String[] adTypes;

	/**
	 * Per-provider times of the last request, used to throttle repeats; their setters also copy
	 * the value into the shared lastRequestTime.
	 */
	private long lastRequestTimeAdMob;
	private long lastRequestTimeAdMobNative;

	/**
	 * Static placeholder shown while a request is pending, when offline, or when a throttled AdMob
	 * request has no loaded banner to reuse.
	 */
	private ImageView imageView;
	private AdView adMobView;

        /**
         * Listener of the latest native request; a new one replaces it on each native request.
         */
        private NativeAdListener nativeAdListener;
        /**
         * View holding the most recently loaded native ad; it is replaced, not reused, on every
         * successful native load.
         */
        private NativeAdView nativeAdView;

	/**
	 * Written by the listeners on success and reset to none by destroyAdMobView when the AdMob
	 * view goes away.
	 */
	private AdType lastLoadedType;
	/**
	 * True only after the current AdMob request has loaded, letting a throttled loadAdMob show the
	 * existing banner instead of the placeholder.
	 */
	private boolean adMobLoaded;

	private String adUnitIdAdMob;
	private String adUnitIdAdMobNative;

	/**
	 * A second inflated native ad layout that is shown as it is when a native request is
	 * throttled; populateNativeAdView never fills it.
	 */
	private FrameLayout fallbackView;

        /**
         * Handler() binds to the looper of the thread running the constructor, so the refresh runs
         * on that thread.
         */
        private Handler handler;
        /**
         * One runnable instance, so that cancelRefresh removes exactly what scheduleRefresh
         * posted.
         */
        private Runnable refreshRunnable;

	public SmartAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

		setState(State.NotInit);
		setLastLoadedType(AdType.none);
		setLastRequestTimeAdMob(INVALID_REQUEST_TIME);
		setLastRequestTimeAdMobNative(INVALID_REQUEST_TIME);
		// These three setters only write the shared lastRequestTime, which thus starts as
		// INVALID_REQUEST_TIME like the per-provider times.
		setLastRequestTimeAdmost(INVALID_REQUEST_TIME);
		setLastRequestTimeFacebook(INVALID_REQUEST_TIME);
		setLastRequestTimeFacebookNative(INVALID_REQUEST_TIME);

                // Attributes are read before initViews because createAdMobView builds the AdMob
                // view only when an AdMob unit id is already set.
                readAttributes(context, attrs);
                initViews(context);
		// Everything starts hidden; a later load decides what becomes visible.
		hideAllAds();

		setState(State.Initialized);

		adMobLoaded = false;

                // Created last; cancelRefresh and scheduleRefresh use them, so loading must wait
                // until the constructor has finished.
                handler = new Handler();
                refreshRunnable = new RefreshRunnable();
	}

	/**
	 * Rebuilds the children: removing all views first keeps repeated calls from stacking
	 * duplicates, and createAdMobView destroys any previous AdMob view. The AdMob view is left out
	 * when it is null because no unit id is set.
	 */
	public void initViews(Context context) {
		// remove views
		removeAllViews();

		// create views
		imageView = createImageView(context);
		adMobView = createAdMobView(context);

                fallbackView = inflateNativeAdView(context);

		// add views
		addView(imageView);
		if (adMobView != null) {
			addView(adMobView);
		}
                if (fallbackView != null) {
                        addView(fallbackView);
		}
	}

        /**
         * Populates a {@link NativeAdView} object with data from a given
         * {@link NativeAd}.
         *
         * @param nativeAd the object containing the ad's assets
         * @param adView          the view to be populated
         */
        private void populateNativeAdView(Context context, NativeAd nativeAd,
                NativeAdView adView) {
                // Locate the views.
                MediaView mediaView = (MediaView)adView.findViewById(R.id.ad_media);
                TextView headlineView = (TextView)adView.findViewById(R.id.ad_headline);
                Button callToActionView = (Button)adView.findViewById(R.id.ad_call_to_action);
                // The ad_advertiser view holds the advertiser name and shares its slot with the
                // star rating; it is shown only when there is no rating.
                TextView bodyView = (TextView)adView.findViewById(R.id.ad_advertiser);
                TextView priceView = (TextView)adView.findViewById(R.id.ad_price);
                RatingBar starRatingView = (RatingBar)adView.findViewById(R.id.ad_stars);

                //assign the assets to the respective views.
                bodyView.setText(nativeAd.getAdvertiser());
                headlineView.setText(nativeAd.getHeadline());
                callToActionView.setText(nativeAd.getCallToAction());

                // A null price leaves the price view as inflated, while an empty one shows the
                // localized ad_price_empty string in upper case.
                CharSequence price = nativeAd.getPrice();

                // Handle fillers for price views
                if (price != null) {
                        if (price.length() > 0) {
                                priceView.setText(price);
                        } else {
                                // there is no price in this campaign, show the fallback text
                                String free = context.getString(R.string.ad_price_empty);
                                priceView.setText(free.toUpperCase());
                        }
                }

                // Handle fillers for star rating views
                if (nativeAd.getStarRating() != null) {
                        // getStarRating returns a Double; joining it to "" and parsing the result
                        // gives the Float that RatingBar takes, so 4.5 becomes 4.5f.
                        Float frating = Float.valueOf(("" + nativeAd.getStarRating()));

                        starRatingView.setRating(frating);
                        starRatingView.setVisibility(View.VISIBLE);
                        // Rating and advertiser exclude each other; INVISIBLE rather than GONE
                        // keeps the hidden view's space, so the layout does not shift.
                        bodyView.setVisibility(View.INVISIBLE);
                } else {
                        starRatingView.setVisibility(View.INVISIBLE);
                        bodyView.setVisibility(View.VISIBLE);
                }

                // Assign native ad object to the native view.
                adView.setMediaView(mediaView);
                // The asset views are registered with the NativeAdView so that the SDK can
                // attribute clicks and impressions to them.
                adView.setNativeAd(nativeAd);

                // Register the view used for each individual asset.
                adView.setHeadlineView(headlineView);
                adView.setCallToActionView(callToActionView);
                adView.setPriceView(priceView);
                adView.setStarRatingView(starRatingView);
                adView.setAdvertiserView(bodyView);
        }

	/**
	 * Gets the types of banners to be shown, when an ad should be shown.
	 *
	 * @return the configured ad types, or null if none are set
	 */
	public String[] getAdTypes() {
		return adTypes;
	}

	/**
	 * "admob-admob_n" gives {"admob", "admob_n"}, and null or "" gives null, which makes every
	 * lookup in the walk yield none.
	 */
	private String[] splitAdTypes(String adTypes) {
		if (!TextUtils.isEmpty(adTypes)) {
			return adTypes.split("-");
		}
		return null;
	}

	public void setAdTypes(String adTypes) {
		setAdTypes(splitAdTypes(adTypes));
	}

	/**
	 * Sets the types of banners to be shown, when an ad should be shown.
	 */
	public void setAdTypes(String[] adTypes) {
		this.adTypes = adTypes;
	}

	private void readAttributes(Context ctx, AttributeSet attrs) {
		// Recycled in finally so the TypedArray is released even if reading throws; missing
		// attributes give null unit ids.
		TypedArray ta = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.SmartAdBanner, 0, 0);
		try {
			String adUnitIdAdMob = ta.getString(R.styleable.SmartAdBanner_adUnitIdAdMob);
			String adUnitIdAdMobNative = ta.getString(R.styleable.SmartAdBanner_adUnitIdAdMobNative);

			setAdUnitIdAdMob(adUnitIdAdMob);
			setAdUnitIdAdMobNative(adUnitIdAdMobNative);
		} finally {
			ta.recycle();
		}
	}

	private void cancelRefresh() {
		handler.removeCallbacks(refreshRunnable);
	}

        /**
         * Posting does not remove an earlier post, which is why loadAds cancels first so that only
         * one refresh is pending.
         */
        private void scheduleRefresh() {
                handler.postDelayed(refreshRunnable, REFRESH_AD_DELAY);
        }

	/**
	 * Cancels any pending refresh so that this restart does not run alongside an older timer. The
	 * state is set to Resumed before the walk, so callbacks and refreshes are accepted, and
	 * starting from none makes nextAdType return the first configured entry.
	 */
	public void loadAds(Context ctx, String adTypes) {
		cancelRefresh();

		setState(State.Resumed);
		setAdTypes(adTypes);
		loadAdOfType(ctx, AdType.none);
	}

	/**
	 * The Stopped state makes isCurrentRequest and RefreshRunnable ignore later callbacks; a
	 * refresh that was already posted still fires but does nothing.
	 */
	public void stop() {
		setState(State.Stopped);
		hideAllAds();
	}

	/**
	 * Compares the split arrays element by element: "a-b" and "b-a" differ, and two empty strings
	 * match because Arrays.equals treats two nulls as equal.
	 */
	public boolean matchesAdTypes(String adTypes) {
		String[] ns = splitAdTypes(adTypes);
		if (!Arrays.equals(ns, this.adTypes)) {
			return false;
		}
		return true;
	}

	/**
	 * adType is the type just tried, or none at the start, and the method loads the usable type
	 * that follows it. When the last configured name does not parse, getLastAdFromConfig returns
	 * null and the early refresh below is never taken.
	 */
	private void loadAdOfType(Context ctx, AdType adType) {
		// show parent view
		setVisibility(View.VISIBLE);

		// The last configured provider was reached, wait for the next refresh
		if (adType == getLastAdFromConfig()) {
			scheduleRefresh();
			return;
		}

		// Have a working connection
		if (!DeviceUtils.isNetworkAvailable(ctx)) {
			// Offline: no request is made and the placeholder is shown; no refresh is scheduled on
			// this path.
			hideAllAds();
			showImageView();
			return;
		}

		// Load ad
		adType = findAvailableAdType(adType);
		// Example with "admob-huawei" and an empty AdMob id: from none, admob fails the id check
		// and huawei is accepted, so loadHuawei runs.
		switch (adType) {
			case admob:
				loadAdMob(ctx);
				break;
			case admob_n:
				loadAdMobNative(ctx);
				break;
			case ms:
				showImageView();
				break;
			case huawei:
				loadHuawei(ctx);
				break;
			// Nothing can load: pause and then stop leave the state Stopped and all ads hidden,
			// while the view itself stays visible.
			case none:
			default:
				pause();
				stop();
				break;
		}
	}

	/**
	 * On a fresh request the placeholder stays until AdMobListener.onAdLoaded swaps the banner in;
	 * the listener captures this request's time so that later callbacks can be matched to it.
	 */
	private void loadAdMob(Context ctx) {
		hideAllAds();

		if (canRequestAdMob()) {
			setLastRequestTimeAdMob(System.currentTimeMillis());

			AdListener adListener = new AdMobListener(ctx, getLastRequestTimeAdMob());
			adMobView.setAdListener(adListener);

			// Load new request
			AdRequest adRequest = new AdRequest.Builder().build();
			adMobView.loadAd(adRequest);
			showImageView();
		} else if (adMobLoaded) {
			// Throttled within 1.5 s: a banner that has already loaded is shown again; otherwise
			// the placeholder is shown.
			showAdMobView();
		} else {
			showImageView();
		}
	}

	/**
	 * No Huawei request is made: the listener is told the banner failed, and the walk moves on. If
	 * the next usable type after huawei is huawei itself, as with "huawei" alone or with
	 * "huawei-admob" and no AdMob id, it waits for the refresh instead of looping.
	 */
	private void loadHuawei(Context ctx) {
		if (listener != null) {
			listener.onBannerFailed();
		}
		if (findAvailableAdType(SmartAdBanner.AdType.huawei) == SmartAdBanner.AdType.huawei) {
			scheduleRefresh();
			return;
		}
		loadAdOfType(ctx, SmartAdBanner.AdType.huawei);
	}

        /**
         * The previous listener's destroy runs before it is replaced. The new listener receives
         * both the loaded native ad and load failures; videos start muted, and AdChoices sits at
         * the top right.
         */
        private void loadAdMobNative(Context ctx) {
        hideAllAds();

        if (canRequestAdMobNative()) {
                setLastRequestTimeAdMobNative(System.currentTimeMillis());

                // create ad loader
                AdLoader.Builder builder = new AdLoader.Builder(ctx, getAdUnitIdAdMobNative());

                // destroy old listener if it exists
                if (nativeAdListener != null) {
                        nativeAdListener.destroy();
                }

                // create AdMob Native listener
                nativeAdListener = new NativeAdListener(ctx, getLastRequestTimeAdMobNative());
                builder.forNativeAd(nativeAdListener);

                // Setup videos options
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();
                builder.withNativeAdOptions(adOptions);

                // Setup ad listener
                builder.withAdListener(nativeAdListener);

                // build adloader
                AdLoader adLoader = builder.build();

                // Load new request
                AdRequest adRequest = new AdRequest.Builder().build();
                adLoader.loadAd(adRequest);

        } else {
                // Throttled: hideAllAds has already hidden any earlier native ad, so only the
                // unfilled fallback layout shows.
                fallbackView.setVisibility(VISIBLE);
        }
        }

	/**
	 * The first request always passes; otherwise more than 1500 ms must have passed, so with a
	 * request at t a retry at t+1500 is refused and one at t+1501 is allowed.
	 */
	private boolean canRequestAfterDelay(long requestTime) {
		boolean firstRequest = requestTime == INVALID_REQUEST_TIME;
		long delta = System.currentTimeMillis() - requestTime;
		return (firstRequest || (!firstRequest && delta > 1500L));
	}

	private boolean canRequestAdMob() {
		return canRequestAfterDelay(lastRequestTimeAdMob);
	}

	private boolean canRequestAdMobNative() {
		return canRequestAfterDelay(lastRequestTimeAdMobNative);
	}

	/**
	 * resume pairs with the pause in hideAdMobView.
	 */
	private void showAdMobView() {
		if (adMobView != null) {
			adMobView.setVisibility(View.VISIBLE);
			adMobView.resume();
			requestLayout();
		}
	}

	private void showImageView() {
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			requestLayout();
		}
	}

	/**
	 * While the view has no width yet, as during construction, the width of the visible window
	 * frame is used. Pixels become dp: 1080 px at density 2.75 gives 392 dp after truncation.
	 */
	private AdSize getAdMobAdaptiveBannerSize() {

		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		Rect visibleFrame = new Rect();
		getWindowVisibleDisplayFrame(visibleFrame);
		int visibleFrameWidth = visibleFrame.width();
		int parentWidth = getWidth() == 0 ? visibleFrameWidth : getWidth();

		// width of the ad in dp
		int adWidth = (int) (parentWidth / displayMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
	}

	/**
	 * Returns the last entry as an AdType, or null for no list, an empty list or a name that does
	 * not parse.
	 */
	private AdType getLastAdFromConfig() {
		AdType adType = null;
		if ((adTypes != null) && (adTypes.length > 0)) {
			try {
				adType = AdType.valueOf(adTypes[adTypes.length - 1]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return adType;
	}

	/**
	 * @return last request time, even if it was from another provider
	 */
	private long getLastRequestTime() {
		return lastRequestTime;
	}

	/**
	 * Shared by all providers: the listeners compare against it, so a newer request from any
	 * provider makes older callbacks stale.
	 */
	private long lastRequestTime;

	/**
	 * @return last loaded ad type
	 */
	private AdType getLastLoadedType() {
		return lastLoadedType;
	}

	private long getLastRequestTimeAdMob() {
		return lastRequestTimeAdMob;
	}

	private long getLastRequestTimeAdMobNative() {
		return lastRequestTimeAdMobNative;
	}

        /**
     * Inflates a {@link NativeAdView} object.
     */
        private NativeAdView inflateNativeAdView(Context ctx) {
                // With a null root, the root layout parameters of the XML are dropped, and addView
                // later gives the view the FrameLayout defaults.
                return (NativeAdView) LayoutInflater.from(ctx).inflate(R.layout.native_ad_view, null);
	}

	/**
	 * Returns null when no AdMob unit id is set, so callers check adMobView for null. Destroying
	 * the old view first also clears lastLoadedType if it was admob, and the adaptive size is
	 * fixed at creation time.
	 */
	private com.google.android.gms.ads.AdView createAdMobView(Context ctx) {
		if (adMobView != null) {
			destroyAdMobView();
		}

		AdView adView = null;

		if (getAdUnitIdAdMob() != null) {
			adView = new com.google.android.gms.ads.AdView(ctx);
			FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			adParams.gravity = Gravity.CENTER;
			adView.setLayoutParams(adParams);
			adView.setAdSize(getAdMobAdaptiveBannerSize());
			adView.setBackgroundResource(R.color.ad_background);
			adView.setAdUnitId(getAdUnitIdAdMob());
		}

		return adView;
	}

	/**
	 * Its click listener is this view, which forwards the click through onClick.
	 */
	private ImageView createImageView(Context ctx) {
		ImageView imageView = new ImageView(ctx);
		imageView.setImageResource(R.drawable.mobi_banner);
		imageView.setBackgroundResource(R.color.ad_background);
		imageView.setOnClickListener(this);
		return imageView;
	}

	/**
	 * Restarts from the first configured provider, but only while Resumed, so a refresh that fires
	 * after pause, stop or destroy does nothing.
	 */
	private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			Context ctx = getContext();
			if (ctx != null && isResumed()) {
				loadAdOfType(ctx, AdType.none);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the placeholder's clicks are forwarded; the ad views handle their own.
		if (v == imageView) {
			if (listener != null) {
				listener.onMobiBannerClick(v);
			}
		}
	}

	public boolean isResumed() {
		return getState() == State.Resumed;
	}

	/**
	 * A posted refresh is not cancelled; it fires later and is skipped because the state is no
	 * longer Resumed.
	 */
	public void pause() {
		setState(State.Paused);
		if (adMobView != null) {
			adMobView.pause();
		}
	}

	private void hideAdMobView() {
		if (adMobView != null) {
			adMobView.setVisibility(View.GONE);
			adMobView.pause();
			requestLayout();
		}
	}

	private void hideFallbackView() {
		if (fallbackView != null) {
			fallbackView.setVisibility(View.GONE);
			requestLayout();
		}
	}

	/**
	 * Hides every child, including both native layouts, so whatever shows next must be made
	 * visible explicitly.
	 */
	private void hideAllAds() {
		hideImageView();
		hideAdMobView();
		hideFallbackView();
		if (nativeAdView != null) {
			nativeAdView.setVisibility(View.GONE);
		}
	}

	private void hideImageView() {
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}
	}

	private void destroyAdMobView() {
		if (adMobView != null) {
			adMobView.destroy();
			if (getLastLoadedType() == AdType.admob) {
				setLastLoadedType(AdType.none);
			}
		}
	}

	/**
	 * Returns the entry after adType and wraps through none: the last entry maps to none, and none
	 * or any unlisted type maps to the first entry, so with "admob-huawei" the order is none,
	 * admob, huawei, none. A null list or null input, or a next name that does not parse, returns
	 * the input unchanged.
	 */
	private AdType nextAdType(AdType adType) {
		if ((adTypes != null) && (adType != null)) {
			// -1 when the type is not configured, so the first configured type comes next
			int index = -1;
			for (int n = 0; n < adTypes.length; n++) {
				if (adType.name().equals(adTypes[n])) {
					index = n;
					break;
				}
			}

			if (index < (adTypes.length - 1)) {
				String type = adTypes[index + 1];
				try {
					adType = AdType.valueOf(type);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else {
				adType = AdType.none;
			}
		}
		return adType;
	}

	/**
	 * Finds the next configured ad type after the given one that can be loaded,
	 * or {@code none} if there is none.
	 */
	private AdType findAvailableAdType(AdType adType) {

		boolean isValid = false;
		// Takes at most six steps, checking only whether a unit id is present. With
		// "admob-admob_n" and no ids, the steps go admob, admob_n, none, admob, admob_n, none, and
		// the result is none; ms is never accepted here.
		for (int i = 0; i < 6; i++) {
			adType = nextAdType(adType);
			switch (adType) {
				case admob:
					isValid = isAdMobAvailable();
					break;
				case admob_n:
					isValid = isAdMobNativeAvailable();
					break;
				case huawei:
					isValid = true;
					break;
				default:
					break;
			}
			if (isValid) {
				break;
			}
		}
		return isValid ? adType : AdType.none;
	}

	/**
	 * Available means only that a unit id is configured, not that an ad will be served.
	 */
	private boolean isAdMobAvailable() {
		String adUnitId = getAdUnitIdAdMob();
		return !TextUtils.isEmpty(adUnitId);
	}

	private boolean isAdMobNativeAvailable() {
		String adUnitId = getAdUnitIdAdMobNative();
		return !TextUtils.isEmpty(adUnitId);
	}

	private void setLastLoadedType(AdType adType) {
		lastLoadedType = adType;
	}

	/**
	 * Writing the shared time too means that a new AdMob request makes pending native callbacks
	 * stale, and the native setter does the same for AdMob callbacks.
	 */
	private void setLastRequestTimeAdMob(long lastRequestTime) {
		lastRequestTimeAdMob = lastRequestTime;
		this.lastRequestTime = lastRequestTime;
	}

	private void setLastRequestTimeAdMobNative(long lastRequestTime) {
		lastRequestTimeAdMobNative = lastRequestTime;
		this.lastRequestTime = lastRequestTime;
	}

	private void setLastRequestTimeAdmost(long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}

	private void setLastRequestTimeFacebook(long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}

	private void setLastRequestTimeFacebookNative(long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}

	public State getState() {
		return state;
	}

	private void setState(State state) {
		this.state = state;
	}

	/**
	 * Every size change, including the first layout, reports onBannerHidden to the listener.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (listener != null) {
			listener.onBannerHidden();
		}
	}

	public void setListener(BannerListener listener) {
		this.listener = listener;
	}

	public void setAdUnitIdAdMob(String adUnitIdAdMob) {
		this.adUnitIdAdMob = adUnitIdAdMob;
	}

	public void setAdUnitIdAdMobNative(String adUnitIdAdMobNative) {
		this.adUnitIdAdMobNative = adUnitIdAdMobNative;
	}

	public String getAdUnitIdAdMob() {
		return adUnitIdAdMob;
	}

	public String getAdUnitIdAdMobNative() {
		return adUnitIdAdMobNative;
	}

	/**
	 * An empty string gives a null type list, so the walk finds nothing, and the banner ends
	 * stopped with all ads hidden.
	 */
	public void load(Context ctx) {
		loadAds(ctx, "");
	}

	/**
	 * Bound to one request time; callbacks that arrive after a newer request or while not Resumed
	 * are ignored, except that adMobLoaded is cleared.
	 */
	private class AdMobListener extends AdListener {

		private long requestTime;
		private Context ctx;

		private AdMobListener(Context ctx, long requestTime) {
			this.ctx = ctx;
			this.requestTime = requestTime;
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			super.onAdFailedToLoad(error);

			adMobLoaded = false;
			if (isCurrentRequest()) {
				// Passing admob moves the walk to the type after admob, or to a scheduled refresh
				// if admob is the last entry.
				loadAdOfType(ctx, AdType.admob);
			}
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			if (isCurrentRequest()) {
				setLastLoadedType(AdType.admob);
				// Hides everything, including the placeholder shown during the request, before the
				// banner is revealed.
				hideAllAds();
				adMobLoaded = true;
				showAdMobView();
			} else {
				adMobLoaded = false;
			}
		}

		private boolean isCurrentRequest() {
			return isResumed() && (requestTime == getLastRequestTime());
		}
	}

        /**
         * Native counterpart of AdMobListener, which builds a fresh native view for each ad that
         * loads.
         */
        private class NativeAdListener extends AdListener implements NativeAd.OnNativeAdLoadedListener {

                private long requestTime;
                private Context ctx;

                private NativeAdListener(Context ctx, long requestTime) {
                        this.ctx = ctx;
                        this.requestTime = requestTime;
                }

                private void destroy() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);

                        if (isCurrentRequest()) {
                                // Passing admob_n continues the walk after it, in the same way as
                                // the banner listener does.
                                loadAdOfType(ctx, AdType.admob_n);
                        }
                }

                @Override
                public void onAdOpened() {
                        super.onAdOpened();
                }

                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                        // Populate a NativeAdView with the ad
                        if (isCurrentRequest()) {

                                setLastLoadedType(AdType.admob_n);

                                hideAllAds();

                                // The old native view is detached and destroyed before a new one
                                // is inflated, so only one stays attached.
                                if (nativeAdView != null) {
                                        removeView(nativeAdView);
                                        nativeAdView.destroy();
                                }

                                nativeAdView = inflateNativeAdView(ctx);

                                addView(nativeAdView);

                                populateNativeAdView(ctx, ad, nativeAdView);
                        }
                }

                private boolean isCurrentRequest() {
                        return isResumed() && (requestTime == getLastRequestTime());
                }
        }
        /**
         * Destroyed blocks later callbacks and refreshes; the AdMob view is destroyed but kept in
         * its field, while nativeAdView is destroyed and cleared.
         */
        public void destroy() {
                setState(State.Destroyed);
                destroyAdMobView();

                if (nativeAdListener != null) {
                        nativeAdListener.destroy();
                }

                if (nativeAdView != null) {
                        nativeAdView.destroy();
                        nativeAdView = null;
                }
        }

	/**
	 * Only Resumed lets callbacks and refreshes act, and loadAds is the only code that sets it.
	 */
	public enum State {
		NotInit,
		Initialized,
		Resumed,
		Paused,
		Stopped,
		Destroyed
	}

}
