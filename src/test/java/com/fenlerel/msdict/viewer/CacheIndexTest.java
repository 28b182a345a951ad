/*
 * Runs the index-cache dialog and then the bookmark remap dialog inside MainActivity. First,
 * bookmarks saved with an old entry number are set up. MainActivity is then started with the
 * cache-index action, and the caching dialog is stepped through its start and close buttons. The
 * remap dialog that follows is confirmed. The assertions check that a bookmark whose word still
 * exists gets the current index, that one whose word is gone leaves the tree, and that the new URL
 * is saved.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.codec.TreeNode;
import app.dialog.CachingDialog;
import app.dialog.RemapDialog;
import app.dialogs.DictionaryManager;
import app.lookup.WordLookup;

/** Build the index cache, then remap the bookmarks to the dictionary's indexes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheIndexTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCacheDialogRunsItsTwoPassesThenTheBookmarksFindTheirWordsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        WordLookup.reset(app);
        // bookmarks of an older edition: "cat" was entry 3 there, "zebra" is no longer in it
        TreeNode bookmarks = DictionaryManager.getRootNode(app);
        TreeNode cat = new TreeNode("cat", "cat", "en?article&idx=3", 0);
        TreeNode zebra = new TreeNode("zebra", "zebra", "en?article&idx=40", 0);
        bookmarks.attachChild(cat, -1);
        bookmarks.attachChild(zebra, -1);
        DictionaryManager.saveTree(app);
        // what opening a bookmark whose title no longer matches does
        DictionaryManager.resetAll(app);

        // The cache-index action makes MainActivity show CachingDialog, which is found by its
        // canonical class name used as the tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG", null, app, MainActivity.class)).setup().get();
        idle();
        DialogFragment caching = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(CachingDialog.class.getCanonicalName());
        TextView message = caching.getDialog().findViewById(R.id.J3);
        // Before starting, the message shows string S formatted with progress 0.
        assertEquals(app.getString(R.string.S, 0f), message.getText().toString());
        caching.getDialog().findViewById(R.id.I).performClick();
        idle();
        assertEquals("Caching completed!", message.getText().toString());
        caching.getDialog().findViewById(R.id.w).performClick();
        idle();

        DialogFragment remap = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RemapDialog.class.getCanonicalName());
        // Button D confirms the remap, which then dismisses the dialog.
        remap.getDialog().findViewById(R.id.D).performClick();
        idle();
        assertFalse(remap.isAdded());
        // The sample has "cat" at entry 6, so its URL changes from idx=3 to idx=6.
        assertEquals("en?article&idx=6", cat.getUrl());
        assertEquals(-1, bookmarks.indexOf("en?article&idx=40"));
        assertFalse(DictionaryManager.hasSelectedItem(app));
        assertTrue(MSDictApp.getBookmarksPreferences(app).getAll().containsValue("en?article&idx=6"));
        // The bookmark is removed and saved because the root is shared by every test in the
        // process.
        cat.removeFromParent();
        DictionaryManager.saveTree(app);
    }
}
