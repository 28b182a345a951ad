/*
 * Defines the analytics operations the promo code calls, each given a Context: setup, plain
 * events, item- or parameter-tagged events, searches and user properties.
 */
package promo;

import android.content.Context;

public interface AnalyticsBackend {
  void initialize(Context context);
  void logEvent(Context context, String event);
  void logEventWithItem(Context context, String event, String item);
  void logEventWithParam(Context context, String event, String param, String value);
  void logSearch(Context context, String term);
  void setUserProperty(Context context, String key, String value);
}
