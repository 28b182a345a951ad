/*
 * Starts the word-of-the-day preview service when the widget updates, but only while the app is in
 * the foreground; otherwise it sets a preference flag so the start can be made later through
 * startWordOfTheDayService.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider {

    /**
     * Starts the service when the deferred flag is set and the app is now in the foreground.
     * Nothing here clears the flag, so every later call with the app in the foreground starts it
     * again.
     */
    public static void startWordOfTheDayService(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", false)) {
            Intent intent;
            intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
            if (MSDictApp.isAppInForeground()) {
                context.startService(intent);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent;
        intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
        // In the background the start is deferred by setting the flag that
        // startWordOfTheDayService reads.
        if (MSDictApp.isAppInForeground()) {
            context.startService(intent);
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", true);
            editor.apply();
        }
    }
}
