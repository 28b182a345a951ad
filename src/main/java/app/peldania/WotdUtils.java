/*
 * Helpers shared by both word-of-the-day displays. They parse a word-of-the-day URL's query into a
 * DictUrl, either to download the dictionary it names or to test its word against the included and
 * excluded word lists, and they choose the language to look up. rejectedCount counts every
 * rejection and feeds the daily seed.
 */
package app.peldania;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.util.Locale;

import app.dialogs.RandomWordList;
import app.lookup.WordLookup;
import app.url.DictUrl;

/**
 * Shared helpers for Word of the Day operations such as dictionary lookup.
 */
public abstract class WotdUtils
{
    public static int rejectedCount = 0;

    /**
     * Only the query part of the URL is parsed. The runnable is passed to downloadDictionary so
     * the caller's pick can resume afterwards.
     */
    static void ensureDictionary(Context context, String url, final Runnable runnable)
    {
        Uri uri = Uri.parse(url);
        DictUrl dictUrl = DictUrl.parse(uri.getQuery());

        WordLookup wordLookup = WordLookup.getInstance(context);
        DictionaryInfo dict = dictUrl.getDictionary();
        wordLookup.downloadDictionary(dict, runnable);
    }

    /**
     * With several dictionaries, the first one's language is used when the second is not
     * accessible or no current language is set; otherwise the current language is used. With no
     * current language, dictionaries must be non-empty, or indexing [0] throws.
     */
    public static String getWordForLookup(Context context, DictionaryInfo[] dictionaries)
    {
        WordLookup wordLookup = WordLookup.getInstance(context);
        if (dictionaries.length > 1)
        {
            if (!wordLookup.isDictAccessible(context, dictionaries[1]))
                return dictionaries[0].getLanguage();
            else if (wordLookup.getCurrentLanguage() == null)
                return dictionaries[0].getLanguage();
            else
            {
                return wordLookup.getCurrentLanguage();
            }
        }
        else
        {
            if (wordLookup.getCurrentLanguage() == null)
                return dictionaries[0].getLanguage();
            else
                return wordLookup.getCurrentLanguage();
        }
    }

    static boolean isWordAllowed(String dailyUrl, Context context)
    {
        Uri uri = Uri.parse(dailyUrl);
        DictUrl dictUrl = DictUrl.parse(uri.getQuery());
        DictionaryInfo dict = dictUrl.getDictionary();

        WordLookup wordLookup = WordLookup.getInstance(context);
        // Index-based URLs (idx >= 0) are checked by the dictionary's sub-name, and text URLs by
        // their txt value.
        String name = dictUrl.getIndex() >= 0 ? wordLookup.getDictSubName(dictUrl.getIndex()) : dictUrl.getText();

        if(null == name)
        {
            return false;
        }

        // Strip any parenthesised suffix from the name
        name = name.toLowerCase(Locale.UK);
        // Matching is lowercase in the UK locale and drops the text from "(" onward, but only when
        // "(" is not the first character. Example: "Apple (fruit)" becomes "apple " with its
        // trailing space kept.
        int parenIndex = name.indexOf("(");
        if(parenIndex > 0)
        {
            name = name.substring(0, parenIndex);
        }

        RandomWordList list = RandomWordList.getIncludedInstance(context);
        // Once the included list is loaded, it alone decides; the excluded list is consulted only
        // when it is not loaded.
        if(list.isLoaded())
        {
            if(list.contains(name))
                return true;
            else
            {
                incrementRejected();
                return false;
            }
        }

        list = RandomWordList.getExcludedInstance(context);
        if(list.contains(name))
        {
            incrementRejected();
            return false;
        }


        return true;
    }

    private static void incrementRejected()
    {
        ++rejectedCount;
    }
}
