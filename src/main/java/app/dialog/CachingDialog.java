/*
 * Runs a two-stage caching job over at most the first two dictionaries and shows its state in a
 * non-cancelable dialog. The first resume starts a sizing pass. It queues one lookup at a time,
 * each callback's onFinished queuing the next, and adds up the reported sizes. At the end the
 * total is shown with a retry button. That button starts the second pass over freshly built URLs,
 * whose callbacks update a running progress message until the last one finishes and a done button
 * appears. Both passes share urls and urlIndex, so only one pass may run at a time.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.url.QueryBuilder;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.R;

public class CachingDialog extends DialogFragment implements View.OnClickListener, PersistentDialog {

    /**
     * True from this dialog's onResume until its onPause, so other code can check it without
     * holding a reference to the dialog.
     */
    public static boolean active;

    private DialogInterface.OnDismissListener dismissListener;
    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton, retryButton, doneButton;
    /**
     * URL list of the pass in progress; null until the first resume, which is how onResume tells a
     * fresh dialog from one already running.
     */
    private String[] urls;
    /**
     * Position in urls of the lookup now queued; both passes reuse it and each resets it to 0 when
     * it starts.
     */
    private int urlIndex;
    /**
     * firstProgress and secondProgress hold the latest progress of the first and second URL in the
     * second pass; totalSize is the sum of the sizes reported in the first pass.
     */
    private int firstProgress, secondProgress, totalSize;

    // Sums up the size of the data to cache
    private class CacheFirstPass extends ArticleCallback {
        public CacheFirstPass(String url) {
            super(url);
        }

        protected Context getContext() {
            return CachingDialog.this.getContext();
        }

        @Override
        public void onSizeReceived(long size, long closenessPoints) {
            super.onSizeReceived(size, closenessPoints);
            totalSize += size;
        }

        @Override
        public void onFinished() {
            super.onFinished();
            // A lookup may finish after the dialog was removed; advancing then would touch views
            // and call getString, which needs an attached fragment.
            if (isAdded()) {
                advanceFirstPass();
            }
        }
    }

    // Reports the caching progress
    private class CacheSecondPass extends ArticleCallback {
        public CacheSecondPass(String url) {
            super(url);
        }

        protected Context getContext() {
            return CachingDialog.this.getContext();
        }

        @Override
        public void onProgress(int progress) {
            super.onProgress(progress);
            // The slot is picked by urlIndex, so the message sums the latest value for each URL:
            // if the first URL ended at 300 and the second now reports 120, the text reads 420 of
            // totalSize.
            if (urlIndex == 0) {
                firstProgress = progress;
            } else {
                secondProgress = progress;
            }
            int realProgress = firstProgress + secondProgress;
            messageView.setText("Caching " + realProgress + " of " + totalSize);
        }

        @Override
        public void onSizeReceived(long size, long closenessPoints) {
            super.onSizeReceived(size, closenessPoints);
        }

        @Override
        public void onFinished() {
            super.onFinished();
            if (isAdded()) {
                advanceSecondPass();
            }
        }
    }

    private void startCaching() {
        urls = buildUrls((byte) 5);
        // The index and the summed size restart here so that an earlier pass is never counted
        // twice.
        urlIndex = 0;
        totalSize = 0;
        // The first pass begins at urls[0]; each later URL is queued from advanceFirstPass once
        // the previous lookup finishes.
        CacheFirstPass articleCallback = new CacheFirstPass(urls[0]);
        WordLookup.getInstance(getActivity()).enqueue(articleCallback);
    }

    private void startSecondPass() {
        // The second pass rebuilds urls with its own search type and clears both progress slots,
        // so values from an earlier run do not enter the sum.
        urls = buildUrls((byte) 4);
        urlIndex = 0;
        firstProgress = 0;
        secondProgress = 0;
        CacheSecondPass callback = new CacheSecondPass(urls[0]);
        WordLookup.getInstance(getActivity()).enqueue(callback);
    }

    /**
     * Every URL carries the same query, with index -1 and the given search type. The array has one
     * slot for each of the first two dictionaries.
     */
    private String[] buildUrls(byte specialIndexSearch) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setIndex((byte) -1);
        queryBuilder.setSearchType(specialIndexSearch);
        String query = queryBuilder.toString();
        WordLookup dictionaries = WordLookup.getInstance(getActivity());
        DictionaryInfo[] dicts = dictionaries.getDictionaries();
        if (dicts == null || dicts.length <= 0) {
            return null;
        }

        // At most two slots: with three dictionaries the array has length 2 and the third is left
        // out. The method returns null above when no dictionaries are known.
        String[] urls = new String[Math.min(dicts.length, 2)];
        urls[0] = dicts[0].getUrl() + "?" + query;
        if (dicts.length > 1) {
            urls[1] = dicts[1].getUrl() + "?" + query;
        }
        return urls;
    }

    private void advanceFirstPass() {
        // Ends the pass when the finished lookup was the last URL. With two URLs, index 0 queues
        // urls[1] and index 1 shows the result; with one URL it ends at once. The total is shown
        // scaled by a constant, the retry button appears and the cancel label changes.
        if (urlIndex == urls.length - 1) {
            messageView.setText(String.format(getString(R.string.S), totalSize * 0.064f));
            messageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.p1));
        } else {
            urlIndex++;
            CacheFirstPass callback = new CacheFirstPass(urls[urlIndex]);
            WordLookup.getInstance(getActivity()).enqueue(callback);
        }
    }

    private void advanceSecondPass() {
        // Same end test as the first pass. On the last URL the dialog becomes cancelable again, so
        // back or an outside touch can now close it as well as the done button.
        if (urlIndex == urls.length - 1) {
            messageView.setText("Caching completed!");
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            setCancelable(true);
        } else {
            urlIndex++;
            CacheSecondPass callback = new CacheSecondPass(urls[urlIndex]);
            WordLookup.getInstance(getActivity()).enqueue(callback);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    // OnClickListener implementation

    @Override
    public void onClick(View v) {
        // Cancel shows a separate alert built on the activity and then dismisses this dialog, so
        // the alert stays on screen after the dialog is gone.
        if (v == cancelButton) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setMessage(getString(R.string.R0));
            dialog.show();
            dismiss();
        } else if (v == retryButton) {
            retryButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.o));
            progressBar.setVisibility(View.VISIBLE);
            startSecondPass();
        } else if (v == doneButton) {
            dismiss();
        }
    }

    // DialogFragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable until the second pass completes, so back presses and outside touches
        // cannot close the dialog mid-job.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment has no dialog window, it dismisses itself and builds no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.K);
        // requestFeature must run before the window gets content, which DialogFragment sets later
        // from the view returned here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent; the views found below are the targets of onClick and of the
        // pass callbacks.
        View view = inflater.inflate(R.layout.v, null, false);
        progressBar = view.findViewById(R.id.A2);
        messageView = view.findViewById(R.id.J3);
        cancelButton = view.findViewById(R.id.u);
        retryButton = view.findViewById(R.id.I);
        doneButton = view.findViewById(R.id.w);

        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards the dismissal to the listener given through setOnDismissListener, if one was
        // set.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Only the first resume starts the first pass; later resumes leave a running pass alone.
        if (urls == null) {
            startCaching();
        }
    }
}
