package app.flavor;

import android.content.Context;

/**
 * Rules of the store flavour that differ from the Google Play build. Only the Huawei build has
 * them: it shows no popups between articles.
 */
public abstract class FlavorRules {

    public static boolean isFlavorEnabled(Context context) {
        return FeatureFlags.getFlavor() == FeatureFlags.Flavor.huawei;
    }
}
