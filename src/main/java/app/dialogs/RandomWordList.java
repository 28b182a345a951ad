/*
 * Loads a lowercased word list from an app asset and answers case-insensitive membership queries.
 * Words are kept in file order, and letterIndex records where each first letter's run begins, so
 * contains starts scanning at the query's letter rather than at the top of the list. The included
 * and excluded lists are shared instances built lazily from fixed asset names.
 */
package app.dialogs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class RandomWordList
{
    static int letterCount = 'z' - 'a' + 1;
    // start position in words of each first letter, -1 if none
    short[] letterIndex = new short[letterCount];
    ArrayList words = new ArrayList();
    boolean loaded = false;
    String fileName;
    Context context;
    static RandomWordList includedInstance, excludedInstance;

    public static RandomWordList getIncludedInstance(Context context)
    {
        // Lazy creation without locking; the first caller's context is kept for the life of the
        // instance.
        if (includedInstance == null)
            includedInstance = new RandomWordList(context, "IncludedRandomWords.txt");
        return includedInstance;
    }

    public static RandomWordList getExcludedInstance(Context context)
    {
        if (excludedInstance == null)
            excludedInstance = new RandomWordList(context, "ExcludedRandomWords.txt");
        return excludedInstance;
    }

    public RandomWordList(Context context, String fileName)
    {
        this.context = context;
        this.fileName = fileName;
        load(context);
    }

    public boolean contains(String str)
    {
        if (words.size() > 0 && str.length() > 0)
        {
            int c = str.toLowerCase(Locale.UK).charAt(0);
            int index = -1;
            // A query starting outside a–z keeps index -1 and returns false.
            if (c >= 'a' && c - 'a' < letterIndex.length)
                index = letterIndex[c - 'a'];
            if (index >= 0)
            {
                int endIndex = words.size();
                // endIndex ends as the start of the last later letter whose start is above index;
                // e.g. starts a=0, b=5, c=9 and a query starting with 'a' give 9. For y and z it
                // stays words.size().
                if (c - 'a' < letterCount - 2)
                {
                    for (int i = c - 'a' + 1; i < letterCount; ++i)
                        if (letterIndex[i] > index)
                            endIndex = letterIndex[i];
                }
                // An exact compare of the lowercased query against lowercased entries.
                String lower = str.toLowerCase(Locale.UK);
                for (int i = index; i < endIndex; ++i)
                    if (lower.compareTo((String) words.get(i)) == 0)
                        return true;
            }
        }
        return false;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void load(Context context)
    {
        try
        {
            // Resets every letter to "none" before reading.
            for (int i = 0; i < letterCount; ++i)
                letterIndex[i] = -1;
            InputStream is = context.getAssets().open(fileName);
            if (is != null)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // the first line is skipped
                br.readLine();
                char prevC = 0;
                String str;
                while ((str = br.readLine()) != null)
                {
                    str = str.toLowerCase(Locale.UK);
                    if (str.length() > 0)
                    {
                        char c = str.charAt(0);
                        // Assumes lines are grouped by first letter; a letter that comes back
                        // later has its start moved to the later run.
                        if (c != prevC)
                        {
                            // A first character outside a–z throws here; the catch below swallows
                            // it, so loaded stays false while the words already read are kept.
                            letterIndex[c - 'a'] = (short) words.size();
                            prevC = c;
                        }
                        words.add(str);
                    }
                }
                br.close();
                loaded = true;
            }
        }
        catch (Exception e)
        {
        }
    }
}
