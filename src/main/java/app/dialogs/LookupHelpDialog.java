/*
 * Builds a full-window transparent dialog whose content comes from an inflated layout, and resizes
 * that content on every layout change. On large screens the size is capped at 400 dp wide and 600
 * or 650 dp tall; otherwise the dialog is full-screen and anchored to the bottom. Which controls
 * show depends on the help mode flag, the "show" argument and, on API 29 and later, whether
 * overlay drawing is allowed. Clicks log analytics events, dismiss, and some hand work to the
 * hosting MainActivity. A "lookup-help-shown" preference records that the help was seen;
 * shouldShowHelp consults it only below API 29.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import app.flavor.FeatureFlags;
import app.dictionary.TttPreferences;
import promo.PromoAnalytics;
import ui.theme.drawable.ThemeDrawables;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

/**
 * Help dialog shown before a lookup. On API 29 and later it also asks for the draw-over-other-apps
 * permission, and on dismiss it turns the feature off if that permission is still missing, unless
 * the user was just sent to grant it.
 */
public class LookupHelpDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "l3.p";

    private RelativeLayout container;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView iconView;
    private LinearLayout buttonPanel;
    private Button disableButton;
    private Button continueButton;
    private Button overlayButton;
    private TextView overlayMessage;
    private TextView settingsLink;
    private View.OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set just before the user is sent to the permission screen, and never reset for this
     * instance, so onDismiss no longer disables the feature after that.
     */
    private boolean overlayPermissionRequested;


    /**
     * Views are null-checked because findViewById returns null for ids absent from the inflated
     * layout. Only the continue and overlay buttons get the themed background.
     */
    private void setupListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        if (disableButton != null) {
            disableButton.setOnClickListener(this);
        }
        if (continueButton != null) {
            continueButton.setOnClickListener(this);
            continueButton.setBackground(ThemeDrawables.getButtonBackground(getActivity()));
        }
        if (overlayButton != null) {
            overlayButton.setOnClickListener(this);
            overlayButton.setBackground(ThemeDrawables.getButtonBackground(getActivity()));
        }
        if (settingsLink != null) {
            settingsLink.setOnClickListener(this);
        }
    }

    /**
     * Returns GONE only on API 29 and later while overlay drawing is not allowed, and VISIBLE
     * otherwise. updateButtonVisibility uses the result to choose between the settings link and
     * the permission prompt.
     */
    private int getOverlayVisibility() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !Settings.canDrawOverlays(getActivity())) ? View.GONE : View.VISIBLE;
    }


    /**
     * On API 29 and later the stored flag is ignored, and help shows whenever overlay permission
     * is missing. Below that, help shows until markHelpShown has run.
     */
    public static boolean shouldShowHelp(Context ctx) {
        boolean helpShown = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("lookup-help-shown", false);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? !Settings.canDrawOverlays(ctx)
                : !helpShown;
    }

    /**
     * apply writes asynchronously, so a read right after may run before the value reaches disk,
     * though it sees the new value in memory.
     */
    private void markHelpShown(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("lookup-help-shown", true);
        editor.apply();
    }


    /**
     * The continue action is handled only for "define" and "search". The boolean is what
     * onCreateView reads into shouldHide.
     */
    public static LookupHelpDialog newInstance(String wordOrHref, String continueAction, boolean show) {
        LookupHelpDialog dialog = new LookupHelpDialog();
        Bundle args = new Bundle();

        args.putString("word-or-href", wordOrHref);
        args.putString("continue", continueAction);
        args.putBoolean("show", show);
        dialog.setArguments(args);


        return dialog;
    }

    /**
     * Both views are dereferenced without null checks, so the layout must contain them.
     */
    private void hideOverlayViews() {
        overlayButton.setVisibility(View.GONE);
        overlayMessage.setVisibility(View.GONE);

    }

    /**
     * When overlay drawing is allowed, the button panel is hidden and only the settings link
     * stays. Otherwise the disable and continue buttons give way to the permission button and its
     * explanation. This runs after onCreateView's mode logic, so it overrides the panel visibility
     * chosen there.
     */
    private void updateButtonVisibility() {

        if (getOverlayVisibility() == View.VISIBLE) {
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.GONE);
            }
            if (settingsLink != null) {
                settingsLink.setVisibility(View.VISIBLE);
            }
            hideOverlayViews();

        } else {
            disableButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            overlayButton.setVisibility(View.VISIBLE);
            overlayMessage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Converts the dp caps to pixels; a dimension within its cap stays MATCH_PARENT. For example,
     * a screen 800 dp wide at density 2 gives round(400*2) = 800 px. The NullPointerException
     * catch covers a dialog or window that does not exist yet.
     */
    public void applyFixedSize() {
        try {
            final int MAX_WIDTH = 400;

            final int MAX_HEIGHT = MSDictApp.isCompactHeight(getActivity()) ? 600 : 650;

            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            // If the screen w/h in DPs is greater than the max, set it to the
            // max. Otherwise, leave it set to MATCH_PARENT.

            int fixedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int fixedHeight = ViewGroup.LayoutParams.MATCH_PARENT;

            if (config.screenWidthDp > MAX_WIDTH) {
                fixedWidth = Math.round(MAX_WIDTH * density);
            }

            if (config.screenHeightDp > MAX_HEIGHT) {
                fixedHeight = Math.round(MAX_HEIGHT * density);
            }
            getDialog().getWindow()
                    .setLayout(fixedWidth, fixedHeight);
        } catch (NullPointerException e) {
            // The dialog may not have been created yet
        }

    }

    /**
     * With an overlay active, the window fills its parent. Otherwise it is set to the screen size
     * in pixels; for example, 411 dp at density 2.625 is 1078.875, rounded to 1079 px. Both paths
     * pin the window to the bottom.
     */
    public void applyFullSize() {
        try {
            if (DeviceUtils.isOverlayActive()) {
                getDialog().getWindow()
                        .setLayout(ViewGroup.LayoutParams.MATCH_PARENT
                                , ViewGroup.LayoutParams.MATCH_PARENT);

                getDialog().getWindow().setGravity(Gravity.BOTTOM);
                return;
            }

            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int fixedWidth = Math.round(config.screenWidthDp * density);
            int fixedHeight = Math.round(config.screenHeightDp * density);
            getDialog().getWindow()
                    .setLayout(fixedWidth, fixedHeight);

            getDialog().getWindow().setGravity(Gravity.BOTTOM);

        } catch (NullPointerException e) {
            // The dialog may not have been created yet
        }


    }

    @Override
    public void onClick(View v) {

        // Close dismisses without logging an analytics event, unlike the other buttons.
        if (v == closeButton) {
            dismiss();
            return;
        }

        if (v == settingsLink) {
            PromoAnalytics.logEvent(getActivity(), "TTT_Help_Settings");
            dismiss();

            // Settings open only when the host is a MainActivity; with any other host the click
            // just dismisses.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showTttSettings();
            }
        } else if (v == continueButton) {
            PromoAnalytics.logEvent(getActivity(), "TTT_Help_Continue");
            dismiss();

            // On API 29 and later, continuing only closes the dialog, and the pending lookup is
            // not performed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return;
            }

            String wordOrHref = null;
            if (getArguments() != null) {

                wordOrHref = getArguments().getString("word-or-href");
            }

            if (TextUtils.isEmpty(wordOrHref)) {
                return;
            }

            // The "search" default survives only when there are no arguments. If arguments exist
            // but lack "continue", getString returns null and neither branch below runs.
            String continueAction = "search";
            if (getArguments() != null) {
                continueAction = getArguments().getString("continue");
            }

            // The cast assumes the host is MainActivity and throws ClassCastException otherwise.
            if ("define".equals(continueAction)) {
                ((MainActivity) getActivity()).openDefinition(null, wordOrHref);
            } else if ("search".equals(continueAction)) {
                ((MainActivity) getActivity()).searchFor(wordOrHref, true);
            }

        } else if (v == disableButton) {
            //Disable pref
            PromoAnalytics.logEvent(getActivity(), "TTT_Help_Disable");
            // The preference is turned off before the app is told to apply it, and only then does
            // the dialog dismiss.
            TttPreferences.setEnabled(getActivity(), false);
            MSDictApp.updateTapToTranslate(getActivity());
            dismiss();

        } else if (v == overlayButton) {
            // dismiss() follows at once, before the user returns from settings, so onDismiss
            // leaves the feature enabled for this dismissal.
            overlayPermissionRequested = true;
            DeviceUtils.requestOverlayPermission(getActivity());
            dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and attached to the content view, so every relayout
        // reapplies the sizing chosen by isLargeScreen.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (DisplayUtils.isLargeScreen(requireActivity())) {
                    applyFixedSize();
                } else {
                    applyFullSize();
                }
            }
        };
                // Logged on every onCreate, so a recreated fragment logs the event again.
                PromoAnalytics.logEvent(getActivity(), "TTT_Help_Shown");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This local container shadows the field of the same name and only gives the dialog
        // initial content; DialogFragment replaces it with the view from onCreateView.
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(container);

        // A transparent window background means only the inflated layout's own background is
        // visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        d.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ttt_help_dialog, container, false);

        this.container = (RelativeLayout) v.findViewById(R.id.help_dialog);
        this.closeButton = (ImageView) v.findViewById(R.id.close);
        this.titleView = (TextView) v.findViewById(R.id.title);
        this.iconView = (ImageView) v.findViewById(R.id.logo);
        this.buttonPanel = (LinearLayout) v.findViewById(R.id.buttons);
        this.disableButton = (Button) v.findViewById(R.id.btn_disable);
        this.continueButton = (Button) v.findViewById(R.id.btn_continue);
        this.settingsLink = (TextView) v.findViewById(R.id.open_settings_link);
        this.overlayButton = (Button) v.findViewById(R.id.btn_proceed_to_settings);
        this.overlayMessage = (TextView) v.findViewById(R.id.permission_explanation);
        final RelativeLayout dialogRoot = (RelativeLayout) v.findViewById(R.id.
                help_dialog_root);
        // The root's background must be an AnimationDrawable or this cast throws. It is started
        // here so it animates while the dialog is shown.
        AnimationDrawable frameAnimation = (AnimationDrawable) dialogRoot.getBackground();
        frameAnimation.start();

        v.addOnLayoutChangeListener(layoutChangeListener);

        setupListeners();

        String appMode = FeatureFlags.getTttHelpMode();
        // shouldHide holds the "show" argument as passed to newInstance. Mode "always" shows the
        // buttons; mode "once" shows them only when that argument is false; any other mode shows
        // only the settings link.
        boolean shouldHide = getArguments().getBoolean("show");

        if (appMode.equals("always") || (appMode.equals("once") && !shouldHide)) {
            if (settingsLink != null) {
                settingsLink.setVisibility(View.GONE);
            }
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.VISIBLE);
            }
            // The seen flag is recorded only where the permission is not needed or already
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || Settings.canDrawOverlays(getActivity())) {
                markHelpShown(getActivity());
            }
        } else {
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.GONE);
            }
            if (settingsLink != null) {
                settingsLink.setVisibility(View.VISIBLE);
            }
        }

        // On API 29 and later, updateButtonVisibility has the final say. Below that, the
        // permission views are always hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            updateButtonVisibility();
        } else {
            hideOverlayViews();
        }



        return v;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The external listener runs before the feature check, and only if one was assigned.
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }

        // Turn the feature off when the window overlay permission is not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !overlayPermissionRequested
                && !Settings.canDrawOverlays(getActivity())) {
            TttPreferences.setEnabled(getActivity(), false);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Re-attaches the listener removed in onStop.
        if (null != getView() && null != layoutChangeListener) {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaching here means no resize runs while the dialog is stopped.
        if (null != getView() && null != layoutChangeListener) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }


}
