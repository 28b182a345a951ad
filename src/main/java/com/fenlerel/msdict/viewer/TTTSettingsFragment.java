/*
 * Settings screen for tap to translate, with a main switch, a circle switch used from Android Q
 * on, and a prompt type list used before Q. Each onResume sets up the host toolbar, binds every
 * preference to its value in TttPreferences and registers this fragment as listener.
 * onPreferenceChange writes changes back. The static setTttEnabled is also callable from
 * elsewhere. On Q and later without overlay permission, it opens MainActivity with the SHOW_LOOKUP
 * action and records a pending enable instead of enabling.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.views.MSSwitchPreference;

import app.dialogs.LegacyPreferenceFragment;
import app.dialogs.ThemeActivity;
import promo.PromoAnalytics;
import app.dictionary.TttPreferences;
import app.util.DisplayUtils;

public class TTTSettingsFragment extends LegacyPreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    /**
     * Returns quietly if the switch is missing from the screen or of another type.
     */
    private void bindTranslateSwitch() {
        Preference preference = findPreference("ttt_translate_switch");
        if (!(preference instanceof MSSwitchPreference))
            return;

        MSSwitchPreference translateSwitch = (MSSwitchPreference) preference;
        translateSwitch.setOnPreferenceChangeListener(this);
        translateSwitch.setChecked(TttPreferences.isEnabled(getActivity()));

        // Without overlay permission on Q and later, only the displayed switch is unchecked; the
        // stored setting is not changed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity()))
            translateSwitch.setChecked(false);

        // The circle switch is enabled or disabled according to the switch's displayed state.
        updateCircleSwitch(translateSwitch.isChecked());
   }

    public static TTTSettingsFragment newInstance() {
        Bundle args = new Bundle();
        TTTSettingsFragment fragment = new TTTSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onPromptTypeChanged(Preference preference, Object newValue) {

        // Stores the chosen value's string form; the preference argument is not used.
        String tag = newValue.toString();
        TttPreferences.setPromptType(getActivity(), tag);
        PromoAnalytics.logEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
    }

    public static void setTttEnabled(Context context, boolean enabled) {

        // Enabling on Q and later without overlay permission opens MainActivity and records the
        // pending enable, then returns. Nothing else is stored or logged in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && enabled && !Settings.canDrawOverlays(context))
        {
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
            context.startActivity(intent);
            TttPreferences.setPendingEnable(context, true);
            return;
        }

        // The setting is stored before updateTapToTranslate runs, so the update sees the new
        // value.
        TttPreferences.setTranslateEnabled(context, enabled);
        MSDictApp.updateTapToTranslate(context);
        if (enabled)
            PromoAnalytics.logEvent(context, "TTT_Settings_Enabled");
        else
            PromoAnalytics.logEvent(context, "TTT_Settings_Disabled");
    }

    private void updateCircleSwitch(boolean parentState) {
        Preference preference = findPreference("ttt_circle_switch");

        // Before Q, the circle switch is removed from the screen. The null checks make this a
        // no-op once it is already gone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPreferenceScreen() == null || preference == null)
                return;
            getPreferenceScreen().removePreference(preference);
        } else {
            if (!(preference instanceof MSSwitchPreference))
                return;

            MSSwitchPreference circleSwitch = (MSSwitchPreference) preference;
            // From Q on, the circle switch shows its stored value and can change only while the
            // main switch is on.
            circleSwitch.setChecked(TttPreferences.isCircleEnabled(getActivity()));
            circleSwitch.setEnabled(parentState);
            circleSwitch.setOnPreferenceChangeListener(this);
        }
    }

    private void bindPromptType() {

        ListPreference promptType = (ListPreference) findPreference("ttt_prompt_type");
        // From Q on, the prompt type list is taken off the screen. The block below still sets its
        // value and listener on the removed object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && promptType != null) {
            getPreferenceScreen().removePreference(promptType);
        }

        if (promptType != null) {
            promptType.setValue(TttPreferences.getPromptType(getActivity()));
            promptType.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * The host must be a MainActivity; the 88 dp right margin is converted to pixels.
     */
    protected void configureHostActivity() {
        ((MainActivity) getActivity()).hideOfflineBanner();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(88.0F));
        ((MainActivity) getActivity()).setSubtitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.f2));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences come from an XML resource; the fragment adds no options menu.
        addPreferencesFromResource(R.xml.d);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Dispatches on the preference key; unknown keys do nothing.
        switch (key) {
            case "ttt_prompt_type":
                onPromptTypeChanged(preference, newValue);
                break;
            case "ttt_translate_switch":
                // Switch values are parsed from their string form, so "true" gives true and
                // anything else gives false.
                boolean transState = Boolean.valueOf(newValue.toString());
                // The circle switch is updated before setTttEnabled runs, so it follows the toggle
                // even when the enable is deferred for permission.
                updateCircleSwitch(transState);
                setTttEnabled(getActivity(), transState);
                break;
            case "ttt_circle_switch":
                boolean circleState = Boolean.valueOf(newValue.toString());
                TttPreferences.setCircleEnabled(getActivity(), circleState);
                break;
        }
        // Returning true lets the preference accept and keep the new value.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureHostActivity();
        // Rebinding on every resume shows overlay permission changes made outside this screen.
        bindTranslateSwitch();
        bindPromptType();

        if(ThemeActivity.isDarkTheme(getActivity()))
        {
            // In dark theme the list gets a black background and 3-pixel dividers in a theme
            // colour.
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.i)));
            getListView().setDividerHeight(3);
        }
    }
}
