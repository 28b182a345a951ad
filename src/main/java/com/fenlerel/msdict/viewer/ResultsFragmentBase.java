package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Base of the result lists (the word list and the special topics tree). Once resumed it asks its
 * host, a ReadyCheck, whether a result should be opened now, and if so calls refresh() after the
 * view is laid out.
 */
public abstract class ResultsFragmentBase extends Fragment {

    /**
     * The activity that decides when a result list may open a result by itself.
     */
    public interface ReadyCheck {
        boolean isReady(ResultsFragmentBase fragment);
    }

    /**
     * Adapter of a result list; its rows are R.layout.search_result_item (F0 bookmark mark, v3
     * word, V1 marker of an entry with children).
     */
    public abstract static class ResultsAdapterBase extends BaseAdapter {

        private int selectedIndex = -1;

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
            }
            // A recycled row keeps nothing of the entry it showed before.
            ((ImageView) row.findViewById(R.id.V1)).setVisibility(View.GONE);
            row.setActivated(position == selectedIndex);
            return row;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed() && getActivity() instanceof ReadyCheck && ((ReadyCheck) getActivity()).isReady(ResultsFragmentBase.this)) {
                refresh();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().post(refreshRunnable);
        }
    }

    @Override
    public void onPause() {
        if (getView() != null) {
            getView().removeCallbacks(refreshRunnable);
        }
        super.onPause();
    }

    /**
     * Runs when the host is ready: opens the first result.
     */
    protected void refresh() {
        showFirstResult();
    }

    /**
     * Opens the first result of the list, for lists that can.
     */
    protected void showFirstResult() {
    }

    /**
     * The items of the options menu may have changed.
     */
    public void refreshOptionsMenu() {
    }
}
