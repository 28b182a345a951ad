/*
 * Shows one folder level of a bookmark tree in a RecyclerView and lets the user open, select,
 * move, delete, sort and swipe away its entries. restoreState walks the root node down the integer
 * folderPath taken from arguments or saved state, and the node it reaches, held in bookmarks, is
 * what the adapter, the menu handlers and the removal code all index into by position. A swiped
 * row is queued by its path and removed after a delay unless undone, and onStop commits whatever
 * is still queued. Selection mode lives in selectionMode plus the adapter's selectedItems map;
 * updateMenuState turns it into menu visibility, and a back callback is registered while it is on.
 * The sort choice is stored under "favorites-sort" in the default shared preferences and applied
 * again on resume and after a save.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.TreeNode;
import app.dialog.ConfirmFragment;
import app.dialogs.DictionaryManager;
import app.dialogs.ThemeActivity;
import app.text.html.TextHelper;
import ui.theme.drawable.ThemeDrawables;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesFragment extends BannerFragment implements BookmarkDialogFragment2.SaveListener, DialogInterface.OnClickListener
{
    /**
     * Child indexes leading from the root node to the folder shown here; null means the root
     * level. It is read by buildPathString and written back in onSaveInstanceState.
     */
    private ArrayList folderPath;

    private TextView emptyView;

    private RecyclerView recyclerView;

    private BookmarkAdapter adapter;

    private ImageView headerImage;

    /**
     * Starts as the root node in restoreState and is replaced by the folder reached along
     * folderPath; every adapter position is an index into this node.
     */
    private TreeNode bookmarks;

    private PopupMenu popupMenu;
    private MenuPopupHelper popupHelper;

    private boolean selectionMode;

    public interface BookmarkSelectListener
    {
        public void onBookmarkSelected(ArrayList urls, int position, String title);
    }

    /**
     * Registered on the bookmarks preferences in onResume and unregistered in onStop; a change to
     * any key redraws the list.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            refreshView();
        }
    };

    private MenuItem addItem;
    private MenuItem selectItem;
    private MenuItem selectAllItem;
    private MenuItem moveItem;
    private MenuItem sortAzItem;
    private MenuItem sortZaItem;
    private MenuItem sortFirstItem;
    private MenuItem sortLastItem;
    private MenuItem deleteItem;

    /**
     * Spans the foreground colour over the whole title; onCreateOptionsMenu uses it to force white
     * titles under a dark theme.
     */
    private void setTitleColor(MenuItem item, int color)
    {
        SpannableString spannableString = new SpannableString(item.getTitle());
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
        item.setTitle(spannableString);
    }

    /**
     * Created enabled but added to the dispatcher only when selection mode is entered, so it takes
     * over Back only while the mode is on.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            if (selectionMode)
            {
                toggleSelectionMode();
                adapter.selectedItems.clear();
                adapter.notifyDataSetChanged();
                updateMenuState();
            }
        }
    };
    /**
     * Callers must notify the adapter themselves; this flips the flag and updates only the back
     * callback, the selection map and the menu. Entering adds the callback with this fragment as
     * lifecycle owner, so the dispatcher drops it on destroy. Leaving clears every selection and
     * removes the callback only when the dispatcher reports an enabled one.
     */
    private void toggleSelectionMode()
    {
        selectionMode = !selectionMode;
        if (selectionMode)
        {
            requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, backCallback);
        }
        else
        {
            adapter.selectedItems.clear();
            if (requireActivity().getOnBackPressedDispatcher().hasEnabledCallbacks())
            {
                backCallback.remove();
            }
        }
        updateMenuState();
    }

    public enum SortOrder
    {
        AZ,
        ZA,
        First,
        Last
    }

    /**
     * Builds the path string that parsePath reads back. Example: folderPath [2, 0] and num 5 give
     * "//bookmarks/2/0/5"; a null folderPath gives "//bookmarks/5".
     */
    private String buildPathString(int num)
    {
        String path = "//bookmarks/";

        if (folderPath != null)
        {
            for (int i = 0; i < folderPath.size(); ++i)
                path += folderPath.get(i) + "/";
        }

        path += num;
        return path;
    }

    /**
     * True when this fragment's own id is R.id.k0, or when the fragment found under that id is not
     * a FavoritesFragment. The menu methods use it so that only one instance contributes menu
     * items.
     */
    private boolean isRootFragment()
    {
        return getId() == R.id.k0
            || !(getActivity().getSupportFragmentManager().findFragmentById(R.id.k0) instanceof FavoritesFragment);
    }

    /**
     * Collects the child nodes whose selectedItems entry is true. HashMap order is unspecified, so
     * the list need not follow row order. The dialog reports back through onClick, which toggles
     * selection mode.
     */
    private void moveSelectedToFolder() {
        ArrayList selectedNodes = new ArrayList();
        for (Map.Entry<Integer, Boolean> entry : adapter.selectedItems.entrySet()) {
            if (entry.getValue()) {
                selectedNodes.add(bookmarks.getChild(entry.getKey()));
            }
        }
        if (!selectedNodes.isEmpty())
        {
            BookmarkFolderDialog dialog = BookmarkFolderDialog.newInstance(selectedNodes);
            dialog.setClickListener(this);
            dialog.show(getFragmentManager(), null);
        } else {
            // Show a toast if no items are selected
            Toast.makeText(getActivity(), "No items selected", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A null path is stored as null, so restoreState leaves folderPath null and the root level is
     * shown.
     */
    public static FavoritesFragment newInstance(ArrayList path)
    {
        Bundle args = new Bundle();
        args.putIntegerArrayList("path", path);
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits the text after the prefix at each slash. Example: "//bookmarks/2/0/5" gives [2, 0,
     * 5], so the last element is the index that buildPathString appended. A segment that is not a
     * decimal integer makes parseInt throw NumberFormatException, and a missing prefix throws
     * IllegalArgumentException.
     */
    public static ArrayList parsePath(String str)
    {
        if (!str.startsWith("//bookmarks/"))
            throw new IllegalArgumentException();

        // 12 is the length of "//bookmarks/".
        str = str.substring(12);

        ArrayList list = new ArrayList();

        int pos;
        while ((pos = str.indexOf('/')) >= 0)
        {
            list.add(Integer.parseInt(str.substring(0, pos)));
            str = str.substring(pos + 1);
        }

        list.add(Integer.parseInt(str));
        return list;
    }

    /**
     * Fragment arguments are read only on first creation; after recreation the saved bundle wins,
     * and a bundle without the key leaves folderPath null.
     */
    private void restoreState(Bundle savedState)
    {
        bookmarks = DictionaryManager.getRootNode(getActivity());
        if (savedState == null)
        {
            Bundle args = getArguments();
            if ((args != null) && args.containsKey("path"))
                folderPath = getArguments().getIntegerArrayList("path");
        }
        else
        {
            if (savedState.containsKey("path"))
                folderPath = savedState.getIntegerArrayList("path");
        }

        // An index at or above the current node's count is skipped and the walk goes on. A child
        // that getFolder does not return stops the walk, leaving bookmarks at the last folder
        // reached.
        if (folderPath != null)
        {
            Iterator<Integer> iter = folderPath.iterator();
            while (iter.hasNext())
            {
                int id = iter.next();
                if (id < bookmarks.getCount())
                {
                    TreeNode folder = bookmarks.getFolder(id);
                    if (folder == null)
                        break;
                    bookmarks = folder;
                }
            }
        }

        // When DictionaryManager.applyToAll returns true for the reached node, DictionaryManager
        // state is reset and the host's cache dialog is shown.
        if (DictionaryManager.applyToAll(bookmarks, 2,
            getActivity()))
        {
            DictionaryManager.resetAll(getActivity());
            ((MainActivity)getActivity()).showCacheDialog();
        }
    }

    private void showItemInfo(int position)
    {
        BookmarkInfoDialog.newInstance(bookmarks.getChild(position)).show(getFragmentManager(), null);
    }

    /**
     * Does nothing outside selection mode, so the select-all item has no effect unless the mode is
     * already on.
     */
    private void selectAll() {
        if (selectionMode) {

            adapter.selectAllItems();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Only leftward swipes are allowed, and dragging is off because the drag directions are 0. A
     * swipe does not delete at once; it queues a delayed removal that the row's undo button can
     * cancel.
     */
    private void setupSwipeToDelete()
    {
        ItemTouchHelper.SimpleCallback swipeToDeleteCallback =
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
        {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                int position = viewHolder.getAdapterPosition();

                // Returning 0 makes a row unswipeable; this covers folders, rows already waiting
                // for removal and holders no longer bound. Only plain bookmarks can be swiped.
                if ((position == RecyclerView.NO_POSITION) || adapter.isPendingRemoval(position) || adapter.isFolder(position))
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean isItemViewSwipeEnabled()
            {
                // Turns swiping off for the whole list while selection mode is on.
                return !selectionMode;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
            {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                    boolean isCurrentlyActive)
            {
                // Returning before super means an unbound holder gets no translation or alpha
                // change.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                View itemView = viewHolder.itemView;
                // A row dragged left is drawn at half opacity as a delete hint; any other offset
                // restores full opacity.
                if (dX < 0) {
                    itemView.setAlpha(0.5f);
                } else {
                    itemView.setAlpha(1f);
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
                int position = viewHolder.getAdapterPosition();
                // The position is resolved to a path inside scheduleRemoval, so the queued removal
                // still finds the item if rows move before it runs.
                adapter.scheduleRemoval(position);
                if (selectionMode) {
                    toggleSelectionMode();
                    adapter.notifyDataSetChanged();
                }
            }
        };

        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Sets the host toolbar, search and footer views for this screen. The title comes from the
     * current folder's name and is left unchanged if no node was loaded.
     */
    private void configureActivity()
    {
        ((MainActivity)getActivity()).hideOfflineBanner();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setToolbarRightMargin(0);
        ((MainActivity)getActivity()).setSubtitleVisible(true);
        if (bookmarks != null)
            ((MainActivity)getActivity()).setTitle(bookmarks.getName());
        headerImage.setVisibility(View.GONE);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView()
    {
        LinearLayoutManager layoutManager;
        // Tablets get a grid of 3 columns in landscape and 2 in portrait; other devices get a
        // single-column list.
        if (DisplayUtils.isTablet(getActivity()))
        {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutManager = new GridLayoutManager(getActivity(), 3);
            else
                layoutManager = new GridLayoutManager(getActivity(), 2);
        } else
            layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The divider uses the layout manager's orientation; GridLayoutManager extends
        // LinearLayoutManager, so both cases expose it.
        DividerItemDecoration dividerItemDecoration =
            new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.E));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The swipe callback reads adapter, so it is attached only after the adapter is created.
        setupSwipeToDelete();
    }

    /**
     * Request code 101 ties the confirm dialog's result to onActivityResult.
     * commitAllowingStateLoss lets the dialog be added even after state was saved, at the cost of
     * the transaction not being restored.
     */
    private void showConfirmDialog()
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ConfirmFragment fragment = new ConfirmFragment();
        fragment.setTargetFragment(this, 101);
        ft.add(fragment, ConfirmFragment.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    /**
     * A null or unrecognised stored value leaves the node's order unchanged. This sorts the node
     * but does not notify the adapter; onResume notifies it right after calling this.
     */
    private void applySortOrder() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String savedSortOrder = sharedPreferences.getString("favorites-sort", null);
        if (savedSortOrder != null && bookmarks != null) {
            if (savedSortOrder.equals(SortOrder.AZ.name())) {
                bookmarks.sortAZ();
            } else if (savedSortOrder.equals(SortOrder.ZA.name())) {
                bookmarks.sortZA();
            } else if (savedSortOrder.equals(SortOrder.First.name())) {
                bookmarks.sortFirst();
            } else if (savedSortOrder.equals(SortOrder.Last.name())) {
                bookmarks.sortLast();
            }
        }
    }

    /**
     * Switches between the list and the empty text, then redraws every row. It is called from the
     * preference listener, removeItem and onResume.
     */
    private void refreshView()
    {
        if (isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }


        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Needs the item fields set by onCreateOptionsMenu. Move and delete are shown only in
     * selection mode, and only when at least one entry is marked true. Add, select and the sort
     * items are shown only outside it.
     */
    private void updateMenuState() {
        if (addItem == null)
            return;
        addItem.setVisible(!selectionMode);
        selectItem.setVisible(!selectionMode);
        selectAllItem.setVisible(selectionMode);
        // Entries can hold false after a row is toggled off, so the map's size alone cannot show
        // whether anything is selected.
        boolean hasSelectedItems = false;
        for (Map.Entry<Integer, Boolean> entry : adapter.selectedItems.entrySet()) {
            if (entry.getValue()) {
                hasSelectedItems = true;
                break;
            }
        }
        moveItem.setVisible(selectionMode && hasSelectedItems);
        deleteItem.setVisible(selectionMode && hasSelectedItems);
        sortAzItem.setVisible(!selectionMode);
        sortZaItem.setVisible(!selectionMode);
        sortFirstItem.setVisible(!selectionMode);
        sortLastItem.setVisible(!selectionMode);
    }
    /**
     * Pending removals are keyed by item path rather than position, so a sort or another removal
     * during the delay cannot redirect a queued delete. pendingPaths drives the undo row and
     * pendingRunnables lets undo cancel the timer for one path.
     */
    private class BookmarkAdapter extends RecyclerView.Adapter
    {
        private HashMap pendingRunnables = new HashMap();
        private List pendingPaths;
        /**
         * Created with no looper argument, so it posts to the looper of the constructing thread,
         * which is the UI thread when setupRecyclerView builds the adapter.
         */
        private Handler handler;

        /**
         * Maps row position to a checked flag. Positions are not shifted when rows are removed, so
         * the map is cleared whenever selection mode ends.
         */
        public HashMap<Integer, Boolean> selectedItems = new HashMap<>();

        public BookmarkAdapter()
        {
            handler = new Handler();

            pendingPaths = new ArrayList();
        }

        /**
         * True when getFolder returns a node for this position of the current folder.
         */
        private boolean isFolder(int position)
        {
            TreeNode node = bookmarks;
            node = node.getFolder(position);
            return node != null;
        }

        /**
         * Called on every bind. Each listener reads holder.getAdapterPosition() when it fires
         * instead of capturing the bound position, so clicks follow rows that moved.
         */
        private void bindActions(final BookmarkViewHolder holder)
        {
            holder.openIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openBookmark(holder.getAdapterPosition());
                }
            });
            holder.rowLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectionMode) {
                        // Toggle selection state
                        Boolean selected = selectedItems.get(holder.getAdapterPosition());
                        // A missing or false entry becomes true, and true becomes false.
                        selected = (selected == null || !selected) ? true : false;
                        selectedItems.put(holder.getAdapterPosition(), selected);
                        notifyDataSetChanged();
                        updateMenuState();
                    } else {
                        openBookmark(holder.getAdapterPosition());                    }
                    }

            });
            holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles selection mode. When it enters the mode, it also marks
                    // the pressed row. Returning true consumes the long press, so no click follows.
                    toggleSelectionMode();
                    if (!selectionMode) {
                        selectedItems.clear();
                    } else {
                        Boolean selected = selectedItems.get(holder.getAdapterPosition());
                        selected = (selected == null || !selected) ? true : false;
                        selectedItems.put(holder.getAdapterPosition(), selected);
                    }
                    notifyDataSetChanged();
                    updateMenuState();
                    return true;
                }
            });
            holder.detailsIcon.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showItemInfo(holder.getAdapterPosition());
                    }
                });
            holder.undoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Looks up the path of the item now at this row, cancels its timer if one is
                    // queued, and drops it from pendingPaths. Rebinding the row then hides the
                    // undo button and shows the entry again.
                    String path = bookmarks.getChild(holder.getAdapterPosition()).getPath();
                    Runnable pendingRemovalRunnable = (Runnable) pendingRunnables.get(path);
                    if (pendingRemovalRunnable != null)
                    {
                        pendingRunnables.remove(path);
                        handler.removeCallbacks(pendingRemovalRunnable);
                    }

                    pendingPaths.remove(path);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        /**
         * removeCallbacksAndMessages(null) clears every queued removal on this handler at once.
         * Paths are dropped without deleting anything, which lets the confirmed batch delete work
         * on unchanged indexes.
         */
        public void cancelPendingRemovals()
        {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            if (pendingPaths != null)
                pendingPaths.clear();
        }

        /**
         * Cancels the timers and removes each queued path at once instead of waiting. The loop
         * ends because removeItem drops the path it removes from pendingPaths.
         */
        public void commitPendingRemovals()
        {
            if (pendingPaths == null)
                return;
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            while (pendingPaths.size() > 0)
            {
                String path = (String)pendingPaths.get(0);
                int pos = bookmarks.indexOf(path);
                removeItem(pos);
            }
        }

        @Override
        public int getItemCount()
        {
            if (bookmarks == null)
                return 0;
            else
                return bookmarks.getCount();
        }

        public boolean isPendingRemoval(int position)
        {
            String path = bookmarks.getItemPath(position);
            return pendingPaths.contains(path);
        }

        /**
         * A second swipe on a path already queued does nothing. Otherwise the row is rebound to
         * show its undo button, and 3000 ms later the runnable finds the item's current index by
         * path and removes it. Example: a bookmark swiped at position 4 and sorted to position 1
         * within the delay is removed at index 1.
         */
        public void scheduleRemoval(int position)
        {
            final String path = bookmarks.getItemPath(position);
            if (!pendingPaths.contains(path))
            {
                pendingPaths.add(path);
                notifyItemChanged(position);

                Runnable pendingRemovalRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int pos = bookmarks.indexOf(path);
                        removeItem(pos);
                        if (popupMenu != null) {
                            popupMenu.dismiss();
                        }
                        if (popupHelper != null) {
                            popupHelper.dismiss();
                        }
                    }
                };

                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRunnables.put(path, pendingRemovalRunnable);
            }
        }

        /**
         * Order matters: the path is dropped from the queue, the node is removed and the tree
         * saved, then the row removal is announced. refreshView follows with a full redraw and
         * shows the empty text if this was the last item.
         */
        public void removeItem(int position)
        {
            String path = bookmarks.getItemPath(position);
            if (pendingPaths.contains(path))
                pendingPaths.remove(path);

            bookmarks.remove(position);
            DictionaryManager.saveTree(getActivity());
            notifyItemRemoved(position);
            refreshView();
        }
        /**
         * Marks positions 0 through getItemCount() - 1 as true, replacing any false entries.
         */
        public void selectAllItems() {
            for (int i = 0; i < getItemCount(); i++) {
                selectedItems.put(i, true);
            }
            updateMenuState();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            BookmarkViewHolder row = (BookmarkViewHolder)holder;
            String title = bookmarks.getTitle(position);
            row.titleText.setVisibility(View.VISIBLE);
            row.titleText.setText(Html.fromHtml(title));
            // Set checkbox based on selection state
            Boolean isChecked = selectedItems.get(row.getAdapterPosition());
            isChecked = isChecked == null ? false : isChecked;
            if (selectionMode) {
                row.checkIcon.setVisibility(View.VISIBLE);
            } else {
                row.checkIcon.setVisibility(View.GONE);
            }
            if (isChecked)
            {
                row.checkIcon.setBackground(ThemeDrawables.getCheckedBackground(getActivity()));
            }
            else
            {
                row.checkIcon.setBackground(ThemeDrawables.getUncheckedBackground(getActivity()));
            }

            row.rowLayout.setBackground(ThemeDrawables.getAttrBackground(getActivity(), R.attr.j));
            row.detailsIcon.setBackground(ThemeDrawables.getAttrBackground(getActivity(), R.attr.j));
            // Folders always show their row and open icon and cannot be pending. Other rows show
            // only the undo button while their path is queued; otherwise the title is set again
            // through TextHelper at the smaller size, replacing the text set above.
            if (isFolder(position))
            {
                row.rowLayout.setVisibility(View.VISIBLE);
                row.undoButton.setVisibility(View.GONE);
                row.openIcon.setVisibility(View.VISIBLE);
                row.detailsIcon.setVisibility(View.VISIBLE);
                row.titleText.setTextColor(ThemeDrawables.getFolderTextColor(getActivity()));
            }
            else
            {
                row.openIcon.setVisibility(View.GONE);

                String path = bookmarks.getItemPath(holder.getAdapterPosition());
                if (pendingPaths.contains(path))
                {
                    // show undo UI
                    row.rowLayout.setVisibility(View.GONE);
                    row.undoButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    row.undoButton.setVisibility(View.GONE);
                    row.undoButton.setOnClickListener(null);

                    row.rowLayout.setVisibility(View.VISIBLE);
                    TextHelper.setHtmlText(row.titleText, title, TextHelper.TextSize.Smaller);
                    row.titleText.setTextColor(ThemeActivity.resolveThemeAttr(getActivity(), R.attr.J));
                }
            }

            // Runs after the visibility changes; it reattaches every listener, including the undo
            // listener cleared above.
            bindActions(row);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new BookmarkViewHolder(parent);
        }
    }

    private static class BookmarkViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout rowLayout;
        // text
        TextView titleText;
        ImageView checkIcon;
        ImageView openIcon;
        // details
        ImageView detailsIcon;
        // undo button
        Button undoButton;

        public BookmarkViewHolder(ViewGroup parent)
        {
            // The row is inflated without attaching to the parent, because RecyclerView adds the
            // view itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.W, parent, false));

            rowLayout = itemView.findViewById(R.id.N2);
            titleText = itemView.findViewById(R.id.q5);
            checkIcon = itemView.findViewById(R.id.g3);
            openIcon = itemView.findViewById(R.id.W0);
            detailsIcon = itemView.findViewById(R.id.Z0);
            undoButton = itemView.findViewById(R.id.G);
        }
    }

    /**
     * Called by BookmarkDialogFragment2 after a save; the stored order is applied again so the new
     * entry takes its sorted place.
     */
    @Override
    public void onSaved()
    {
        applySortOrder();
    }

    /**
     * Acts only on request 101 from showConfirmDialog with RESULT_FIRST_USER. Queued swipe
     * removals are cancelled first so their timers cannot run against shifted indexes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101)
        {
            switch (resultCode)
            {
                case Activity.RESULT_FIRST_USER: // ok
                    // clear pending removals
                    if(adapter != null)
                        adapter.cancelPendingRemovals();

                    ArrayList<Integer> selectedIndexes = new ArrayList<>(adapter.selectedItems.keySet());
                    // Indexes are removed from highest to lowest so that each removal leaves the
                    // lower indexes in place. Example: a selection of {1, 3, 4} removes 4, then 3,
                    // then 1, each still the originally selected item.
                    Collections.sort(selectedIndexes, Collections.reverseOrder());

                    for (int index : selectedIndexes)
                    {
                        if (adapter.selectedItems.get(index))
                        {
                            bookmarks.remove(index);
                        }
                    }
                    // The tree is saved once after all removals. The adapter is notified only on
                    // the selection-mode branch below.
                    DictionaryManager.saveTree(getActivity());
                    if (selectionMode) {
                        toggleSelectionMode();
                        adapter.notifyDataSetChanged();
                    }
                break;
            }
        }
    }

    /**
     * Listener for BookmarkFolderDialog, set in moveSelectedToFolder; it toggles selection mode,
     * so after a move made in selection mode the mode ends and the rows redraw.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        toggleSelectionMode();
        adapter.notifyDataSetChanged();
    }
    /**
     * A null item path marks a folder, which is opened through the host using the full path
     * string. For a bookmark, the paths of non-folder entries within 35 places on either side are
     * sent to the activity along with the index of the chosen one inside that list.
     */
    protected void openBookmark(int pos)
    {
        MSDictApp.DictActivityHost activity = (MSDictApp.DictActivityHost)getActivity();
        String path = bookmarks.getItemPath(pos);
        if (path == null)
        {
            // folder
            activity.openPath(this, buildPathString(pos));
        }
        else
        {
            ArrayList paths = new ArrayList();

            // Example: pos 40 in a folder of 100 gives the range 5 to 75; if items 5 to 40 are all
            // bookmarks, the chosen path lands at index 35 of paths.
            int start = Math.max(0, pos - 35);
            int end = Math.min(this.bookmarks.getCount() - 1, pos + 35);
            int selectedPos = 0;
            for (int i = start; i <= end; ++i)
            {

                // If DictionaryManager reports any child in the range as selected, the cache
                // dialog is shown and nothing is opened.
                if (DictionaryManager.isSelected(getContext(), this.bookmarks.getChild(i))) {
                    ((MainActivity) getActivity()).showCacheDialog();
                    return;
                }
                if (this.bookmarks.getItemPath(i) != null)
                {
                    paths.add(this.bookmarks.getItemPath(i));
                    if (this.bookmarks.getItemPath(i).equals(path))
                        selectedPos = paths.size() - 1;
                }
            }

            // Nothing happens if the host activity does not implement BookmarkSelectListener.
            if (getActivity() instanceof BookmarkSelectListener)
                ((BookmarkSelectListener)getActivity()).onBookmarkSelected(paths, selectedPos,
                    this.bookmarks.getLabel(pos));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    /**
     * Only the root instance adds items, and only once: if the add item is already in the menu,
     * the stored item fields are kept as they are. The fields set here are what updateMenuState
     * needs before it does anything.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isRootFragment())
            return;
        // if already inflated, keep the existing ones
        if (menu.findItem(R.id.g2) != null)
            return;
        inflater.inflate(R.menu.a, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String savedValue = prefs.getString("favorites-sort", null);
        addItem = menu.findItem(R.id.g2);
        selectItem = menu.findItem(R.id.g3);
        selectAllItem = menu.findItem(R.id.h3);
        moveItem = menu.findItem(R.id.e2);
        sortAzItem = menu.findItem(R.id.R1);
        sortZaItem = menu.findItem(R.id.Z1);
        sortFirstItem = menu.findItem(R.id.T1);
        sortLastItem = menu.findItem(R.id.W1);
        deleteItem = menu.findItem(R.id.c0);
        MenuItem downloadAllItem = menu.findItem(R.id.P2);
        downloadAllItem.setVisible(DictionaryManager.hasSelectedItem(getActivity()));
        // Returning false leaves the click unconsumed, so normal menu dispatch continues after the
        // cache dialog is shown.
        downloadAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                    ((MainActivity) getActivity()).showCacheDialog();
                return false;
            }
        });
        if (ThemeActivity.isDarkTheme(getActivity())) {
            setTitleColor(selectItem, Color.WHITE);
            setTitleColor(selectAllItem, Color.WHITE);
            setTitleColor(moveItem, Color.WHITE);
            setTitleColor(sortAzItem, Color.WHITE);
            setTitleColor(sortZaItem, Color.WHITE);
            setTitleColor(sortFirstItem, Color.WHITE);
            setTitleColor(sortLastItem, Color.WHITE);
            setTitleColor(downloadAllItem, Color.WHITE);

        }
        // The stored sort value decides which sort item is checked. With no stored value Last is
        // checked, while applySortOrder leaves the node's order as it is.
        if (savedValue != null) {
            if (savedValue.equals(SortOrder.AZ.name())) {
                sortAzItem.setChecked(true);
            } else if (savedValue.equals(SortOrder.ZA.name())) {
                sortZaItem.setChecked(true);
            } else if (savedValue.equals(SortOrder.First.name())) {
                sortFirstItem.setChecked(true);
            } else if (savedValue.equals(SortOrder.Last.name())) {
                sortLastItem.setChecked(true);
            }
        } else {
            sortLastItem.setChecked(true);
        }
        updateMenuState();
    }

    public boolean isEmpty()
    {
        return bookmarks == null || bookmarks.getCount() == 0;
    }

    /**
     * restoreState has to run before setupRecyclerView because the adapter and the swipe callback
     * read bookmarks for every row.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.F, container, false);
        headerImage = ((MainActivity)getActivity()).getHeaderImage();
        recyclerView = (RecyclerView)root.findViewById(R.id.J2);
        emptyView = (TextView)root.findViewById(R.id.L4);
        emptyView.setText(getString(R.string.r1));
        restoreState(savedInstanceState);
        setupRecyclerView();
        View searchFooter = getActivity().findViewById(R.id.c3);
        searchFooter.clearFocus();
        searchFooter.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setSubtitleVisible(true);
        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(true);
        FrameLayout contentContainer = root.findViewById(R.id.v0);
        // Any touch reaching the container ends selection mode. Returning false lets the touch
        // continue to normal handling.
        contentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (selectionMode)
                {
                    toggleSelectionMode();
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return root;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close the popup menu if it's showing
        if (popupHelper != null && popupHelper.isShowing()) {
            popupHelper.dismiss();
        }
    }
    /**
     * Non-root instances return false so that the root instance handles the shared menu. After
     * moveSelectedToFolder, the move id matches none of the sort branches below, so the result
     * comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (!isRootFragment())
            return false;

        if (item.getItemId() == R.id.g2)
        {
            // The listener is set right after show; the dialog is added through a fragment
            // transaction, so it is in place before the user can save.
            BookmarkDialogFragment2 f = BookmarkDialogFragment2.newInstance(bookmarks, null);
            f.show(getFragmentManager(), null);
            f.setSaveListener(this);
            return true;
        }
        if (item.getItemId() == R.id.c0) {
            showConfirmDialog();
            return true;
        } else if (item.getItemId() == R.id.g3) {
            toggleSelectionMode();
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.h3) {
            selectAll();
            return true;
        }
        else if (item.getItemId() == R.id.e2) {
            moveSelectedToFolder();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each sort branch checks its item, sorts the current node if loaded, stores the choice
        // under "favorites-sort" and redraws every row.
        if (item.getItemId() == R.id.R1)
        {
            item.setChecked(true);
            if (bookmarks != null)
            {
                bookmarks.sortAZ();
            }
            prefs.edit().putString("favorites-sort", SortOrder.AZ.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.Z1)
        {
            item.setChecked(true);
            if (bookmarks != null) {
                bookmarks.sortZA();
            }
            // Save the user's choice in SharedPreferences.
            prefs.edit().putString("favorites-sort", SortOrder.ZA.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (item.getItemId() == R.id.T1)
        {
            item.setChecked(true);
            if (bookmarks != null) {
                bookmarks.sortFirst();
            }
            // Save the user's choice in SharedPreferences.
            prefs.edit().putString("favorites-sort", SortOrder.First.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (item.getItemId() == R.id.W1)
        {
            item.setChecked(true);
            if (bookmarks != null) {
                bookmarks.sortLast();
            }
            // Save the user's choice in SharedPreferences.
            prefs.edit().putString("favorites-sort", SortOrder.Last.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Tablets show the search footer and the host search view, while other devices hide the
     * footer. configureActivity then sets the rest of the toolbar.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        refreshView();
        if (DisplayUtils.isTablet(getActivity()))
        {
            // show search footer in tablet mode
            View searchFooter = getActivity().findViewById(R.id.c3);
            if (searchFooter != null)
                searchFooter.setVisibility(View.VISIBLE);
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showSearchView();
        }
        else
        {
            View searchFooter = getActivity().findViewById(R.id.c3);
            if (searchFooter != null)
                searchFooter.setVisibility(View.GONE);
        }
        configureActivity();

        // Paired with the unregister call in onStop, so the listener is active only while the
        // fragment is between resume and stop.
        MSDictApp.getBookmarksPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        applySortOrder();
        adapter.notifyDataSetChanged();
    }

    /**
     * A null folderPath is saved as null and restored as the root level.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putIntegerArrayList("path", folderPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is removed first, then queued swipe removals are committed; each one saves the
     * tree through removeItem, so swiped items are not left pending once the screen stops.
     */
    @Override
    public void onStop()
    {
        MSDictApp.getBookmarksPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (popupMenu != null)
            popupMenu.dismiss();
        if(adapter != null)
            adapter.commitPendingRemovals();
        headerImage.setVisibility(View.GONE);

        super.onStop();
    }
}
