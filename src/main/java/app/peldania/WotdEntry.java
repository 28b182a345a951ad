package app.peldania;

/**
 * Simple entry holding the word and a definition.
 */
public class WotdEntry
{
    public String word;
    public String definition;

    /**
     * Filled from one word-list line split on ",,".
     */
    public WotdEntry(String word, String definition)
    {
        this.word = word;
        this.definition = definition;
    }
}
