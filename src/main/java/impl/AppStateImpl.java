package impl;

import com.fenlerel.msdict.viewer.MSDictApp;

import promo.AppState;

/**
 * The app's answers to the promo library: the account comes from the login service, the licence
 * level from the purchase state, and the usage reports go out only where analytics is on.
 */
public class AppStateImpl implements AppState {
    private final MSDictApp app;

    public AppStateImpl(MSDictApp app) {
        this.app = app;
    }

    @Override
    public boolean isLoggedIn() {
        return MSDictApp.getLoginService(app).isSignedIn();
    }

    @Override
    public String getAccountKey() {
        return MSDictApp.getLoginService(app).getCurrentUserId();
    }

    @Override
    public String getLicenseLevel() {
        return MSDictApp.isPremium(app) ? "premium" : "free";
    }

    @Override
    public boolean isActiveAllowed() {
        return MSDictApp.isAnalyticsEnabled(app);
    }

    @Override
    public boolean isDauAllowed() {
        return MSDictApp.isAnalyticsEnabled(app);
    }

    @Override
    public boolean isPingAllowed() {
        return MSDictApp.isAnalyticsEnabled(app);
    }
}
