/*
 * Builds the list view once in onCreateView and sets a fresh adapter on every onResume, so the
 * rows match RecentDocuments as it is at that moment; onResume also sets the host's toolbar up for
 * this screen. A tap and the one-shot "position" argument both go through openEntry, which copies
 * every URL in list order and hands them, with the chosen index and title, to the activity if it
 * implements ProfileListener.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.text.html.HtmlSpanner;

/**
 * The recent words screen (drawer item 201): the entries of RecentDocuments, newest first. A tap
 * hands the list's URLs and the tapped position to the host's ProfileListener, which pages
 * through them. The argument "position", when not negative, opens that entry at once, as a tap
 * on a word of the home screen's recent card does.
 */
public class ProfileHost extends Fragment implements AdapterView.OnItemClickListener {

    public interface ProfileListener {
        void onWordSelected(ArrayList urls, int position, String title);
    }

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.t0, container, false);
        listView = view.findViewById(android.R.id.list);
        // The empty view shows whenever the adapter counts zero entries, so an empty history shows
        // it rather than a blank list.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a MainActivity; the cast throws otherwise.
        MainActivity host = (MainActivity) getActivity();
        host.hideOfflineBanner();
        host.setDrawerIndicator(true);
        host.setSubtitleVisible(true);
        host.setTitle(R.string.d0);
        host.getSearchContainer().setVisibility(View.GONE);
        host.getSearchView().setVisibility(View.GONE);
        host.clearToolbarMenu();

        final RecentDocuments documents = RecentDocuments.getInstance(getActivity());
        listView.setAdapter(new ArrayAdapter<RecentDocuments.Entry>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public int getCount() {
                return documents.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
                // The stored title goes through HtmlSpanner with the symbol typeface, so any
                // markup in it shows as styled text.
                view.setText(HtmlSpanner.toSpannable(documents.getEntry(position).getWord(),
                        MSDictApp.getSymbolTypeface(getActivity())));
                return view;
            }
        });

        // The requested entry opens once; coming back shows the list.
        int position = getArguments() != null ? getArguments().getInt("position", -1) : -1;
        // A position outside the current list, such as 10 when 5 entries are left, is ignored.
        if (position >= 0 && position < documents.size()) {
            // The reset is written back into the arguments bundle, which the fragment keeps if it
            // is recreated, so the entry is not opened again then.
            getArguments().putInt("position", -1);
            openEntry(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }

    private void openEntry(int position) {
        RecentDocuments documents = RecentDocuments.getInstance(getActivity());
        ArrayList<String> urls = new ArrayList<>();
        // The URLs are in the same newest-first order as the rows, so position indexes both alike.
        for (int i = 0; i < documents.size(); i++) {
            urls.add(documents.getEntry(i).getUrl());
        }
        // If the activity is no ProfileListener, opening an entry does nothing.
        if (getActivity() instanceof ProfileListener) {
            ((ProfileListener) getActivity()).onWordSelected(urls, position, documents.getEntry(position).getWord());
        }
    }
}
