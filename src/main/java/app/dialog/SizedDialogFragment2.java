/*
 * Base dialog fragment that inflates a subclass layout into a dialog with no title and a
 * transparent background. It resizes the dialog window whenever its view is laid out again. A
 * layout-change listener created in onCreate is added in onStart and removed in onStop, and each
 * callback runs updateLayout, which uses the constrained size on tablets and the full size
 * elsewhere. Subclasses supply the layout and may override gravity, size caps and background
 * transparency. Dismissal is forwarded to a listening host activity, and show commits while
 * allowing state loss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.DisplayUtils;

@Deprecated
public abstract class SizedDialogFragment2 extends DialogFragment {

    private View.OnLayoutChangeListener layoutListener;

    /**
     * Sets the window to the full width and height and applies getGravity. If the dialog or window
     * is null, the NullPointerException is caught and the size stays as it was.
     */
    public void applyFullSize() {
        try {
            getDialog().getWindow().setLayout(getFullWidth(), getFullHeight());
            getDialog().getWindow().setGravity(getGravity());
        } catch (NullPointerException e) {
        }
    }

    /**
     * Converts the screen size from dp to pixels and compares each dimension with its cap. A
     * dimension larger than its cap is clamped to the cap; otherwise the window fills that
     * dimension. For example, at density 2 a 600dp wide screen is 1200px, which exceeds the 800px
     * cap from 400dp, so the width becomes 800px. A 350dp wide screen is 700px, so the width is
     * MATCH_PARENT.
     */
    public void applyConstrainedSize() {
        try {
            Configuration cfg = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            float screenWidth = cfg.screenWidthDp * density;

            int width = screenWidth > getMaxWidth() ? getMaxWidth() : ViewGroup.LayoutParams.MATCH_PARENT;

            float screenHeight = cfg.screenHeightDp * density;

            int height = screenHeight > getMaxHeight() ? getMaxHeight() : ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException e) {
        }

    }

    /**
     * Subclasses return false to keep the window background from the dialog theme.
     */
    protected boolean isTransparentBackground() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every layout pass of the root view runs the sizing again, so the window follows
        // rotations and size changes.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                updateLayout();
            }
        };
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* The root is empty, fill_parent, no background - just a place for the decorView */

        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // getTheme lets a subclass that sets a dialog style keep that style on this dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            if (isTransparentBackground()) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity act = getActivity();
        // Lets the host activity react to any dismissal without each subclass setting its own
        // listener.
        if (act instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) act).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ties the listener to the started state, so it is registered only between onStart and
        // onStop. The null check covers fragments that have no view.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    protected int getGravity() {
        return Gravity.BOTTOM;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss keeps a late show() from throwing
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(getClass().getCanonicalName(), "Failed to show MSDialogFragment with tag:" + tag);
        }
    }

    /**
     * In full-screen layout, returns MATCH_PARENT. Otherwise it returns the screen height in dp
     * converted to pixels and rounded; for example, 640dp at density 1.5 gives 960.
     */
    protected int getFullHeight() {
        if (DisplayUtils.useFullScreenLayout()) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        Configuration cfg = getResources().getConfiguration();
        float density = getResources().getDisplayMetrics().density;

        return Math.round(cfg.screenHeightDp * density);
    }

    @SuppressWarnings("ConstantConditions")
    protected int getMaxHeight() {

        // Returns 650dp in pixels for the current display, the height cap that
        // applyConstrainedSize uses.
        return (int) DisplayUtils.dpToPx(650);
    }

    /**
     * Same rule as getFullHeight applied to width; for example, 360dp at density 3 gives 1080.
     */
    protected int getFullWidth() {
        if (DisplayUtils.useFullScreenLayout()) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        Configuration cfg = getResources().getConfiguration();
        float density = getResources().getDisplayMetrics().density;

        return Math.round(cfg.screenWidthDp * density);
    }

    protected int getMaxWidth() {

        return (int) DisplayUtils.dpToPx(400);
    }

    /**
     * Runs on each layout change while the fragment is started. requireActivity throws if the
     * fragment is detached at that moment.
     */
    protected void updateLayout() {
        if (DisplayUtils.isTablet(requireActivity())) {
            applyConstrainedSize();
        } else {
            applyFullSize();
        }
    }

    protected abstract int getLayoutResId();
}
