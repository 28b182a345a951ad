/*
 * Builds TreeNode bookmark trees in memory and checks the order children take: folders, added with
 * appendChild, stay ahead of bookmarks, added with addChild, and a newly added child goes first
 * within its group. Also checks inserting under a folder, lookups by url, the three sorts, and
 * that a clone can be changed without touching the original.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bookmark tree that the favourites screen and the article's bookmark action keep. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TreeNodeTest {

    private static String[] titles(TreeNode node) {
        String[] result = new String[node.getChildCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = node.getChildTitle(i);
        }
        return result;
    }

    @Test
    public void newBookmarkGoesFirstAfterFoldersAndNewFolderFirst() {
        TreeNode root = new TreeNode("root", "root", null, 0);
        root.addChild("cat", "dict?idx=1");
        root.appendChild("Animals");
        root.addChild("dog", "dict?idx=2");
        root.appendChild("Birds");

        // Trace: cat; Animals goes before it; dog goes after the folder, ahead of cat; Birds goes
        // ahead of Animals.
        assertArrayEquals(new String[] {"Birds", "Animals", "dog", "cat"}, titles(root));
        // 2 here matches the two bookmarks, not the four children.
        assertEquals(2, root.countItems());
        assertSame(root.getChild(3), root.getNthLinked(2));
    }

    @Test
    public void insertUnderFolderMovesBookmarkBehindItsFolders() {
        TreeNode root = new TreeNode("root", "root", null, 0);
        root.appendChild("Animals");
        TreeNode animals = root.getFolderAt(0);
        animals.appendChild("Pets");
        animals.addChild("ant", "dict?idx=0");

        // Places cat under Animals, behind its folder Pets and ahead of the older ant; root keeps
        // only its folder.
        root.insertChild("cat", animals, "dict?idx=1");

        assertEquals(1, root.getChildCount());
        assertArrayEquals(new String[] {"Pets", "cat", "ant"}, titles(animals));
        assertSame(animals, root.findNodeByUrl("dict?idx=1").getParent());
        // Expected 0 although cat is Animals' second child; an absent url gives -1.
        assertEquals(0, root.indexOfUrl("dict?idx=1"));
        assertEquals(-1, root.indexOfUrl("dict?idx=9"));
    }

    @Test
    public void sortsKeepFoldersFirst() {
        TreeNode root = new TreeNode("root", "root", null, 0);
        root.addChild("b", "u2");
        root.addChild("C", "u3");
        root.addChild("a", "u1");
        root.appendChild("zoo");

        root.sortByTitle();
        // Title sorts ignore case (a, b, C) and keep the folder first; sortByIndex gives b, C, a,
        // the order the bookmarks were added in.
        assertArrayEquals(new String[] {"zoo", "a", "b", "C"}, titles(root));
        root.sortByTitleDescending();
        assertArrayEquals(new String[] {"zoo", "C", "b", "a"}, titles(root));
        root.sortByIndex();
        assertArrayEquals(new String[] {"zoo", "b", "C", "a"}, titles(root));
    }

    @Test
    public void cloneIsDeepAndRemovalLeavesOriginal() {
        TreeNode root = new TreeNode("root", "root", null, 0);
        root.appendChild("Animals");
        root.getFolderAt(0).addChild("cat", "u1");

        TreeNode copy = root.clone();
        // Removing the cloned bookmark must leave the original's u1 in place, so the clone's nodes
        // are separate objects.
        copy.getChild(0).getChild(0).removeFromParent();

        assertEquals(0, copy.getChild(0).getChildCount());
        assertEquals("u1", root.getChild(0).getChildUrl(0));
        assertNull(copy.findNodeByUrl("u1"));
    }
}
