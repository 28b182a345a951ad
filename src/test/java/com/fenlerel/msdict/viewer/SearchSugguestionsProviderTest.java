/*
 * Queries the app's search suggestion provider through the ContentResolver, as SearchManager does
 * from a thread of its own. fromSearchThread runs a query on a worker thread while the test thread
 * keeps idling the main looper, so work the query needs on that looper can run. suggest builds the
 * provider URI with a limit of 50. One test checks the rows for the prefix ca from the installed
 * sample; the other checks which URIs, selections and paths get a MIME type, null or an
 * IllegalArgumentException.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** System search suggestions: SearchManager asks the provider from a thread of its own. */
@RunWith(RobolectricTestRunner.class)
public class SearchSugguestionsProviderTest {

    /** Runs the query on another thread while the main looper answers it, as on a device. */
    private static Cursor fromSearchThread(Callable<Cursor> query) throws Exception {
        // A single worker thread runs the query off the main thread.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<Cursor> cursor = thread.submit(query);
            // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, give the query
            // time to finish; if it still runs after that, get waits one more second and then
            // throws TimeoutException.
            for (int i = 0; i < 500 && !cursor.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return cursor.get(1, TimeUnit.SECONDS);
        } finally {
            // shutdown starts no new work and does not interrupt the query, so the thread ends
            // once it finishes.
            thread.shutdown();
        }
    }

    private static Uri suggest(Application app, String path) {
        return Uri.parse("content://" + app.getPackageName() + "/" + path + "?limit=50");
    }

    @Test
    public void aSuggestQueryListsTheSamplesWordsThatBeginWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sample dictionary is installed first so that there are words to suggest.
        InstalledSample.copy(app);
        ContentResolver resolver = app.getContentResolver();

        Cursor rows = fromSearchThread(() -> resolver.query(suggest(app, SearchManager.SUGGEST_URI_PATH_QUERY + "/ca"),
                null, null, null, null));

        List<String> words = new ArrayList<>();
        // Each row becomes the row number in column 0, text 1, text 2 and intent data, joined by
        // spaces.
        for (boolean row = rows.moveToFirst(); row; row = rows.moveToNext()) {
            words.add(rows.getString(0) + " " + rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
                    + " " + rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2))
                    + " " + rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        // the first dictionary's words first, then the other dictionaries', each row numbered
        assertEquals(List.of("0 cake Sample English Dictionary en?idx=5", "1 cat Sample English Dictionary en?idx=6"),
                words.subList(0, 2));
        // Rows after the first two only need their running number followed by a word beginning
        // with ca.
        for (int i = 2; i < words.size(); i++) {
            assertTrue(words.get(i), words.get(i).startsWith(i + " ca"));
        }
    }

    @Test
    public void onlySuggestQueriesWithoutSelectionOrOrderAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();

        // A query with no word or on the shortcut path returns null, while a selection or an
        // unknown path throws IllegalArgumentException.
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(suggest(app, "search_suggest_query/ca")));
        assertNull(resolver.query(suggest(app, "search_suggest_query"), null, null, null, null));
        assertNull(resolver.query(suggest(app, "search_suggest_shortcut/ca"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(suggest(app, "search_suggest_query/ca"), null, "word = ?", new String[] {"ca"}, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(suggest(app, "words/ca"), null, null, null, null));
    }
}
