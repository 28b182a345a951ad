package app.context;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.base.R;

import app.util.BackgroundExecutor;
import app.util.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base that runs queued actions shortly after a draw, using an overlay view added to the
 * decor.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so pendingResumeTask runs only on the first resume of any BaseActivity in the
     * process. pendingTask runs on every resume.
     */
    public static boolean resumedOnce;
    public static Runnable pendingResumeTask;
    public static Runnable pendingTask;
    public static boolean defaultDensityFlag;
    private boolean pendingRefresh;
    private boolean stoppedFlag;
    private View decorOverlay;
    private boolean backgrounded;
    private List<Runnable> pendingActions = new ArrayList<Runnable>();
    private boolean destroyed;
    /**
     * Read at construction time, before attachBaseContext. The static flag must therefore be set
     * before the activity is created.
     */
    protected boolean useDefaultDensity = defaultDensityFlag;

    static List<Runnable> getPendingActions(BaseActivity activity) {
        return activity.pendingActions;
    }

    static boolean isPendingRefresh(BaseActivity activity) {
        return activity.pendingRefresh;
    }

    static void setStopped(BaseActivity activity, boolean value) {
        activity.stoppedFlag = value;
    }

    static void setPendingRefresh(BaseActivity activity, boolean value) {
        activity.pendingRefresh = value;
    }

    static void flushPendingActionsFor(BaseActivity activity) {
        activity.runPendingActions();
    }

    /**
     * Actions run in insertion order and the list is cleared afterwards.
     */
    private void runPendingActions() {
        for (Runnable r : pendingActions) {
            r.run();
        }
        pendingActions.clear();
    }

    /**
     * Throws AssertionError for null as well as for any non-BaseActivity.
     */
    public static void checkActivity(@Nullable Activity activity) {
        if (!(activity instanceof BaseActivity)) {
            throw new AssertionError();
        }
    }

    private boolean passesSecurityCheck() {
        return true;
    }

    /**
     * With useDefaultDensity, the base context is wrapped so every override configuration forces
     * densityDpi to 420, whatever the device density.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (useDefaultDensity) {
            class ConfigurationOverridingContext extends ContextThemeWrapper {
                @Override
                public void applyOverrideConfiguration(Configuration overrideConfiguration) {
                    overrideConfiguration.densityDpi = DisplayMetrics.DENSITY_420;

                    super.applyOverrideConfiguration(overrideConfiguration);
                }

                @Override
                @CallSuper
                public void attachBaseContext(Context newBase) {
                    super.attachBaseContext(newBase);
                }
            }

            ConfigurationOverridingContext context = new ConfigurationOverridingContext();
            context.attachBaseContext(newBase);
            newBase = context;
        }

        super.attachBaseContext(newBase);
    }

    /**
     * Reports this class's own flag, which is set only after onDestroy runs.
     */
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If super.onCreate throws, the activity recovers, shows an error toast and finishes. The
        // rest of setup, including the overlay, is skipped.
        Throwable th = null;

        try {
            super.onCreate(savedInstanceState);
        } catch (IllegalArgumentException e) {
            th = e;
            e.getStackTrace();
        } catch (NullPointerException e) {
            th = e;
            e.getMessage();
        } catch (RuntimeException e) {
            th = e;
            e.getMessage();
        }

        if (th != null) {
            Navigator.recover(this);
            Assert.checkNonFatalThrowable(th);
            BaseApplication.showToast(R.string.error_activity_create);
            finish();
            return;
        }

        // App init runs only after super.onCreate has succeeded.
        BaseApplication.init(this);

        if (!passesSecurityCheck()) {
            Assert.failWithMessage("security check failed");
            finish();
            return;
        }

        View d = getWindow().getDecorView();
        // If the decor view is not a ViewGroup, no overlay is added.
        if (!Assert.checkNonFatalWithMessage(d instanceof ViewGroup, d == null ? "null" : d.getClass().getName()))
            return;

        ViewGroup root = (ViewGroup) d;

        // 1x1 view whose draw pass schedules the pending actions
        decorOverlay = new View(this) {
            private void flushDeferred() {
                setPendingRefresh(BaseActivity.this, false);
                flushPendingActionsFor(BaseActivity.this);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                setStopped(BaseActivity.this, true);
                if (isPendingRefresh(BaseActivity.this) || getPendingActions(BaseActivity.this).isEmpty() || getSupportFragmentManager().isStateSaved())
                    return;

                setPendingRefresh(BaseActivity.this, true);

                BaseApplication.mainHandler.postDelayed(() -> flushDeferred(), 50);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
            }
        };

        root.addView(decorOverlay);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        // A failure in super.onDestroy is reported and recovered from; destroyed is set either
        // way.
        try {
            super.onDestroy();
        } catch (Throwable e) {
            Assert.checkThrowable(e);
            Navigator.recover(this);
        }

        destroyed = true;
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // Forces a draw after resume so queued actions flush even if nothing else redraws.
        decorOverlay.postInvalidate();

        if (!resumedOnce) {
            BackgroundExecutor.runSafely(pendingResumeTask);
        }

        resumedOnce = true;

        BackgroundExecutor.runSafely(pendingTask);
    }

    @CallSuper
    @Override
    protected void onStart() {
        super.onStart();
        backgrounded = false;
    }

    @CallSuper
    @Override
    protected void onStop() {
        // stoppedFlag is cleared on stop and set again by the overlay's next draw.
        stoppedFlag = false;
        backgrounded = true;
        super.onStop();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        try {
            super.setSupportActionBar(toolbar);
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().contains("This Activity already has an action bar supplied by the window decor.")) {
                // ignore
            } else {
                Assert.checkNonFatalThrowable(e);
            }
        }
    }
}
