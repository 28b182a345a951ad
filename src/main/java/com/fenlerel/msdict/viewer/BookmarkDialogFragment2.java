/*
 * Asks for a name in a single-line field. On OK it walks the stored index path from the current
 * root to find the folder, adds a subfolder (no URL) or a bookmark there, saves the tree and calls
 * the listener. The title also depends on whether a URL was given.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;

/**
 * Asks for a name and adds, inside a folder of the bookmark tree, a bookmark of the given URL or,
 * without a URL, a new folder.
 */
public class BookmarkDialogFragment2 extends DialogFragment {

    public interface SaveListener {
        void onSaved();
    }

    /**
     * Kept in a plain field rather than in the arguments, so after the fragment is recreated it is
     * null and a save runs with no callback.
     */
    private SaveListener saveListener;

    /**
     * The folder is kept as its path of child indices, so the dialog finds it again after being
     * recreated.
     */
    public static BookmarkDialogFragment2 newInstance(TreeNode folder, String url) {
        Bundle args = new Bundle();
        args.putIntArray("folder-path", BookmarkFolderDialog.getPathIndices(folder));
        // A null URL is what marks the request as a new folder.
        args.putString("bookmark-url", url);
        BookmarkDialogFragment2 fragment = new BookmarkDialogFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String url = getArguments().getString("bookmark-url");
        Context context = MSDictApp.asContext(getActivity());
        final EditText nameText = new EditText(context);
        nameText.setSingleLine(true);

        return new AlertDialog.Builder(context)
                .setTitle(url == null ? R.string.menu_add : R.string.K0)
                .setView(nameText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameText.getText().toString().trim();
                        // An empty or whitespace-only name closes the dialog with no change to the
                        // tree.
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // The path is walked at click time against the tree as it is then. Path
                        // [2, 0] gives the root's child 2 and then that node's child 0, and an
                        // empty path leaves the root itself.
                        TreeNode folder = DictionaryManager.getRootNode(getActivity());
                        for (int index : getArguments().getIntArray("folder-path")) {
                            folder = folder.getChild(index);
                        }
                        if (url == null) {
                            folder.appendChild(name);
                        } else {
                            folder.addChild(name, url);
                        }
                        // Saving comes before the listener, so the listener sees the stored tree
                        // with the new entry.
                        DictionaryManager.saveTree(getActivity());
                        if (saveListener != null) {
                            saveListener.onSaved();
                        }
                    }
                })
                .create();
    }
}
