package app.peldania;

/**
 * Callback interface used by WOTD flows to report selected content.
 */
public interface WotdListener
{
    void onUrlReady(String url);
    /**
     * Only the word-list path calls this, before the URL is resolved.
     */
    void onWordChosen(WotdEntry entry);
}
