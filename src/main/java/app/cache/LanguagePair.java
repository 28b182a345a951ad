package app.cache;

/**
 * The language pair a cache holds, known by its id (as saved under
 * "DictionaryManager.selected-pair").
 */
public class LanguagePair {
    private final String id;

    private LanguagePair(String id) {
        this.id = id;
    }

    /**
     * Null when no pair is saved.
     */
    public static LanguagePair fromId(String id) {
        return id == null ? null : new LanguagePair(id);
    }
}
