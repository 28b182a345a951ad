/*
 * Centred, fixed-width dialog with three buttons. Close dismisses it. Watch videos passes the URL
 * and time given to newInstance to the host's openWotdArticle. Unlock opens the host's premium
 * screen and then dismisses. Arguments live in the fragment's Bundle, so they survive recreation.
 * onCreateView binds the views, registers this fragment as their click listener and decides once
 * whether the watch-videos row shows.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import app.dialog.SizedDialogFragment2;
import ui.theme.drawable.ThemeDrawables;
import app.lookup.WordLookup;
import promo.PromoAnalytics;
import app.util.DisplayUtils;

public class UnlockWordsDialog extends SizedDialogFragment2 implements View.OnClickListener {
    /**
     * Bundle keys; onClick reads the same values through matching string literals, so both must
     * change together.
     */
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_WOTD_TIME = "KEY_WOTD_TIME";

    private ScrollView scrollView;
    private LinearLayout watchVideosRow;
    private LinearLayout watchVideosButton;
    private LinearLayout unlockButton;
    private ImageView closeButton;

    /**
     * onClick treats a missing time as -1 and a missing URL as null.
     */
    public static UnlockWordsDialog newInstance(String url, long wotdTime) {
        final Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putLong(KEY_WOTD_TIME, wotdTime);
        UnlockWordsDialog ret = new UnlockWordsDialog();
        ret.setArguments(args);
        return ret;
    }

    /**
     * 280 dp converted to pixels; the height wraps the content, and both max overrides return the
     * same values as the full ones.
     */
    @Override
    protected int getFullWidth() {
        return (int) DisplayUtils.dpToPx(280);
    }

    @Override
    protected int getFullHeight() {
        return LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getMaxWidth() {
        return getFullWidth();
    }

    @Override
    protected int getMaxHeight() {
        return getFullHeight();
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v0;
    }

    /**
     * Hides the row when the notification text is null or empty; it runs only from onCreateView,
     * so later changes to the text show only after the view is rebuilt.
     */
    private void updateWatchVideosVisibility() {
        Activity activity = requireActivity();
        String notificationText = WordLookup.getInstance(activity).getNotificationText();

        if (TextUtils.isEmpty(notificationText)) {
            watchVideosRow.setVisibility(View.GONE);
        } else {
            watchVideosRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close and unlock buttons dismiss; watch videos leaves the dialog open.
        if (view == closeButton) {
            dismiss();
        } else if (view == watchVideosButton) {
            PromoAnalytics.logEvent(requireActivity(), "click_watch_videos");

            String url = null;
            long wotdTime = -1;
            if (getArguments() != null && getArguments().containsKey("KEY_URL"))
                url = getArguments().getString("KEY_URL");
            if (getArguments() != null && getArguments().containsKey("KEY_WOTD_TIME"))
                wotdTime = getArguments().getLong("KEY_WOTD_TIME");

            // Hosts other than MainActivity get only the analytics event.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openWotdArticle(url, wotdTime);
            }
        } else if (view == unlockButton) {
            PromoAnalytics.logEvent(requireActivity(), "click_GP_unlockwordsmsg");

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Word_Counter_Ends_Dialog");
            }
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These fields are assigned only here and read by onClick, which matches the clicked view
        // against them by identity.
        scrollView = view.findViewById(R.id.S2);
        watchVideosRow = view.findViewById(R.id.D1);
        watchVideosButton = view.findViewById(R.id.G1);
        unlockButton = view.findViewById(R.id.v1);
        closeButton = view.findViewById(R.id.X0);

        scrollView.setBackground(ThemeDrawables.createRoundedDrawable(getActivity(), R.attr.j, 8));

        watchVideosButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        updateWatchVideosVisibility();

        return view;
    }
}
