/*
 * Shows the drawer's settings screen from the preference resource R.xml.b and hooks its rows to
 * actions on the host activity. onCreate loads the preferences. onResume then restyles the host's
 * toolbar, search and footer views, attaches click listeners to the help, beta group, invite and
 * about rows, and applies dark-theme list colors. The MainActivity casts require the host to be
 * that activity.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import app.flavor.FeatureFlags;
import app.util.DisplayUtils;
import app.dialog.InviteFriendsDialog;

/**
 * Drawer preference fragment
 */
public class DrawerPreferenceFragment extends LegacyPreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Setup invite friends button
     */
    private void setupInviteFriends()
    {
        // No null check here: the invite row must exist in the loaded preferences, as must the
        // about and help rows.
        Preference pref = findPreferenceByKey("invite_friends");
        pref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    InviteFriendsDialog.shareApp(getActivity());
                    return true;
                }
            });
    }

    /**
     * Beta group preference
     */
    private void setupBetaGroup()
    {
        Preference pref = findPreferenceByKey("drawer_join_our_beta_testing_group");
        // The beta row may be absent; when present it gets its listener first and is then removed
        // if the feature flag is off.
        if(pref != null)
        {
            pref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        ((MainActivity) getActivity()).openContact();
                        return true;
                    }
                });
            if(!FeatureFlags.isBetaGroupEnabled(getActivity()))
            {
                getRootScreen().removePreference(pref);
            }
        }
    }

    /**
     * Setup about action
     */
    private void setupAbout()
    {
        Preference pref = findPreferenceByKey("drawer_about");
        pref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ((MainActivity) getActivity()).showAboutDialog();
                    return true;
                }
            });
    }

    /**
     * Help action
     */
    private void setupHelp()
    {
        Preference pref = findPreferenceByKey("drawer_help");
        pref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ((MainActivity) getActivity()).openHelp();
                    return true;
                }
            });

    }

    /**
     * Configure activity toolbar / drawer
     */
    protected void configureActivity()
    {
        ((MainActivity) getActivity()).hideOfflineBanner();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(88.0F));
        ((MainActivity) getActivity()).setSubtitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.b0));
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every key looked up in onResume must exist in this resource, apart from the beta row.
        addPreferencesFromResource(R.xml.b);
        setHasOptionsMenu(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((MainActivity)getActivity()).clearToolbarMenu();
        // Runs after the host's toolbar menu has been cleared; with setHasOptionsMenu(false) the
        // fragment adds no items back.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Accepts every change as it is.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the host toolbar is restored and the listeners are set again
        // each time the screen returns; a beta row removed earlier is no longer found, and the
        // null check skips it.
        configureActivity();
        setupHelp();
        setupBetaGroup();
        setupInviteFriends();
        setupAbout();

        // content styling
        if(ThemeActivity.isDarkTheme(getActivity()))
        {
            // Dark theme only: black list background and 3 px dividers in R.color.i; a light theme
            // keeps the list defaults.
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.i)));
            getListView().setDividerHeight(3);
        }
    }
}
