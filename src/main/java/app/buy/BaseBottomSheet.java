/*
 * Bottom-sheet dialog base that inflates a layout chosen by the subclass and, on every layout
 * change of that view, resizes the dialog window by screen class and pins it to the bottom edge.
 * Widths and heights come from overridable getters, with getExtraHeight added to the heights. A
 * dismissal is passed on to the host activity when it implements
 * DialogInterface.OnDismissListener.
 */
package app.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.util.DisplayUtils;

public abstract class BaseBottomSheet extends BottomSheetDialogFragment implements View.OnLayoutChangeListener {
    /**
     * Get the layout ID
     *
     * @return layout ID
     */
    protected abstract int getLayoutId();

    /**
     * Get additional height added to the dialog size
     *
     * @return extra height
     */
    protected int getExtraHeight() {
        return 0;
    }

    /**
     * A positive extra height gives a plain pixel size two less than it, so 50 yields a 48-pixel
     * window rather than wrap content plus 50.
     */
    protected int getPhoneHeight() {
        // With the default extra height of 0 this returns -2, the value of WRAP_CONTENT.
        return getExtraHeight() - 2;
    }

    protected int getPhoneWidth() {
        // 400 dp is converted to pixels and truncated to an int.
        return (int) DisplayUtils.dpToPx(400);
    }

    protected int getFullWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected int getTabletWidth() {
        return (int) DisplayUtils.dpToPx(400);
    }

    protected int getWideHeight() {
        // The extra height is added in pixels after the 450 dp value is converted and truncated.
        return (int) DisplayUtils.dpToPx(450) + getExtraHeight();
    }

    protected int getTallHeight() {
        return (int) DisplayUtils.dpToPx(450) + getExtraHeight();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent the root's XML layout parameters are not applied, so the window size
        // comes only from onLayoutChange.
        View root = View.inflate(getContext(), getLayoutId(), null);
        // Listening to its own root means the window is resized after each layout pass, once the
        // dialog window exists.
        root.addOnLayoutChangeListener(this);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout can run before the dialog window is attached or after the fragment leaves its
        // activity, and then nothing is resized.
        if (getActivity() == null || getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        // size the dialog window according to the screen class
        if (DisplayUtils.isLargeScreen(requireActivity())) {
            getDialog().getWindow().setLayout(getTabletWidth(), getTallHeight());
        } else if (DisplayUtils.isMediumScreen(getActivity())) {
            getDialog().getWindow().setLayout(getFullWidth(), getWideHeight());
        } else {
            getDialog().getWindow().setLayout(getPhoneWidth(), getPhoneHeight());
        }

        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }
}
