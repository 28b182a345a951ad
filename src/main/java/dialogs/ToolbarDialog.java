/*
 * Base dialog with a toolbar whose window is sized to the screen: under 720dp of width it fills
 * the height at the start edge, otherwise it is centered at 548dp wide. Layout is applied on
 * construction, when the root layout reports a configuration change, and when the activity's
 * content width changes; dismiss unregisters that width listener. setupActions puts the toolbar
 * into an action mode where the navigation button runs the secondary action and back press asks
 * for confirmation before running the primary one; resetToolbar leaves that mode. Static helpers
 * build and show AlertDialogs with optional buttons.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenlerel.connect.client.R;
import com.fenlerel.office.ui.ConfigurationHandlingLinearLayout;
import app.util.ViewUtils;
import ui.ThemeUtils;

public abstract class ToolbarDialog extends AppCompatDialog implements DialogInterface.OnDismissListener{
    private String title;
    private final ViewGroup contentGroup;
    protected Toolbar toolbar;
    /**
     * Dim level for the window; the constructor sets 0.6, and applyLayout uses it on wide screens,
     * or on narrow ones when shouldHideDim returns false.
     */
    protected float dimAmount;
    /**
     * Non-null only between setupActions and resetToolbar; handleBack and runPendingCancel test
     * it, and onNavigationBack expects it set.
     */
    private ToolbarState pendingAction;
    /**
     * The activity's content view, whose width changes trigger relayout; the constructor casts its
     * context to Activity to find it.
     */
    private final View rootView;
    private final View.OnLayoutChangeListener layoutListener;

    public ToolbarDialog(Context context, int resId, final boolean adjustInput) {
        this(context, context.getString(resId), adjustInput);
    }

    /**
     * Static entry point the anonymous listeners use to reach the private layout method.
     */
    static void relayoutFromDialog(ToolbarDialog dialog, ViewGroup view) {
        dialog.applyLayoutSafely(view);
    }

    /**
     * For example, 600 counts as narrow and 720 does not.
     */
    public static boolean isNarrowScreen(int widthDp) {
        return widthDp < 720;
    }

    private void applyLayoutSafely(ViewGroup view) {
        try {
            // Any Throwable is logged and dropped, so a layout failure cannot break construction
            // or the listener callbacks.
            applyLayout(view);
        } catch (Throwable t) {
            app.util.Assert.logDebug(t);
        }
    }

    // Narrow screens get a full-height window at the start edge, wider ones a centered window.
    private void applyLayout(ViewGroup view) {
        Configuration c = getContext().getResources().getConfiguration();
        float density = getContext().getResources().getDisplayMetrics().density;
        int width, height;
        if (isNarrowScreen(c.screenWidthDp)) {
            getWindow().setGravity(Gravity.START);
            int adjustedWidth = rootView.getWidth();
            // In immersive mode the side insets are taken off the content width; for example, 1080
            // px with a 126 px right inset gives 954 px.
            if ((rootView.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE) {
                WindowInsets insets = rootView.getRootWindowInsets();
                if (insets != null ) {
                    adjustedWidth -= insets.getSystemWindowInsetRight() + insets.getSystemWindowInsetLeft();
                }
            }
            DisplayMetrics screenMetrics = view.getContext().getResources().getDisplayMetrics();
            // Clamped to the display width.
            width = Math.min(adjustedWidth, screenMetrics.widthPixels);
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setLayout(width, height);
            ViewUtils.configureWindow(getWindow());
            // shouldHideDim returns true unless overridden, so by default narrow windows have no
            // dim.
            if (shouldHideDim()) {
                getWindow().setDimAmount(0);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                getWindow().setDimAmount(dimAmount);
            }
        } else {
            getWindow().setGravity(Gravity.CENTER);

            // Both orientations use a 548dp width, which is 1096 px at density 2.0; portrait adds
            // a 580dp (1160 px) height, while landscape fills the height.
            if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = Math.round(548 * density);
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                width = Math.round(548 * density);
                height = Math.round(580 * density);
            }
            getWindow().setLayout(width, height);
            getWindow().setDimAmount(dimAmount);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            ViewUtils.configureWindow(getWindow());
        }

        // Only this root type gets its layout params synced to the window size; the cast assumes
        // the parent uses FrameLayout params.
        if (view instanceof ConfigurationHandlingLinearLayout) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(width, height);
            } else {
                lp.width = width;
                lp.height = height;
            }
            lp.gravity = Gravity.CENTER;
            view.setLayoutParams(lp);
        }
    }

    public static Dialog createDialog(Context context,
                                           final int title,
                                           final int message,
                                           final int okText,
                                           final Runnable onOkClicked,
                                           final int cancelText) {
        // Resolves the message id to text and shows only cancel and OK buttons.
        return createDialogWithMessage(context, title, context.getString(message), okText, onOkClicked, cancelText);
    }

    public static Dialog createDialogWithMessage(Context context,
                                                 final int title,
                                                 final String message,
                                                 final int okText,
                                                 final Runnable onOkClicked,
                                                 final int cancelText) {
        // 0 and null leave out the neutral button.
        return createDialogWithTexts(context, title, message, okText, onOkClicked, 0, null, context.getString(cancelText));
    }

    public static Dialog createDialogWithButtons(Context context,
                                                 final int title,
                                                 final String message,
                                                 final int okText,
                                                 final Runnable onOkClicked,
                                                 final int noText,
                                                 final Runnable onNoClicked,
                                                 final int cancelText) {
        return createDialogWithTexts(context, title, message, okText, onOkClicked, noText, onNoClicked, context.getString(cancelText));
    }

    private static Dialog createDialogWithTexts(Context context, int title, String message, int okText, Runnable onOkClicked, int noText, Runnable onNoClicked, String cancelText) {
        // Zero text ids become null, which buildDialog treats as no button.
        return buildDialog(context, title, message, okText != 0 ? context.getString(okText) : null,
                onOkClicked, noText != 0 ? context.getString(noText) : null, onNoClicked, cancelText);
    }

    private static Dialog buildDialog(Context context, int title, String message, String okText, final Runnable onOkClicked, String noText, final Runnable onNoClicked, String cancelText) {
        int theme = ThemeUtils.resolveResourceId(context, R.attr.messageDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);

        // A title of 0 leaves the dialog untitled, as handleBack does.
        if (title != 0) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        // Cancel is always added; its null listener only closes the dialog.
        builder.setNegativeButton(cancelText, null);
        // A button appears only when both its text and its action are given.
        if (okText != null && onOkClicked != null) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOkClicked.run();
                }
            });
        }

        if (noText != null && onNoClicked != null) {
            builder.setNeutralButton(noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNoClicked.run();
                }
            });
        }

        Dialog dialog = null;
        try {
            dialog = builder.show();
        } catch (Throwable t) {
            // a dialog that fails to show is returned as null
        }

        return dialog;
    }

    public void runPendingCancel() {
        if (pendingAction != null) {
            // The action is read before resetToolbar clears pendingAction, then run after the
            // toolbar is back in its normal state.
            Runnable actionToCancel = ToolbarState.getPrimaryAction(pendingAction);
            resetToolbar();
            actionToCancel.run();
        }
    }

    public ViewGroup getContentGroup() {
        return contentGroup;
    }

    @Override
    public void dismiss() {
        // Stops the activity's content view from relaying out this dialog once it is gone.
        rootView.removeOnLayoutChangeListener(layoutListener);
        super.dismiss();
    }

    protected int getLayoutId() {
        // Subclasses may override; the layout's root must be a ViewGroup and is searched for
        // R.id.toolbar and R.id.content_container.
        return R.layout.toolbar_dialog;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Holds the title, the two actions and the two text ids of one action mode, read through the
     * static accessors.
     */
    private static class ToolbarState {
        private Runnable secondaryAction;
        private Runnable primaryAction;
        private int primaryTextRes;
        private int secondaryTextRes;
        private int titleRes;

        static int getSecondaryTextRes(ToolbarState toolbarState) { return toolbarState.secondaryTextRes; }

        static int getPrimaryTextRes(ToolbarState toolbarState) { return toolbarState.primaryTextRes; }

        static Runnable getPrimaryAction(ToolbarState toolbarState) { return toolbarState.primaryAction; }

        static Runnable getSecondaryAction(ToolbarState toolbarState) { return toolbarState.secondaryAction; }

        static int getTitleRes(ToolbarState toolbarState) { return toolbarState.titleRes; }

        private ToolbarState(int titleRes, Runnable secondaryAction, Runnable primaryAction, int primaryTextRes, int secondaryTextRes) {
            this.titleRes = titleRes;
            this.secondaryAction = secondaryAction;
            this.primaryAction = primaryAction;
            this.primaryTextRes = primaryTextRes;
            this.secondaryTextRes = secondaryTextRes;
        }
    }

    /**
     * Subclasses return false to keep the dim on narrow screens.
     */
    public boolean shouldHideDim() {
        return true;
    }

    protected void onNavigationBack() {
        // Same order as runPendingCancel: read the secondary action, reset, then run it.
        Runnable secondAction = ToolbarState.getSecondaryAction(pendingAction);
        resetToolbar();
        secondAction.run();
    }

    protected ScrollView getScrollView() {
        // Null if the layout has no view with this id.
        return findViewById(R.id.dialog_scroll);
    }

    public void inflateToolbarMenu(int menu, Toolbar.OnMenuItemClickListener menuClickListener) {
        toolbar.inflateMenu(menu);
        toolbar.setOnMenuItemClickListener(menuClickListener);
    }

    @Override
    public void onBackPressed() {
        // handleBack returning true consumes the press, so the dialog stays open.
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    public ToolbarDialog(final Context context, final String title, final boolean adjustInput) {
        super(context, ThemeUtils.resolveResourceId(context, R.attr.toolbarDialogTheme));

        // A context that is not an Activity fails this cast.
        this.rootView = ((Activity) context).findViewById(android.R.id.content);

        this.title = title;
        setCanceledOnTouchOutside(false);

        final ViewGroup root = (ViewGroup) getLayoutInflater().inflate(getLayoutId(), null);
        super.setContentView(root);
        if (root instanceof ConfigurationHandlingLinearLayout) {
            ((ConfigurationHandlingLinearLayout) root).setOnConfigurationChangedListener(
                    new ConfigurationHandlingLinearLayout.ConfigurationChangeWatcher(getContext(), new Runnable() {
                        private void relayout(final ViewGroup view) {
                            ToolbarDialog.relayoutFromDialog(ToolbarDialog.this, view);
                        }

                        @Override
                        public void run() {
                            // Posting defers the relayout until the current layout pass has
                            // finished.
                            root.post(() -> relayout(root));
                        }
                    }));
        }

        layoutListener = new View.OnLayoutChangeListener() {
            private void relayout(ViewGroup layout) {
                ToolbarDialog.relayoutFromDialog(ToolbarDialog.this, layout);
            }
            
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only width changes count; a change of height alone causes no relayout.
                if (right - left != oldRight - oldLeft) {
                    root.post(() -> relayout(root));
                }
            }
        };
        
        // Paired with the removal in dismiss.
        rootView.addOnLayoutChangeListener(layoutListener);
        toolbar = root.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In normal mode the navigation button cancels the dialog.
                    cancel();
                }
            });
            toolbar.setNavigationIcon(R.drawable.ic_dialog_close);
            toolbar.setTitle(title);
        }
        // May be null if the layout has no content_container.
        contentGroup = root.findViewById(R.id.content_container);

        // Set before the first layout because applyLayout reads it.
        dimAmount = 0.6f;
        applyLayoutSafely(root);

        if (adjustInput) {
            // Asks for the soft keyboard to be shown when the window opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The dialog listens to its own dismissal; onDismiss here is empty.
        setOnDismissListener(this);
    }

    /**
     * Replaces any earlier pending action. titleRes is used as the title resource id.
     */
    public void setupActions(int titleRes, int primaryActionTextRes, int secondaryActionTextRes, Runnable secondaryAction, Runnable primaryAction) {
        pendingAction = new ToolbarState(titleRes, secondaryAction, primaryAction, primaryActionTextRes, secondaryActionTextRes);
        // While an action mode is active, the navigation button goes to onNavigationBack instead
        // of cancelling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack();
            }
        });
        Drawable drawable = AppCompatResources.getDrawable(getContext(),R.drawable.ic_back_arrow);
        int colorPrimary = ContextCompat.getColor(getContext(), R.color.navigation_icon_tint);
        // mutate keeps the tint from changing other drawables loaded from the same resource.
        drawable.mutate().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        // The title now comes from the resource id stored in the state.
        toolbar.setTitle(ToolbarState.getTitleRes(pendingAction));
    }

    public void resetToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_dialog_close);
        // Restores the title given to the constructor.
        toolbar.setTitle(title);
        pendingAction = null;
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by the action mode.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
    }

    public boolean handleBack() {
        if (pendingAction != null) {
            Runnable onCancel = new Runnable() {
                @Override
                public void run() {
                    runPendingCancel();
                }
            };
            // Shows an untitled confirmation whose message is the primary text id and whose OK
            // label is the secondary text id; OK runs runPendingCancel and thus the primary
            // action. The press counts as handled even if the dialog fails to show.
            ToolbarDialog.createDialog(getContext(), 0, ToolbarState.getPrimaryTextRes(pendingAction), ToolbarState.getSecondaryTextRes(pendingAction), onCancel, R.string.cancel);
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }
}
