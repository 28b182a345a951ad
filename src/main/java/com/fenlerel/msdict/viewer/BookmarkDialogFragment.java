/*
 * Lets the user save a bookmark, given a title and URL, into a folder picked from a spinner, then
 * writes the tree and notifies a listener. The folder tree from DictionaryManager is flattened in
 * pre-order: countFolders sizes each subtree, counting only nodes without a URL, and
 * FolderAdapter.getNodeAt maps a spinner position back to its node. newInstance must be used so
 * that onCreateDialog finds the title and URL arguments. onAttach picks the listener, and pressing
 * OK runs SaveClickListener, which inserts the bookmark under the selected folder and calls
 * DictionaryManager.saveTree.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;

public class BookmarkDialogFragment extends DialogFragment {
    private String bookmarkTitle;
    private String bookmarkUrl;
    private TreeNode rootFolder = null;

    /**
     * Returns how many folders are in the subtree rooted at node, the node itself included; a node
     * with a non-null URL is a bookmark and counts as 0, along with nothing beneath it. For a root
     * whose children are folder A (holding folder B) and one bookmark, the result is 1 + 2 + 0 =
     * 3.
     */
    private static int countFolders(TreeNode node) {
        String url = node.getUrl();

        if (url != null)
            return 0;

        int count = 1;

        for (int i = 0; i < node.getChildCount(); i++) {
            count += countFolders(node.getChild(i));
        }

        return count;
    }

    private class FolderAdapter extends ArrayAdapter<TreeNode> {
        private TreeNode rootFolder;

        public FolderAdapter() {
            super(getActivity(), 0);

            rootFolder = DictionaryManager.getRootNode(getActivity());
        }

        /**
         * Maps a flat pre-order position to a folder: 0 is the root, and each later slot is found
         * by skipping whole child subtrees whose countFolders size lies before the position, then
         * descending. With root children A (count 2, holding B) and C (count 1), position 3
         * becomes 2 after the root, skips A down to 0, then lands on C. Bookmarks have count 0, so
         * they never match, and a position past the last folder returns null.
         */
        private TreeNode getNodeAt(int position) {
            TreeNode node = rootFolder;

            if (position == 0)
                return node;
            else
                position -= 1;

            for (int i = 0; i < node.getChildCount(); i++) {
                int count = countFolders(node.getChild(i));

                if (position < count) {
                    node = node.getChild(i);

                    // Position 0 inside the chosen subtree is that subtree's own root; otherwise
                    // that root uses up one slot before its children are scanned.
                    if (position == 0)
                        return node;
                    else
                        position -= 1;

                    // restart scanning from the first child of the new node
                    i = -1;
                    continue;
                }

                position -= count;
            }

            return null;
        }

        @Override
        public TreeNode getItem(int position) {
            return getNodeAt(position);
        }

        @Override
        public int getCount() {
            // The root is counted too, matching position 0 in getNodeAt.
            return countFolders(rootFolder);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;

            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_list_item_activated_1, null);
                textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // The open drop-down row shows the folder's full path, while getView shows only its
            // title in the closed spinner.
            String folderTitle = BookmarkFolderDialog.getPathName(getNodeAt(position));

            if (!isEnabled(position)) {
                textView.setTextColor(Color.LTGRAY);
            }

            textView.setText(folderTitle);
            // Stretches the row to the width of its list parent, since the layout params above
            // only wrap the content.
            textView.setWidth(parent.getWidth());

            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;

            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
                textView.setEllipsize(null);
            }

            textView.setText(getNodeAt(position).getTitle());

            return textView;
        }
    }

    private FolderAdapter folderAdapter;
    private Spinner folderSpinner;

    /**
     * Stores the title and URL under the keys that onCreateDialog reads back, so they are kept
     * when the fragment is recreated.
     */
    static BookmarkDialogFragment newInstance(String title, String url) {
        BookmarkDialogFragment frag = new BookmarkDialogFragment();
        Bundle args = new Bundle();

        args.putString("bookmark-title", title);
        args.putString("bookmark-url", url);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // need to cast so we have the proper instance
        if (getActivity().getSupportFragmentManager().getFragments().get(0) instanceof BookmarkSavedListener)
            savedListener = (BookmarkSavedListener) getActivity().getSupportFragmentManager().getFragments().get(0);
    }

    @Override
    public void onDestroyView() {
        // Releases the spinner reference along with the destroyed view.
        folderSpinner = null;

        super.onDestroyView();
    }

    public interface BookmarkSavedListener {
        void onBookmarkSaved();
    }

    /**
     * Set in onAttach only when the first fragment in the activity's manager implements the
     * interface; otherwise it stays null and saving notifies no one.
     */
    private BookmarkSavedListener savedListener;

    private class SaveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only OK saves; Cancel is given no listener.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int position = folderSpinner.getSelectedItemPosition();
                // Uses the adapter's own flattening so the selected index maps to the same folder
                // the spinner displayed.
                TreeNode selectedFolder = folderAdapter.getNodeAt(position);

                rootFolder.insertChild(bookmarkTitle, selectedFolder, bookmarkUrl);
                DictionaryManager.saveTree(getActivity());

                if (savedListener != null) {
                    savedListener.onBookmarkSaved();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        bookmarkTitle = getArguments().getString("bookmark-title");
        bookmarkUrl = getArguments().getString("bookmark-url");
        // Loaded here so SaveClickListener can insert into it; the adapter fetches its own root
        // for listing.
        rootFolder = DictionaryManager.getRootNode(getActivity());

        Context context = MSDictApp.asContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new SaveClickListener());

        View myView = View.inflate(context, R.layout.b0, null);

        builder.setTitle(R.string.K0);

        folderAdapter = new FolderAdapter();
        folderSpinner = (Spinner) myView.findViewById(R.id.t0);
        folderSpinner.setAdapter(folderAdapter);

        builder.setView(myView);

        AlertDialog dialog = builder.create();

        return dialog;
    }
}
