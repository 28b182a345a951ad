/*
 * Picks a dictionary article for the word of the day from a Random generator seeded by the date,
 * so repeated calls on one day give the same article unless the date is ignored. Each entry point
 * resets the shared retry counter. It then either picks at once when WordLookup already has
 * dictionaries, or enqueues a DailyWotdTask that resumes the pick once a dictionary is ready.
 * showDailyWotdFor downloads a missing dictionary and tries again, and on a rejected word it
 * re-picks up to ten attempts in total.
 */
package app.peldania;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.util.Calendar;
import java.util.Random;

import app.lookup.ArticleCallback;
import app.lookup.WordLookup;

/**
 * Helper responsible for showing the daily Word of the Day by seeding a RNG with the current date.
 */
public abstract class DailyWotdDisplay
{
    /**
     * Attempt counter shared by every call in the process. Entry points set it to 1 and each
     * rejected word adds one, so at most ten picks happen before the listener is left without a
     * URL.
     */
    private static int retryCount;

    static void showDailyWotd(WotdListener listener, Context context)
    {
        Calendar calendar = Calendar.getInstance();
        showWotdForDate(listener, context, calendar);
    }

    static void showWotdForDate(WotdListener listener, Context context, Calendar calendar)
    {
        showDailyWotdInternal(listener, context, calendar, true);
    }

    private static void showDailyWotdInternal(WotdListener listener, Context context, Calendar calendar, boolean careAboutDate)
    {
        retryCount = 1;

        if(WordLookup.getInstance(context).hasDictionaries())
            showDailyWotdFor(listener, context, calendar, careAboutDate);
        else
        {
            // With no dictionaries loaded yet, the task carries all arguments, so
            // onDictionaryReady can resume the pick later.
            WordLookup wordLookup = WordLookup.getInstance(context);
            String wordForLookup = WotdUtils.getWordForLookup(context, wordLookup.getDictionaries());
            DailyWotdDisplay.DailyWotdTask task = new DailyWotdDisplay.DailyWotdTask(context, listener, wordForLookup, calendar, careAboutDate);
            wordLookup.enqueue(task);
        }
    }

    static void showDailyWotdNow(WotdListener listener, Context context, boolean careAboutDate)
    {
        Calendar calendar = Calendar.getInstance();
        showDailyWotdInternal(listener, context, calendar, careAboutDate);
    }

    private static void showDailyWotdFor(WotdListener listener, Context context, Calendar calendar, boolean careAboutDate)
    {
        String dailyUrl = pickDailyUrl(context, calendar, careAboutDate);

        // A missing dictionary is downloaded first, and the same attempt then repeats without
        // using up a retry.
        if(WordLookup.hasDictionaryFor(context, dailyUrl))
        {
            // A retry with the date in use still gets a new article, because each rejection raises
            // WotdUtils.rejectedCount and so changes the seed.
            if(WotdUtils.isWordAllowed(dailyUrl, context))
                listener.onUrlReady(dailyUrl);
            else if(retryCount < 10)
            {
                ++retryCount;
                showDailyWotdFor(listener, context, calendar, careAboutDate);
            }
        }
        else
        {
            WotdUtils.ensureDictionary(context, dailyUrl, new Runnable()
            {
                @Override
                public void run()
                {
                    showDailyWotdFor(listener, context, calendar, careAboutDate);
                }
            });
        }
    }

    private static String pickDailyUrl(Context context, Calendar calendar, boolean careAboutDate)
    {
        // Seeding with the date picks the same article for the whole day
        Random rnd;
        // Without the date, an unseeded generator gives a different article on every call.
        if(careAboutDate)
            rnd = new Random(dateSeed(calendar));
        else
            rnd = new Random();

        WordLookup wordLookup = WordLookup.getInstance(context);

        // The drawn value is unused; it only advances the generator when there are several dictionaries
        if(wordLookup.getDictionaries().length > 1)
            rnd.nextInt(2);

        DictionaryInfo[] dictionaries = wordLookup.getDictionaries();
        return buildDailyUrl(context, dictionaries, rnd);
    }

    private static int dateSeed(Calendar calendar)
    {
        // Day 1 and day 2 of the same year differ by 1024 in the seed. Each rejected word shifts
        // the seed by one, so a retry on the same day draws from a different sequence.
        return (calendar.get(Calendar.YEAR) * 366 + calendar.get(Calendar.DAY_OF_YEAR)*1024)
                + WotdUtils.rejectedCount;
    }

    /**
     * Builds "<language>?article&open&idx=<n>", with n drawn in 0 to getDictCount()-1 from the
     * same generator. A seeded generator therefore repeats n. The result is an empty string when
     * the language is not the current one.
     */
    private static String buildDailyUrl(Context context, DictionaryInfo[] dictionaries, Random rnd)
    {
        String wordForLookup = WotdUtils.getWordForLookup(context, dictionaries);

        // Show dictionary only if it's the current language
        if(wordForLookup.equals(WordLookup.getInstance(context).getCurrentLanguage()))
            return wordForLookup + "?article&open&idx=" + rnd.nextInt(WordLookup.getInstance(context).getDictCount());

        return "";
    }

    /**
     * Queued with WordLookup while no dictionaries are available. It stores the pick arguments and
     * supplies its context to ArticleCallback through getContext.
     */
    private static class DailyWotdTask extends ArticleCallback
    {
        private WotdListener listener;
        private Context context;
        private Calendar calendar;
        private boolean careAboutDate;

        @Override
        protected Context getContext()
        {
            return context;
        }

        DailyWotdTask(Context context, WotdListener listener, String url, Calendar calendar, boolean careAboutDate)
        {
            super(url);
            this.context = context;
            this.listener = listener;
            this.calendar = calendar;
            this.careAboutDate = careAboutDate;
        }

        @Override
        public void onDictionaryReady()
        {
            DailyWotdDisplay.showDailyWotdFor(listener, context, calendar, careAboutDate);
        }
    }
}
