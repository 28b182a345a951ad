/*
 * Sends promo analytics to Firebase Analytics. Search and event logging go out only when MSDictApp
 * reports a special dictionary for the given context, while initialization and user properties are
 * passed through unconditionally.
 */
package promo;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.viewer.MSDictApp;

public class FirebaseAnalyticsBackend implements AnalyticsBackend {
  private FirebaseAnalytics firebaseAnalytics;

  /**
   * Binds once to the Firebase Analytics instance for the given context; later calls reuse it.
   */
  public FirebaseAnalyticsBackend(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  @Override
  public void setUserProperty(Context context, String key, String value) {
    firebaseAnalytics.setUserProperty(key, value);
  }

  @Override
  public void logSearch(Context context, String term) {
    // Searches use Firebase's standard search event with the term under the search-term parameter.
    if (MSDictApp.isSpecialDictionary(context)) {
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
      firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }
  }

  @Override
  public void logEvent(Context context, String event) {
    // A plain event is an item event with no item, so it is logged with an empty bundle.
    logEventWithItem(context, event, null);
  }

  @Override
  public void initialize(Context context) {
    FirebaseApp.initializeApp(context);
  }

  @Override
  public void logEventWithItem(Context context, String event, String item) {
    if (!MSDictApp.isSpecialDictionary(context)) {
      return;
    }
    Bundle bundle = new Bundle();
    if (item != null) {
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
    }
    firebaseAnalytics.logEvent(event, bundle);
  }

  @Override
  public void logEventWithParam(Context context, String event, String param, String value) {
    if (!MSDictApp.isSpecialDictionary(context)) {
      return;
    }
    Bundle bundle = new Bundle();
    // A null value logs the event with an empty bundle and no parameter; a non-null value is
    // stored under the caller's parameter name, for example action=start_trial.
    if (value != null) {
      bundle.putString(param, value);
    }
    firebaseAnalytics.logEvent(event, bundle);
  }
}
