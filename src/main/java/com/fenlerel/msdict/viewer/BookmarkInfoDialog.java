/*
 * Finds a bookmark tree node again by its index path and shows its title, the path name of its
 * parent folder and, for a bookmark, its URL on a second line.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;

/**
 * Details of one entry of the bookmark tree: its title, the folder it is in and, for a bookmark,
 * the address of its article.
 */
public class BookmarkInfoDialog extends DialogFragment {

    public static BookmarkInfoDialog newInstance(TreeNode node) {
        Bundle args = new Bundle();
        args.putIntArray("node-path", BookmarkFolderDialog.getPathIndices(node));
        BookmarkInfoDialog fragment = new BookmarkInfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TreeNode node = DictionaryManager.getRootNode(getActivity());
        // The path is walked each time the dialog is built, so after recreation the node is found
        // by position in the current tree.
        for (int index : getArguments().getIntArray("node-path")) {
            node = node.getChild(index);
        }
        // Only a node with no parent gets an empty first line; a bookmark's message then starts
        // with the line break before its URL.
        String details = node.getParent() != null ? BookmarkFolderDialog.getPathName(node.getParent()) : "";
        if (!node.isFolder()) {
            details += "\n" + node.getUrl();
        }
        return new AlertDialog.Builder(MSDictApp.asContext(getActivity()))
                .setTitle(node.getTitle())
                .setMessage(details)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
