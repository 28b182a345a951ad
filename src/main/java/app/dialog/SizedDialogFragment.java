/*
 * Abstract base for dialogs that size their own window: subclasses supply a layout through
 * getLayoutId and may override the 400 by 650 dp caps. onCreateDialog builds a title-less dialog
 * with a transparent full-size window. onCreateView inflates the subclass layout and attaches a
 * listener that calls updateSize on every layout change. updateSize applies either the phone rule,
 * which caps width and height at the dp limits, or the full-width rule, which anchors the window
 * to the bottom. The listener is re-attached on start and removed on stop.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.util.DisplayUtils;

@Deprecated
public abstract class SizedDialogFragment extends DialogFragment {

    private OnDismissListener dismissListener;
    private View.OnLayoutChangeListener layoutListener;

    // DialogFragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per instance and reused on each new view; it resizes on every layout
        // change, with no throttle.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSize();
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Empty content for the dialog; DialogFragment later sets the view from onCreateView as
        // the content.
        RelativeLayout relativeLayoutView = new RelativeLayout(getActivity());
        relativeLayoutView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be requested before setContentView on the next line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayoutView);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container without attaching, so layout params from the container apply.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        rootView.addOnLayoutChangeListener(layoutListener);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutListener != null) {
            // Removing first keeps the listener registered once, since onCreateView already added
            // it.
            getView().removeOnLayoutChangeListener(layoutListener);
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            // No resizes run while the dialog is stopped.
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Overridable caps in dp, read only by applyPhoneSize.
     */
    protected int getMaxWidthDp() {
        return 400;
    }

    protected int getMaxHeightDp() {
        return 650;
    }

    abstract protected int getLayoutId();

    protected void updateSize() {
        // requireActivity throws when the fragment is detached, so this must only run while
        // attached.
        if (DisplayUtils.isPhone(requireActivity())) {
            applyPhoneSize();
        } else {
            applyFullWidthLayout();
        }
    }

    public void applyPhoneSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A dimension larger than its cap is set to the cap in pixels; otherwise it fills the
            // screen. On a 360x780 dp phone at density 2.75, the width stays MATCH_PARENT and the
            // height becomes round(650 x 2.75) = 1788 px.
            if (configuration.screenWidthDp > getMaxWidthDp()) {
                width = Math.round(getMaxWidthDp() * density);
            }
            if (configuration.screenHeightDp > getMaxHeightDp()) {
                height = Math.round(getMaxHeightDp() * density);
            }
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException ignored) {
        }
    }

    public void applyFullWidthLayout() {
        try {
            // Tablets get a full-screen window, while other non-phone devices get the screen's dp
            // size converted to pixels; both are pinned to the bottom edge.
            if (DisplayUtils.isTablet()) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration configuration = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;

                int width = Math.round(configuration.screenWidthDp * density);
                int height = Math.round(configuration.screenHeightDp * density);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException ignored) {
        }
    }
}
