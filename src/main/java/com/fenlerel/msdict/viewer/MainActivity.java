/*
 * Runs the main dictionary screen: a toolbar with search view and language switcher, a navigation
 * drawer, an ad banner, and one content container (k0) whose fragment is swapped between home,
 * results, article pager, favorites, recents, settings and word-of-the-day screens. onNewIntent
 * routes notification, search, view and clipboard intents, and holds most of them back while not
 * resumed by storing the intent and setting needsIntentHandling so that onResume or onUpdate
 * replays it. Article openers first check ReadingStats history and show the word counter dialog
 * instead when it matches. Ads, purchase dialogs and startup popups depend on feature flags,
 * purchases and consent, and StartupAction holds the chosen popup until consent lets it run.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.libs.msbase.ads.SmartAdBanner;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.views.SearchView;

import app.ads.BannerListener;
import app.ads.DismissListener;
import app.ads.SmartInterstitial;
import promo.PromoAnalytics;
import billing.api.PurchaseInfo;
import app.buy.DeviceHelper;
import app.buy.OneTimePurchaseDialog;
import app.network.NetworkUtil;
import app.dialog.PersistentDialog;
import app.dialog.AppPromoFragment;
import app.dialog.BuyFragment;
import app.dialog.CachingDialog;
import app.dialog.ExtraSubscriptionDialog;
import app.dialog.InviteFriendsDialog;
import app.dialog.PlanSelectionDialog;
import app.dialog.PurchaseSource;
import app.dialog.RemapDialog;
import app.dialog.RemoveAdsFragment;
import app.dialog.SubscriptionOfferDialog;
import app.dialog.SubscriptionPlansDialog;
import app.dialog.UpsellDialog;
import app.dialog.YearlySubscriptionDialog;
import app.dialogs.DialogUtils;
import app.dialogs.DictionaryManager;
import app.dialogs.DrawerAdapter;
import app.dialogs.DrawerPreferenceFragment;
import app.dialogs.ListItem;
import app.dialogs.LookupHelpDialog;
import app.dialogs.MoreDictionariesUrls;
import app.dialogs.RateDialog;
import app.dialogs.RateDialogFragment;
import app.dialogs.RatePrompt;
import app.dialogs.UnlockWordsDialog;
import app.flavor.FeatureFlags;
import app.flavor.FlavorRules;
import license.LicenseListener;
import license.LicenseRegistrar;
import license.RedeemDialog;
import license.store.LicenseStore;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.offer.BillingHub;
import app.offer.ConsentListener;
import app.offer.ConsentManager;
import app.offer.OfferManager;
import app.offer.SkuType;
import app.ads2.PopupAds;
import com.fenlerel.msdict.viewer.TextSizeRequestListener;
import app.startup.AppInitializer;
import app.startup.InstallDays;
import license.store.PredefinedKeyStore;
import app.experiment.ExperimentConfig;
import app.offer.ReadingStats;
import app.text.html.HtmlSpanner;
import ui.theme.drawable.ThemeDrawables;
import app.dictionary.TttPreferences;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import app.util.ClipboardUtils;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends DictBaseActivity implements MSDictApp.DictActivityHost, ArticleFragment.ArticleHost, ResultsFragmentBase.ReadyCheck, LicenseListener, AdapterView.OnItemClickListener, ProfileHost.ProfileListener, FavoritesFragment.BookmarkSelectListener, BannerListener, DismissListener, CompoundButton.OnCheckedChangeListener, HomeFragment.NoAdsListener, ArticleFragment2.ArticleChangeListener, YearlySubscriptionDialog.SubscriptionCallback, UpsellDialog.UpsellCallback, MainCallbacks {
    /**
     * Static hook for a stop-time action: onStop posts it to a main-thread handler and then clears
     * the field, so each assigned runnable is run by at most one stop.
     */
    public static Runnable stopRunnable;
    /**
     * 8 dp converted to pixels once, when the class loads. onBannerHidden adds it to the banner
     * height to get the FAB's bottom margin.
     */
    public static final int smallMarginPx = (int) DisplayUtils.dpToPx(8.0F);
    private BroadcastReceiver updateReceiver;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected String searchLanguage;
    protected FloatingActionButton fab;
    private LifecycleHelper lifecycleHelper;
    /**
     * Set through setPendingCallback. onUpdate calls its onComplete on every update, and nothing
     * here clears it afterwards.
     */
    private WordLookup.Callback pendingCallback;
    private String pendingLookupTerm;
    /**
     * Guards startUpdateService so that the update service starts at most once per activity
     * instance. A fresh create (no saved state) sets it back to false.
     */
    private boolean updateChecked;
    /**
     * When this dialog is showing, updateDrawerSelection marks the share row (402).
     * handleWotdIntent dismisses the dialog before opening the word of the day.
     */
    private InviteFriendsDialog currentDialog;
    private SmartAdBanner adBanner;
    private Toolbar toolbar;
    protected SearchView searchView;
    /**
     * While this is null, locate intents, typed keys and onSearchRequested cannot expand the
     * search item. handleLocateIntent then keeps the intent so it can be handled later.
     */
    protected MenuItem searchMenuItem = null;
    protected ListView drawerList = null;
    /**
     * Shared by isBannerIntersecting so that no Rect is allocated per call. Each call overwrites
     * it, and after a successful intersect it holds the overlap.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Runs on every back stack change. It resyncs the drawer selection, the tablet about-screen
     * handling and the ads for the new top fragment. When the stack is empty again (back at the
     * root screen), it also drops search focus and clears the search text.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            MainActivity.this.refreshAfterBackStack();
            MainActivity.this.updateAds();
            if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SearchView searchView = MainActivity.this.getSearchView();
                if (searchView != null) {
                    searchView.clearFocus();
                    searchView.clearText();
                    // The keyboard is hidden from a later message on the queue, after the current
                    // back stack callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.hideKeyboard();
                        }
                    });
                }
            }
        }
    };

    /**
     * Re-runs search with whatever text the search view holds now. onStop removes any queued copy
     * from the search view, so it cannot fire while the activity is stopped.
     */
    private Runnable refreshQueryRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.refreshQuery();
        }
    };
    /**
     * True means getIntent() still has to be routed through onNewIntent by handlePendingIntent. It
     * starts true so that the launch intent is handled, and it is set to false when the activity
     * is restored from saved state.
     */
    boolean needsIntentHandling = true;
    ActionMode actionMode;
    /**
     * Set in onResume and cleared at the start of onPause. isActivityResumed reads it to decide
     * whether intents, callbacks and the switcher animation may act now.
     */
    boolean resumed = false;
    /**
     * Last text seen by onQueryTextChange. An identical repeat callback is recognised through it
     * and does not search again.
     */
    private String lastQuery = null;
    /**
     * Non-null only while the download prompt exists. Its dismiss listener reads the suppress
     * checkbox and then sets this field back to null.
     */
    private AlertDialog downloadDialog = null;
    private CachingDialog cacheIndexDialog;
    private RemapDialog infoDialog;
    /**
     * Set by the clipboard action in onNewIntent and consumed in onWindowFocusChanged, so the
     * clipboard lookup waits until the window's focus changes.
     */
    private boolean clipboardLookupPending = false;
    /**
     * Article and word-of-the-day openers go through requestIfNeeded. When it returns true, the
     * action is held and later run by runPendingAction in onRequestPermissionsResult; otherwise
     * the caller runs it at once.
     */
    private final NotificationPermissionHelper notificationPermission = new NotificationPermissionHelper();

    /**
     * Holds the startup popup chosen by initApp, onUpdate or onProductsLoaded until consent allows
     * it to run.
     */
    private final StartupAction startupAction = new StartupAction();

    private final ConsentManager consentManager = ConsentManager.getInstance();
    /**
     * Added to the consent manager in onCreate only when shouldUseConsent is true, and removed in
     * onDestroy under the same check.
     */
    private final ConsentListener consentListener = new ConsentListener() {

        @Override
        public void onConsentFinished() {
            // Consent has finished, so the popup stored most recently by initApp, onUpdate or
            // onProductsLoaded is shown now.
            startupAction.run();
        }

        @Override
        public void onPrivacySettingsChanged(boolean requestAds) {
            if (requestAds) {
                MainActivity.this.updateAds();
            }
        }
    };

    private SearchResultsFragment2 searchFragment;
    /**
     * Text waiting to be placed in the search view. onSearchText and onQueryTextChange write it,
     * and updateSearchQuery applies it.
     */
    String pendingSearchQuery = null;
    Runnable updateSearchQuery = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.this.searchView != null) {
                // The flag false places the text without submitting it as a search.
                MainActivity.this.searchView.setQuery(MainActivity.this.pendingSearchQuery, false);
            }
        }
    };

    /**
     * Reads the integer from just after the first "idx=" to the end of the string, so
     * "word?idx=42" gives 42. It returns -1 for null, for a string without the marker, and for
     * trailing text that does not parse: "idx=42&a" throws NumberFormatException inside and gives
     * -1.
     */
    private int parseIndex(String idx) {
        if (idx != null) {
            int start = idx.indexOf("idx=");
            if (start != -1) {
                String sub = idx.substring(start + 4);
                try {
                    return Integer.parseInt(sub);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private void showWordOfDay(long time) {
        // Offline while a dictionary is downloaded, the no-internet popup is shown instead. When
        // online, or when nothing is downloaded, the date viewer opens.
        if (!DeviceUtils.isOnline(this) && !hasNoDownloadedDictionary(this)) {
            performAction(PopupAds.getNoInternetPopup(this, true), null);
        } else {
            FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            DateViewerFragment dateViewer = DateViewerFragment.newInstance(time);
            // The date viewer replaces the container content and goes on the back stack, so back
            // returns to the previous screen. commitAllowingStateLoss lets this commit even after
            // the state has been saved.
            replaceFragmentInTransaction(ft, R.id.k0, dateViewer);
            ft.addToBackStack(DateViewerFragment.class
                    .getCanonicalName());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Handles view and dictionary-search intents that carry data. It closes open dialog fragments
     * except PersistentDialog ones, turns msdict:? links into main-dictionary queries, and clears
     * the results list filter. It then opens the query either through the lookup help dialog or
     * through onShowFragment.
     */
    private void handleViewIntent(Intent intent) {
        if (intent.getData() != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment current : fragments) {
                if (current instanceof DialogFragment) {
                    if (!(current instanceof PersistentDialog)) {
                        dismissDialog((DialogFragment) current);
                    }
                }
            }
            String query = intent.getData().toString();
            // Example: "msdict:?q=cat" loses its first 7 characters and becomes "?q=cat"; if a
            // main dictionary id exists, that id is put in front, giving "ID?q=cat".
            if (query != null && query.startsWith("msdict:?")) {
                query = query.substring(7);
                String mainDict = MSDictApp.getMainDictId(this);
                if (mainDict != null) {
                    query = mainDict + query;
                }
            }
            // Resets any filter and query on the existing results list, so that list no longer
            // shows the previous search.
            if (searchFragment != null) {
                SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getAdapterOrNull();
                if (adapter != null) {
                    adapter.clearFilter();
                    adapter.setFilterMode(-1);
                    adapter.applyQuery("");
                }
            }
            boolean showHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
            // The help dialog replaces the normal lookup only when the intent asks for it and
            // LookupHelpDialog still wants the help shown.
            if (LookupHelpDialog.shouldShowHelp(this) && showHelp) {
                showDefineDialog(query, "define");
            } else {
                onShowFragment(null, query);
            }
        }
    }

    /**
     * Without a search menu item, the intent is stored and needsIntentHandling is set, so a later
     * handlePendingIntent replays it. With a menu item, the intent is relabelled as a view action
     * before it is stored, and the search item is expanded.
     */
    private void handleLocateIntent(Intent intent) {
        if (searchMenuItem == null) {
            needsIntentHandling = true;
            setIntent(intent);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
            searchMenuItem.expandActionView();
        }
    }

    /**
     * The query comes from the "query" extra, or from the first voice result. A query equal to the
     * clipboard action string is replaced by the current clipboard text. When the help flag is set
     * and help is still due, the define dialog opens instead of a search.
     */
    private void handleSearchIntent(Intent intent) {
        String query = intent.getStringExtra("query");
        // A voice search (SpeechSearchActivity) brings the recognizer's results instead.
        if (query == null && intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) != null) {
            query = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
        }
        if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
            query = ClipboardUtils.getClipboardText(this);
        }
        boolean showHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showHelpDialog = LookupHelpDialog.shouldShowHelp(this) && showHelp;
        boolean isFromSearchIntent = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if (showHelpDialog) {
            showDefineDialog(query, "search");
        } else {
            // For a search intent, searchFor first empties the back stack and sets up the search
            // view again, then places the text without submitting it.
            searchFor(query, isFromSearchIntent);
        }
    }

    /**
     * Dismisses the invite dialog if it is added, logs the notification open, and opens today's
     * word. It then resets the intent action so a later resume does not replay this intent.
     */
    private void handleWotdIntent(String action) {
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismissAllowingStateLoss();
        }
        PromoAnalytics.logNotificationOpen(this, action);
        openWordOfDay(Calendar.getInstance().getTimeInMillis());
        clearIntentAction();
    }

    /**
     * Edits only the bottom margin on the FAB's existing params. The cast requires the FAB's
     * layout params to be FrameLayout params.
     */
    private void setFabBottomMargin(int bottom) {
        if (fab != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottom);
        }
    }

    /**
     * Schedules the removal of each fragment in the manager's list except the last one. commit is
     * asynchronous, so the list keeps its size while the loop runs: with 4 fragments, indices 0, 1
     * and 2 are removed.
     */
    private void removeExtraFragments() {
        int removeIndex = 0;
        while (removeIndex < getSupportFragmentManager().getFragments().size() - 1) {
            Fragment removeFragment = getSupportFragmentManager().getFragments().get(removeIndex);
            getSupportFragmentManager().beginTransaction().remove(removeFragment).commit();
            removeIndex++;
        }
    }

    /**
     * Replaces the activity intent with a new one that carries only the given action and the
     * bulk_notification_target_screen extra; every other extra of the old intent is dropped.
     */
    private void setBulkAction(String action) {
        String bulkNotificationTargetScreen = getIntent().getStringExtra("bulk_notification_target_screen");
        Intent execIntent = new Intent();
        execIntent.setAction(action);
        execIntent.putExtra("bulk_notification_target_screen", bulkNotificationTargetScreen);
        setIntent(execIntent);
    }

    /**
     * A null dialog, or one that is not added, is ignored. An IllegalStateException thrown while
     * dismissing is logged and not rethrown.
     */
    private void dismissDialog(DialogFragment dialogFragment) {
        try {
            if (dialogFragment != null && dialogFragment.isAdded()) {
                dialogFragment.dismissAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            Log.e("MSDict", "Unable to hide dialogFragment " + dialogFragment.toString() + " Error message: " + e.getMessage());
        }
    }

    /**
     * Swaps in an intent whose action matches no branch in onNewIntent or onResume, so an intent
     * that was already handled is not acted on again.
     */
    private void clearIntentAction() {
        final Intent intent = new Intent();
        intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(intent);
    }

    private void dismissPromoDialog() {
        dismissDialog(getPromoDialog());
    }

    private void dismissDefineDialog() {
        dismissDialog(getDefineDialog());
    }

    private void dismissOfferDialog() {
        dismissDialog(getOfferDialog());
    }

    /**
     * The switch is on only when no download is running, premium is available, a dictionary is
     * downloaded and the saved offline_switch preference is true; every other case turns it off.
     * The activity is attached as the listener first, so a state change made here runs
     * onCheckedChanged, which writes the preference again.
     */
    private void updateOfflineSwitch() {
        final Switch offlineSwitch = (Switch) ((RelativeLayout) findViewById(R.id.s1).findViewById(R.id.i2)).findViewById(R.id.o3);
        offlineSwitch.setOnCheckedChangeListener(this);
        final WordLookup lookup = WordLookup.getInstance(this);

        if (DownloadService.isRunning()) {
            offlineSwitch.setChecked(false);
        } else if (lookup.isPremiumAvailable(this) && hasNoDownloadedDictionary(this)) {
            offlineSwitch.setChecked(false);
        } else if (!lookup.isPremiumAvailable(this)) {
            offlineSwitch.setChecked(false);
        } else {
            offlineSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_switch", false));
        }
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to pass to the
     * input method manager.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The consent path is used only while WordLookup reports that it is updating. The consent
     * checks in this class, on create, destroy, ad refresh and popup timing, all read this.
     */
    private boolean shouldUseConsent() {
        return WordLookup.getInstance(this).isUpdating();
    }

    /**
     * True for the date viewer and the article pager. onResume passes the result to
     * ReadingStats.updateStats.
     */
    private boolean isBrowseScreen() {
        return (getCurrentFragment() instanceof DateViewerFragment) || (getCurrentFragment() instanceof ArticleFragment2);
    }

    /**
     * The two settings screens never get the banner, and the about screen gets it only on tablets.
     * Every other fragment, including a null one, allows ads.
     */
    private boolean canShowAds(Fragment fragment) {
        if ((fragment instanceof MainSettingsFragment) || (fragment instanceof TTTSettingsFragment)) {
            return false;
        } else if (fragment instanceof AboutDictionaryFragment) {
            return DisplayUtils.isTablet(this);
        }
        return true;
    }

    /**
     * Inflates the layout and assigns the toolbar, search view, drawer, FAB and banner fields, so
     * it must run before any code that uses them. onCreate calls it right after the return-to-app
     * cleanup.
     */
    private void initViews() {
        setContentView(R.layout.Z);
        toolbar = findViewById(R.id.C5);
        searchView = findViewById(R.id.c3);
        drawerLayout = findViewById(R.id.o0);
        drawerList = findViewById(R.id.t1);
        fab = findViewById(R.id.q0);
        adBanner = findViewById(R.id.k3);
        drawerList.setOnItemClickListener(this);

        // Opening the drawer, or sliding it, hides the keyboard. Opening it also resyncs which
        // drawer row is checked with the screen now shown.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.R1, R.string.Q1) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        setSupportActionBar(toolbar);
        // The toolbar shows no title of its own. setTitle puts title text into the subtitle view
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.F);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeDrawables.getStatusBarColor(this));
    }

    /**
     * Ready at once when the consent path is not used; otherwise ready only once the consent
     * manager's form is ready.
     */
    private boolean isConsentReady() {
        if (!shouldUseConsent()) {
            return true;
        }

        return consentManager.isFormReady();
    }

    /**
     * Slides the two language labels past each other to show the swap, then puts them back at
     * their recorded places with their texts exchanged.
     */
    private void animateLanguageSwitch() {
        final LinearLayout layout = findViewById(R.id.x1);
        layout.setVisibility(View.VISIBLE);
        final TextView leftLabel = layout.findViewById(R.id.r4);
        final TextView rightLabel = layout.findViewById(R.id.s4);
        // A right-label X of 0 means the labels' home positions have not been recorded yet. They
        // are captured once here and restored after every animation.
        if (rightViewX == 0.0f) {
            leftViewX = leftLabel.getX();
            leftViewY = leftLabel.getY();
            rightViewX = rightLabel.getX();
            rightViewY = rightLabel.getY();
        }
        // Each label moves to the other label's on-screen X over 500 ms. These screen coordinates
        // are assigned to the view's x property.
        int[] location1 = {0, 0}, location2 = {0, 0};
        leftLabel.getLocationOnScreen(location1);
        rightLabel.getLocationOnScreen(location2);
        float leftScreenX = location1[0];
        float rightScreenX = location2[0];
        ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(leftLabel, "x", rightScreenX);
        ObjectAnimator rightAnimator = ObjectAnimator.ofFloat(rightLabel, "x", leftScreenX);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(leftAnimator).with(rightAnimator);
        animSet.setDuration(500);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The labels snap back to their recorded places. If the activity is still resumed,
                // updateLanguageSwitcher rewrites their texts in the new order, so the swap
                // appears to stay.
                leftLabel.setX(leftViewX);
                rightLabel.setX(rightViewX);
                if (isActivityResumed()) {
                    updateLanguageSwitcher();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private float leftViewX, leftViewY, rightViewX, rightViewY;

    /**
     * Sources counted as promo entry points. In one-time mode they get OneTimePurchaseDialog
     * instead of PurchaseSource. A switch on a String calls hashCode, so a null source throws
     * NullPointerException here.
     */
    private boolean isPromoTrigger(String source) {
        switch (source) {
            case "Notification_Trial":
            case "Article_Popup":
            case "Notification_Personal":
            case "Notification_Bulk":
            case "On_Startup":
                return true;
        }

        return false;
    }

    /**
     * From an article, the home fragment replaces the article first. In every case the back stack
     * is then emptied.
     */
    private void goHome() {
        if (getCurrentFragment() instanceof ArticleFragment2) {
            showHomeFragment();
        }
        popAllBackStack();
    }

    /**
     * True when the dictionary list is null, is empty, or has no installed id. The loop returns
     * false at the first installed dictionary it finds.
     */
    public static boolean hasNoDownloadedDictionary(Context context) {
        WordLookup lookup = WordLookup.getInstance(context);
        DictionaryInfo[] dicts = lookup.getDictionaries();
        for (int i = 0; dicts != null && i < dicts.length; i++) {
            if (lookup.isInstalledDict(dicts[i].getId())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isOfflineAvailable(Context context) {
        return !hasNoDownloadedDictionary(context);
    }

    /**
     * Whether the main screen shows its offline banner, which carries the offline switch.
     */
    public static boolean isBannerVisible(Context context) {
        if (!(context instanceof MainActivity)) {
            return false;
        }
        View container = ((MainActivity) context).findViewById(R.id.s1);
        return container != null && container.findViewById(R.id.i2).getVisibility() == View.VISIBLE;
    }

    /**
     * A fragment that is found by tag but is not added, for example one already removed, counts as
     * absent.
     */
    private boolean isFragmentAdded(String tag) {
        Fragment f = findFragmentByTag(tag);
        return f != null && f.isAdded();
    }

    /**
     * Starts the update service at most once per activity instance, and only when a dictionary is
     * downloaded and the device is online.
     */
    private void startUpdateService() {
        if (!updateChecked && DeviceUtils.isOnline(this) && !hasNoDownloadedDictionary(this)) {
            // Uses the UPDATE action; downloadDictionary starts the same service with the START
            // action instead.
            Intent intent = new Intent("com.fenlerel.msdict.UPDATE", null, this, DownloadService.class);
            startService(intent);
            updateChecked = true;
        }
    }

    private boolean isOfferShown() {
        return isFragmentAdded(AppPromoFragment.TAG);
    }

    /**
     * Gets the results list from the field or from the container, or else builds a fresh adapter
     * on the main dictionary, and collects the entries around searchTerm. If the chosen entry is
     * already in reading history, the word counter opens and false is returned; otherwise the
     * article pager is shown, or deferred for the permission request, and true is returned.
     */
    private boolean openArticle(Fragment current, String searchTerm) {
        if (searchFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.k0);
            if (fragment instanceof SearchResultsFragment2) {
                searchFragment = (SearchResultsFragment2) fragment;
            }
        }
        SearchResultsAdapter adapter;
        if (searchFragment != null) {
            adapter = (SearchResultsAdapter) searchFragment.getAdapterOrNull();
        } else {
            adapter = new SearchResultsAdapter();
            adapter.setWordList(MSDictApp.getMainDictId(this));
        }
        ArrayList<String> strings = new ArrayList<>();
        int pos = collectNeighbors(adapter, searchTerm, strings);
        // The term is not among its neighbours, so the pager gets just that one term at position
        // 0.
        if (pos == -1) {
            strings.clear();
            strings.add(searchTerm);
            pos = 0;
        }
        if (ReadingStats.isInHistory(this, strings.get(pos))) {
            showWordCounter(strings.get(pos));
            return false;
        } else {
            showFragmentDeferred(ArticleFragment2.newInstanceFromFragment(
                    current,
                    strings,
                    pos
            ));
        }
        return true;
    }

    /**
     * Checks every tag under which showGoPremium, onSubscriptionDismissed and onPlanSelected add
     * purchase dialogs. OneTimePurchaseDialog is added under PurchaseSource.TAG, so it is covered
     * as well. The app offer and remove-ads dialogs are not part of this check.
     */
    private boolean isAnyPromoShown() {
        return isFragmentAdded(PurchaseSource.TAG) ||
                isFragmentAdded(BuyFragment.TAG) ||
                isFragmentAdded(SubscriptionPlansDialog.logTag) ||
                isFragmentAdded(SubscriptionOfferDialog.logTag) ||
                isFragmentAdded(PlanSelectionDialog.logTag) ||
                isFragmentAdded(YearlySubscriptionDialog.logTag) ||
                isFragmentAdded(ExtraSubscriptionDialog.TAG) ||
                isFragmentAdded(UpsellDialog.TAG);
    }

    /**
     * Each dictionary whose id starts the query and which the user may not open triggers the
     * premium offer. For example, "en?q=x" matches an inaccessible dictionary with id "en". The
     * result tells the caller to stop opening the link.
     */
    private boolean showPurchaseIfNeeded(String q, String source) {
        WordLookup lookup = WordLookup.getInstance(this);
        DictionaryInfo[] dictionaries = lookup.getDictionaries();
        boolean showed = false;
        for (DictionaryInfo item : dictionaries) {
            if (q.startsWith(item.getId()) && !lookup.isDictAccessible(this, item)) {
                showGoPremium(source);
                showed = true;
            }
        }
        return showed;
    }

    private boolean isUpgradeDialogShown() {
        return isFragmentAdded(RemoveAdsFragment.TAG);
    }

    /**
     * Marks the popup as shown for this session and shows the license text. Accepting stores
     * show_license_agreement as false with a synchronous commit. Declining, or cancelling with
     * back, ends the process.
     */
    private void showLicenseAgreement() {
        PopupAds.shownThisSession = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.I0);
        builder.setMessage(PopupAds.licenseText);
        builder.setPositiveButton(R.string.n, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // checkOnboarding returns false in every case, so this branch always refreshes the
                // ads, after starting the main flow if dictionaries exist.
                if (!checkOnboarding(WordLookup.getInstance(MainActivity.this))) {
                    MainActivity.this.updateAds();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.q, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * A "//bookmarks/" link opens the favorites screen at the path parsed from that link. Any
     * other link returns false so that the caller keeps looking.
     */
    private boolean openBookmarks(String newUrl) {
        if (newUrl != null && newUrl.startsWith("//bookmarks/")) {
            replaceFragment(FavoritesFragment.newInstance(FavoritesFragment.parsePath(newUrl)));
            return true;
        }

        return false;
    }

    /**
     * Yearly counts as a trial start and monthly as a subscription without trial; other sku types
     * log nothing. The first-go-premium event is added only when firstGoPremium, set by the latest
     * showPremiumDialog, was true.
     */
    private void trackSubscription(SkuType sku) {
        if (sku == SkuType.SubYearly) {
            PromoAnalytics.logEvent(this, "start_trial");
            if (firstGoPremium) {
                PromoAnalytics.logFirstGoPremium(this, PromoAnalytics.FirstGoPremiumParam.START_TRIAL);
            }
        } else if (sku == SkuType.SubMonthly) {
            PromoAnalytics.logEvent(this, "subscribe_monthly_notrial");
            if (firstGoPremium) {
                PromoAnalytics.logFirstGoPremium(this, PromoAnalytics.FirstGoPremiumParam.SUBSCRIBE_MONTHLY);
            }
        }
    }

    /**
     * A payload that decodes to a type 1 link with flags 0 opens the topics list for the URL.
     * Anything else returns false so that the caller falls through to the next handler.
     */
    private boolean openSpecialLink(String newUrl, AudioRequest audio) {
        if (audio.getPayload() != null) {
            DictUrl dictUrl = DictUrl.fromPayload(audio.getPayload());
            if (dictUrl != null && dictUrl.getType() == 1 && dictUrl.getFlags() == 0) {
                replaceFragment(SearchResultsFragment.newInstance(newUrl));
                return true;
            }
        }

        return false;
    }

    /**
     * Pops one entry at a time, synchronously, until the stack is empty. An IllegalStateException,
     * such as the one thrown after the state is saved, ends the loop and is ignored.
     */
    private void popAllBackStack() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            while (manager.getBackStackEntryCount() > 0) {
                manager.popBackStackImmediate();
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Recursive binary search over adapter rows start..end on the idx number in each row, so rows
     * must be sorted by ascending idx. Example with idx values 3, 7, 12: id 7 matches at mid 1 and
     * returns 1, while id 5 narrows to row 0, then to an empty range, and returns -1. Rows without
     * idx read as -1.
     */
    private int binarySearchId(int id, SearchResultsAdapter adapter, int start, int end) {
        if (start <= end) {
            int mid = (start + end) / 2;
            final String item = (String) adapter.getItem(mid);
            int itemIndex = parseIndex(item);
            if (id < itemIndex) {
                return binarySearchId(id, adapter, start, mid - 1);
            } else if (id > itemIndex) {
                return binarySearchId(id, adapter, mid + 1, end);
            }
            return mid;
        }
        return -1;
    }

    /**
     * Shows the active offer, if there is one, and marks it accepted straight away. The dialog
     * itself is added later from a posted runnable.
     */
    private void showOfferApp() {
        String offer = OfferManager.findActiveOffer(this);
        if (offer != null) {
            showOfferDialog(offer);
            OfferManager.getInstance().setAcceptedOffer(offer, true, this);
        }
    }

    /**
     * None is ignored. A data component whose popup is ready shows it itself; otherwise
     * performAction handles it with the source On_Startup.
     */
    private void handleAdAction(PopupAds.PopupType action) {
        if (action != PopupAds.PopupType.None) {
            if (MSDictApp.getDataComponent(this).isPopupReady()) {
                MSDictApp.getDataComponent(this).showPopup(action, this);
            } else {
                performAction(action, "On_Startup");
            }
        }
    }

    /**
     * Checks the drawer row whose item id matches and tells the adapter its index. An id of -1
     * unchecks the current row, and an id found in no row leaves the selection as it is.
     */
    private void updateSelectionIndex(int id) {
        if (drawerList != null) {
            if (id != -1) {
                for (int i = 0; i < drawerList.getCount(); i++) {
                    ListItem item = (ListItem) (drawerList.getItemAtPosition(i));
                    if (item.getId() == id) {
                        drawerList.setItemChecked(i, true);
                        ((DrawerAdapter) drawerList.getAdapter()).setSelectedIndex(i);
                        return;
                    }
                }
            } else {
                int position = drawerList.getCheckedItemPosition();
                drawerList.setItemChecked(position, false);
            }
        }
    }

    /**
     * Shows the rate dialog only when the feature flag enables dialogs, and returns whether it was
     * shown.
     */
    private boolean startRateIfAllowed() {
        if (FeatureFlags.isDialogsEnabled()) {
            final FragmentManager fm = getSupportFragmentManager();
            final DialogFragment dialog = new RateDialog();
            dialog.show(fm, "Rate Dialog Fragment");
            return true;
        }
        return false;
    }

    /**
     * When pos has no word, probes pos+1, pos-1, pos+2, pos-2 and so on, within min..max, and
     * returns the first word found, or null. Example in range 0..9 with a word only at row 3 and
     * pos 5: it tries 6, 4, 7 and then 3, and returns the word at 3.
     */
    private String findNearestEntry(SearchResultsAdapter.WordSource wordSource, int min, int max, int pos, boolean undiacrise) {
        String word = wordSource.getWordText(pos, undiacrise);
        // Step outwards from pos until a word is found or both bounds are reached
        int above = pos;
        int below = pos;
        while (word == null && (above < max || below > min)) {
            String matched;

            if (above < max) {
                above++;
                matched = wordSource.getWordText(above, undiacrise);
                if (matched != null) {
                    return matched;
                }
            }

            if (below > min) {
                below--;
                matched = wordSource.getWordText(below, undiacrise);
                if (matched != null) {
                    return matched;
                }
            }
        }
        return word;
    }

    private void showFragment(ArticleFragment2 f) {
        pushFragment(f);
    }

    /**
     * When the permission helper accepts the runnable, the article appears later from its
     * callback; otherwise it appears now.
     */
    private void showFragmentDeferred(final ArticleFragment2 f) {
        if (notificationPermission.requestIfNeeded(this, new Runnable() {
            @Override
            public void run() {
                showFragment(f);
            }
        })) {
            return;
        }
        showFragment(f);
    }

    /**
     * Opens the store page for this package. Any exception from startActivity is printed and the
     * method returns false.
     */
    private boolean openPlayStore() {
        boolean isOpened = false;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
            isOpened = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return isOpened;
        }
    }

    /**
     * The fragment in container k0, which the screen swaps and back stack pushes in this class
     * replace.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.k0);
    }

    /**
     * Replaces the content with an empty results list, keeps that list in searchFragment, and
     * pushes it on the back stack.
     */
    private void openDictionaryScreen() {
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        searchFragment = SearchResultsFragment2.newInstance("", 0);
        replaceFragmentInTransaction(ft, R.id.k0, searchFragment);
        ft.addToBackStack(SearchResultsFragment2.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    private Fragment findFragmentByTag(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            return manager.findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * A fresh favorites screen replaces the content and is stacked under the name "Favorites". It
     * uses a plain commit, which throws IllegalStateException if called after the state is saved.
     */
    private void openFavorites(Fragment current) {
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        replaceFragmentInTransaction(ft, R.id.k0, favoritesFragment);
        ft.addToBackStack("Favorites");
        ft.commit();
    }

    private LookupHelpDialog getDefineDialog() {
        Fragment fragment = findFragmentByTag(LookupHelpDialog.TAG);
        return (LookupHelpDialog) fragment;
    }

    /**
     * Whether the latest premium dialog was the user's first. trackSubscription reads it when a
     * purchase arrives.
     */
    private boolean firstGoPremium;

    /**
     * Reads the is_first_go_premium preference and then clears it, so only the first display logs
     * the DISPLAY event. The dialog is then added under tag, with its source in the "comes-from"
     * argument; this replaces any arguments the fragment had.
     */
    private void showPremiumDialog(Fragment fragment, String tag, String location) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        firstGoPremium = prefs.getBoolean("is_first_go_premium", true);
        if (firstGoPremium) {
            PromoAnalytics.logFirstGoPremium(this, PromoAnalytics.FirstGoPremiumParam.DISPLAY);
            prefs.edit().putBoolean("is_first_go_premium", false).apply();
        }
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("comes-from", location);
        fragment.setArguments(bundle);
        ft.add(fragment, tag);
        ft.commitAllowingStateLoss();
    }

    private AppPromoFragment getOfferDialog() {
        final Fragment fragment = findFragmentByTag(AppPromoFragment.TAG);
        return (AppPromoFragment) fragment;
    }

    private RemoveAdsFragment getUpgradeDialog() {
        final Fragment fragment = findFragmentByTag(RemoveAdsFragment.TAG);
        return (RemoveAdsFragment) fragment;
    }

    /**
     * Recursive binary search for key over rows min..max, comparing key case-insensitively with
     * the URL-encoded word, so key is matched in that encoded form. An empty middle row is
     * replaced by the nearest word from findNearestEntry, but a match still returns mid. Example:
     * key "cat" against the middle word "dog" compares lower, so the search goes on in min..mid-1.
     */
    private int binarySearchWord(String key, SearchResultsAdapter.WordSource wordSource, int min, int max, boolean diacriticsInSearch) {
        if (key != null && wordSource != null && min <= max) {
            final int mid = (min + max) / 2;
            String word = wordSource.getWord(mid);

            if (word == null) {
                word = findNearestEntry(wordSource, min, max, mid, diacriticsInSearch);
            }

            if (word != null) {
                final int compare = key.compareToIgnoreCase(Uri.encode(word));
                if (compare < 0) {
                    return binarySearchWord(key, wordSource, min, mid - 1, diacriticsInSearch);
                } else if (compare > 0) {
                    return binarySearchWord(key, wordSource, mid + 1, max, diacriticsInSearch);
                } else {
                    return mid;
                }
            } else {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Replaces the content with the home screen without adding a back stack entry.
     */
    private void showHomeFragment() {
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        Fragment homeFragment = new HomeFragment();
        replaceFragmentInTransaction(ft, R.id.k0, homeFragment);
        ft.commit();
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Returns the first purchase dialog found, checking the same tags as isAnyPromoShown in the
     * same order. A fragment under those tags that is not a DialogFragment gives null.
     */
    private DialogFragment getPromoDialog() {
        Fragment f = findFragmentByTag(PurchaseSource.TAG);
        if (f == null) {
            f = findFragmentByTag(BuyFragment.TAG);
        }
        if (f == null) {
            f = findFragmentByTag(SubscriptionPlansDialog.logTag);
        }
        if (f == null) {
            f = findFragmentByTag(SubscriptionOfferDialog.logTag);
        }
        if (f == null) {
            f = findFragmentByTag(PlanSelectionDialog.logTag);
        }
        if (f == null) {
            f = findFragmentByTag(YearlySubscriptionDialog.logTag);
        }
        if (f == null) {
            f = findFragmentByTag(ExtraSubscriptionDialog.TAG);
        }
        if (f == null) {
            f = findFragmentByTag(UpsellDialog.TAG);
        }
        if (f instanceof DialogFragment) {
            return (DialogFragment) f;
        }
        return null;
    }

    /**
     * Sets up the search view and language switcher first. It then replays the stored intent
     * through onNewIntent only if that intent still needs handling.
     */
    private void handlePendingIntent() {
        startMainFlow();
        if (needsIntentHandling) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Acts only while no dictionaries are loaded. A pending search intent puts its query in the
     * search view and submits it. Offline while a dictionary is downloaded, it also shows the
     * network problem dialog.
     */
    private void handleSearchAction() {
        final WordLookup lookup = WordLookup.getInstance(this);
        if (!lookup.hasDictionaries()) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    String query = intent.getStringExtra("query");
                    searchView.setQuery(query, true);
                    if (!DeviceUtils.isOnline(this) && !hasNoDownloadedDictionary(this)) {
                        DialogUtils.showNetworkProblem(this, null);
                    }
                }
            }
        }
    }

    /**
     * Walks the view tree depth first. It detaches background drawables, clears image bitmaps and
     * then removes the children of each group. AdapterView does not support removeAllViews, so
     * adapter views keep their children.
     */
    private void releaseViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViewTree(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /**
     * The receiver is built once and then reused. It is registered for three actions on every
     * resume, and onPause unregisters it for all of them, so it listens only while the activity is
     * resumed.
     */
    private void registerReceivers() {
        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    switch (action) {
                        // A download finished: tell the user, turn the offline_switch preference
                        // on, and resync the switch to that state.
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            MainActivity.this.showDatabaseDownloaded();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("offline_switch", true);
                            editor.commit();
                            MainActivity.this.updateOfflineSwitch();
                            break;
                        case "com.fenlerel.msdict.intent.action.DB_SIZE": {
                            // The size comes from the extra-db-size extra, and is 0 when that
                            // extra is missing.
                            long dbSize = intent.getLongExtra("extra-db-size", 0);
                            DatabaseHelper.onDatabaseSize(MainActivity.this, MainActivity.this.getCurrentFragment(), dbSize);
                            break;
                        }
                        case "com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE":
                            // If the user accepts the update prompt, its runnable starts the
                            // dictionary download.
                            DatabaseHelper.showUpdatePrompt(MainActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.downloadDictionary();
                                }
                            });
                            break;
                    }
                }
            };
        }

        final IntentFilter dataIntent = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        final IntentFilter sizeIntent = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        final IntentFilter updateIntent = new IntentFilter("com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, dataIntent);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, sizeIntent);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateIntent);
    }

    private void unregisterReceivers() {
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Without consent gating, the ads refresh at once. With gating, they refresh only when the
     * consent manager allows ad requests.
     */
    private void updateAds() {
        if (!shouldUseConsent() || consentManager.canRequestAds()) {
            refreshBannerAndState();
        }
    }

    /**
     * Loads the banner when ads are enabled and the screen allows them, but skips reloading when
     * the banner is already resumed on the configured ad unit; otherwise it pauses and hides the
     * banner. It then lets the fragment and the results list react. List ads also need a
     * non-tablet screen and an active database. Finally it loads the interstitial.
     */
    private void refreshBannerAndState() {
        Fragment fragment = getCurrentFragment();
        if (adBanner != null) {
            if (ExperimentConfig.areAdsEnabled(this) && canShowAds(fragment)) {
                if (!adBanner.isResumed() || !adBanner.matchesAdTypes(FeatureFlags.getBannerAdUnit())) {
                    adBanner.setListener(this);
                    adBanner.loadAds(this, FeatureFlags.getBannerAdUnit());
                    adBanner.setVisibility(View.VISIBLE);
                }
            } else {
                adBanner.setListener(null);
                adBanner.pause();
                adBanner.setVisibility(View.GONE);
            }
        }
        if (fragment instanceof AdsAwareFragment) {
            ((AdsAwareFragment) fragment).onAdsChanged();
        }
        SearchResultsAdapter.adsEnabled = ExperimentConfig.areAdsEnabled(this) && !DisplayUtils.isTablet(this);
        if (WordLookup.getInstance(this).getActiveDatabase() != null) {
            if (fragment instanceof SearchResultsFragment2) {
                ((SearchResultsFragment2) fragment).refreshAds();
            }
        } else {
            SearchResultsAdapter.adsEnabled = false;
        }
        loadInterstitialAd();
    }

    /**
     * Handles the update callback. It refreshes the options menu and the current fragment, replays
     * a pending intent when resumed, and picks the license popup, running it if consent is ready.
     * It then signals the pending callback, refreshes the ads, and may start the update service.
     */
    @Override
    public void onUpdate() {
        super.onUpdate();
        invalidateOptionsMenu();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.k0);
        if (current instanceof MSDictApp.UpdateListener) {
            final MSDictApp.UpdateListener updateListener = (MSDictApp.UpdateListener) current;
            updateListener.onUpdate();
        }
        if (isActivityResumed()) {
            handlePendingIntent();
        }

        if (!isFinishing()) {
            // The license popup choice overwrites any popup stored earlier, so when consent
            // finishes only the latest choice is shown.
            PopupAds.PopupType action = PopupAds.requestLicensePopup(this, getIntent().getAction());
            startupAction.setAction(action);

            if (isConsentReady()) {
                startupAction.run();
            }
        }

        if (pendingCallback != null) {
            pendingCallback.onComplete();
        }

        updateAds();
        startUpdateService();
    }

    public ImageView getLogoView() {
        return findViewById(R.id.f1);
    }

    public ImageView getHeaderImage() {
        return getLogoView();
    }

    /**
     * Removes the current container fragment and replaces it with the new one, tagged if a tag is
     * given; the caller commits the transaction. updateDrawerSelection runs before that commit, so
     * it still sees the old fragment.
     */
    public void replaceContent(FragmentTransaction ft, int id,
                               Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment current = manager.findFragmentById(id);
        if (current != null) {
            ft.remove(current);
        }

        if (tag == null) {
            ft.replace(id, fragment);
        } else {
            ft.replace(id, fragment, tag);
        }

        updateDrawerSelection();
    }

    /**
     * If the permission helper takes the request, the word of the day opens from its callback;
     * otherwise it opens at once.
     */
    public void openWordOfDay(final long time) {
        if (!notificationPermission.requestIfNeeded(this, new Runnable() {
            @Override
            public void run() {
                showWordOfDay(time);
            }
        })) {
            showWordOfDay(time);
        }
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * The article's title becomes the pending search text, as from onSearchText.
     */
    @Override
    public void onArticleTitleChanged(String title, String url, boolean isShown) {
        onSearchText(title, url, isShown);
    }

    /**
     * Resets the lookup state, clears and saves the recent documents, and marks the dictionary
     * tree dirty and saves it. It then recreates the activity.
     */
    public void resetApp() {
        WordLookup.reset(this);

        RecentDocuments recents = RecentDocuments.getInstance(this);
        recents.clear();
        recents.save(this);

        DictionaryManager.getRootNode(this).markDirty();
        DictionaryManager.saveTree(this);

        restartActivity();
    }

    @Override
    public void onKeyEntered(String key) {
        // Only keys that LicenseStore accepts are registered; any other key is ignored without a
        // message.
        if (LicenseStore.isValidKey(key)) {
            new LicenseRegistrar(this).register(key);
        }
    }

    /**
     * Does nothing while the app offer or any purchase dialog is up. Otherwise it closes any
     * purchase dialog and, on a later message, checks again, since a dialog may have been added in
     * between. It then picks the dialog from the in-app type and, for subscriptions, from the
     * device tier.
     */
    public void showGoPremium(final String comesFrom) {
        if (!isOfferShown() && !isAnyPromoShown()) {
            dismissPromoDialog();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // isDestroyed keeps a fragment from being added after the activity is gone.
                    if (!MainActivity.this.isOfferShown() && !MainActivity.this.isAnyPromoShown() && !MainActivity.this.isDestroyed()) {
                        String plan = FeatureFlags.getInAppType(MainActivity.this);
                        switch (plan) {
                            case "subscription":
                                // Tiers one to six each map to one subscription dialog; any other
                                // tier shows nothing.
                                switch (DeviceHelper.getDeviceTier(MainActivity.this)) {
                                    case one:
                                        showPremiumDialog(new BuyFragment(), BuyFragment.TAG, comesFrom);
                                        break;
                                    case two:
                                        showPremiumDialog(new SubscriptionPlansDialog(), SubscriptionPlansDialog.logTag, comesFrom);
                                        break;
                                    case three:
                                        showPremiumDialog(new SubscriptionOfferDialog(), SubscriptionOfferDialog.logTag, comesFrom);
                                        break;
                                    case four:
                                        showPremiumDialog(new PlanSelectionDialog(), PlanSelectionDialog.logTag, comesFrom);
                                        break;
                                    case five:
                                        showPremiumDialog(new YearlySubscriptionDialog(), YearlySubscriptionDialog.logTag, comesFrom);
                                        break;
                                    case six:
                                        showPremiumDialog(new UpsellDialog(), UpsellDialog.TAG, comesFrom);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case "not-initialized":
                                showPremiumDialog(new PurchaseSource(), PurchaseSource.TAG, comesFrom);
                                break;
                            case "one-time":
                                // In one-time mode, promo sources get OneTimePurchaseDialog under
                                // the PurchaseSource tag, so the promo checks still find it.
                                if (MainActivity.this.isPromoTrigger(comesFrom)) {
                                    showPremiumDialog(new OneTimePurchaseDialog(), PurchaseSource.TAG, comesFrom);
                                } else {
                                    showPremiumDialog(new PurchaseSource(), PurchaseSource.TAG, comesFrom);
                                }
                                break;
                            // An unknown in-app type is logged and falls back to PurchaseSource.
                            default:
                                Log.e("MSDict:", "Unknown inapp type: " + plan);
                                showPremiumDialog(new PurchaseSource(), PurchaseSource.TAG, comesFrom);
                        }
                    }
                }
            });
        }
    }

    /**
     * For a search intent, the back stack is emptied and the search view set up again first. The
     * query is then placed without submitting, and the view takes focus.
     */
    public void searchFor(String query, boolean isFromSearchIntent) {
        if (isFromSearchIntent) {
            popAllBackStack();
            showSearchView();
        }

        getSearchView().setQuery(query, false);
        getSearchView().requestFocus();
    }

    public void clearSearchQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    public void setPendingCallback(WordLookup.Callback pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    public void setDrawerIndicator(boolean enable) {
        drawerToggle.setDrawerIndicatorEnabled(enable);
    }

    /**
     * Changes only the right margin of the toolbar child's layout params, which must be
     * Toolbar.LayoutParams.
     */
    public void setToolbarRightMargin(int px) {
        final LinearLayout layout = findViewById(R.id.F1);
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) layout.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, px, params.bottomMargin);
    }

    /**
     * With two or more dictionaries, the switcher shows the first two, with the current main
     * dictionary on the left as getLanguageIndex reports it. With fewer, the switcher is hidden.
     * Only dictionaries 0 and 1 are ever used.
     */
    public void updateLanguageSwitcher() {
        final LinearLayout layout = findViewById(R.id.x1);
        final DictionaryInfo[] dictionaries = WordLookup.getInstance(this).getDictionaries();

        if (dictionaries.length > 1) {
            layout.setVisibility(View.VISIBLE);
            final TextView leftLabel = layout.findViewById(R.id.r4);
            final TextView rightLabel = layout.findViewById(R.id.s4);
            if (getLanguageIndex() == 0) {
                leftLabel.setText(dictionaries[0].label);
                rightLabel.setText(dictionaries[1].label);
            } else {
                leftLabel.setText(dictionaries[1].label);
                rightLabel.setText(dictionaries[0].label);
            }

            final ImageButton swapButton = layout.findViewById(R.id.F);
            swapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects the other of the two dictionaries. If it needs premium, the offer
                    // opens and nothing changes. Otherwise the choice is saved as LastOpenDict,
                    // the search language is set, the labels are animated, and an open results
                    // list is queried again for the new dictionary.
                    final int languageIndex = getLanguageIndex() == 1 ? 0 : 1;
                    DictionaryInfo selected = WordLookup.getInstance(MainActivity.this).getDictionaries()[languageIndex];
                    String oldDB = selected.getId();
                    if (!showPurchaseIfNeeded(oldDB, "Lang_Switch")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LastOpenDict", oldDB);
                        editor.apply();

                        searchLanguage = selected.getLanguage();
                        setSearchLanguage(searchLanguage);
                        animateLanguageSwitch();

                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.k0);
                        if (fragment instanceof SearchResultsFragment2) {
                            ((SearchResultsFragment2) fragment).submitQuery(oldDB);
                        }
                    }
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public void hideOfflineBanner() {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.s1).findViewById(R.id.i2);
        relativeLayout.setVisibility(View.GONE);
    }

    protected void showSearchView() {
        setupSearchView(searchView);
    }

    /**
     * Disables the scope bar and forgets the results list. With an empty back stack, only the
     * drawer and tablet state are refreshed; otherwise the stack is popped, inclusively, by the
     * name msdict_search_fragment.
     */
    void closeSearchFragment() {
        if (searchFragment == null) {
            return;
        }
        searchFragment.setScopeBarEnabled(false);
        searchFragment = null;
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            refreshAfterBackStack();
        } else {
            fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Makes the view visible, binds this activity, and sets the hint and the language, which
     * defaults to the first dictionary's language. It then installs the close, text and camera
     * listeners. onStart calls it on every start, restoring the text listener that onStop removed.
     */
    protected void setupSearchView(SearchView searchView) {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setSearchActivity(this);
            searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            searchView.setQueryHint(getString(R.string.G1));

            if (searchLanguage == null) {
                WordLookup lookup = WordLookup.getInstance(this);
                DictionaryInfo[] dicts = lookup.getDictionaries();
                if (dicts != null && dicts.length > 0) {
                    searchLanguage = dicts[0].getLanguage();
                }
            }

            searchView.setLanguage(searchLanguage);
            searchView.setOnCloseListener(new SearchView.CloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.QueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Offline while a dictionary is downloaded, a submit shows the no-internet
                    // popup and is reported as not handled.
                    if (!DeviceUtils.isOnline(MainActivity.this) && !hasNoDownloadedDictionary(MainActivity.this)) {
                        performAction(PopupAds.PopupType.NoInternetConnection, null);
                        return false;
                    }
                    // After the results are shown, the typed text is also opened as an article:
                    // the adapter's search text S becomes S?Q, where Q is the QueryBuilder output
                    // for mode 2 and the typed query.
                    search(query);

                    if (searchFragment != null) {
                        SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getResultsAdapter();
                        if (adapter != null) {
                            final String fullQuery = adapter.getSearchText();
                            if (fullQuery != null) {
                                QueryBuilder builder = new QueryBuilder();
                                builder.setMode((byte) 2);
                                builder.setQuery(query);
                                String searchTerm = fullQuery + "?" + builder.toString();
                                MainActivity.this.onShowFragment(null, searchTerm);
                                return true;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // The inner check repeats the downloaded-dictionary test and adds a non-empty
                    // query, so typing raises the popup but clearing the text does not.
                    if (!DeviceUtils.isOnline(MainActivity.this) && !hasNoDownloadedDictionary(MainActivity.this)) {
                        if (!TextUtils.isEmpty(query) && !hasNoDownloadedDictionary(MainActivity.this)) {
                            PopupAds.PopupType action = PopupAds.getNoInternetPopup(MainActivity.this, true);
                            performAction(action, null);
                        }
                    } else {
                        Fragment current = getSupportFragmentManager().findFragmentById(R.id.k0);
                        boolean inSearchFragment = current instanceof SearchResultsFragment2;
                        // On home, typing switches to search, but an empty query does not. On the
                        // results screen, even empty text searches. lastQuery makes a repeated
                        // identical text change do nothing.
                        boolean refreshHomeFragment = query.length() > 0 && current instanceof HomeFragment;
                        boolean sameQuery = TextUtils.equals(lastQuery, query);
                        lastQuery = query;
                        if ((inSearchFragment || refreshHomeFragment) && !sameQuery) {
                            search(query);
                            pendingSearchQuery = query;
                            return true;
                        }
                    }

                    return false;
                }
            });

            // The OCR screen receives the screen width in the "width" extra.
            searchView.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point displaySize = DisplayUtils.getScreenSize(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    intent.putExtra("width", displaySize.x);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Fills neighbors with the type-0 rows in a window of up to 35 rows either side of item's row, so
     * at most 71 entries. Returns item's position inside that list, or -1 if it is not among them.
     * If item's idx is not found, pos is -1 and the window becomes rows 0..34. When several rows
     * equal item, the last one wins.
     */
    public int collectNeighbors(SearchResultsAdapter adapter, String item, ArrayList<String> neighbors) {
        int index = -1;
        if (adapter != null && item != null) {
            int itemId = parseIndex(item);

            // binarySearchId searches only the base rows, while the window below is clipped to all
            // rows through getCount.
            int pos = binarySearchId(itemId, adapter, 0, adapter.getBaseCount() - 1);
            int startIdx = Math.max(0, pos - 35);
            int endIdx = Math.min(adapter.getCount() - 1, pos + 35);
            for (int i = startIdx; i <= endIdx; i++) {
                // Only view type 0 rows are article entries. Other row types fall inside the row
                // range but are not collected.
                if (adapter.getItemViewType(i) == 0) {
                    String dest = (String) adapter.getItem(i);
                    neighbors.add(dest);
                    if (dest.equals(item)) {
                        index = neighbors.size() - 1;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Removes any earlier caching dialog in the same transaction, then adds the new one unless the
     * activity is finishing. The dismiss listener, if any, is set before the dialog is added, and
     * a commit error is ignored.
     */
    public void showCacheIndexDialog(DialogInterface.OnDismissListener dismissListener) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(CachingDialog.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }

        cacheIndexDialog = new CachingDialog();
        if (dismissListener != null) {
            cacheIndexDialog.setOnDismissListener(dismissListener);
        }

        if (!isFinishing()) {
            try {
                ft.add(cacheIndexDialog, CachingDialog.class.getCanonicalName());
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Compares the banner's on-screen rectangle with rect, which must be in screen coordinates. On
     * overlap, visibleRect is left holding the overlapping area.
     */
    public boolean isBannerIntersecting(Rect rect) {
        if (adBanner == null) {
            return false;
        }

        adBanner.getGlobalVisibleRect(visibleRect);
        return visibleRect.intersect(rect);
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Skips when a purchase dialog is up. Otherwise it closes any app offer dialog and adds a
     * fresh one on a later message, checking again then. The analytics event is logged at call
     * time, even if the posted step later finds a purchase dialog and adds nothing.
     */
    public void showOfferDialog(final String source) {
        if (!isAnyPromoShown()) {
            dismissOfferDialog();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAnyPromoShown()) {
                        FragmentManager manager = getSupportFragmentManager();
                        final FragmentTransaction ft = manager.beginTransaction();
                        DialogFragment dialog = AppPromoFragment.create(source);
                        ft.add(dialog, AppPromoFragment.TAG);
                        ft.commitAllowingStateLoss();
                    }
                }
            });
            PromoAnalytics.logEvent(this, "Offer_App_" + source);
        }
    }

    /**
     * Always returns true. Opened from an article, it marks the download prompt as shown.
     * Accepting starts the download and refreshes the settings screen if that screen is current;
     * the suppress checkbox is read when the dialog closes.
     */
    public boolean showDownloadDialog() {
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof ArticleFragment2) {
            PopupAds.downloadShown = true;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    downloadDictionary();

                    final Fragment fragment = getCurrentFragment();
                    if (fragment instanceof MainSettingsFragment) {
                        ((MainSettingsFragment) fragment).setupDownloadData();
                    }
                }
            }
        };

        final Context context = MSDictApp.asContext(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.a2);
        View view = View.inflate(context, R.layout.y, null);
        builder.setView(view);

        builder.setNegativeButton(R.string.r, listener);
        builder.setPositiveButton(R.string.s, listener);

        downloadDialog = builder.create();
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (downloadDialog == null) {
                    return;
                }

                // The checkbox is read on every kind of dismissal, including back and cancel, so
                // ticking it and leaving the dialog still suppresses later prompts.
                final CheckBox suppressCheck = downloadDialog.findViewById(R.id.a0);
                if (suppressCheck.isChecked()) {
                    PopupAds.setSuppressDownloadPrompt(MainActivity.this, true);
                }
                downloadDialog = null;
            }
        });

        downloadDialog.show();

        return true;
    }

    /**
     * Acts only when the dictionary manager asks for the remap dialog. It uses the same
     * remove-then-add pattern as showCacheIndexDialog, with commit errors ignored.
     */
    public void showCacheDialog() {
        if (DictionaryManager.shouldShowRemapDialog(this)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(RemapDialog.class.getCanonicalName());
            if (prev != null) {
                ft.remove(prev);
            }

            infoDialog = new RemapDialog();
            if (!isFinishing()) {
                try {
                    ft.add(infoDialog, RemapDialog.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * cancel also dismisses the dialog, which runs the dismiss listener; that listener saves the
     * checkbox state and clears the field.
     */
    public void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.cancel();
        }
    }

    public boolean showFeedbackDialog() {
        if (FeatureFlags.isDialogsEnabled()) {
            final FragmentManager fm = getSupportFragmentManager();
            final DialogFragment dialog = new RateDialogFragment();
            dialog.show(fm, "Feedback Dialog Fragment");
            return true;
        }
        return false;
    }

    public void showDatabaseDownloaded() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.U0);
        builder.setMessage(R.string.T0);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Created on first use by loadInterstitialAd; stopInterstitial destroys it during onDestroy.
     */
    private SmartInterstitial interstitialAd;

    /**
     * Shows no ad when ads are removed or no interstitial was created. After an ad is shown, the
     * TTT prompt appears, and onDismissed hides it again.
     */
    public boolean showInterstitial() {
        boolean shown = false;
        if (!FeatureFlags.isAdsRemoved() && interstitialAd != null) {
            shown = interstitialAd.show(this);
        }
        if (shown) {
            TttPrompt.showPrompt(this);
        }
        return shown;
    }

    /**
     * Base-class hook that closes whichever purchase dialog getPromoDialog finds.
     */
    @Override
    protected void onDialogsDismissed() {
        dismissPromoDialog();
    }

    @Override
    protected void onOfferDismissed() {
        dismissDialog(getUpgradeDialog());
    }

    public void showLookup() {
        searchWord(null);
    }

    /**
     * A required code cannot be cancelled.
     */
    public void showRedeemCode(boolean required) {
        RedeemDialog dialog = new RedeemDialog();
        dialog.setCancelable(!required);
        dialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

    /**
     * Once dictionaries exist, the search view takes the dictionary's language and the language
     * switcher its dictionaries.
     */
    public void startMainFlow() {
        if (WordLookup.getInstance(this).hasDictionaries()) {
            setupSearchView(searchView);
            updateLanguageSwitcher();
        }
    }

    public void openDefinition(Fragment current, String url) {
        onShowFragment(current, url);
    }

    /**
     * Opens the word of the day of that time, or else the word, through the usual word counter
     * check.
     */
    public void openWotdArticle(String url, long time) {
        if (time != -1) {
            openWordOfDay(time);
        } else if (url != null) {
            openSingleWord(url);
        }
    }

    /**
     * Uses the same history gate as the other article openers: a word already in reading history
     * shows the word counter instead of the pager.
     */
    @Override
    public void onBookmarkSelected(ArrayList texts, int current, String searchTerm) {
        if (ReadingStats.isInHistory(this, (String) texts.get(current))) {
            showWordCounter((String) texts.get(current));
        } else {
            showFragmentDeferred(ArticleFragment2.newInstanceWithTitle(texts, current, searchTerm));
        }
    }

    public void setSearchLanguage(String searchLanguage) {
        this.searchLanguage = searchLanguage;
        if (searchView != null) {
            searchView.setLanguage(searchLanguage);
        }
    }

    /**
     * Lookup requests, including showLookup with null, go through the define dialog with the
     * location "search".
     */
    public void searchWord(final String word) {
        showDefineDialog(word, "search");
    }

    /**
     * Always returns false. When dictionaries are present it also runs startMainFlow.
     */
    boolean checkOnboarding(WordLookup lookup) {
        if (lookup != null && lookup.hasDictionaries()) {
            startMainFlow();
        }

        return false;
    }

    /**
     * Uses the current language, or else the first dictionary's id. Tablets show it as a dialog;
     * phones embed it in the container with a back stack entry named About.
     */
    public void showAboutDialog() {
        FragmentManager manager = getSupportFragmentManager();
        String language = WordLookup.getInstance(this).getCurrentLanguage();
        if (language == null) {
            language = WordLookup.getInstance(this).getDictionaries()[0].getId();
        }
        DialogFragment aboutDictionary = AboutDictionaryFragment.newInstance(language);
        if (DisplayUtils.isTablet(this)) {
            aboutDictionary.show(manager, "AboutDictionaryFragment");
        } else {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            aboutDictionary.setShowsDialog(false);
            replaceFragmentInTransaction(ft, R.id.k0, aboutDictionary);
            ft.addToBackStack("About");
            ft.commit();
        }
    }


    /**
     * Closes any existing help dialog, then adds a new one on a later message. The new dialog
     * animates only once the help no longer needs to be shown.
     */
    public void showDefineDialog(final String text, final String location) {
        dismissDefineDialog();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction ft = manager.beginTransaction();
                boolean animate = !LookupHelpDialog.shouldShowHelp(MainActivity.this);
                DialogFragment defineDialog = LookupHelpDialog.newInstance(text, location, animate);
                ft.add(defineDialog, LookupHelpDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onNoAds() {
        showOfferApp();
    }

    /**
     * Acts only while resumed. It rebuilds the drawer, refreshes the ads and the purchase-aware
     * fragment. When offline download is supported or required but there is no current database,
     * it shows the download prompt, if allowed, and closes any purchase dialog.
     */
    @Override
    protected void onConfigLoaded() {
        if (isActivityResumed()) {
            drawerList.setAdapter(new DrawerAdapter(this));
            updateAds();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.k0);
            if (fragment instanceof PurchaseChecker.PurchaseListener) {
                final PurchaseChecker.PurchaseListener listener = (PurchaseChecker.PurchaseListener) fragment;
                listener.onPurchasesUpdated();
            }
            final boolean hasCurrentDatabase = MSDictApp.hasDownloadedDatabase(this) && (!MSDictApp.isDatabaseOutdated(this));

            if (MSDictApp.supportsOfflineDownload(this) || MSDictApp.requiresOfflineDownload(this)) {
                if (!hasCurrentDatabase && PopupAds.shouldShowDownloadPrompt(this)) {
                    performAction(PopupAds.PopupType.Download, null);
                    PopupAds.downloadShown = true;
                    dismissPromoDialog();
                }
            }
        }
    }

    /**
     * Builds a fresh, unfiltered list of database and collects type 0 rows within 35 rows of id.
     * id sets the row window, while the pager position comes from matching the item id; with no
     * match the pager starts at 0. Example: id 10 gives rows 0..45 when the list is long enough.
     */
    public void openWordById(int id, String database) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setWordList(database);
        adapter.applyQuery("");
        ArrayList<String> strings = new ArrayList<>();
        int pos = 0;
        int startIdx = Math.max(0, id - 35);
        int endIdx = Math.min(adapter.getCount() - 1, id + 35);
        for (int i = startIdx; i <= endIdx; i++) {
            if (adapter.getItemViewType(i) == 0) {
                String dest = (String) adapter.getItem(i);
                strings.add(dest);
                if (adapter.getItemId(i) == id) {
                    pos = strings.size() - 1;
                }
            }
        }

        if (ReadingStats.isInHistory(this, strings.get(pos))) {
            showWordCounter(strings.get(pos));
        } else {
            showFragmentDeferred(ArticleFragment2.newInstance(
                    strings,
                    pos
            ));
        }
    }

    /**
     * Requires the drawer adapter to be set already; onResume sets it.
     */
    @Override
    protected void onRefreshDrawer() {
        ((DrawerAdapter) drawerList.getAdapter()).reloadItems();
    }

    public void clearToolbarMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    public void showOfflineBanner() {
        RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.s1).findViewById(R.id.i2);
        bannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A touch that starts outside the focused text field clears its focus and hides the keyboard.
     * The event is still dispatched as usual afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Moves the FAB above the banner's space: the banner height plus 8 dp in pixels. With no
     * banner view, a fixed 80 dp is used.
     */
    @Override
    public void onBannerHidden() {
        final int desiredMargin;
        if (adBanner != null) {
            desiredMargin = adBanner.getHeight() + smallMarginPx;
        } else {
            desiredMargin = (int) DisplayUtils.dpToPx(80.0F);
        }
        setFabBottomMargin(desiredMargin);
    }

    /**
     * Creates the interstitial once with the lookup's ad unit, then resets it unless it is already
     * loaded for the current unit chain. When ads are removed, nothing happens.
     */
    public void loadInterstitialAd() {
        if (!FeatureFlags.isAdsRemoved()) {
            if (interstitialAd == null) {
                WordLookup lookup = WordLookup.getInstance(this);
                interstitialAd = new SmartInterstitial(this, lookup.getInterstitialAdUnitId());
            }

            if (interstitialAd.getState() != SmartInterstitial.State.Loaded || !interstitialAd.matchesChain(FeatureFlags.getInterstitialAdUnit())) {
                interstitialAd.reset(this, FeatureFlags.getInterstitialAdUnit());
            }
        }
    }

    /**
     * Opens a one-entry pager for txt, unless txt is in reading history, in which case the word
     * counter shows instead.
     */
    public void openSingleWord(String txt) {
        ArrayList<String> terms = new ArrayList<>();
        terms.add(txt);

        if (ReadingStats.isInHistory(this, txt)) {
            showWordCounter(txt);
        } else {
            showFragmentDeferred(ArticleFragment2.newInstance(
                    terms,
                    0
            ));
        }
    }

    /**
     * Opens the extra subscription dialog with the source Subscription_51.
     */
    @Override
    public void onSubscriptionDismissed() {
        showPremiumDialog(new ExtraSubscriptionDialog(), ExtraSubscriptionDialog.TAG, "Subscription_51");
    }


    /**
     * Opens the plan selection dialog with the source Subscription_6.
     */
    @Override
    public void onPlanSelected() {
        showPremiumDialog(
                new PlanSelectionDialog(),
                PlanSelectionDialog.logTag,
                "Subscription_6");
    }

    public void stopInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    public void openWordWithHint(final String databaseSearch, final String databaseName, final String text, TextSizeRequestListener listener) {
        openWordAtPosition(databaseSearch, databaseName, text, listener, true);
    }

    /**
     * The single dispatcher for popup types; source matters only for GoPremium. Rate also resets
     * the first-launch marker whether or not the dialog was shown. Types not listed here do
     * nothing.
     */
    public void performAction(PopupAds.PopupType action, String source) {
        switch (action) {
            case GoPremium:
                showGoPremium(source);
                break;
            case RemoveAds:
                showRemoveAds();
                break;
            case OfferApp:
                showOfferApp();
                break;
            case LicenseAgreement:
                showLicenseAgreement();
                break;
            case Interstitial:
                showInterstitial();
                break;
            case Rate:
                startRateIfAllowed();
                RatePrompt.resetFirstLaunch(this);
                break;
            case Download:
                showDownloadDialog();
                break;
            case NoInternetConnection:
                DatabaseHelper.showOfflineDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * A storage mode of 1 only shows a message. Otherwise premium is required, and the download
     * service starts only when online.
     */
    void downloadDictionary() {
        WordLookup lookup = WordLookup.getInstance(this);
        if (lookup.getStorageMode(this) == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.asContext(this));
            builder.setTitle(R.string.d2);
            builder.setMessage(R.string.Y0);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.show();
            return;
        }

        // With no dictionaries loaded, nothing happens at all.
        if (lookup.hasDictionaries()) {
            if (!lookup.isPremiumAvailable(this)) {
                showGoPremium("Settings_Download");
            } else if (DeviceUtils.isOnline(this)) {
                Intent intent = new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class);
                startService(intent);
            } else {
                PopupAds.PopupType action = PopupAds.getNoInternetPopup(this, false);
                performAction(action, "Settings_Download");
            }
        }
    }

    /**
     * Looks up databaseSearch in the full word list of databaseName and collects type 0 rows
     * within 35 of the match. The "#" part of text is appended to the matched row so the article
     * can jump there; with no match, the pager holds text alone. Example: text "cat#sense2" makes
     * the matched entry end in "#sense2".
     */
    public void openWordAtPosition(final String databaseSearch, final String databaseName, final String text, TextSizeRequestListener listener, boolean isClipboardSearch) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setWordList(databaseName);
        adapter.applyQuery("");
        final ArrayList<String> strings = new ArrayList<>();
        int pos = 0;
        final int nearestIndex = binarySearchWord(databaseSearch, adapter.getWordSource(), 0, adapter.getCount(), isClipboardSearch);
        if (nearestIndex != -1) {
            int hashIndex = text != null ? text.indexOf("#") : -1;
            int startIdx = Math.max(0, nearestIndex - 35);
            int endIdx = Math.min(adapter.getCount() - 1, nearestIndex + 35);
            for (int i = startIdx; i <= endIdx; i++) {
                if (adapter.getItemViewType(i) == 0) {
                    String dest = (String) adapter.getItem(i);
                    if (i == nearestIndex && hashIndex >= 0) {
                        dest += text.substring(hashIndex);
                    }
                    strings.add(dest);
                    if (adapter.getItemId(i) == nearestIndex) {
                        pos = strings.size() - 1;
                    }
                }
            }
        } else {
            strings.add(text);
        }
        // The history check uses the raw text. The listener is told before the word counter shows.
        if (ReadingStats.isInHistory(this, text)) {
            if (listener != null) {
                listener.onRequest();
            }
            showWordCounter(text);
        } else {
            showFragmentDeferred(ArticleFragment2.newInstance(
                    strings,
                    pos
            ));
        }
    }

    /**
     * Online, it shows the in-app rate dialog when dialogs are enabled, and otherwise the store
     * page. Offline, it shows the no-internet popup and returns false. Any throwable is caught and
     * also gives false.
     */
    public boolean startRate() {
        try {
            if (DeviceUtils.isOnline(this)) {
                if (FeatureFlags.isDialogsEnabled()) {
                    return startRateIfAllowed();
                }
                return openPlayStore();
            }
            PopupAds.PopupType action = PopupAds.getNoInternetPopup(this, false);
            performAction(action, null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A different database is first loaded asynchronously, and the word opens when that is done;
     * for the current database the word opens directly.
     */
    public void openWordWithDownload(final int articleId, final String databaseName) {
        if (WordLookup.getInstance(this).isDifferentFromCurrent(databaseName)) {
            final Runnable openWord = new Runnable() {
                @Override
                public void run() {
                    openWordById(articleId, databaseName);
                }
            };
            WordLookup.getInstance(this).lookupAsync(this, databaseName, openWord);
        } else {
            openWordById(articleId, databaseName);
        }
    }

    @Override
    public void onPopupRequested(PopupAds.PopupType popup) {
        performAction(popup, "On_Startup");
    }

    /**
     * Returns 0 when the main dictionary is the first of two or more, and 1 otherwise. With fewer
     * than two dictionaries it always returns 0.
     */
    public int getLanguageIndex() {
        final WordLookup lookup = WordLookup.getInstance(this);
        final DictionaryInfo[] dictionaries = lookup.getDictionaries();
        if (dictionaries.length > 1) {
            if (MSDictApp.getMainDictId(this).equals(dictionaries[0].getId())) {
                return 0;
            } else {
                return 1;
            }
        }
        return 0;
    }

    public void showTttSettings() {
        pushFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Guarded like showGoPremium: it is skipped while a purchase or remove-ads dialog is up,
     * checked again on a later message, and any commit error is ignored.
     */
    public void showRemoveAds() {
        if (!isAnyPromoShown() && !isUpgradeDialogShown()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAnyPromoShown() && !isUpgradeDialogShown()) {
                        FragmentManager manager = getSupportFragmentManager();
                        try {
                            final FragmentTransaction ft = manager.beginTransaction();
                            DialogFragment dialog = new RemoveAdsFragment();
                            ft.add(dialog, RemoveAdsFragment.TAG);
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * After the base handling, the app is reset when both needsLocalInstall and hasAltNames are
     * true. Analytics record a trial or a monthly subscription only when analytics are enabled.
     */
    @Override
    public void onPurchase(PurchaseInfo purchase) {
        super.onPurchase(purchase);

        if (WordLookup.getInstance(this).needsLocalInstall() && WordLookup.getInstance(this).hasAltNames()) {
            resetApp();
        }

        // The sku type is derived from the purchase's offer token.
        SkuType skuType = SkuType.fromSku(purchase.getOfferToken());

        if (MSDictApp.isAnalyticsEnabled(this)) {
            trackSubscription(skuType);
        }
    }

    public void onLookupFinished(String word, long startMs) {
    }

    /**
     * Requires searchView to be set; it re-runs search on that view's current text.
     */
    public void refreshQuery() {
        search(searchView.getQuery().toString());
    }

    /**
     * Stores the text, with HTML tags removed, as the pending query. Only when the article is
     * shown does it post the text into the search view through the root view. Null or empty text
     * changes nothing.
     */
    @Override
    public void onSearchText(String text, String from, boolean isShown) {
        if (text != null && text.length() > 0) {
            pendingSearchQuery = HtmlSpanner.removeTags(text);
            if (isShown) {
                View searchRoot = findViewById(R.id.K1);
                if (searchRoot != null) {
                    searchRoot.post(updateSearchQuery);
                }
            }
        }
    }

    /**
     * Chooses the startup popup and runs it if consent allows. It then sets the banner ad units
     * and views, prepares download storage and calls the base method. It uses adBanner, so it
     * depends on initViews having run.
     */
    @Override
    protected void initApp(boolean proceed) {
        if (!isFinishing()) {
            PopupAds.PopupType action = PopupAds.checkPopup(this, getIntent().getAction());
            startupAction.setAction(action);

            if (isConsentReady()) {
                startupAction.run();
            }
        }

        if (adBanner != null) {
            WordLookup lookup = WordLookup.getInstance(this);
            adBanner.setAdUnitIdAdMobNative(lookup.getNativeAdUnitId());
            adBanner.setAdUnitIdAdMob(lookup.getBannerAdUnitId());
            adBanner.initViews(this);
            updateAds();
        }

        NetworkUtil.initStorage(this, WordLookup.getInstance(this).getDictDir());

        super.initApp(proceed);
    }

    public void search(String query) {
        showSearch(query, false);
    }

    /**
     * Online, it opens the help URL in a browser, with a toast when no app can open it. Offline,
     * it shows the no-internet popup.
     */
    public void openHelp() {
        if (DeviceUtils.isOnline(this)) {
            try {
                String url = SupportLinks.getHelpUrl(this);
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                anfe.printStackTrace();
            }
        } else {
            PopupAds.PopupType action = PopupAds.getNoInternetPopup(this, false);
            performAction(action, null);
        }
    }

    /**
     * Reuses a results list already in the container, or else adds a new one tagged
     * msdict_search_fragment and pushes it on the back stack. It then shows the list, enables its
     * scope bar and highlights the query. Focus and the keyboard come on a later message when
     * requested.
     */
    public void showSearch(String query, boolean focusSearchView) {
        FragmentManager fm = getSupportFragmentManager();
        // The search view's left edge is passed to a newly created results list.
        int searchLeft = searchView.getLeft();
        Fragment f = fm.findFragmentById(R.id.k0);
        if (f instanceof SearchResultsFragment2) {
            searchFragment = (SearchResultsFragment2) f;
        } else {
            searchFragment = SearchResultsFragment2.newInstance(query, searchLeft);

            final FragmentTransaction ft = fm.beginTransaction();
            replaceContent(ft, R.id.k0, searchFragment,
                    "msdict_search_fragment");
            ft.addToBackStack(SearchResultsFragment2.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }
        fm.beginTransaction().show(searchFragment).commitAllowingStateLoss();
        searchFragment.setScopeBarEnabled(true);
        searchFragment.highlightText(query);

        if (focusSearchView) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    SearchView searchView = getSearchView();
                    searchView.requestFocus();
                    toggleKeyboard();
                }
            });
        }
    }

    /**
     * Hides the TTT prompt that showInterstitial showed.
     */
    @Override
    public void onDismissed() {
        TttPrompt.hidePrompt(this);
    }

    /**
     * Online, it opens the feedback URL in a browser, with a toast when no app can open it.
     * Offline, it shows the no-internet popup.
     */
    public void openContact() {
        if (DeviceUtils.isOnline(this)) {
            try {
                String url = SupportLinks.getFeedbackUrl();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                anfe.printStackTrace();
            }
        } else {
            PopupAds.PopupType action = PopupAds.getNoInternetPopup(this, false);
            performAction(action, null);
        }
    }

    public void showSearchAndFocus(boolean focusSearchView) {
        showSearch("", focusSearchView);
    }

    /**
     * Remembered so that pushFragment can finish it before swapping screens.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * The base method is called first in every case. For the overlay request, tap-to-translate is
     * refreshed if overlays are now allowed. Any other result first closes the purchase dialog and
     * goes to BillingHub, with errors swallowed; when billing does not consume it, the base method
     * is called a second time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean purchaseFlowConsumed = false;
        if (requestCode == 2084) {
            if (Settings.canDrawOverlays(this)) {
                MSDictApp.updateTapToTranslate(this);
            }
        } else {
            try {
                dismissPromoDialog();
                purchaseFlowConsumed = BillingHub.onActivityResult(this, requestCode, resultCode, data);
            } catch (Exception ex) {
            }

            if (!purchaseFlowConsumed) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Each attached article pager gets this activity as its listener.
     */
    @Override
    public void onAttachFragment(Fragment f) {
        if (f instanceof ArticleFragment2) {
            ((ArticleFragment2) f).setArticleListener(this);
        }
    }

    /**
     * Checked in order. An open drawer closes. An article fragment that can handle back consumes
     * it. On phones, leaving the last stack entry clears the search text. When launched to return
     * to the calling app, the whole stack is popped first, so the base call then leaves the
     * activity. An IllegalStateException is printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                final FragmentManager manager = getSupportFragmentManager();
                final Fragment current = manager.findFragmentById(R.id.k0);
                if (current instanceof ArticleFragment) {
                    final ArticleFragment articleFragment = (ArticleFragment) current;
                    if (articleFragment.canHandleBack()) {
                        articleFragment.handleBack();
                        return;
                    }
                }

                if (manager.getBackStackEntryCount() == 1 && !DisplayUtils.isTablet(this)) {
                    clearSearchQuery();
                }

                if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
                    popAllBackStack();
                    clearIntentAction();
                }

                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning the switch on is refused while a download runs, without a downloaded dictionary (the
     * download is offered) or without premium (the premium offer opens). The resulting state,
     * whatever it is, is then saved to offline_switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final WordLookup lookup = WordLookup.getInstance(this);

        if (DownloadService.isRunning()) {
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        } else if (lookup.isPremiumAvailable(this) && hasNoDownloadedDictionary(this)) {
            buttonView.setChecked(false);
            performAction(PopupAds.PopupType.Download, null);
        } else if (!lookup.isPremiumAvailable(this)) {
            buttonView.setChecked(false);
            showGoPremium("Offline_Mode");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        drawerToggle.onConfigurationChanged(config);
    }

    /**
     * Only on a fresh start does it reset the popup state, lock phones to portrait, show home
     * synchronously and start loading; a restore skips replaying the intent. Consent info is
     * requested when the consent path is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MSDictApp.strictModeEnabled) {
            StrictMode.enableDefaults();
        }

        if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
            removeExtraFragments();
        }

        initViews();

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The config-loaded callback is forwarded to the UI thread before onConfigLoaded runs.
        lifecycleHelper = new LifecycleHelper(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        onConfigLoaded();
                    }
                });
            }
        });

        if (savedInstanceState == null) {
            PopupAds.resetState();
            updateChecked = false;

            if (!DisplayUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            showHomeFragment();
            // Running pending transactions now makes home the current fragment before loading
            // starts.
            getSupportFragmentManager().executePendingTransactions();
            startLoad();

            TttPreferences.initDefaults(this);
            MSDictApp.getDataComponent(this).handleIntentAction(this, getIntent().getAction());
        } else {
            needsIntentHandling = false;
        }

        boolean usesConsent = shouldUseConsent();

        if (usesConsent) {
            consentManager.addListener(consentListener);
            consentManager.requestConsentInfo(this);
        }

        // Without consent gating, the ads SDK starts at once. With gating, it starts here only if
        // consent already allows ad requests.
        if (!usesConsent || consentManager.canRequestAds()) {
            MobileAds.initialize(this);
        }
    }

    /**
     * Removes the consent listener under the same check that added it. It then releases the
     * interstitial, billing, the back stack listener and the view tree, and destroys the banner.
     */
    @Override
    public void onDestroy() {
        if (shouldUseConsent()) {
            consentManager.removeListener(consentListener);
        }

        stopInterstitial();
        super.onDestroy();
        BillingHub.release();
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        searchMenuItem = null;
        searchFragment = null;
        releaseViewTree(findViewById(R.id.K1));
        if (adBanner != null) {
            adBanner.destroy();
        }
        System.gc();
    }

    /**
     * Drawer rows are told apart by item id, and updateDrawerSelection uses the same ids to
     * restore the checked row. Each click logs a Navigation_Drawer_ event, and any non-zero id
     * closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView parent, View view,
                            int position, long id) {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.k0);
        String event;
        if (id == 503L) {
            showAboutDialog();
            event = "ABOUT";
        } else if (id == 502L) {
            openHelp();
            event = "HELP";
        } else if (id == 104L) {
            showGoPremium("Drawer_Menu");
            event = "GO_PREMIUM";
        } else if (id == 301L) {
            openWordOfDay(Calendar.getInstance().getTimeInMillis());
            event = "WORD_DAY";
        } else if (id == 102L) {
            FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            Fragment searchResultsFragment = new SearchResultsFragment();
            replaceFragmentInTransaction(ft, R.id.k0, searchResultsFragment);
            ft.addToBackStack(SearchResultsFragment.class
                    .getCanonicalName());
            ft.commit();
            event = "SPECIAL_TOPICS";
        } else if (id == 201L) {
            showRecent(current);
            event = "RECENT";
        } else if (id == 202L) {
            openFavorites(current);
            event = "FAVORITES";
        } else if (id == 100L) {
            popAllBackStack();
            FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            Fragment fragment = new HomeFragment();
            replaceFragmentInTransaction(ft, R.id.k0, fragment);
            ft.commit();
            showSearchView();
            clearSearchQuery();
            event = "HOME";
        } else if (id == 101L) {
            openDictionaryScreen();
            event = "DICTIONARY";
        } else if (id == 501L) {
            FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            Fragment fragment = new MainSettingsFragment();
            replaceFragmentInTransaction(ft, R.id.k0, fragment);
            ft.addToBackStack("Settings");
            ft.commit();
            event = "SETTINGS";
        } else if (id == 401L) {
            startRate();
            event = "RATE";
        } else if (id == 402L) {
            InviteFriendsDialog.shareApp(this);
            event = "SHARE";
        } else if (id == 504L) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            Fragment fragment = new DrawerPreferenceFragment();
            replaceFragmentInTransaction(ft, R.id.k0, fragment);
            ft.addToBackStack(DrawerPreferenceFragment.class
                    .getCanonicalName());
            ft.commit();
            event = "HELP_AND_FEEDBACK)";
        } else {
            event = "NONE";
        }

        PromoAnalytics.logEvent(this, "Navigation_Drawer_" + event);

        if (id != 0) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * A printable key that the base does not handle, typed outside the search view and not Tab,
     * expands the search item and starts the query with that character. Without the menu item, the
     * key is not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }
        if (getCurrentFocus() != searchView) {
            if (event.getUnicodeChar() != 0) {
                if (keyCode != KeyEvent.KEYCODE_TAB) {
                    if (searchMenuItem != null) {
                        searchMenuItem.expandActionView();
                        String text = "" + (char) event.getUnicodeChar();
                        searchView.setQuery(text, false);
                        searchView.requestFocus();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onMobiBannerClick(View view) {
        showGoPremium("Ad_Banner_Premium");
    }

    /**
     * Promo, word-of-the-day and TTT actions are handled first. Any other action acts only while
     * resumed; otherwise the intent is stored for handlePendingIntent to replay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerVisible(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
        boolean promoHandled = false;

        // Promo actions record the install day and initialise the app. Past the install day, with
        // a license store present, an open purchase dialog is closed first. When not resumed, the
        // trimmed intent waits for the next handlePendingIntent, which brings it back here.
        if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
            promoHandled = true;
            InstallDays.recordInstallDay(this);
            AppInitializer.initialize(this);
            if (LicenseStore.getInstance() != null && !InstallDays.isInstalledToday(this)) {
                dismissPromoDialog();
            }
            PromoAnalytics.logNotificationOpen(this, action);
            // The stored intent keeps only the action and the target screen, so a replay sees
            // nothing more.
            setBulkAction(action);
            if (isActivityResumed()) {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                    showGoPremium("Notification_Bulk");
                    clearIntentAction();
                } else {
                    String source = null;
                    if ("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
                        source = "Notification_Trial";
                    } else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                        source = "Notification_Personal";
                    }
                    performAction(PopupAds.PopupType.GoPremium, source);
                    clearIntentAction();
                }
                needsIntentHandling = false;
            } else {
                needsIntentHandling = true;
            }
        } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            InstallDays.recordInstallDay(this);
            AppInitializer.initialize(this);
            if (LicenseStore.getInstance() != null && !InstallDays.isInstalledToday(this)) {
                dismissPromoDialog();
            }
            dismissOfferDialog();
            ReadingStats.updateStats(this, false);
            handleWotdIntent(action);
            promoHandled = true;
        } else if ("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
            showTttSettings();
            promoHandled = true;
        } else if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
            openDictionaryScreen();
            promoHandled = true;
        }

        if (!promoHandled) {
            if (!isActivityResumed()) {
                needsIntentHandling = true;
                setIntent(intent);
            } else {
                if (!ReadingStats.isHistoryEmpty(this)) {
                    if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
                        removeExtraFragments();
                    }
                }

                needsIntentHandling = false;

                // FLAG_ACTIVITY_CLEAR_TOP pops everything back to, and including, the first back
                // stack entry.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    FragmentManager manager = getSupportFragmentManager();
                    try {
                        if (manager.getBackStackEntryCount() > 0) {
                            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (action != null) {
                    if (action.equals(Intent.ACTION_SEARCH)) {
                        handleSearchIntent(intent);
                    } else if (action.equals(Intent.ACTION_VIEW) || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
                        handleViewIntent(intent);
                    } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                        handleLocateIntent(intent);
                    } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                        showTttSettings();
                    } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                        showCacheIndexDialog(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showCacheDialog();
                            }
                        });
                    } else if (action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
                        showLookup();
                    } else if (action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
                        // The lookup waits for the next window focus change; onWindowFocusChanged
                        // runs it.
                        clipboardLookupPending = true;
                    }
                }
            }
        }
    }

    /**
     * The drawer toggle gets the first chance at the item. The home button then returns to the
     * home screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            goHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears resumed first, so callbacks that arrive while pausing see the activity as not
     * resumed. It then closes the download dialog and the search list, pauses the banner and
     * unregisters the receivers.
     */
    @Override
    public void onPause() {
        MSDictApp.markMainScreenPaused();
        resumed = false;
        dismissDownloadDialog();
        closeSearchFragment();
        if (adBanner != null) {
            adBanner.pause();
        }
        unregisterReceivers();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Runs the held article or word-of-the-day action whatever the result. When permission is
     * granted, it also registers a pending license key that LicenseStore accepts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        notificationPermission.runPendingAction();
        if (DeviceUtils.isPermissionGranted(this)) {
            if (pendingLookupTerm != null) {
                if (LicenseStore.isValidKey(pendingLookupTerm)) {
                    new LicenseRegistrar(this).register(pendingLookupTerm);
                }
            }
        }
    }

    /**
     * Restores the search language and resubmits the search text that onSaveInstanceState stored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        searchLanguage = bundle.getString("MainActivity.SearchLanguage");
        if (bundle.containsKey("search-term")) {
            if (searchView != null) {
                searchView.setQuery(bundle.getString("search-term"), true);
            }
        }
    }

    /**
     * Marks resumed before replaying intents, so onNewIntent acts instead of deferring. An
     * accepted offer closes the offer dialog. Pending intents run when dictionaries exist, or for
     * the three actions that work without them.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MSDictApp.markMainScreenResumed();
        if (drawerList != null) {
            drawerList.setAdapter(new DrawerAdapter(this));
        }
        getIntent().getAction();
        WordLookup lookup = WordLookup.getInstance(this);
        if (OfferManager.acceptCurrentOffer(this)) {
            dismissOfferDialog();
            PopupAds.syncAdState(this);
        }
        updateAds();
        if (lookup.hasDictionaries() || "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent().getAction()) || "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(getIntent().getAction()) || "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(getIntent().getAction())) {
            handlePendingIntent();
        }
        updateDrawerSelection();
        handleSearchAction();
        registerReceivers();
        ReadingStats.updateStats(this, isBrowseScreen());
        ActivityStateChecker.markResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("MainActivity.SearchLanguage", searchLanguage);
        if (searchView != null) {
            savedInstanceState.putString("search-term", searchView.getQuery().toString());
        }

        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The action view is expanded if present. Returning false keeps the system search UI from
     * starting.
     */
    @Override
    public boolean onSearchRequested() {
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }
        return false;
    }

    /**
     * Loads the first dictionary before the base start when none exists. It then resyncs the
     * drawer state and rebinds the search view listeners that onStop removed.
     */
    @Override
    public void onStart() {
        if (!WordLookup.getInstance(this).hasDictionaries()) {
            WordLookup.getInstance(this).loadFirstDictionary();
        }
        super.onStart();
        refreshAfterBackStack();
        setupSearchView(getSearchView());
    }

    /**
     * Removes the queued refresh and the query listener so that no search runs while stopped. A
     * set stopRunnable is posted and then cleared.
     */
    @Override
    public void onStop() {
        if (searchView != null) {
            searchView.removeCallbacks(refreshQueryRunnable);
            searchView.setOnQueryTextListener(null);
        }
        if (stopRunnable != null) {
            new Handler().post(stopRunnable);
            stopRunnable = null;
        }
        if (adBanner != null) {
            adBanner.stop();
        }
        super.onStop();
    }

    /**
     * When a clipboard lookup is pending, the stack is emptied and the lookup runs with the
     * clipboard action string, once, on the next focus change, whether focus is gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (clipboardLookupPending) {
            popAllBackStack();
            clipboardLookupPending = false;
            WordLookup.getInstance(this).lookupWord(this, "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        }
    }

    /**
     * A scheme other than msdict leaves the app through a view intent. msdict links lose their
     * 7-character prefix, so "msdict:en?q=a" becomes "en?q=a", and are parsed again. The link is
     * then tried, in order, against the premium gate, a special topics link, a bookmarks path, and
     * finally an article.
     */
    @Override
    public void onShowFragment(Fragment current, String newUrl) {
        AudioRequest audio = AudioRequest.parse(newUrl);
        final String scheme = audio.getScheme();
        if (scheme != null) {
            if (!scheme.equalsIgnoreCase("msdict")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(audio.toString()));
                startActivity(intent);
                return;
            } else {
                newUrl = newUrl.substring(7);
                audio = AudioRequest.parse(newUrl);
            }
        }
        if (showPurchaseIfNeeded(newUrl, "Article_Popup")) {
            return;
        }
        if (openSpecialLink(newUrl, audio)) {
            return;
        }
        if (openBookmarks(newUrl)) {
            return;
        }

        openArticle(current, newUrl);
    }

    @Override
    public void onBannerFailed() {
        ExperimentConfig.getInstance().markBannerFailed(this);
    }

    /**
     * Holds the most recent startup popup. initApp, onUpdate and onProductsLoaded each overwrite
     * it and run it at once only when consent is ready. Otherwise onConsentFinished runs it later,
     * with whatever value is stored at that time. A null action does nothing.
     */
    private final class StartupAction implements Runnable {

        private PopupAds.PopupType action;

        void setAction(PopupAds.PopupType action) {
            this.action = action;
        }

        @Override
        public void run() {
            if (action != null) {
                handleAdAction(action);
            }
        }
    }

    /**
     * Tries each store URL in turn. It lists the activities that can view it, drops those whose
     * package name contains fenlerel, and opens a chooser with the rest. The first URL that gets
     * that far ends the method; any failure, including an empty list, moves on to the next URL.
     */
    void shareApp() {
        String[] urls = MoreDictionariesUrls.moreDictionariesUrls;

        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                try {
                    Uri marketUri = Uri.parse(urls[i]);

                    List<Intent> intents = new ArrayList<Intent>();

                    PackageManager pm = getPackageManager();

                    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, marketUri), PackageManager.MATCH_ALL);

                    for (int j = 0; j < resolveInfos.size(); j++) {
                        if (resolveInfos.get(j).activityInfo.packageName.contains("fenlerel")) {
                            continue;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                        intent.setPackage(resolveInfos.get(j).activityInfo.packageName);
                        intents.add(intent);
                    }

                    Intent shareIntent = Intent.createChooser(intents.get(0), null);
                    shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                    startActivity(shareIntent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }
    }

    public void setSubtitleVisible(boolean show) {
        final TextView subtitle = (TextView) findViewById(R.id.E5);
        if (subtitle != null) {
            if (show) {
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens recents with no preselected item (-1).
     */
    public void showRecent(Fragment current) {
        showRecentWords(current, -1);
    }

    public void showWordCounterEnds() {
        showWordCounter(null);
    }

    /**
     * Checks the index before the history check; an index past the end of the list goes straight
     * to the pager.
     */
    @Override
    public void onWordSelected(ArrayList texts, int current, String searchTerm) {
        if (current < texts.size() && ReadingStats.isInHistory(this, (String) texts.get(current))) {
            showWordCounter((String) texts.get(current));
        } else {
            showFragmentDeferred(ArticleFragment2.newInstanceWithTitle(
                    texts,
                    current,
                    searchTerm
            ));
        }
    }

    public View getSearchContainer() {
        return findViewById(R.id.q1);
    }

    /**
     * The "position" argument carries itemId to the profile screen, which is stacked under the
     * name Recent.
     */
    public void showRecentWords(Fragment current, int itemId) {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        final ProfileHost profileHost = new ProfileHost();
        Bundle bundle = new Bundle();
        bundle.putInt("position", itemId);
        profileHost.setArguments(bundle);
        replaceFragmentInTransaction(ft, R.id.k0, profileHost);
        ft.addToBackStack("Recent");
        ft.commit();
    }

    public void showWordCounter(String word) {
        showWordCounterDialog(word, -1);
    }

    @Override
    public void setTitle(int titleId) {
        final TextView subtitle = (TextView) findViewById(R.id.E5);
        if (subtitle != null) {
            subtitle.setText(titleId);
        }
        super.setTitle(titleId);
    }

    @Override
    public void onLoadDone() {

    }

    public SearchView getSearchView() {
        return findViewById(R.id.c3);
    }

    /**
     * Closes any existing counter dialog and adds a new one for word and time. showWordCounter
     * passes time -1, and showWordCounterEnds also passes a null word.
     */
    public void showWordCounterDialog(String word, long time) {
        Fragment f = findFragmentByTag("WordCounterEndsDialog");
        if (f instanceof UnlockWordsDialog) {
            ((UnlockWordsDialog) f).dismissAllowingStateLoss();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(UnlockWordsDialog.newInstance(word, time), "WordCounterEndsDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds the word to reading history and then checks it. If it is in history, the stack is
     * cleared and the counter shown from the main looper. Otherwise, when online or with nothing
     * downloaded, builds without the flavor enabled may show a popup: rate always, other types
     * only while ads are on. Offline with downloads, the word's URL is tried, falling back to the
     * no-internet popup.
     */
    @Override
    public void onArticleChanged(final String word, final long time) {
        ReadingStats.addToHistory(this, word);
        if (ReadingStats.isInHistory(this, word)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    popAllBackStack();
                    showWordCounterDialog(word, time);
                }
            });
        } else if (DeviceUtils.isOnline(this) || hasNoDownloadedDictionary(this)) {
            if (!FlavorRules.isFlavorEnabled(this)) {
                PopupAds.PopupType popup = PopupAds.getPopupType(this);
                if (popup == PopupAds.PopupType.Rate || !FeatureFlags.isAdsRemoved()) {
                    performAction(popup, "Article_Popup");
                }
            }
        } else {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    PopupAds.PopupType action = PopupAds.getNoInternetPopup(MainActivity.this, true);
                    performAction(action, "Article_Popup");
                }
            };
            WordLookup.openUrlOrRun(this, word, callback);
        }
    }

    public View getFooterView() {
        return findViewById(R.id.J5);
    }

    @Override
    public void onSubscriptionDismissedPlaceholder() {
    }

    public View getOfflineContainer() {
        return findViewById(R.id.s1);
    }

    /**
     * Records that the key was checked, refreshes the ads and saves the result. A valid key allows
     * downloads, resets the app if needed, recreates the activity and closes the purchase dialog.
     * An invalid key with no purchases finishes the activity. onConfigLoaded runs in every case
     * but acts only while resumed.
     */
    @Override
    public void onPredefinedKeyChecked(boolean isValid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();

        updateAds();

        PredefinedKeyStore.saveKeyState(this, isValid);
        if (isValid) {
            NetworkUtil.setDownloadAllowed(this, true);
            if (WordLookup.getInstance(this).hasAltNames()) {
                resetApp();
            }
            restartActivity();
            dismissPromoDialog();
        } else {
            PurchaseChecker purchaseChecker = PurchaseChecker.getChecker(this);
            if (purchaseChecker.getCount() <= 0) {
                finish();
            }
        }
        onConfigLoaded();
    }

    public TextView getTitleText() {
        return findViewById(R.id.o5);
    }

    public void restartActivity() {
        recreate();
    }

    /**
     * Always false, for every results fragment.
     */
    @Override
    public boolean isReady(ResultsFragmentBase fragment) {
        return false;
    }

    public ImageView getLeftIcon() {
        return findViewById(R.id.O0);
    }

    public ProgressBar getProgressBar() {
        return findViewById(R.id.P0);
    }

    /**
     * The ads and the screen's own cards follow the purchases just loaded. The offline switch and
     * the startup popup are set before consent is considered. Without the consent path, the popup
     * runs immediately; otherwise the form is requested while no products exist.
     */
    @Override
    public void onProductsLoaded(List skus) {
        super.onProductsLoaded(skus);
        updateAds();
        if (getCurrentFragment() instanceof PurchaseChecker.Listener) {
            ((PurchaseChecker.Listener) getCurrentFragment()).onAdRefresh();
        }
        Notificator.runNotificationChecks(this, true);
        if (!isFinishing()) {
            updateOfflineSwitch();
            PopupAds.PopupType popup = PopupAds.requestPopup(this, getIntent().getAction());
            startupAction.setAction(popup);

            if (!shouldUseConsent()) {
                startupAction.run();
                return;
            }
        }

        if (shouldUseConsent() && !BillingHub.hasProducts()) {
            consentManager.requestFormIfNeeded(this);
        }
    }

    public ImageView getRightIcon() {
        return findViewById(R.id.e1);
    }

    public void replaceFragmentInTransaction(FragmentTransaction ft, int id, Fragment fragment) {
        replaceContent(ft, id, fragment, null);
    }

    /**
     * On tablets, an about screen embedded in the container is popped and reopened as a dialog,
     * which is the form showAboutDialog uses there.
     */
    void refreshAfterBackStack() {
        updateDrawerSelection();

        if (DisplayUtils.isTablet(this)) {
            Fragment match = getSupportFragmentManager().findFragmentById(R.id.k0);
            if (match instanceof AboutDictionaryFragment) {
                onBackPressed();
                showAboutDialog();
            }
        }
    }

    /**
     * Shows the title in the subtitle view. The base title is set to a fixed placeholder first and
     * then to title, so each call passes a changed value to the base.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle("__ Fix blank screen __");
        final TextView subtitle = (TextView) findViewById(R.id.E5);
        if (subtitle != null) {
            subtitle.setText(title);
        }
        super.setTitle(title);
    }

    private void replaceFragment(Fragment fragment) {
        pushFragment(fragment);
    }

    /**
     * Finishes any action mode, then caps the stack: at 15 or more entries it pops down to 2. For
     * example, 15 entries lose 13, leaving 2, and the push makes 3. The unnamed transaction is
     * executed on a later message, and errors there are ignored.
     */
    private void pushFragment(Fragment fragment) {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;

        final FragmentManager manager = getSupportFragmentManager();
        // Keep the back stack from growing without bound
        if (manager.getBackStackEntryCount() >= 15) {
            while (manager.getBackStackEntryCount() > 2) {
                try {
                    manager.popBackStackImmediate();
                } catch (IllegalStateException e) {
                }
            }
        }

        final FragmentTransaction ft = manager.beginTransaction();
        replaceContent(ft, R.id.k0, fragment, null);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.executePendingTransactions();
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    /**
     * Maps the visible screen to its drawer id. A showing share dialog takes priority, and an
     * unknown screen unchecks every row through -1.
     */
    private void updateDrawerSelection() {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.k0);
        int selectedId = -1;
        if (currentDialog != null && currentDialog.getDialog() != null && currentDialog.getDialog().isShowing()) {
            selectedId = 402;
        } else if (current instanceof HomeFragment) {
            selectedId = 100;
        } else if (current instanceof DateViewerFragment) {
            selectedId = 301;
        } else if (current instanceof SearchResultsFragment2 ||
                current instanceof ArticleFragment ||
                current instanceof ArticleFragment2) {
            selectedId = 101;
        } else if (current instanceof SearchResultsFragment) {
            selectedId = 102;
        } else if (current instanceof PurchaseSource) {
            selectedId = 104;
        } else if (current instanceof ProfileHost) {
            selectedId = 201;
        } else if (current instanceof FavoritesFragment) {
            selectedId = 202;
        } else if (current instanceof MainSettingsFragment) {
            selectedId = 501;
        } else if (current instanceof AboutDictionaryFragment) {
            selectedId = 503;
        }
        updateSelectionIndex(selectedId);
    }
}
