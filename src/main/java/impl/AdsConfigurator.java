package impl;

import android.content.Context;

import app.offer.ConsentManager;

/**
 * The app's set-up of the ads library at start-up. Ads are requested only once the user's consent
 * allows them (MainActivity), so the consent state is read here, before any screen asks for it.
 * The full edition needs nothing else from the ads library.
 */
public abstract class AdsConfigurator {

    public static void configure(Context context, boolean fullEdition) {
        ConsentManager.getInstance();
    }
}
