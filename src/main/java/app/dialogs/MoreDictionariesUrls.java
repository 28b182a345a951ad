/*
 * Holds a static array with one base URL for more dictionaries.
 */
package app.dialogs;

public abstract class MoreDictionariesUrls {

    public static final String[] moreDictionariesUrls = new String[]{
            "https://vendor.example/v3/more-dictionaries/"
    };
}
