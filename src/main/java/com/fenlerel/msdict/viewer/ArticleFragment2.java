/*
 * Shows a horizontally swipeable set of article pages, one per URL taken from the fragment
 * arguments or saved state, and keeps the surrounding activity chrome (title, audio button, share
 * button, word-counter bar, promo card) in step with whichever page is current. onCreate restores
 * the URL list, position and title; onCreateView finds the views and attaches the pager adapter.
 * The adapter's setPrimaryItem registers this fragment as the current page's listener for title,
 * audio, loading, swipe-lock and text-size events, and those callbacks update the views here. The
 * floating share button can be dragged, and flinging it or dropping it off screen turns it off
 * through the "circle_share" preference.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import app.ads2.PopupAds;
import app.media.AudioButtonBinder;
import app.dialogs.DictionaryManager;
import app.flavor.FeatureFlags;
import app.offer.WordHistory;
import app.lookup.WordLookup;
import promo.PremiumCardPicker;
import promo.PromoAnalytics;
import promo.PromoCardView;
import app.text.html.TextHelper;
import com.fenlerel.msdict.viewer.TextSizeRequestListener;
import ui.theme.drawable.ThemeDrawables;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

/**
 * Implements the page callback interfaces so that the adapter can hand this instance to each shown
 * ArticleFragment as its listener.
 */
