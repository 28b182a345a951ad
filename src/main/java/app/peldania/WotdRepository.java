/*
 * Lazily creates one process-wide instance that reads wotd.txt from the app assets. When the file
 * is readable and the word-list feature flag is on, it parses the file: the first line is a start
 * index and each later non-empty line is "word,,definition". RandomWotdDisplay reads the index and
 * entries, and the dispatcher checks isEnabled to choose a display.
 */
package app.peldania;

import android.content.Context;
import android.content.res.AssetManager;

import app.flavor.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Repository that loads and caches Word of the Day entries.
 */
public class WotdRepository
{
    /**
     * Created on the first getInstance call; later calls return it and ignore their context.
     */
    private static WotdRepository instance;
    private static String FILE_NAME = "wotd.txt";

    private ArrayList entries;
    private int index;
    private boolean enabled;

    private WotdRepository(Context context)
    {
        String input = readFile(context);
        // The repository is disabled when the asset is missing or unreadable or the flag is off.
        // In that case entries stays null and index stays 0.
        enabled = input != null && FeatureFlags.isWordListEnabled();

        if(enabled)
            entries = parseEntries(input);
    }

    public static WotdRepository getInstance(Context context)
    {
        if(instance == null)
            instance = new WotdRepository(context);

        return instance;
    }

    private ArrayList parseEntries(String input)
    {
        ArrayList result = new ArrayList();
        // Line endings were already turned from CRLF into LF by readFile, so a split on "\n" alone
        // is enough.
        String[] lines = input.split("\n");
        boolean firstLine = true;
        for(String line : lines)
        {
            if(firstLine)
            {
                // The first line must be a plain integer; otherwise parseInt throws
                // NumberFormatException out of the constructor.
                this.index = Integer.parseInt(line);
                firstLine = false;
            }
            else
            {
                if(!line.equals(""))
                {
                    // Example: "cat,,a small animal" yields word "cat" and definition "a small
                    // animal". A line with no ",," has only one part, so content[1] throws.
                    String[] content = line.split(",,");
                    WotdEntry entry = new WotdEntry(content[0], content[1]);
                    result.add(entry);
                }
            }
        }
        return result;
    }

    private String readFile(Context context)
    {
        AssetManager assetManager = context.getAssets();
        try
        {
            InputStream is = assetManager.open(FILE_NAME);

            ByteArrayOutputStream content = new ByteArrayOutputStream();

            byte[] buffer = new byte[1000];
            int numBytes;
            try
            {
                // read returns -1 at end of stream; each chunk of up to 1000 bytes is appended
                // before the bytes are decoded with the default charset.
                while((numBytes = is.read(buffer)) >= 0) {
                    content.write(buffer, 0, numBytes);
                }
            }
            catch(IOException ioe)
            {
                return null;
            }
            finally
            {
                is.close();
            }
            return content.toString().replace("\r\n", "\n");
        }
        catch(IOException e)
        {
            // Any failure to open or read the asset yields null, which leaves the repository
            // disabled.
            return null;
        }
    }

    int getIndex()
    {
        return this.index;
    }

    ArrayList getEntries()
    {
        return this.entries;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }
}
