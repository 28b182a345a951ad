/*
 * Shows dated articles in a 365-page pager, where position 364 is today and position 0 is 364 days
 * earlier. DayPagerAdapter creates a DatedArticleFragment per page. When a page becomes primary,
 * setPrimaryItem updates selectedDate and the date label. If the page's article URL is already
 * known, it is reported to articleListener at once. Otherwise the fragment is registered as
 * DateSelectedListener, and onDateSelected reports the URL later. The previous and next buttons
 * move the pager by one page, but show a no-internet popup instead when the device is offline.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ads2.PopupAds;
import app.offer.WordHistory;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateViewerFragment  extends ArticleFragment2
        implements DatedArticleFragment.DateSelectedListener
{
    /**
     * Time in milliseconds of the selected day. It is set in onCreate, moved by setPrimaryItem and
     * saved under "date" in onSaveInstanceState.
     */
    private long        selectedDate;
    private ImageView   previousButton;
    private ImageView   nextButton;
    private TextView    dateView;
    private ImageView   infoButton;

    private LinearLayout    contentLayout;

    /**
     * Locale.US fixes the month names in English, whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    /**
     * Counts whole days back from now and subtracts them from 364. A date exactly 2 days ago gives
     * 362, and 1.5 days ago truncates to 1 day, giving 363. Dates more than 364 days back give
     * negative positions.
     */
    private int dateToPosition(long date)
    {
        Calendar today = Calendar.getInstance();
        long diff = today.getTimeInMillis() - date;
        return 364 - (int)(diff / DateUtils.DAY_IN_MILLIS);
    }

    public static DateViewerFragment newInstance(long date)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("date", date);

        DateViewerFragment frag = new DateViewerFragment();
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * Inverse of dateToPosition, keeping the current time of day. DAY_IN_MILLIS being a long matters
     * because 364 * 86,400,000 = 31,449,600,000, which overflows int.
     */
    private long positionToDate(int position)
    {
        Calendar today = Calendar.getInstance();
        // Position 364 gives a diff of 0, which is now. Position 0 gives 364 days before now.
        long diff = (364 - position) * DateUtils.DAY_IN_MILLIS;
        return today.getTimeInMillis() - diff;
    }

    private void showInfoDialog()
    {
        // The dialog is skipped when the fragment is detached, since it needs the activity.
        if (!isAdded())
            return;

        new AlertDialog.Builder(getActivity()).setTitle(R.string.date_info_title)
                .setMessage(R.string.date_info_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * The clone keeps today's calendar settings and only changes the time. The next button is
     * disabled when the shown date plus one day is later than now. For today that is always the
     * case. For the same time yesterday, the result lands just before now, so the button stays
     * enabled.
     */
    private void updateDateLabel(long date)
    {
        Calendar today = Calendar.getInstance();
        Calendar currentDate = (Calendar)today.clone();
        currentDate.setTimeInMillis(date);

        dateView.setText(dateFormat.format(currentDate.getTime()));

        currentDate.add(Calendar.DAY_OF_MONTH, 1);
        if (currentDate.after(today))
            nextButton.setEnabled(false);
        else
            nextButton.setEnabled(true);
    }

    @Override
    protected View getAnchorView()
    {
        View anchor = super.getAnchorView();
        // On tablets the content layout is used as the anchor instead of the inherited one.
        if (DisplayUtils.isTablet(requireActivity()))
            return contentLayout;

        return anchor;
    }

    /**
     * Requires previousButton and nextButton to be bound already, which onCreateView does before
     * calling this.
     */
    protected void setupClickListeners()
    {
        super.setupClickListeners();
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }


    public void restoreActivityChrome()
    {
        super.restoreActivityChrome();

        ((MainActivity)getActivity()).hideOfflineBanner();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getRightIcon().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setTitle(R.string.date_viewer_title);
        ((MainActivity)getActivity()).setSubtitleVisible(true);

        // Reuses the activity's logo view as the info button. onStop hides it again.
        infoButton = ((MainActivity)getActivity()).getLogoView();
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(this);
    }

    /**
     * Reports only for the fragment that is currently primary, so late notices from neighboring
     * pages are ignored. The isAdded check after the listener call stops the bottom bar refresh
     * once the fragment is detached.
     */
    public void onDateSelected(String url, ArticleFragment 	fragment)
    {
        if (fragment == pagerAdapter.getCurrentFragment())
        {
            currentUrl = url;
            WordHistory.setFromHistory(getActivity(), false);

            articleListener.onArticleChanged(url, selectedDate);
            if (!isAdded())
                return;

            refreshBottomBar();
        }
    }

    @Override
    public void onClick(View view)
    {
        // There is no return here, so an info tap also falls through to super.onClick at the end.
        if (view == infoButton)
            showInfoDialog();

        if (view == previousButton)
        {
            // The popup appears only when the device is offline, at least one dictionary is
            // downloaded and the host is a MainActivity. The pager does not move in that case.
            if (!DeviceUtils.isOnline(getActivity()) && !MainActivity.hasNoDownloadedDictionary(getActivity()) && getActivity() instanceof MainActivity)
            {
                PopupAds.PopupType type = PopupAds.getNoInternetPopup(getActivity(), false);
                ((MainActivity)getActivity()).performAction(type, null);
                return;
            }

            // The bounds 0 and 364 match the 365 pages of DayPagerAdapter. initialPosition records
            // the page being left.
            if (currentPosition > 0)
            {
                initialPosition = currentPosition;
                pager.setCurrentItem(currentPosition - 1);
            }
            return;
        }

        if (view == nextButton)
        {
            if (!DeviceUtils.isOnline(getActivity()) && !MainActivity.hasNoDownloadedDictionary(getActivity()) && getActivity() instanceof MainActivity)
            {
                PopupAds.PopupType type = PopupAds.getNoInternetPopup(getActivity(), false);
                ((MainActivity)getActivity()).performAction(type, null);
                return;
            }

            if (currentPosition < 364)
            {
                initialPosition = currentPosition;
                pager.setCurrentItem(currentPosition + 1);
            }
            return;
        }

        super.onClick(view);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On a fresh start the date is now or the "date" argument, and needsInitialSelect is set.
        // After a restore, only the saved date is read.
        if (savedInstanceState == null)
        {
            selectedDate = Calendar.getInstance().getTimeInMillis();

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("date"))
                selectedDate = bundle.getLong("date");
            needsInitialSelect = true;
            return;
        }

        if (savedInstanceState.containsKey("date"))
            selectedDate = savedInstanceState.getLong("date");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_date_viewer, container, false);

        contentLayout = (LinearLayout)root.findViewById(R.id.content_layout);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        dateView = (TextView)root.findViewById(R.id.date_text);
        previousButton = (ImageView)root.findViewById(R.id.previous_button);
        nextButton = (ImageView)root.findViewById(R.id.next_button);
        titleView = (TextView)root.findViewById(R.id.title_text);
        audioButton = (ImageView)root.findViewById(R.id.audio_button);
        audioProgress = (ProgressBar)root.findViewById(R.id.audio_progress);
        // The share button belongs to the activity layout, so it is looked up there rather than in
        // root.
        shareFab = getActivity().findViewById(R.id.share_fab);
        swipeHint = (TextView)root.findViewById(R.id.swipe_hint);
        loadingBar = (ProgressBar)root.findViewById(R.id.loading_bar);
        pager = (SwipeDisabledViewPager)root.findViewById(R.id.pager);

        initOverlay(root);
        setupClickListeners();
        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(false);

        pageCountText = (TextView)root.findViewById(R.id.page_count_text);
        wordCountText = (TextView)root.findViewById(R.id.word_count_text);
        bottomBar = (ConstraintLayout)root.findViewById(R.id.bottom_bar);
        bottomButton = (Button)root.findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);

        // Uses the child fragment manager because the day pages are nested fragments of this one.
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(dateToPosition(selectedDate));

        // select the initial page explicitly on first creation
        if (needsInitialSelect)
        {
            // Sets currentPosition, which the previous and next handlers read, on first creation
            // only.
            onPageSelected(dateToPosition(selectedDate));
            needsInitialSelect = false;
        }

        return root;
    }

    @Override
    public void onPageSelected(int position)
    {
        // Only records the position. Date and article updates happen in
        // DayPagerAdapter.setPrimaryItem.
        currentPosition = position;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        restoreActivityChrome();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putLong("date", selectedDate);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (infoButton != null)
            infoButton.setVisibility(View.GONE);
    }

    @Override
    public void setSwipeLocked(boolean locked)
    {
        super.setSwipeLocked(locked);

        previousButton.setEnabled(!locked);
        // On unlock, updateDateLabel recomputes the next button's state, so it stays disabled on
        // the last day rather than being enabled unconditionally.
        if (locked)
            nextButton.setEnabled(false);
        else
            updateDateLabel(selectedDate);
        infoButton.setEnabled(!locked);
    }

    /**
     * Maps each of its 365 positions to a day through positionToDate.
     */
    private class DayPagerAdapter extends ArticlePagerAdapter
    {
        private DayPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return 365;
        }

        @Override
        public Fragment getItem(int position)
        {
            return DatedArticleFragment.newInstance(positionToDate(position));
        }

        /**
         * The identity check skips repeated calls for the page that is already primary. trackPages
         * is switched off only for the duration of the super call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // ignore when setting the same fragment again
            if (getCurrentFragment() == object)
                return;

            trackPages = false;
            super.setPrimaryItem(container, position, object);
            trackPages = true;

            selectedDate = positionToDate(position);

            if (getCurrentFragment() instanceof  DatedArticleFragment)
            {
                DatedArticleFragment f = (DatedArticleFragment)getCurrentFragment();

                String url = f.getCurrentUrl();
                // If the page already has a URL, it is reported now and the listener is removed.
                // Otherwise this fragment registers to receive it later through onDateSelected.
                if (!TextUtils.isEmpty(url))
                {
                    currentUrl = url;
                    f.setDateListener(null);
                    WordHistory.setFromHistory(getActivity(), false);

                    articleListener.onArticleChanged(url, selectedDate);
                    refreshBottomBar();
                }
                else
                    f.setDateListener(DateViewerFragment.this);
            }
            // Refreshes the label and the next button on each page change, whether or not an
            // article URL is known yet.
            updateDateLabel(selectedDate);
        }
    }
}
