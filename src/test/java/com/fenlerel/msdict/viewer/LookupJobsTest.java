/*
 * Starts the app the way the launcher does, through EulaActivity with the agreement already
 * accepted in its preferences. It then builds the MainActivity that EulaActivity starts and closes
 * any offer dialogs of a first start. From there the tests look up words, read and page articles,
 * follow links, change the text size, share, play a word's sound, filter the result list and open
 * special topics. Helpers find the list and the current article inside the fragment held in the
 * main container. After each step they run the main looper one second ahead. Purchases are set per
 * test through BillingClient test purchases and reset afterwards, together with the audio
 * listener, and the gate tests also add or delete dictionary files on disk.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.fenlerel.msdict.server.DictionaryServer;
import rtf.ProfileManager;
import app.lookup.WordLookup;
import app.offer.TestPurchase;

/**
 * From the launcher, after the agreement: look up a word, read its article, hear it,
 * switch to the second dictionary, special topics; then the list's filter rules and the gates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookupJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kept so a test can recreate the activity; main must be read from it again after that.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity main;

    /**
     * The byte length of each buffer written to an AudioTrack while the listener is added; empty
     * means no sound was played.
     */
    private final List<Integer> played = new ArrayList<>();

    private final ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> played.add(data.length);

    @After
    public void forgetPurchasesAndSounds() {
        // Resets the in-app test purchases to none and removes the audio listener that some tests
        // add.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP);
        ShadowAudioTrack.removeAudioDataListener(sound);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second of fake time, so short delayed posts
        // run as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Starts the app through its launcher activity and closes the offers a first start shows, on a
     * device that lets it post notifications (else the third article waits for the user's answer).
     */
    private void start(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Saves the agreement as accepted, under the preferences EulaActivity is named after, so
        // the launcher activity passes straight on and starts MainActivity.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();
        Robolectric.buildActivity(EulaActivity.class, intent.setClass(app, EulaActivity.class)).setup();
        // MainActivity is built from the intent that EulaActivity started, so each test sees what
        // the launcher step passes on.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        main = controller.get();
        idle();
        closeOffers();
    }

    /** Closes the purchase and remove-ads offers shown; true if there was one. */
    private boolean closeOffers() {
        boolean shown = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                // Some offers have a close button and others only a continue button; whichever is
                // found is clicked.
                View close = dialog.findViewById(R.id.close_button);
                (close != null ? close : dialog.findViewById(R.id.continue_button)).performClick();
                shown = true;
            }
        }
        idle();
        return shown;
    }

    /** Opens the drawer's special topics; their indexes load on the next idle. */
    private void openSpecialTopics() {
        ListView drawer = main.findViewById(R.id.t1);
        for (int i = 0; i < drawer.getCount(); i++) {
            // The topics row is found by its item id 102, not by its position, and is clicked with
            // that id.
            if (drawer.getItemIdAtPosition(i) == 102) {
                drawer.performItemClick(drawer.getChildAt(i), i, 102);
            }
        }
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }


    private void type(String text) {
        editText(main.findViewById(R.id.c3)).setText(text);
        idle();
    }

    /**
     * Also fires the search action after typing, as the keyboard's search key does.
     */
    private void enter(String text) {
        type(text);
        editText(main.findViewById(R.id.c3)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** From an article: the search button, then the word. */
    private void search(String word) {
        shadowOf(main).clickMenuItem(R.id.P1);
        idle();
        enter(word);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.k0);
    }

    private ListView list() {
        return listIn(shown().getView());
    }

    /**
     * Depth-first search for the first ListView in a view tree, returning null if none is found;
     * for a view that is not a ViewGroup, the loop condition ends the search at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView inner = listIn(((ViewGroup) view).getChildAt(i));
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The words (or topics) the shown list offers, in order. */
    private List<String> rows() {
        ListView list = list();
        List<String> words = new ArrayList<>();
        // Rows are made from the adapter rather than read from the ListView's children, so rows
        // off screen count too; rows with no v3 text, or not enabled, are left out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.v3);
            if (text != null && list.getAdapter().isEnabled(i)) {
                words.add(text.getText().toString());
            }
        }
        return words;
    }

    /** Taps the row showing the text. */
    private void pick(String text) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.v3);
            if (row != null && row.getText().toString().equals(text)) {
                // The row view is only used to read its text; the click goes through the ListView
                // with the row's position and id, as a tap would.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // On failure, the message lists the rows that were offered.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /** The article on the page shown. */
    private ArticleView article() {
        for (Fragment page : shown().getChildFragmentManager().getFragments()) {
            // Of the pager's child pages, the one whose menu is visible is taken as the current
            // page, skipping the pages kept alive beside it.
            if (page.isMenuVisible()) {
                return page.getView().findViewById(R.id.h);
            }
        }
        return null;
    }

    /** Selects the link text in the article and presses Enter on it. */
    /** Selects the last link showing that text and follows it, as the keyboard's Enter does. */
    private void follow(String link) {
        ArticleView article = article();
        int at = -1;
        // Every text offset is checked and the start of each link whose text matches is kept, so
        // the last match in the article is the one followed.
        for (int i = 0, end = article.getText().length(); i < end; i++) {
            ProfileManager.Match match = article.getDocView().getLinkAt(i);
            if (match != null && article.getDocView().getTextRange(match.start, match.length, true).equals(link)) {
                at = match.start;
            }
        }
        article.getDocView().setCaret(at, false);
        article.getDocView().setCaret(at + link.length(), true);
        article.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private String lastOpenDict() {
        // Reads the dictionary last opened, as saved under LastOpenDict; null if none was ever
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("LastOpenDict", null);
    }

    @Test
    public void typingListsTheMatchingWordsAndPickingOneOpensItsArticle() {
        start(launcher());
        type("ca");
        // Only words starting with the typed text are listed, in alphabetical order.
        assertEquals(List.of("cake", "cat"), rows());
        pick("cat");
        assertTrue(shown() instanceof ArticleFragment2);
        assertTrue(article().getText().contains("a small animal"));
    }

    @Test
    public void otherAppsOpenTheWordOrListIt() {
        // Each start goes through EulaActivity again with a new intent: the msdict: view and
        // search actions open the word's article, while the standard search action only lists it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?txt=kitten")));
        assertTrue(article().getText().startsWith("kitten"));
        start(new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse("msdict:?txt=moon")));
        assertTrue(article().getText().startsWith("moon"));
        start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "kitten"));
        assertEquals(List.of("kitten"), rows());
    }

    @Test
    public void anArticlePagesToItsNeighboursFollowsLinksGoesBackResizesAndShares() {
        start(launcher());
        type("c");
        pick("cat");
        ViewPager pager = main.findViewById(R.id.m2);
        // Paging one page on from cat shows city, the next word in the list.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        assertTrue(article().getText().startsWith("city"));

        search("kitten");
        // Following the cat link in kitten's article, then pressing Back, returns to kitten.
        follow("cat");
        assertTrue(article().getText().startsWith("cat"));
        main.onBackPressed();
        idle();
        assertTrue(article().getText().startsWith("kitten"));

        // Setting the popup's seek bar to 6 saves the size as the string "6" and makes the same
        // article taller than before.
        int height = article().getDocumentHeightInPixels();
        shadowOf(main).clickMenuItem(R.id.M1);
        ((SeekBar) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.u0)).setProgress(6);
        idle();
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(app).getString("TextSize", null));
        assertTrue(article().getDocumentHeightInPixels() > height);

        main.findViewById(R.id.q0).performClick();
        // Share wraps an ACTION_SEND in a chooser; its text starts with the word and a blank line,
        // and contains the definition.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("kitten\n\nI looked up") && text.contains("a young cat\n"));
    }

    @Test
    public void linksToAMissingWordOrTheWebStayInTheArticleOrLeaveTheApp() {
        start(launcher());
        enter("kitten");
        // A word that is not in the dictionary gets a not-found text inside the article, not a new
        // screen.
        article().openArticle("zebra", "?txt=zebra");
        idle();
        assertEquals("No entry was found for zebra.\n", article().getText());

        search("dictionary");
        // A web link leaves the app as an ACTION_VIEW of its full https address.
        follow("example.org");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/dictionary", web.getDataString());
    }

    @Test
    public void theAudioButtonPlaysTheWordsSound() {
        ShadowAudioTrack.addAudioDataListener(sound);
        start(launcher());
        enter("cat");
        main.findViewById(R.id.G0).performClick();
        idle();
        // a tenth of a second of 16 kHz 16-bit mono
        assertEquals(List.of(3200), played);
    }

    @Test
    public void theListFiltersExactPrefixAndTruncatedWordsAndPinsTheWordFound() {
        start(launcher());
        type("Kitten");
        // pinned: the entry found for the query, letter case aside
        assertEquals(List.of("kitten"), rows());
        // Modes are set on the adapter directly. As the checks show, mode 1 matches whole words
        // and mode 2 matches prefixes, both ignoring case; mode 3 takes * and ? as wildcards, so
        // "*ea" gives sea and tea and "c?t" gives cat.
        SearchResultsAdapter adapter = (SearchResultsAdapter) list().getAdapter();
        adapter.setFilterMode(1);
        adapter.applyQuery("ENGLISH");
        idle();
        assertEquals(List.of("English"), rows());
        adapter.setFilterMode(2);
        adapter.applyQuery("ENG");
        idle();
        assertEquals(List.of("English"), rows());
        adapter.applyQuery("c");
        idle();
        assertEquals(List.of("cake", "cat", "city", "cloud"), rows());
        adapter.setFilterMode(3);
        adapter.applyQuery("*ea");
        idle();
        assertEquals(List.of("sea", "tea"), rows());
        adapter.applyQuery("c?t");
        idle();
        assertEquals(List.of("cat"), rows());
    }

    @Test
    public void theGatesOfTheSecondDictionarySoundsAndTopicsAreClosedForAnUnpaidUser() throws Exception {
        ShadowAudioTrack.addAudioDataListener(sound);
        // a user who downloaded the dictionary in the trial days
        WordLookup.reset(app);
        // A database served as one file named en is written under the root, and no purchase is set
        // up.
        File database = new File(WordLookup.getInstance(app).getRootDir(), "en");
        database.getParentFile().mkdirs();
        Files.write(database.toPath(), new DictionaryServer().getDatabase("en"));
        start(launcher());
        // Here the tap on F brings up an offer and saves no last dictionary, so LastOpenDict stays
        // null.
        main.findViewById(R.id.F).performClick();
        idle();
        assertTrue(closeOffers());
        assertNull(lastOpenDict());

        openSpecialTopics();
        idle();
        // Picking a topic keeps the results list on screen and shows an alert with the E0 message.
        pick("Abbreviations");
        assertTrue(shown() instanceof SearchResultsFragment);
        assertEquals(app.getString(R.string.E0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the sounds of a dictionary that is not on the device
        main.onBackPressed();
        idle();
        enter("cat");
        // The file is deleted after the article has opened; the audio tap then shows an offer and
        // plays nothing.
        assertTrue(database.delete());
        main.findViewById(R.id.G0).performClick();
        idle();
        assertTrue(closeOffers());
        assertTrue(played.isEmpty());
    }

    @Test
    public void afterAPurchaseSoundsPlayAndTheSwitcherOpensTheSecondDictionary() throws Exception {
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, TestPurchase.of("premium"));
        ShadowAudioTrack.addAudioDataListener(sound);
        start(launcher());
        enter("cat");
        // With the purchase, the sound still plays once (3200 bytes) after the local HEADER is
        // deleted, and no offer is shown.
        assertTrue(new File(WordLookup.getInstance(app).getLocalDir(), "HEADER").delete());
        main.findViewById(R.id.G0).performClick();
        idle();
        assertFalse(closeOffers());
        assertEquals(List.of(3200), played);

        main.onBackPressed();
        idle();
        // With the purchase, F switches straight to es and a Spanish word opens.
        main.findViewById(R.id.F).performClick();
        idle();
        assertFalse(closeOffers());
        assertEquals("es", lastOpenDict());
        enter("gato");
        assertTrue(article().getText().startsWith("gato"));
    }

    @Test
    public void specialTopicsListTheIndexTreeAndOpenATopic() throws Exception {
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, TestPurchase.of("premium"));
        start(launcher());
        openSpecialTopics();
        idle();
        // The top level of the index tree is listed in its own order; Grammar holds child topics,
        // and Plurals opens an article.
        assertEquals(List.of("Irregular verbs", "Grammar", "Abbreviations", "Gender"), rows());
        pick("Grammar");
        assertEquals(List.of("Plurals", "Articles"), rows());
        pick("Plurals");
        assertTrue(article().getText().startsWith("Plurals"));
    }

    @Test
    public void topicsMadeAgainWhileTheirIndexesLoadAreListedOnce() throws Exception {
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, TestPurchase.of("premium"));
        start(launcher());
        // The static flag is cleared before the topics are opened, so their indexes are still
        // loading when the activity is recreated below.
        SearchResultsFragment.indexesLoaded = false;
        openSpecialTopics();
        // the device turns before the indexes have loaded
        controller.recreate();
        // The recreate builds a new activity, so main is read again; each topic must still be
        // listed only once after the two starts.
        main = controller.get();
        idle();
        assertEquals(List.of("Irregular verbs", "Grammar", "Abbreviations", "Gender"), rows());
    }
}
