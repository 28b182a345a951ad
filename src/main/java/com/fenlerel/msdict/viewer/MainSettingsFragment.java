/*
 * Builds the main settings screen from an XML preference resource and reconfigures it on each
 * resume. Each setup method finds one entry by key and then either wires a listener that forwards
 * to MainActivity or removes or disables the entry. Which one it does depends on feature flags,
 * device support, purchase state, connectivity, the offline banner and whether DownloadService is
 * running. onCreate must run first, because it loads the preferences, saves the original
 * cache-index summary and caches the WordLookup that later setups read. The fragment also serves
 * as dismiss listener for the cache-index dialog, so that entry is refreshed when the dialog
 * closes.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.DeviceFeatures;
import app.flavor.FeatureFlags;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.ads2.PopupAds;
import app.dialogs.LegacyPreferenceFragment;
import app.dialogs.ThemeActivity;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

public class MainSettingsFragment extends LegacyPreferenceFragment implements
        Preference.OnPreferenceChangeListener, DialogInterface.OnDismissListener {

    /**
     * Lookup singleton taken in onCreate; setupRedeemCode and setupWordDay read dictionary,
     * purchase and auto-select state from it, so they rely on onCreate having run first.
     */
    private WordLookup settings;

    /**
     * Summary from the XML resource, kept because setupCacheIndex overwrites the entry's summary
     * with the unavailable text and must restore this one when the entry becomes enabled again.
     */
    private CharSequence cacheIndexSummary;

    /**
     * When feedback is enabled, the entry opens the feedback launcher; when it is disabled, the
     * entry is removed from the screen, and only that branch checks for a missing entry or screen.
     */
    private void setupFeedback() {
        Preference pref = findPref(getString(R.string.feedback_key));
        if (FeatureFlags.isFeedbackEnabled()) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FeedbackLauncher.launch(getActivity());
                    return true;
                }
            });
        } else {
            if (getPrefScreen() != null && pref != null) {
                getPrefScreen().removePreference(pref);
            }
        }
    }

    private void setupCircleShare() {
        Preference circleShare = findPref("circle_share");
        circleShare.setSummary(R.string.circle_share_summary);
        // Returning true from a change listener lets the preference store the new value, so every
        // toggle is accepted.
        circleShare.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                (Boolean.valueOf(newValue.toString())).booleanValue();
                return true;
            }

        });
    }

    /**
     * Removes the entry only when redeem is disabled for this activity and either no dictionaries
     * exist or the status and progress count as purchased. For example, dictionaries present and
     * not purchased keeps the entry even with redeem disabled.
     */
    private void setupRedeemCode() {
        Preference redeemCode = (Preference) findPref("redeem_code");
        if (redeemCode != null) {
            if ((!settings.hasDictionaries() || PurchaseChecker.getInstance(getContext()).isPurchased(settings.getStatusCode(), settings.getProgress()))
                    && !MSDictApp.isRedeemEnabled(getActivity())) {
                getPrefScreen().removePreference(redeemCode);
            } else {
                redeemCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Clicks made while the host is not MainActivity are consumed without any
                        // action.
                        if (getActivity() instanceof MainActivity) {
                            // Offline, the no-internet popup replaces the redeem dialog, which
                            // needs the licence server.
                            if (!DeviceUtils.isOnline(getActivity())) {
                                PopupAds.PopupType popup = PopupAds.getNoInternetPopup(getActivity(), false);
                                ((MainActivity) getActivity()).performAction(popup, null);
                            } else {
                                ((MainActivity) getActivity()).showRedeemCode(false);
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * On devices without tap-to-translate support the group is removed; otherwise a click opens
     * the tap-to-translate settings in the host activity.
     */
    private void setupTttTranslate() {
        Preference tttTranslate = findPref("ttt_translate_group");
        if (DeviceFeatures.isTapToTranslateSupported(getActivity())) {
            tttTranslate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showTttSettings();
                    return true;
                }
            });
        } else {
            if (getPrefScreen() != null && tttTranslate != null) {
                getPrefScreen().removePreference(tttTranslate);
            }
        }
    }

    private void setupTheme() {
        Preference theme = findPref("theme");
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true after applying the theme lets the list preference save the chosen
                // name.
                String themeName = newValue.toString();
                ((MainActivity) getActivity()).applyTheme(themeName, true);
                return true;
            }
        });
    }

    private void setupWordDay() {
        Preference wordPref = findPref("word_day");
        wordPref.setSummary(R.string.word_day_summary);
        // The entry is usable only while auto-select is on, and this is re-read on each resume.
        wordPref.setEnabled(settings.isAutoSelectEnabled());

        wordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                (Boolean.valueOf(newValue.toString())).booleanValue();
                return true;
            }
        });
    }

    /**
     * Runs on each resume and again after the cache dialog closes, so the state follows downloads
     * and dictionary readiness.
     */
    private void setupCacheIndex() {
        Preference cacheIndex = findPref("cache_index");

        WordLookup wl = WordLookup.getInstance(getActivity());
        // Starts true so that with no dictionaries installed the entry counts as ready and ends up
        // disabled.
        boolean isReady = true;
        if (wl.hasDictionaries()) {
            isReady = wl.isReady();
        }

        boolean isBannerVisible = MainActivity.isBannerVisible(getActivity());
        boolean downloading = DownloadService.isRunning();
        // For example, with dictionaries present but not ready, no banner and no download, isReady
        // is false and the entry is enabled with the saved summary.
        if (isBannerVisible || downloading || isReady) {
            cacheIndex.setSummary(getString(R.string.cache_index_unavailable));
            cacheIndex.setEnabled(false);
        } else {
            cacheIndex.setEnabled(true);
            cacheIndex.setSummary(cacheIndexSummary);
            cacheIndex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showCacheIndexDialog(MainSettingsFragment.this);
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Public so other code can refresh the entry. It is enabled only while neither the offline
     * banner nor a download is active; otherwise it shows the busy summary.
     */
    public void setupDownloadData() {
        Preference pref = findPref("download_data");
        if (pref != null) {
            boolean isBannerVisible = MainActivity.isBannerVisible(getActivity());
            boolean downloading = DownloadService.isRunning();
            if (!isBannerVisible && !downloading) {
                pref.setEnabled(true);
                pref.setSummary(getString(R.string.download_data_summary));
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).downloadDictionary();
                        }
                        return true;
                    }
                });
            } else {
                pref.setEnabled(false);
                pref.setSummary(getString(R.string.download_data_busy));
            }
        }
    }

    /**
     * Switches the host MainActivity into settings mode: banner, search container and search view
     * hidden, drawer indicator, subtitle and footer shown, and an 88dp right margin on the
     * toolbar.
     */
    protected void configureToolbar() {
        ((MainActivity) getActivity()).hideOfflineBanner();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(88.0f));
        ((MainActivity) getActivity()).setSubtitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.settings_title));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_settings);
        // Must be read right after inflating the XML, before any setupCacheIndex call replaces the
        // summary.
        cacheIndexSummary = findPref("cache_index").getSummary();
        settings = WordLookup.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setupCacheIndex();
    }

    /**
     * Stores the chosen value and shows the matching entry label as the summary. The preference
     * must be a ListPreference and newValue a String, or the casts throw ClassCastException.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        list.setValue((String) newValue);
        list.setSummary(list.getEntry());

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar comes first, then each entry is rebuilt so that download, banner, purchase
        // and feature state are current each time the screen returns.
        configureToolbar();
        setupDownloadData();
        setupCacheIndex();
        setupWordDay();
        setupCircleShare();
        setupRedeemCode();
        setupTttTranslate();
        setupTheme();
        setupFeedback();

        if (ThemeActivity.isDarkTheme(getActivity())) {
            // In the dark theme the list gets a black background and a 3-pixel divider in the dark
            // divider color.
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.dark_divider)));
            getListView().setDividerHeight(3);
        }
    }

    /**
     * Puts the entry in the same busy state as setupDownloadData's busy branch, without rechecking
     * the banner or the download service.
     */
    public void disableDownloadData() {
        Preference pref = findPref("download_data");
        if (pref != null) {
            pref.setEnabled(false);
            pref.setSummary(getString(R.string.download_data_busy));
        }
    }

}
