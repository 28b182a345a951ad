package promo;

import java.util.Map;

import app.logs.Debug2;

/**
 * Account and permission state; promos stay off unless isPromoEnabled is overridden.
 */
public interface AppState {
   boolean isLoggedIn();
   String getAccountKey();

   default void addActiveData(Map attributes) { }

   default boolean isPromoEnabled() { return false; }

   /**
    * Extra debug logging (push messages) follows the app's debug switch.
    */
   default boolean isDebugLoggingEnabled() { return Debug2.enabled; }
   String getLicenseLevel();
   boolean isActiveAllowed();
   boolean isDauAllowed();
   boolean isPingAllowed();
}
