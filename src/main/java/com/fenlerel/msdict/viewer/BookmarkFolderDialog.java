/*
 * Lets the user move one or more bookmark tree nodes into a folder picked from a spinner. The
 * selected nodes travel through the fragment arguments as child-index paths from the root
 * (getPathIndices), and onCreateDialog walks those paths back into nodes. FolderAdapter lists only
 * folder nodes in depth-first order, with the root at position 0; positionInTree maps a node to
 * that list and getNodeAt maps a position back to a node. OK stays disabled until the spinner
 * differs from the current parent's position, and on OK each node that may go there is moved and
 * the tree is saved.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.codec.TreeNode;
import app.dialogs.DictionaryManager;

import java.util.ArrayList;

public class BookmarkFolderDialog extends DialogFragment {

	/**
	 * Passes no list to ArrayAdapter; count and items are worked out from the tree on each call,
	 * so they follow the tree as it currently stands.
	 */
	private class FolderAdapter extends ArrayAdapter {
		private TreeNode root;

		public FolderAdapter()
		{
			super(getActivity(), 0);
			root = DictionaryManager.getRootNode(getActivity());
		}

		/**
		 * Walks folders only, depth first. Take a root holding folder A, which holds folder A1,
		 * and folder B: the positions are root 0, A 1, A1 2, B 3. For 3 the index first drops to
		 * 2; A's subtree covers 2 positions, so 2 is not below 2 and it becomes 0; B then matches
		 * with 0 left. Returns null when the position is past the last folder.
		 */
		private TreeNode getNodeAt(int position) {
			TreeNode node = root;
			if (position == 0) {
				return node;
			}
			// make it so that 0 is the root
			position--;
			// find the node at the specified location
			nodeSearch:
			for (;;) {
				for (int i = 0; i < node.getChildCount(); i++) {
					final TreeNode child = node.getChild(i);
					int count = countFolders(child);
					// The target lies inside this child's subtree, so descend and spend one
					// position on the child itself.
					if (position < count) {
						node = child;
						if (position == 0)
							return node;
						position--;
						continue nodeSearch;
					}
					position -= count;
				}
				return null;
			}
		}

		public TreeNode getItem(int position) {
			return getNodeAt(position);
		}

		@Override
		public int getCount() {
			return countFolders(root);
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) View.inflate(
						parent.getContext(), android.R.layout.simple_list_item_activated_1, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				// The original text colors are kept in the tag so that a recycled view greyed out
				// earlier can get them back.
				view.setTag(view.getTextColors());
			}

			String title = getPathName(getNodeAt(position));
			if (!isEnabled(position))
			{
				view.setTextColor(Color.LTGRAY);
			}
			else
			{
				view.setTextColor((ColorStateList) view.getTag());
			}
			view.setText(title);
			view.setWidth(parent.getWidth());
			return view;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) View.inflate(
						parent.getContext(), android.R.layout.simple_spinner_item, null);
				view.setEllipsize(null);
			}
			TreeNode node = getNodeAt(position);
			view.setText(node.getTitle());
			return view;
		}

		/**
		 * A folder is disabled when it sits at the current parent's position, or when its title
		 * equals the title of any node being moved. Titles are compared here, not node identity.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean canMove = true;
			for (TreeNode b : (ArrayList<TreeNode>) bookmarks)
			{
				if (b.getTitle().equals(getItem(position).getTitle()))
				{
					canMove = false;
					break;
				}
			}

			return position != selectedPosition && canMove;
		}
	}

	private class MoveOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The outside listener hears every button, including Cancel, before any move happens.
			if (clickListener != null)
				clickListener.onClick(dialog, which);

			// Here selectedNode is the field, the last node rebuilt in onCreateDialog; inside the
			// block the local of the same name is the chosen folder.
			if (which == AlertDialog.BUTTON_POSITIVE
					&& positionInTree(selectedNode.getParent()) != spinner.getSelectedItemPosition()) {
				int selectedPos = spinner.getSelectedItemPosition();
				TreeNode selectedNode = adapter.getNodeAt(selectedPos);

				for (TreeNode b : (ArrayList<TreeNode>) bookmarks) {
					if (canMoveUnder(b, selectedNode))
						b.moveTo(selectedNode);
				}

				// The tree is written only after a move pass on OK.
				DictionaryManager.saveTree(getActivity());
			}
		}

		/**
		 * Returns false when oldNode is one of newParent's ancestors, which keeps a folder from
		 * landing below its own descendants. The walk ends at the first node without a parent.
		 */
		private boolean canMoveUnder(TreeNode oldNode, TreeNode newParent) {
			while (newParent.getParent() != null) {
				if (newParent.getParent() == oldNode) {
					return false;
				}
				newParent = newParent.getParent();
			}
			return true;
		}
	}

	private class SelectionListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			// update dialog
			AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog != null)
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasSelectionChanged());
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * A node with a URL is a bookmark: it counts 0 and its children are not visited. A folder
	 * counts itself plus every folder below it, so in the example tree the root gives 4 and A
	 * gives 2.
	 */
	public static int countFolders(TreeNode node) {
		int count = 0;
		if (node.getUrl() != null)	{
			return 0;
		}

		count += 1;

		for (int i = 0; i < node.getChildCount(); i++) {
			count += countFolders(node.getChild(i));
		}
		return count;
	}

	/**
	 * Inverse of getNodeAt. In the example tree, B gives 1 + countFolders(A) = 3, plus 0 for the
	 * root.
	 */
	public static int positionInTree(TreeNode node) {
		if (node.getParent() == null)
			return 0;
		int index = 1;
		for (int i = 0; node.getParent().getChild(i) != node; i++) {
			index += countFolders(node.getParent().getChild(i));
		}
		// For A1 the parent A comes first, so the result is 1 + positionInTree(A), and
		// positionInTree(A) = 1 + 0; that gives 2.
		return index + positionInTree(node.getParent());
	}

	/**
	 * Reports false once onDestroyView has cleared the spinner.
	 */
	private boolean hasSelectionChanged() {
		if (spinner != null) {
			return spinner.getSelectedItemPosition() != selectedPosition;
		}
		return false;
	}

	/**
	 * Joins titles upward with " / ", stopping below any ancestor titled "Favorites" in any case.
	 * A stop there adds a leading separator: A1 under a Favorites root reads " / A / A1", and
	 * under a root titled Root it reads "Root / A / A1".
	 */
	public static String getPathName(TreeNode selectedNode) {
		String name = selectedNode.getTitle();
		while (selectedNode.getParent() != null && !selectedNode.getParent().getTitle().equalsIgnoreCase("Favorites")) {
			selectedNode = selectedNode.getParent();
			name = selectedNode.getTitle() + " / " + name;
		}
		if (selectedNode.getParent() != null && selectedNode.getParent().getTitle().equalsIgnoreCase("Favorites")) {
			return " / " + name;
		}
		return name;
	}

	/**
	 * First counts the ancestors, then fills the array from its end by finding each node's index
	 * under its parent. A1 gives [0, 0], B gives [1] and the root gives an empty array.
	 */
	public static int[] getPathIndices(TreeNode selectedNode) {
		TreeNode node = selectedNode.getParent();
		int selectedDepth = 0;
		while (node != null) {
			selectedDepth++;
			node = node.getParent();
		}
		int[] indices = new int[selectedDepth];
		while (selectedDepth > 0) {
			selectedDepth--;
			TreeNode parent = selectedNode.getParent();
			// find selectedNode's position under its parent and pre-pend it
			int index = 0;
			while (parent.getChild(index) != selectedNode) {
				index++;
			}
			indices[selectedDepth] = index;
			selectedNode = parent;
		}
		return indices;
	}

	private TreeNode selectedNode = null;
	/**
	 * Spinner position of the starting parent folder; it stays -1 until onCreateDialog runs.
	 */
	private int selectedPosition = -1;

	private Spinner spinner;
	private FolderAdapter adapter;
	private DialogInterface.OnClickListener clickListener;
	private ArrayList bookmarks;

	/**
	 * Only a count and one index path per node ("bookmark-path_0", "bookmark-path_1", ...) are
	 * stored. A recreated dialog finds the same nodes again only while the tree keeps that shape.
	 */
	static BookmarkFolderDialog newInstance(ArrayList selectedBookmarks) {
		BookmarkFolderDialog fragment = new BookmarkFolderDialog();
		Bundle args = new Bundle();
		args.putInt("bookmark-count", selectedBookmarks.size());
		for (int i = 0; i < selectedBookmarks.size(); i++) {
			TreeNode node = (TreeNode) selectedBookmarks.get(i);
			int[] selectedIndices = getPathIndices(node);
			args.putIntArray("bookmark-path_" + i, selectedIndices);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public void setClickListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int n = getArguments().getInt("bookmark-count");
		bookmarks = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			int[] selectedIndices = getArguments().getIntArray("bookmark-path_" + i);
			// Each path is followed again from the root.
			selectedNode = DictionaryManager.getRootNode(getActivity());
			for (int iNode = 0; iNode < selectedIndices.length; iNode++) {
				selectedNode = selectedNode.getChild(selectedIndices[iNode]);
			}
			bookmarks.add(selectedNode);

		}

		Context c = MSDictApp.asContext(getActivity());
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(c);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new MoveOnClickListener());

		View content = View.inflate(c, R.layout.b0, null);
		builder.setTitle(R.string.N0);

		adapter = new FolderAdapter();

		spinner = (Spinner) content.findViewById(R.id.t0);
		spinner.setAdapter(adapter);

		// select the current parent folder
		selectedPosition = positionInTree(selectedNode.getParent());
		spinner.setSelection(selectedPosition);
		spinner.setOnItemSelectedListener(new SelectionListener());
		builder.setView(content);
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		// With the spinner gone, hasSelectionChanged reports false.
		spinner = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		// DialogFragment.onStart shows the dialog, so its OK button exists by the time it is
		// enabled or disabled below.
		super.onStart();
		((AlertDialog)getDialog())
			.getButton(Dialog.BUTTON_POSITIVE)
			.setEnabled(hasSelectionChanged());
	}
}
