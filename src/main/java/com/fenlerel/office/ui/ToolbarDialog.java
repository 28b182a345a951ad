/*
 * Shows a dialog whose inflated root holds an optional toolbar and an inner container into which
 * setContentView places content. layoutDialog sizes the window. On screens at least 720 dp wide it
 * is a centred, dimmed window of preferred size; otherwise it is start-aligned at about the width
 * of the activity's content view, with no dim. It is re-run after construction, whenever the
 * activity content root changes width, and, for a ConfigurationHandlingLinearLayout root, on
 * relevant configuration changes, each time posted to the content view. dismiss removes the root
 * listener.
 */
package com.fenlerel.office.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.base.R;

import app.context.BaseApplication;

import app.util.ViewUtils;

public abstract class ToolbarDialog extends AppCompatDialog {

    public ToolbarDialog(Context context) {
        this(context, 0);
    }

    public ToolbarDialog(Context context, int themeResId) {
        // A theme id of 0 is resolved from the current theme in resolveThemeId.
        this(context, themeResId, R.layout.a);
    }

    public enum DialogMode {
        DEFAULT,
        EDIT,
        DELETE,
    }

    protected boolean fixedLayout;
    private final View.OnLayoutChangeListener layoutChangeListener;
    private final View.OnClickListener cancelClickListener;
    protected float dimAmount;
    private DialogMode mode;
    private final View contentRoot;                             // parent views of the content
    protected final ViewGroup contentView;                      // the layers that move the content
    protected ViewGroup contentContainer;
    protected Toolbar toolbar;
    private boolean fullscreenOverride = false;
    private int iconResId = R.drawable.a;
    private boolean attached = false;
    private ConfigurationListener configListener;

    public ToolbarDialog(Context context, int themeResId, int layoutResId) {
        this(context, themeResId, layoutResId, false, null);
    }

    public ToolbarDialog(Context context, int themeResId, int layoutResId, boolean isFixedLayout, final View.OnClickListener cancelClickListener) {
        super(context, resolveThemeId(context, themeResId));
        // The context must be an Activity; the cast fails otherwise. The root is used both for
        // width tracking and for the narrow-screen width.
        contentRoot = ((Activity) context).findViewById(android.R.id.content);
        this.fixedLayout = isFixedLayout;
        this.setCanceledOnTouchOutside(false);

        contentView = (ViewGroup) getLayoutInflater().inflate(layoutResId, null);
        // Configuration-driven relayout is wired only when the inflated root is that layout type,
        // and the watcher posts the relayout rather than running it inside the callback.
        if (contentView instanceof ConfigurationHandlingLinearLayout) {
            configListener = new ConfigurationHandlingLinearLayout.ConfigurationChangeWatcher(getContext(), () ->
                relayoutOnPost()
            );
            ((ConfigurationHandlingLinearLayout)contentView).setOnConfigurationChangedListener(configListener);
        }

        layoutChangeListener = new View.OnLayoutChangeListener() {

            private void relayout() {
                layoutDialog(contentView);
            }

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only width changes trigger a relayout. Height-only changes are ignored, which
                // also avoids reacting to the dialog's own height adjustments.
                if (right - left != oldRight - oldLeft) {
                    contentView.post(this::relayout);
                }
            }
        };

        // relayout on content view layout change
        contentRoot.addOnLayoutChangeListener(layoutChangeListener);

        // A caller-supplied listener replaces the default, which cancels the dialog; it is used
        // for the toolbar's navigation button.
        this.cancelClickListener = (cancelClickListener != null) ? cancelClickListener : this::onCancelClicked;

        super.setContentView(contentView);

        toolbar = (Toolbar) contentView.findViewById(R.id.b);

        if (getToolbar() != null) {
            toolbar.setNavigationOnClickListener(this.cancelClickListener);
        }

        contentContainer = (ViewGroup) contentView.findViewById(R.id.a);

        dimAmount = 0.6f;

        mode = DialogMode.DEFAULT;

