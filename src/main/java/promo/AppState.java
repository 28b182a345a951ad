package promo;

import java.util.Map;

/**
 * Account and permission state; promos stay off unless isPromoEnabled is overridden.
 */
public interface AppState {
   boolean isLoggedIn();
   String getAccountKey();

   default void addActiveData(Map attributes) { }

   default boolean isPromoEnabled() { return false; }
   String getLicenseLevel();
   boolean isActiveAllowed();
   boolean isDauAllowed();
   boolean isPingAllowed();
}
