package app.context;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ads2.PermissionAwareActivity;
import app.util.BackgroundExecutor;
import app.util.ViewUtils;
import app.logs.Debug2;
import app.util.Assert;

/**
 * Launch options go through ViewUtils.adjustOptions on these start paths.
 */
public abstract class PremiumGateActivity extends PermissionAwareActivity {
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        options = ViewUtils.adjustOptions(this, options);
        super.startActivities(intents, options);
    }

    protected boolean shouldGatePremium() {
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        options = ViewUtils.adjustOptions(this, options);

        // With gating on, a premium-screen launch lacking the "premium_screen" extra reports the
        // current intent and fails non-fatally. The launch still proceeds.
        if (intent.getComponent() != null && intent.getComponent().getClassName().contains("com.fenlerel.office.GoPremium")) {
            if (shouldGatePremium() && intent.getExtras().getSerializable("premium_screen") == null) {
                Debug2.report(getIntent().toString());
                Assert.failNonFatal();
            }
        }

        super.startActivityForResult(intent, requestCode, options);
    }
}
