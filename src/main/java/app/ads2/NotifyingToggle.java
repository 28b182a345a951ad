/*
 * Base for toggle listeners that shows a short toast from a string resource when a change turns
 * the setting off and toasts are enabled, then always hands the change to applyChange. The
 * no-argument constructor enables the toast.
 */
package app.ads2;

import android.content.Context;
import android.widget.Toast;

import com.fenlerel.base.R;

import app.context.BaseApplication;

public abstract class NotifyingToggle implements ToggleListener {

    protected boolean showToast;

    public NotifyingToggle() {
        this(true);
    }

    public NotifyingToggle(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Subclasses put the real effect here; onChanged is final, so the toast step always runs
     * first.
     */
    public abstract void applyChange(boolean enabled);

    @Override
    public final void onChanged(boolean enabled) {
        // Only a change to false can show the toast; true goes straight to applyChange.
        if (!enabled) {
            if (showToast) {
                Context context = BaseApplication.getInstance();
                Toast.makeText(context, context.getString(R.string.base_i), Toast.LENGTH_SHORT).show();
            }
        }
        applyChange(enabled);
    }
}
