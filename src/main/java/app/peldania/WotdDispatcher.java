/*
 * Routes each word-of-the-day request to the word-list display when the repository is enabled.
 * Otherwise it goes to the date-seeded dictionary display.
 */
package app.peldania;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Provides entry points to show the Word of the Day depending on whether the word list is enabled.
 */
public abstract class WotdDispatcher
{
    public static void showWotd(WotdListener listener, Context context)
    {
        if(WotdRepository.getInstance(context).isEnabled())
            RandomWotdDisplay.showRandomWotd(listener, context);
        else
            DailyWotdDisplay.showDailyWotd(listener, context);
    }

    public static void showWotdForDate(WotdListener listener, Context context, Calendar calendar)
    {
        if(WotdRepository.getInstance(context).isEnabled())
        {
            long timeInMillis = calendar.getTimeInMillis();
            // Whole days since the epoch, by integer division of the milliseconds. Example: 1.5
            // days' worth of milliseconds gives day 1.
            int day = (int)(timeInMillis / DateUtils.DAY_IN_MILLIS);
            RandomWotdDisplay.showWotdAt(listener, context, day);
        }
        else
            DailyWotdDisplay.showWotdForDate(listener, context, calendar);
    }

    public static void showWotdRandomized(WotdListener listener, Context context, boolean goToNextWord)
    {
        // In dictionary mode, goToNextWord becomes careAboutDate: true gives the date-seeded
        // article and false a fully random one.
        if(WotdRepository.getInstance(context).isEnabled())
            RandomWotdDisplay.showWotdRandomized(listener, context, goToNextWord);
        else
            DailyWotdDisplay.showDailyWotdNow(listener, context, goToNextWord);
    }
}
