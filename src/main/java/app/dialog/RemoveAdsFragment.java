/*
 * Shows a dialog offering to remove ads. One button opens the premium offer on the host activity
 * and the other continues with ads. However the dialog closes, a "choice" flag is stored in the
 * default shared preferences, and hasSavedChoice reads that flag so callers can tell the dialog
 * was already answered. Analytics events record whether the remove-ads button was pressed.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import promo.PromoAnalytics;
import ui.theme.drawable.ThemeDrawables;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

public class RemoveAdsFragment extends SizedDialogFragment {
    public static final String TAG = "m3.n";

    private Button continueButton;
    private Button removeAdsButton;


    /**
     * Set on the first tap of the remove-ads button. This logs that event only once and keeps
     * onDismiss from logging the continue-with-ads event.
     */
    private boolean adsRemoved;

    /**
     * Saves the user's choice
     */
    private void saveChoice() {
        if (isAdded()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor ed = pref.edit();
            // Only the fact that a choice was made is stored, not which button was tapped.
            ed.putBoolean("choice", true);
            ed.apply();
        }
    }

    /**
     * Returns if the user has an existing choice in the preferences
     */
    public static boolean hasSavedChoice(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("choice", false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.remove_ads_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // this is a first creation
            adsRemoved = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        removeAdsButton = (Button) view.findViewById(R.id.remove_ads_button);
        removeAdsButton.setBackground(ThemeDrawables.getButtonBackground(getActivity()));

        continueButton = (Button) view.findViewById(R.id.continue_button);

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adsRemoved) {
                    PromoAnalytics.logEvent(getActivity(), "RemoveAds_Remove_Ads");
                    adsRemoved = true;
                }
                // The premium screen opens only when the host is MainActivity; the dialog is
                // dismissed in either case.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showGoPremium("Remove_Ads");
                }
                dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is saved on any dismissal while attached, including back press or a tap
        // outside, and not only from the continue button. The continue event is logged unless the
        // remove-ads button was tapped.
        if (isAdded() && !hasSavedChoice(getActivity())) {
            saveChoice();
        }
        if (!adsRemoved) {
            PromoAnalytics.logEvent(getActivity(), "RemoveAds_Continue_With_Ads");
        }
    }

}