public class ArticleFragment2 extends BannerFragment implements ViewPager.OnPageChangeListener, TextSizeRequestListener,
                                                                View.OnClickListener, ArticleFragment.PageLoader.PageContentListener, ArticleFragment.PageStateListener,
                                                                ArticleFragment.PageLoadListener, ArticleFragment.PageUpdateListener {
    /**
     * Static, so every instance reads and writes the same flag; it is set true when the text-size
     * popup opens and false in the popup's dismiss listener.
     */
    public static boolean sizePopupShown = false;
    protected TextView swipeHint;
    protected PopupWindow sizePopup;
    protected SwipeDisabledViewPager pager;
    /**
     * Taken from the current page when that page implements the seek-bar listener, then handed to
     * the text-size popup's seek bar; stays null until such a page has been primary.
     */
    private SeekBar.OnSeekBarChangeListener seekListener;
    private PremiumCardPicker cardPicker;
    /**
     * Raw list of URL strings indexed by pager position; the adapter's page count and every URL
     * lookup read it.
     */
    protected ArrayList urls;
    /**
     * Set to -1 on a fresh create when the arguments carry no position, which leaves currentUrl
     * unset.
     */
    protected int currentPosition;
    protected String currentUrl;
    /**
     * True only after a fresh create (not a restore), so onCreateView performs its one-time
     * initial selection exactly once.
     */
    protected boolean needsInitialSelect;
    protected ArticlePagerAdapter pagerAdapter;
    protected String title;
    protected int initialPosition;

    protected ArticleChangeListener articleListener;
    protected FloatingActionButton shareFab;
    protected Toolbar toolbar;
    protected ProgressBar audioProgress;
    protected TextView titleView;
    protected ProgressBar loadingBar;
    /**
     * -1 means no scroll callback has arrived yet, so the first one only records the page without
     * logging.
     */
    protected int lastScrolledPage = -1;
    /**
     * While true, each change of primary page bumps the word-history counter and notifies
     * articleListener.
     */
    protected boolean trackPages = true;
    protected Button bottomButton;
    protected TextView pageCountText;
    protected TextView wordCountText;
    protected PromoCardView overlayHelper;
    protected ImageView audioButton;
    protected ConstraintLayout bottomBar;

    public ArticleFragment2() {
    }

    // Throws the view off screen against the drag direction, then puts it back in place.
    private void flingAway(final View view, float velX, float velY) {
        int[] location = new int[]{0, 0};
        view.getLocationOnScreen(location);
        final int initX = location[0];
        final int initY = location[1];
        // The angle of the velocity vector sets the share of the 5000 px travel on each axis. For
        // example, velX = -300 and velY = -400 give atan(4/3), so travel is 3000 px on x and 4000
        // px on y.
        double flingSlope = Math.atan(velY / velX);
        double finalDist = 5000;
        double finalX = Math.abs(finalDist * Math.cos(flingSlope));
        double finalY = Math.abs(finalDist * Math.sin(flingSlope));
        // Each axis moves opposite to the sign of its velocity: with both velocities negative, the
        // target is initX + 3000 and initY + 4000.
        if (velX > 0) {
            finalX = initX - finalX;
        }
        else {
            finalX = initX + finalX;
        }
        if (velY > 0) {
            finalY = initY - finalY;
        }
        else {
            finalY = initY + finalY;
        }
        // The "x" and "y" property names animate through View.setX and View.setY.
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", (float)finalX);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", (float)finalY);
        final AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(animX).with(animY);
        int duration = 1500;
        animSetXY.setDuration(duration);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Snaps the view back once the animation ends. The caller has already written
                // circle_share = false, so the refreshShareFab call below then hides the button.
                view.setX(initX);
                view.setY(initY);
                // The animation runs for 1.5 s, and the fragment may have been detached by then;
                // getActivity() would then be null.
                if (ArticleFragment2.this.isAdded()) {
                    ArticleFragment2.this.refreshShareFab();
                    ArticleFragment2.this.getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.g0, container, false);
        toolbar = root.findViewById(R.id.D5);
        // In multi-window mode, the title, audio button and progress bar belong to MainActivity
        // rather than to this fragment's own toolbar, so later visibility changes act on the
        // activity's views.
        boolean multiWindowed = DisplayUtils.isMultiWindowed(getActivity());
        if (multiWindowed) {
            titleView = ((MainActivity)getActivity()).getTitleText();
            audioButton = ((MainActivity)getActivity()).getLeftIcon();
            audioProgress = ((MainActivity)getActivity()).getProgressBar();
        }
        else {
            titleView = toolbar.findViewById(R.id.A5);
            audioButton = root.findViewById(R.id.G0);
            audioProgress = root.findViewById(R.id.P0);
        }
        // The share button lives in the activity layout, not in this fragment's root, which is why
        // onStop hides it explicitly.
        shareFab = getActivity().findViewById(R.id.q0);
        pager = root.findViewById(R.id.m2);
        swipeHint = root.findViewById(R.id.l5);
        loadingBar = root.findViewById(R.id.B2);
        pageCountText = root.findViewById(R.id.p4);
        wordCountText = root.findViewById(R.id.n5);
        bottomBar = root.findViewById(R.id.f0);
        bottomButton = root.findViewById(R.id.H);
        bottomButton.setOnClickListener(this);

        // Creates the promo card before refreshBottomBar runs, because getView() is still null
        // during onCreateView and refreshBottomBar could not create it then.
        initOverlay(root);
        refreshBottomBar();
        ((MainActivity)getActivity()).clearToolbarMenu();
        setupClickListeners();
        // The child fragment manager ties the page fragments' lifetime to this fragment.
        pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPosition);
        // currentUrl is set here directly because onPageSelected only updates it when the position
        // differs from currentPosition, and this call passes the same position.
        if (needsInitialSelect) {
            if (urls != null && currentPosition < urls.size() && currentPosition >= 0) {
                currentUrl = (String) urls.get(currentPosition);
            }
            onPageSelected(currentPosition);
            needsInitialSelect = false;
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the page listener added in onCreateView, so the next onCreateView does not
        // register this fragment a second time.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
    }

    /**
     * Builds and shows the text-size popup under the anchor view, with the same width as the
     * anchor. The seek bar starts from the saved "TextSize" preference and reports its changes to
     * the current page's listener.
     */
    private void showSizePopup() {
        LinearLayout viewGroup = (LinearLayout)getActivity().findViewById(R.id.n2);
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.g, viewGroup);
        View anchor = getAnchorView();
        int width = anchor.getWidth();
        // A measure spec of 0 is UNSPECIFIED, so the content reports its natural height, which
        // becomes the popup height.
        popupView.measure(0, 0);
        int height = popupView.getMeasuredHeight();
        sizePopup = new PopupWindow(getActivity());
        sizePopup.setContentView(popupView);
        sizePopup.setWidth(width);
        sizePopup.setHeight(height);
        sizePopup.setFocusable(true);
        sizePopup.setElevation(0);
        int white = Color.WHITE;
        sizePopup.setBackgroundDrawable(new ColorDrawable(white));
        sizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Dismissing resets the shared flag and rebuilds the options menu so it reflects
                // the closed popup.
                ArticleFragment2.sizePopupShown = false;
                ArticleFragment2.this.getActivity().invalidateOptionsMenu();
            }
        });
        SeekBar sizeBar = (SeekBar)popupView.findViewById(R.id.u0);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String value = settings.getString("TextSize", "normal");

        // Falls back to 3 whenever the stored value is not an integer. The default "normal" throws
        // inside valueOf, which is caught, so progress stays 3; a stored "5" gives 5.
        int progress = 3;
        try {
            progress = Integer.valueOf(value);
        }
        catch (Exception e) {
        }
        sizeBar.setProgress(progress);
        Drawable progressDrawable = sizeBar.getProgressDrawable();
        int color = ThemeDrawables.getAccentColor(getActivity());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        // SRC_IN tints both the track and the thumb with the theme's accent colour.
        progressDrawable.setColorFilter(color, mode);
        sizeBar.getThumb().setColorFilter(ThemeDrawables.getAccentColor(getActivity()), mode);
        // If no page implementing the listener has been primary yet, this is null and seek changes
        // go unobserved.
        sizeBar.setOnSeekBarChangeListener(seekListener);
        int xpos = 0;
        int ypos = 0;
        sizePopup.showAsDropDown(anchor, xpos, ypos);
    }

    /**
     * The very first call only clears "before-ad" and returns. On a later call, the hint is shown
     * once and then "swipe-shown" is stored, so it never appears again.
     */
    private void showSwipeHint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean beforeAd = prefs.getBoolean("before-ad", true);
        if (beforeAd) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("before-ad", false);
            ed.apply();
            return;
        }
        boolean swipeShown = prefs.getBoolean("swipe-shown", false);
        if (!swipeShown) {
            Animation fade = new AlphaAnimation(1, 0);
            fade.setInterpolator(new AccelerateInterpolator());
            int duration = 2000;
            // The fade waits 2000 ms before starting. The posted runnable also hides the hint
            // after 2000 ms, which is the moment the fade would begin.
            fade.setStartOffset(duration);
            fade.setDuration(duration);
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(fade);
            if (swipeHint != null) {
                swipeHint.setVisibility(View.VISIBLE);
                swipeHint.setAnimation(set);
                swipeHint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeHint.setVisibility(View.GONE);
                    }
                }, duration);
            }
            // The flag is written even when swipeHint is null, so a skipped hint is not retried.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("swipe-shown", true);
            ed.apply();
        }
    }

    private void refreshShareFab() {
        updateShareFab(false);
    }

    /**
     * Hides the share button when the page has no content or when the user has turned circle
     * sharing off (the preference defaults to on). The isAdded check matters because this runs
     * from page callbacks and from the end of an animation.
     */
    private void updateShareFab(boolean noContent) {
        if (!isAdded()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hasCircle = prefs.getBoolean("circle_share", true);
        if (noContent || !hasCircle) {
            shareFab.setVisibility(View.GONE);
        }
        else {
            shareFab.setVisibility(View.VISIBLE);
        }
    }

    protected View getAnchorView() {
        // The popup drops below the toolbar normally, and below MainActivity's offline container
        // in multi-window mode, where the toolbar is hidden.
        View rightView = toolbar;
        if (DisplayUtils.isMultiWindowed(getActivity())) {
            rightView = ((MainActivity)getActivity()).getOfflineContainer();
        }
        return rightView;
    }

    protected void initOverlay(View root) {
        // The root check matters because refreshBottomBar passes getView(), which is null before
        // the view exists.
        if (FeatureFlags.isPremiumCardEnabled() && root != null) {
            overlayHelper = new PromoCardView(getActivity(), root);
            overlayHelper.setHeight(PromoCardView.CARD_HEIGHT);
            overlayHelper.setOnClickListener(this);
        }
    }

    protected void refreshBottomBar() {
        int visibility = View.GONE;
        // The bar is visible only when the word counter feature is on and the app is the free
        // edition. When the feature is on, the counts are filled in even if the bar stays hidden.
        if (FeatureFlags.isWordCounterEnabled()) {
            if (MSDictApp.isFreeEdition(getActivity())) {
                visibility = View.VISIBLE;
            }
            pageCountText.setText(getString(R.string.s0, WordHistory.getPageCount(requireActivity())));
            wordCountText.setText(getString(R.string.i2, WordHistory.getWordCount(requireActivity())));
        }
        bottomBar.setVisibility(visibility);

        // Creates the promo card lazily when it could not be created earlier; initOverlay leaves
        // it null if the feature is off or there is no view yet.
        if (overlayHelper == null) {
            initOverlay(getView());
        }
        if (cardPicker != null && overlayHelper != null && FeatureFlags.isPremiumCardEnabled()) {
            cardPicker.showCard(getActivity(), overlayHelper);
        }
    }

    protected void setupClickListeners() {
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }
        if (shareFab != null) {
            // The touch listener moves the button only where the predicate accepts the shifted
            // bounds, which here means the rectangle does not intersect MainActivity's banner.
            shareFab.setOnTouchListener(new ShareFabTouchListener(shareFab, rect -> !((MainActivity) getActivity()).isBannerIntersecting(rect)));
            shareFab.setOnClickListener(this);
        }
    }

    public void setArticleListener(ArticleChangeListener listener) {
        articleListener = listener;
    }

    public void setSubtitle(String subtitle) {
        // A null subtitle clears the title text instead of rendering HTML.
        if (subtitle != null) {
            TextHelper.setHtmlText(titleView, subtitle, TextHelper.TextSize.Smaller);
        }
        else {
            titleView.setText("");
        }
    }

    /**
     * Re-applies this fragment's chrome on resume: it hides the activity's search, footer and
     * subtitle views and shows the article title.
     */
    protected void restoreActivityChrome() {
        ((MainActivity)getActivity()).hideOfflineBanner();
        ((MainActivity)getActivity()).setDrawerIndicator(false);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getFooterView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setSubtitleVisible(false);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        // Shows the audio button only if updateAudioButton last tagged it "show", so a page
        // without audio keeps it hidden after a resume.
        if (audioButton != null && "show".equals(audioButton.getTag())) {
            audioButton.setVisibility(View.VISIBLE);
        }
        // In multi-window mode the activity's own views stand in for the toolbar, so it is hidden;
        // otherwise the toolbar's right margin is reset.
        if (DisplayUtils.isMultiWindowed(getActivity())) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }
        else {
            ((MainActivity)getActivity()).setToolbarRightMargin(0);
        }
    }

    @Override
    public void showTextSizeMenu() {
        // The flag is set before the popup is built, so the menu rebuild below sees the popup as
        // open.
        ArticleFragment2.sizePopupShown = true;
        showSizePopup();
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Called when a page reports its title. The stored title is normalised before comparing: first
     * the "(preferred dictionary name)" suffix is removed, then, if it still differs, everything
     * from the first "(" on. For example, with "cat (Dict A)" stored and "Dict A" preferred, this
     * yields "cat", which matches "cat", so nothing is reset. "dog (Dict B)" against "dog" also
     * ends equal after the cut.
     */
    @Override
    public void onTitleUpdated(String title) {
        if (this.title != null) {
            String defaultTitle = WordLookup
                    .getInstance(getContext())
                    .getPreferredDict(getContext())
                    .getName();
            if (this.title.contains(defaultTitle)) {
                // this.title is overwritten, so the stripped form is also what gets saved in
                // onSaveInstanceState.
                this.title = this.title.replace("(" + defaultTitle + ")", "").trim();
            }
            if (!TextUtils.equals(title, this.title)) {
                int parenIndex = this.title.indexOf("(");
                if (parenIndex != -1) {
                    this.title = this.title.substring(0, parenIndex).trim();
                }
            }
            // A title that still differs after normalising resets every dictionary and, under
            // MainActivity, shows the cache dialog.
            boolean titleMismatch = !TextUtils.equals(title, this.title);
            if (titleMismatch) {
                DictionaryManager.resetAll(getContext());
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showCacheDialog();
                }
            }
        }
        setSubtitle(title);
        if (getActivity() instanceof ArticleFragment.ArticleHost) {
            ((ArticleFragment.ArticleHost)getActivity()).onArticleTitleChanged(title, currentUrl, false);
        }
        // An empty title counts as a page without content, so the share button is hidden.
        updateShareFab(TextUtils.isEmpty(title));
    }

    @Override
    public void onAdRefresh() {
        super.onAdRefresh();
        // An ad refresh also refreshes the counter bar and the promo card.
        refreshBottomBar();
    }

    @Override
    public void showLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateAudioButton(String info) {
        if (audioButton != null) {
            // The tag records the button state so that restoreActivityChrome can restore it after
            // a resume.
            if (TextUtils.isEmpty(info)) {
                audioButton.setVisibility(View.GONE);
                audioButton.setTag("hide");
            }
            else {
                audioButton.setVisibility(View.VISIBLE);
                audioButton.setTag("show");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Actions go to the page the adapter last made primary; this is null before the first
        // setPrimaryItem call.
        Fragment articleFragment = pagerAdapter.getCurrentFragment();
        if (view == audioButton) {
            boolean offline = !DeviceUtils.isOnline(getActivity());
            // When offline and MainActivity reports that a downloaded dictionary exists, a
            // fallback popup action runs instead of audio playback.
            if (offline && !MainActivity.hasNoDownloadedDictionary(getActivity()) && getActivity() instanceof MainActivity) {
                PopupAds.PopupType offlineAd = PopupAds.getFallbackPopup(getActivity());
                ((MainActivity) getActivity()).performAction(offlineAd, "Article_Audio");
            }
            else {
                if (articleFragment instanceof ArticleFragment) {
                    ((ArticleFragment) articleFragment).playAudio(AudioButtonBinder.bind(getActivity(), view, audioProgress, WordLookup.isDictionaryReady(getActivity())));
                }
            }
        }
        else if (view == shareFab) {
            // Sharing and its analytics event happen only when the current page is an
            // ArticleFragment.
            if (articleFragment instanceof ArticleFragment) {
                ((ArticleFragment) articleFragment).share();
                PromoAnalytics.logEvent(getActivity(), "fab_share-click");
            }
        }
        else if (overlayHelper != null && overlayHelper.isActionView(view)) {
            PromoAnalytics.logPremiumCardClick(getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showGoPremium("Article_Card");
            }
        }
        else if (view == bottomButton) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showWordCounterEnds();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sizePopup != null && sizePopup.isShowing()) {
            final ViewTreeObserver observer = toolbar.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sizePopup.dismiss();
                    showTextSizeMenu();
                    observer.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh create reads the factory arguments; a restore reads the keys written by
        // onSaveInstanceState, so the two key sets must stay in step.
        if (savedInstanceState == null) {
            currentPosition = -1;
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("urls")) {
                    urls = args.getStringArrayList("urls");
                }
                if (args.containsKey("position")) {
                    currentPosition = args.getInt("position");
                }
                if (args.containsKey("title")) {
                    title = args.getString("title");
                }
                // currentUrl is set only for an in-range position. For example, position 2 with
                // three URLs picks the third URL; position 3 or -1 leaves it null.
                if (urls != null && currentPosition < urls.size() && currentPosition >= 0) {
                    currentUrl = (String) urls.get(currentPosition);
                }
            }
            needsInitialSelect = true;
        }
        else {
            if (savedInstanceState.containsKey("position")) {
                currentPosition = savedInstanceState.getInt("position");
            }
            if (savedInstanceState.containsKey("title")) {
                title = savedInstanceState.getString("title");
            }
            if (savedInstanceState.containsKey("url")) {
                currentUrl = savedInstanceState.getString("url");
            }
            if (savedInstanceState.containsKey("urls")) {
                urls = savedInstanceState.getStringArrayList("urls");
            }
        }

        cardPicker = new PremiumCardPicker();
        setHasOptionsMenu(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones read by onCreate's restore branch.
        outState.putString("url", currentUrl);
        outState.putInt("position", currentPosition);
        outState.putString("title", title);
        outState.putStringArrayList("urls", urls);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluates the share button, whose preference may have changed while the fragment was
        // stopped.
        refreshShareFab();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Logs "Article_Scroll" each time the reported page index changes. The first callback only
        // records the index.
        if (lastScrolledPage == -1) {
            lastScrolledPage = position;
        }
        else if (lastScrolledPage != position) {
            lastScrolledPage = position;
            PromoAnalytics.logEvent(getActivity(), "Article_Scroll");
        }
        // Runs on every scroll callback, which the pager delivers repeatedly while a page moves.
        if (cardPicker != null && FeatureFlags.isPremiumCardEnabled()) {
            cardPicker.showCard(getActivity(), overlayHelper);
        }
    }

    public static ArticleFragment2 newInstanceFromFragment(Fragment source, ArrayList urls, int initialPosition) {
        return createFragment(source, urls, initialPosition, null);
    }

    public static ArticleFragment2 newInstance(ArrayList urls, int initialPosition) {
        return createFragment(null, urls, initialPosition, null);
    }

    public static ArticleFragment2 newInstanceWithTitle(ArrayList urls, int initialPosition, String title) {
        return createFragment(null, urls, initialPosition, title);
    }

    /**
     * All three factories end here. "showSwipe" is true only when the source is a
     * SearchResultsFragment; onResume calls showSwipeHint only when it is false, so pages opened
     * from search results skip the hint.
     */
    private static ArticleFragment2 createFragment(Fragment source, ArrayList urls, int initialPosition, String title) {
        Bundle args = new Bundle();
        args.putStringArrayList("urls", urls);
        args.putInt("position", initialPosition);
        args.putString("title", title);
        args.putBoolean("showSwipe", source instanceof SearchResultsFragment);
        ArticleFragment2 fragment = new ArticleFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Indexes urls without a range check, so the position must be within the adapter's count.
        if (currentPosition != position) {
            if (urls != null) {
                currentUrl = (String) urls.get(position);
            }
            currentPosition = position;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreActivityChrome();
        // Requires non-null arguments, which the static factories always set; a fragment made with
        // the bare constructor and no arguments would fail here.
        if (!getArguments().getBoolean("showSwipe")) {
            showSwipeHint();
        }
        refreshBottomBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing also runs the popup's dismiss listener, which resets sizePopupShown.
        if (sizePopup != null && sizePopup.isShowing()) {
            sizePopup.dismiss();
        }
        shareFab.setVisibility(View.GONE);
        // In multi-window mode these views belong to the activity, so they must be hidden when
        // this fragment stops.
        if (DisplayUtils.isMultiWindowed(getActivity())) {
            if (audioButton != null) {
                audioButton.setVisibility(View.GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSwipeLocked(boolean locked) {
        // Locking disables pager swipes, holds the drawer closed and disables the audio button;
        // unlocking reverses all three.
        pager.setSwipeEnabled(!locked);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).drawerLayout
                    .setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        audioButton.setEnabled(!locked);
    }

    public interface ArticleChangeListener {
        /**
         * The adapter always passes -1 as the date.
         */
        void onArticleChanged(String url, long date);
    }

    interface VisibleRectChecker {
        boolean isInside(Rect rect);
    }

    /**
     * Drags the share button with the finger. On release it decides between a fling that turns
     * sharing off, a drop off screen that does the same, and a short still touch that counts as a
     * click.
     */
    private final class ShareFabTouchListener implements View.OnTouchListener {
        private final float touchSlop = DisplayUtils
                .dpToPx(5.0F);
        private final Rect visibleRect = new Rect();
        private final View fabView;
        private final VisibleRectChecker boundsChecker;
        private long downTime;
        private float downX;
        private float downY;
        private float deltaX;
        private float deltaY;
        private boolean dragging;
        private boolean moved;
        private float fabStartY;
        private float fabStartX;
        private VelocityTracker velocityTracker;

        /**
         * The button counts as off screen when its centre x lies outside 0..width, its centre y is
         * above 0, or its bottom edge is below the screen height. With width 1080 and a 60 px
         * button at x = 1050, the centre is 1080, which is still inside; at x = 1051 the centre is
         * 1081, which is out.
         */
        private boolean isOutOfScreen() {
            Point p = DisplayUtils
                    .getScreenSize(getActivity());
            int width = p.x;
            int height = p.y;
            int fabX = (int)fabView.getX() + fabView.getWidth() / 2;
            int fabY = (int)fabView.getY() + fabView.getHeight() / 2;
            return fabX < 0
                    || fabX > width
                    || fabY < 0
                    || fabView.getY() + fabView.getHeight() > height;
        }

        /**
         * Velocities are in pixels per second (see computeCurrentVelocity(1000)), and either axis
         * above 2000 counts as a fling.
         */
        private boolean isFastFling(float xVelocity, float yVelocity) {
            float minVelocity = 2000;
            return Math.abs(xVelocity) > minVelocity
                    || Math.abs(yVelocity) > minVelocity;
        }

        private ShareFabTouchListener(View fabView, VisibleRectChecker boundsChecker) {
            this.fabView = fabView;
            this.boundsChecker = boundsChecker;
        }

        /**
         * Always returns true and so consumes every event, which is why a tap has to be re-issued
         * through performClick.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    v.getGlobalVisibleRect(visibleRect);
                    dragging = true;
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    fabStartX = shareFab.getX();
                    fabStartY = shareFab.getY();
                    // Reuses one tracker per gesture; it is recycled and nulled on ACTION_UP.
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                            // Event coordinates are relative to the view, which is itself moved by
                            // each delta. Measuring from the down point therefore gives the
                            // movement since the last move event, not since the touch began.
                            deltaX = event.getX() - downX;
                            deltaY = event.getY() - downY;
                            float nx = v.getX() + deltaX;
                            float ny = v.getY() + deltaY;
                            fabView.getGlobalVisibleRect(visibleRect);
                            // Adding smallMarginPx keeps a margin between the button and the area
                            // the checker rejects.
                            int ofx = (int)deltaX + MainActivity.smallMarginPx;
                            int ofy = (int)deltaY + MainActivity.smallMarginPx;
                            // Only move the button while its shifted bounds stay in the allowed area.
                            visibleRect.offset(ofx, ofy);
                            boolean inside = boundsChecker.isInside(visibleRect);
                            if (inside) {
                                v.setX(nx);
                                v.setY(ny);
                            }
                            // Undoes the offset so the shared rectangle is left in its measured
                            // position.
                            visibleRect.offset(-ofx, -ofy);
                            // Moving more than the 5 dp slope on either axis disqualifies the
                            // gesture from counting as a tap.
                            if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                                moved = true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    visibleRect.setEmpty();
                    if (velocityTracker != null) {
                        long time = System.currentTimeMillis() - downTime;
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        float xVelocity = velocityTracker.getXVelocity();
                        float yVelocity = velocityTracker.getYVelocity();
                        velocityTracker.recycle();
                        velocityTracker = null;
                        // The checks run in priority order: fling, then drop off screen, then tap.
                        // The preference is committed before the animation, so the refresh at the
                        // animation's end hides the button.
                        if (isFastFling(xVelocity, yVelocity)) {
                            PreferenceManager
                                    .getDefaultSharedPreferences(ArticleFragment2.this.getActivity())
                                    .edit()
                                    .putBoolean("circle_share", false)
                                    .commit();
                            // flingAway moves each axis opposite to the sign it receives, so the
                            // negated last deltas send the button along the drag: deltaX = +20
                            // becomes -20, and the target lands to the right.
                            flingAway(v, -deltaX, -deltaY);
                        }
                        else if (isOutOfScreen()) {
                            // A drop off screen puts the button back where the touch began before
                            // it is hidden.
                            fabView.setX(fabStartX);
                            fabView.setY(fabStartY);
                            PreferenceManager
                                    .getDefaultSharedPreferences(ArticleFragment2.this.getActivity())
                                    .edit()
                                    .putBoolean("circle_share", false)
                                    .commit();
                            refreshShareFab();
                            getActivity().invalidateOptionsMenu();
                        } else if (time < 175 && !moved) {
                            v.performClick();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Creates one ArticleFragment per URL and tracks which page is primary, wiring each newly
     * primary page to this fragment.
     */
    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        private Fragment currentFragment;

        protected ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null or empty URL list gives zero pages, so getItem is never called without urls.
            if (urls != null && urls.size() > 0) {
                return urls.size();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            String url = (String)urls.get(position);
            return ArticleFragment.newInstance(url);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof ArticleFragment) {
                ((ArticleFragment)object).setTextSizeListener(ArticleFragment2.this);
            }
            if (getCurrentFragment() != object ) {
                if (trackPages) {
                    // articleListener must be set before the first page becomes primary, since it
                    // is called without a null check. It receives the currentUrl last set by
                    // onPageSelected.
                    WordHistory.updateCounter(getActivity(), false);
                    articleListener.onArticleChanged(currentUrl, -1);
                    refreshBottomBar();
                }
                currentFragment = (Fragment) object;

                // Clears the previous page's title before the new one is known.
                setSubtitle(null);
                if (getActivity() instanceof ArticleFragment.ArticleHost) {
                    String newTitle;
                    if (currentFragment != null) {
                        newTitle = ((ArticleFragment)currentFragment).getTitle();
                    }
                    else {
                        newTitle = "";
                    }
                    // A page that already has a title shows it at once and drops its title
                    // listener. Otherwise this fragment is registered, and onTitleUpdated fires
                    // when the title arrives.
                    if (! TextUtils.isEmpty(newTitle)) {
                        setSubtitle(newTitle);
                        if (getActivity() instanceof ArticleFragment.ArticleHost) {
                            ((ArticleFragment.ArticleHost)getActivity()).onArticleTitleChanged(newTitle, currentUrl, false);
                        }
                        ((ArticleFragment)currentFragment).setTitleListener(null);
                    }
                    else {
                        ((ArticleFragment)currentFragment).setTitleListener(ArticleFragment2.this);
                    }
                }
                if (currentFragment instanceof SeekBar.OnSeekBarChangeListener) {
                    seekListener = (SeekBar.OnSeekBarChangeListener)currentFragment;
                }
                if (currentFragment instanceof ArticleFragment) {
                    ((ArticleFragment)currentFragment).onPageShown();
                    String text = ((ArticleFragment)currentFragment).getAudioInfo();
                    updateAudioButton(text);
                    // The audio listener is registered only while the page has no audio info, so
                    // the page can report it later through updateAudioButton.
                    if (TextUtils.isEmpty(text)) {
                        ((ArticleFragment)currentFragment).setAudioListener(ArticleFragment2.this);
                    } else {
                        ((ArticleFragment)currentFragment).setAudioListener(null);
                    }
                    ((ArticleFragment)currentFragment).setLoadingListener(ArticleFragment2.this);
                    ((ArticleFragment)currentFragment).setSwipeLockListener(ArticleFragment2.this);
                    boolean hasContent = ((ArticleFragment)currentFragment).hasContent();
                    // The share button follows whether the new page already has content.
                    updateShareFab(!hasContent);
                }
            }
            // The base class call comes after the rewiring, so the current fragment is recorded
            // before the base class processes the new primary item.
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
