/*
 * Covers bookmarks end to end: adding one from the article menu, moving and deleting it in the
 * favourites list, and reading the saved tree back. The tree is a process-wide root from
 * DictionaryManager.getRootNode, so @Before empties it before each test. saveTree and commitTree
 * write the tree to the bookmarks preferences, and saved() reads it back through loadTree, as a
 * new process would. describe flattens a tree into one string, so a whole tree can be compared in
 * one assertEquals. rowTitle lays out the list first, so its rows exist.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.AppUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;

/** Bookmark an article, manage the favourites; the tree is kept in prefs MSDictApp#bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyTree() {
        // The tree is held for the process; each test starts without bookmarks
        DictionaryManager.getRootNode(app).clearChildren();
    }

    /** The tree as a new process reads it from the preferences: "title{children}" joined by ",". */
    private String saved() {
        // Reading a fresh tree rather than the in-memory root makes a missing save show up as a
        // difference.
        return describe(DictionaryManager.loadTree(MSDictApp.getBookmarksPreferences(app)));
    }

    /**
     * Works depth first: siblings are joined by commas, and each folder is followed by its
     * children in braces. For example, folder Animals holding dog, followed by bookmark cat, gives
     * "Animals{dog},cat".
     */
    private static String describe(TreeNode node) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChild(i);
            text.append(i > 0 ? "," : "").append(child.getTitle());
            if (child.isFolder()) {
                text.append('{').append(describe(child)).append('}');
            }
        }
        return text.toString();
    }

    private static String rowTitle(Fragment favourites, int position) {
        // RecyclerView creates view holders only after measure and layout. Without them,
        // findViewHolderForAdapterPosition returns null. The layout bounds are 720 by 1280.
        RecyclerView list = favourites.getView().findViewById(R.id.J2);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.q5))
                .getText().toString();
    }

    @Test
    public void bookmarkedArticleIsListedInFavouritesAndKeptForTheNextStart() {
        MainActivity main = AppUser.startFromLauncher(app);
        AppUser.lookUp(main, "cat");
        // Menu item L1 on the open "cat" article adds the bookmark that the favourites list then
        // shows.
        shadowOf(main).clickMenuItem(R.id.L1);
        idle();

        // Drawer item id 202 brings up the favourites, as the instanceof check confirms.
        AppUser.drawer(main, 202);
        Fragment favourites = AppUser.shown(main);
        assertTrue(favourites instanceof FavoritesFragment);
        String title = rowTitle(favourites, 0);
        assertTrue(title, title.startsWith("cat"));
        // The row title must be the entire saved tree, so exactly one bookmark was stored, under
        // the same title.
        assertEquals(title, saved());
    }

    @Test
    public void movingToAFolderAndDeletingKeepTheTreeWhole() {
        // Builds the tree directly and saves it before the app starts, so the favourites list
        // loads it.
        TreeNode root = DictionaryManager.getRootNode(app);
        root.addChild("cat", "en?article&open&txt=cat");
        root.addChild("dog", "en?article&open&txt=dog");
        root.appendChild("Animals");
        DictionaryManager.saveTree(app);
        MainActivity main = AppUser.startFromLauncher(app);
        AppUser.drawer(main, 202);
        FavoritesFragment favourites = (FavoritesFragment) AppUser.shown(main);

        // select "dog", move it into Animals
        rowTitle(favourites, 0);
        // The rowTitle call above only forces the layout, and its result is unused. The rows are
        // folders first, then the newest bookmark first (Animals, dog, cat), so row 1 is "dog". A
        // long click on its N2 view selects it.
        RecyclerView list = favourites.getView().findViewById(R.id.J2);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.N2).performLongClick();
        // Menu item e2 opens the move dialog as the latest AlertDialog.
        shadowOf(main).clickMenuItem(R.id.e2);
        idle();
        // The spinner t0 is set to position 1, which the saved result shows is the folder Animals.
        AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) move.findViewById(R.id.t0)).setSelection(1);
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Animals{dog},cat", saved());

        // select "cat", delete it after confirming
        rowTitle(favourites, 0);
        // The rowTitle call above re-lays out the list, since the move changed it. The rows are
        // now Animals and cat, so row 1 is "cat".
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.N2).performLongClick();
        shadowOf(main).clickMenuItem(R.id.c0);
        // Item c0 deletes, but only after the confirmation alert's positive button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Animals{dog}", saved());
        // The in-memory root must match what was saved, so no change is left unsaved.
        assertEquals(saved(), describe(DictionaryManager.getRootNode(app)));
    }

    @Test
    public void aSavedTreeReadsBackWhole() {
        // Ten bookmarks and two folders: the root's eleventh child is saved under "10", a key the
        // reader also tries for the first child of folder 1.
        TreeNode root = new TreeNode("Bookmarks", "Bookmarks", null, 0);
        // addChild puts each new bookmark first, so w9 comes out before w0. appendChild also puts
        // Pets before Birds, which makes getFolderAt(1) Birds and getFolderAt(0) Pets.
        for (int i = 0; i < 10; i++) {
            root.addChild("w" + i, "en?article&idx=" + i);
        }
        root.appendChild("Birds");
        root.appendChild("Pets");
        root.getFolderAt(1).addChild("owl", "en?article&idx=20");
        root.getFolderAt(0).appendChild("Cats");
        root.getFolderAt(0).getFolderAt(0).addChild("kitten", "en?article&idx=21");

        DictionaryManager.commitTree(app, root);

        // Both the generic description and the literal string must match, so order, nesting and
        // the key clash all survive the round trip.
        assertEquals(describe(root), saved());
        assertEquals("Pets{Cats{kitten}},Birds{owl},w9,w8,w7,w6,w5,w4,w3,w2,w1,w0", saved());
    }

    @Test
    public void markedBookmarksAreSavedForRemapping() {
        TreeNode root = DictionaryManager.getRootNode(app);
        root.appendChild("Animals");
        root.getFolderAt(0).addChild("cat", "en?article&idx=6");
        // After markDirty, saveTree records the tree's bookmarks as selected for remapping.
        root.markDirty();
        DictionaryManager.saveTree(app);

        assertTrue(DictionaryManager.isSelected(app, root.getChild(0).getChild(0)));
        assertTrue(DictionaryManager.shouldShowRemapDialog(app));
        // The selection is stored in a separate dirty preferences file, keyed by the bookmark URL.
        assertNotNull(MSDictApp.getBookmarksDirtyPreferences(app).getAll().get("en?article&idx=6"));
    }
}
