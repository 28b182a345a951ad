/*
 * Chooses word-of-the-day entries from the word list in WotdRepository, either by day number or at
 * random. It reports each chosen entry through onWordChosen, then reports a dictionary URL for it
 * through onUrlReady. The public entry points first update InstallDays, then wait until
 * AppInitializer signals readiness, and then use TimeUtils.getCurrentDay as the index. A missing
 * dictionary is queued or downloaded and the attempt repeated. A rejected word is retried under a
 * shared static counter capped at ten attempts.
 */
package app.peldania;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.util.ArrayList;
import java.util.Random;

import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.startup.AppInitializer;
import app.startup.InstallDays;
import app.util.TimeUtils;
import license.store.LicenseStore;

/**
 * Helper that selects Word of the Day entries from the word list file.
 */
public abstract class RandomWotdDisplay
{
    /**
     * Attempt counter shared by all calls. It is reset to 1 by showWotd and raised once per
     * rejected word.
     */
    private static int retryCount;

    static void showRandomWotd(final WotdListener listener, Context context)
    {
        InstallDays.update(context);

        // Selection waits until the LicenseStore ready listener fires, so the word list and day
        // index are read only after initialization.
        AppInitializer.runWhenReady(context, new LicenseStore.ReadyListener()
        {
            @Override
            public void onReady()
            {
                int index = TimeUtils.getCurrentDay();
                showWotdAt(listener, context, index);
            }
        });
    }

    /**
     * Skips the InstallDays update and the readiness wait, and always uses day mode with the given
     * index.
     */
    static void showWotdAt(WotdListener listener, Context context, int index)
    {
        showWotd(listener, context, index, true);
    }

    private static void showWotd(WotdListener listener, Context context, int index, boolean goToNextWord)
    {
        retryCount = 1;

        if(WordLookup.getInstance(context).hasDictionaries())
            showWotdInternal(listener, context, index, goToNextWord);
        else
        {
            // With no dictionaries yet, the task resumes showWotdInternal with the same index and
            // mode once a dictionary is ready.
            WordLookup wordLookup = WordLookup.getInstance(context);
            String wordForLookup = WotdUtils.getWordForLookup(context, wordLookup.getDictionaries());
            RandomWotdDisplay.RandomWotdTask task = new RandomWotdDisplay.RandomWotdTask(context, listener, wordForLookup, index, goToNextWord);
            wordLookup.enqueue(task);
        }
    }

    static void showWotdRandomized(final WotdListener listener, Context context, final boolean goToNextWord)
    {
        InstallDays.update(context);

        AppInitializer.runWhenReady(context, new LicenseStore.ReadyListener()
        {
            @Override
            public void onReady()
            {
                int index = TimeUtils.getCurrentDay();
                showWotd(listener, context, index, goToNextWord);
            }
        });
    }

    private static void showWotdInternal(WotdListener listener, Context context, int index, boolean goToNextWord)
    {
        // onWordChosen fires inside this pick on every attempt, so a listener may receive several
        // rejected entries before the final URL.
        String wotdUrl = pickWotdUrl(context, index, goToNextWord, listener);

        if(WordLookup.hasDictionaryFor(context, wotdUrl))
        {
            // A retry repeats the whole pick. In day mode it moves on to the next entry, in
            // random mode it picks a new one. After ten attempts the listener gets no URL.
            if(WotdUtils.isWordAllowed(wotdUrl, context))
                listener.onUrlReady(wotdUrl);
            else if(retryCount < 10)
            {
                ++retryCount;
                showWotdInternal(listener, context, index + 1, goToNextWord);
            }
        }
        else
        {
            // After the download, the same index is tried again and no retry is counted.
            WotdUtils.ensureDictionary(context, wotdUrl, new Runnable()
            {
                @Override
                public void run()
                {
                    showWotdInternal(listener, context, index, goToNextWord);
                }
            });
        }
    }


    /**
     * Queued with WordLookup while no dictionaries exist. It keeps the index and mode so the pick
     * can restart unchanged.
     */
    private static class RandomWotdTask extends ArticleCallback
    {
        @Override
        public void onDictionaryReady()
        {
            RandomWotdDisplay.showWotdInternal(listener, context, index, goToNextWord);
        }

        private WotdListener listener;
        private Context context;
        private int index;
        private boolean goToNextWord;

        @Override
        protected Context getContext()
        {
            return context;
        }


        RandomWotdTask(Context context, WotdListener listener, String url, int index, boolean goToNextWord)
        {
            super(url);
            this.context = context;
            this.listener = listener;
            this.index = index;
            this.goToNextWord = goToNextWord;
        }
    }

    private static String pickWotdUrl(Context context, int index, boolean goToNextWord, WotdListener listener)
    {
        ArrayList wordCollection = WotdRepository.getInstance(context).getEntries();

        // Day mode maps the day number onto the list, so consecutive days walk through the entries
        // in file order.
        if(goToNextWord)
        {
            // Offset the day index by the start index read from the word list file
            int startIndex = WotdRepository.getInstance(context).getIndex();
            index -= startIndex;

            // Java's % keeps the sign of the dividend, so a negative remainder is shifted up.
            // Example: 10 entries, start index 5, day 3 gives 3-5 = -2, -2 % 10 = -2, plus 10 = 8.
            index %= wordCollection.size();
            if(index < 0)
                index += wordCollection.size();
        }
        else
            index = new Random().nextInt(wordCollection.size());


        WotdEntry entry = (WotdEntry)wordCollection.get(index);
        listener.onWordChosen(entry);

        WordLookup wordLookup = WordLookup.getInstance(context);
        DictionaryInfo[] dicts = wordLookup.getDictionaries();

        return buildWotdUrl(context, dicts, entry.word);
    }

    /**
     * word is the entry's word, placed after txt= as given.
     */
    private static String buildWotdUrl(Context context, DictionaryInfo[] dictionaries, String word)
    {
        // Produces an empty string when the lookup language differs from WordLookup's current
        // language.
        String wordForLookup = WotdUtils.getWordForLookup(context, dictionaries);

        if(wordForLookup.equals(WordLookup.getInstance(context).getCurrentLanguage()))
            return wordForLookup + "?article&open&txt=" + word;

        return "";
    }
}