        // Sizes the window once at construction; it returns early if the window has no window
        // manager yet.
        layoutDialog(contentView);
    }

    static int resolveThemeId(Context context, int themeResId) {
        if (themeResId == 0) {
            // take the theme from the current theme's attribute
            TypedValue value = new TypedValue();
            // The theme must define this attribute, or the resolved id stays 0.
            context.getTheme().resolveAttribute(R.attr.a, value, true);
            themeResId = value.resourceId;
        }
        return themeResId;
    }

    public static boolean isSmallScreen(Configuration config) {
        // For example, a configuration reporting 719 dp is small and 720 dp is wide.
        return config.screenWidthDp < 720;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void onCancelClicked(View v) {
        cancel();
    }

    private void relayoutInPlace() {
        layoutDialog(contentView);
    }

    private void relayoutOnPost() {
        contentView.post(this::relayoutInPlace);
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void dismiss() {
        // The listener is removed from the activity's root so that it no longer relayouts this
        // dialog after dismissal.
        contentRoot.removeOnLayoutChangeListener(layoutChangeListener);
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A cancelled back key-up is posted as onBackPressed to the main handler, but only while
        // attached; the event is still passed on to the superclass.
        if (attached && event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isCanceled()) {
            // run the back action later on the main thread
            BaseApplication.mainHandler.post(this::onBackPressed);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * May be overriden to adjust the initial size of the dialog.
     *
     * @param density What to multiply all measures by (screen state dependent).
     * @return The desired height in device pixels.
     */
    protected int computeFixedHeight(float density) {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected int getPreferredWidth() {
        return 600;
    }

    protected int getPreferredHeight() {
        return 600;
    }

    public void layoutDialog(ViewGroup content) {
        if (getWindow().getWindowManager() == null)
            return;

        Configuration config = getContext().getResources().getConfiguration();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;

        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        int width;
        int height = WindowManager.LayoutParams.MATCH_PARENT;

        // Wide layout: with preferred size 600 and density 2, the width is 1200 px, capped at the
        // screen width. The height is used only if it fits on the screen; otherwise it stays
        // MATCH_PARENT. The default computeFixedHeight returns MATCH_PARENT, which also passes
        // that test.
        if (isWideScreen(config)) {
            // center on wide screens
            getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            int preferredHeight;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || fullscreenOverride) {
                width = Math.round(getPreferredWidth() * density);
                preferredHeight = computeFixedHeight(density);
            } else {
                // portrait
                width = Math.round(getPreferredWidth() * density);
                preferredHeight = Math.round(getPreferredHeight() * density);
            }

            // Can end up computing sizes larger than device dimensions
            if (width > 0)
                width = Math.min(screenWidth, width);
            if (preferredHeight <= screenHeight)
                height = preferredHeight;

            getWindow().setLayout(width, height);

            getWindow().setDimAmount(dimAmount);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            ViewUtils.applyWindowFlags(getWindow());
        } else {
            getWindow().setGravity(Gravity.START);

            int contentInset = 0;

            // In immersive mode the left and right system insets are subtracted from the root's
            // width, when insets are available.
            if ((contentRoot.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE) {
                WindowInsets wi = contentRoot.getRootWindowInsets();
                if (wi != null) {
                    contentInset = wi.getSystemWindowInsetRight() + wi.getSystemWindowInsetLeft();
                }
            }

            int contentWidth = contentRoot.getWidth() - contentInset;
            // Prefers the smaller of content width and screen width. A zero from either side, as
            // before the first layout, falls back to the other value.
            if (contentWidth != 0 && screenWidth != 0) {
                width = Math.min(contentWidth, screenWidth);
            } else if (contentWidth != 0) {
                width = contentWidth;
            } else {
                width = screenWidth;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            ViewUtils.applyWindowFlags(getWindow());

            getWindow().setDimAmount(0.0f);
        }

        getWindow().setElevation(0.0f);

        // Only a root of that type gets explicit size and centred gravity, and it receives the
        // same width and height as the window.
        if (content instanceof ConfigurationHandlingLinearLayout) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(width, height);
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            } else {
                params.width = width;
                params.height = height;
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                }
            }
            content.setLayoutParams(params);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Only the inner container is replaced, so the toolbar and the window sizing logic stay in
        // place.
        contentContainer.removeAllViews();
        getLayoutInflater().inflate(layoutResId, contentContainer);
    }

    @Override
    public void setContentView(View view) {
        contentContainer.removeAllViews();
        if (view != null) {
            contentContainer.addView(view);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The layout may have no toolbar, as in the constructor.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    public boolean isWideScreen(Configuration config) {
        return !isSmallScreen(config);
    }

    public void setContentSize(int width, int height) {
        // Sets explicit width and height on the inner container, replacing any layout params it
        // had.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }
}
