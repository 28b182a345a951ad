/*
 * Offers an in-app picker for sharing the app. The dialog lists each activity that accepts a
 * plain-text send; tapping one sends a download line plus the store link straight to that activity
 * and logs an analytics event. The static shareApp sends similar text through the system chooser
 * without showing the dialog. A throttled layout listener, added in onCreateView and re-added on
 * start, calls resizeDialog to bound the window and pick 3 or 4 grid columns from the screen
 * width. The invited flag, reset with each new view, decides whether dismissal is logged as having
 * sent no invite.
 */
package app.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.flavor.FeatureFlags;
import app.lookup.WordLookup;
import app.util.DeviceUtils;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

import promo.PromoAnalytics;

public class InviteFriendsDialog extends DialogFragment {

    private CollapsingToolbarLayout toolbar;
    private ImageButton closeButton;
    private LinearLayout container;
    private CoordinatorShowHideLayout showHideLayout;
    private CompoundButton hiderButton;
    private RecyclerView appList;
    private GridLayoutManager layoutManager;
    /**
     * Activities able to handle shareIntent; queried once and kept, so a recreated view reuses the
     * same list.
     */
    private List apps;
    private InviteAppsAdapter appsAdapter;
    /**
     * One intent shared by all taps; each tap overwrites its extras and component before starting
     * it.
     */
    private Intent shareIntent = createShareIntent();
    private View.OnLayoutChangeListener layoutListener;
    private Runnable onDismissAction;
    /**
     * Time in ms of the last handled layout change; starting at 0 makes the first change always
     * resize.
     */
    private long lastLayoutTime;
    /**
     * Set by any tap on an app and cleared in onCreateView.
     */
    private boolean invited;

    private String buildShareMessage() {
        String packageName = getActivity().getPackageName();
        // The share body is the download line followed by a store page link built from this app's
        // package name.
        String link = "https://play.google.com/store/apps/details?id=" + packageName;
        return buildDownloadText() + link;
    }

    private String buildDownloadText() {
        WordLookup dictionary = WordLookup.getInstance(getContext());
        dictionary.needsLocalInstall();
        // Free users get " FREE " after the name and premium users a single space: with name N the
        // text is "Download N FREE " or "Download N ".
        String offlinePhrase = !MSDictApp.isPremium(getActivity()) ? " FREE " : " ";
        String dictionaryName;
        try {
            // Premium users see a fixed string resource as the name, others the last dictionary
            // name from WordLookup. Any exception leaves the name empty, and the stack trace is
            // printed only when appNameIsPlaceholder is set.
            dictionaryName = MSDictApp.isPremium(getActivity()) ? getString(R.string.b) : dictionary.getLastDictName();
        } catch (Exception e) {
            if (MSDictApp.appNameIsPlaceholder) {
                e.printStackTrace();
            }
            dictionaryName = "";
        }
        return "Download " + dictionaryName + offlinePhrase;
    }

    private class InviteAppsAdapter extends RecyclerView.Adapter {

        private List apps;
        private PackageManager packageManager;

        public InviteAppsAdapter(List apps, PackageManager packageManager) {
            this.apps = apps;
            this.packageManager = packageManager;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.p0, parent, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AppViewHolder viewHolder = (AppViewHolder) holder;
            ImageView iconView = viewHolder.iconView;
            TextView labelView = viewHolder.labelView;
            // Each row shows the label and icon the package manager loads for that resolved
            // activity.
            ResolveInfo info = (ResolveInfo) apps.get(position);
            labelView.setText(info.loadLabel(packageManager));
            iconView.setImageDrawable(info.loadIcon(packageManager));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time picks the activity; its package and class
                    // name aim the shared intent at that one app instead of a chooser.
                    ActivityInfo selectedApp = ((ResolveInfo) InviteAppsAdapter.this.apps.get(position)).activityInfo;
                    ComponentName component = new ComponentName(selectedApp.applicationInfo.packageName, selectedApp.name);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildDownloadText());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareMessage());
                    shareIntent.setComponent(component);
                    // Started from the activity; the intent also carries FLAG_ACTIVITY_NEW_TASK
                    // from createShareIntent.
                    getActivity().startActivity(shareIntent);
                    invited = true;

                    String pkg = selectedApp.packageName;
                    if (pkg != null) {
                        // Builds the analytics item from the package name: dots become
                        // underscores, and a name over 32 characters is cut to its first 31. A
                        // 40-character name logs 31 characters, while one of exactly 32 is kept
                        // whole.
                        pkg = pkg.replace('.', '_');
                        if (pkg.length() > 32) {
                            pkg = pkg.substring(0, 31);
                        }
                        PromoAnalytics.logEventWithItem(getActivity(), "Invite_Friends_Invite", pkg);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView iconView;
        public TextView labelView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.iconView = itemView.findViewById(R.id.L0);
            this.labelView = itemView.findViewById(R.id.x3);
        }
    }

    private void updateSpanCount() {
        // Skipped when the fragment is detached, since its resources come from the host.
        if (!isAdded() || getResources() == null) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        if (layoutManager != null) {
            // More than 440 dp of width gives 4 columns, otherwise 3: a 411 dp phone gets 3 and a
            // 600 dp tablet gets 4.
            if (config.screenWidthDp > 440) {
                layoutManager.setSpanCount(4);
            } else {
                layoutManager.setSpanCount(3);
            }
        }
    }

    public static void shareApp(Activity activity) {
        // Without a way to share, a toast is shown and nothing is sent.
        if (!DeviceUtils.canShare(activity)) {
            Toast.makeText(activity, R.string.y, Toast.LENGTH_LONG).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildDownloadTextFor(activity));
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareBody(activity));
        // Unlike the dialog, this path lets the system chooser pick the target and ends the body
        // with the footer from FeatureFlags rather than the store link.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.L1)));
    }

    private static String buildShareBody(Activity activity) {
        return buildDownloadTextFor(activity) + FeatureFlags.getShareFooter(activity);
    }

    /**
     * Static twin of buildDownloadText that reads the premium state and strings from the given
     * activity, for callers with no fragment.
     */
    private static String buildDownloadTextFor(Activity activity) {
        WordLookup dictionary = WordLookup.getInstance(activity);
        dictionary.needsLocalInstall();
        String offlinePhrase = !MSDictApp.isPremium(activity) ? " FREE " : " ";
        String dictionaryName;
        try {
            dictionaryName = MSDictApp.isPremium(activity) ? activity.getString(R.string.b) : dictionary.getLastDictName();
        } catch (Exception e) {
            if (MSDictApp.appNameIsPlaceholder) {
                e.printStackTrace();
            }
            dictionaryName = "";
        }
        return "Download " + dictionaryName + offlinePhrase;
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // NEW_TASK makes the chosen app open in its own task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
    }

    public void resizeDialog() {
        try {
            Configuration configuration = getContext().getResources().getConfiguration();
            float density = getContext().getResources().getDisplayMetrics().density;

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Width is capped at 440 dp. On screens wider than 300 dp but not 440 it is set to 300
            // dp, and narrower screens keep MATCH_PARENT. Height is capped at 566 dp. At density
            // 3, a 360x800 dp screen gives 900 by 1698 px.
            if (configuration.screenWidthDp > 440) {
                width = Math.round(440 * density);
            } else if (configuration.screenWidthDp > 300) {
                width = Math.round(300 * density);
            }

            if (configuration.screenHeightDp > 566) {
                height = Math.round(566 * density);
            }

            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setDimAmount(0.6f);

            // The column count is refreshed along with the window size, so a rotation updates
            // both.
            updateSpanCount();
        } catch (NullPointerException ignored) {
        }
    }

    // DialogFragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLayoutTime = 0;

        // Created once per fragment instance and reused across view recreations.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                long now = System.currentTimeMillis();
                // A resize can lead to another layout pass. Changes within 300 ms of the last
                // handled one are dropped, so a burst resizes at most once per 300 ms.
                if (now - lastLayoutTime > 300) {
                    lastLayoutTime = now;
                    resizeDialog();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a dialog window the fragment dismisses itself and returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.K);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.q0, null, false);
        toolbar = view.findViewById(R.id.S0);
        showHideLayout = view.findViewById(R.id.m1);
        this.container = view.findViewById(R.id.A1);
        closeButton = view.findViewById(R.id.w);
        hiderButton = view.findViewById(R.id.E0);
        appList = view.findViewById(R.id.o1);

        showHideLayout.setHiderButton(hiderButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only the first view creation queries the package manager; later ones reuse the cached
        // list.
        if (apps == null) {
            apps = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        }

        // Starts with 3 columns, then updateSpanCount applies the width rule before the adapter is
        // set.
        layoutManager = new GridLayoutManager(getContext(), 3);
        updateSpanCount();

        appList.setLayoutManager(layoutManager);
        appsAdapter = new InviteAppsAdapter(apps, getActivity().getPackageManager());
        appList.setAdapter(appsAdapter);

        // A new view starts a new session for the no-invite analytics event.
        invited = false;

        // onStart removes and re-adds this same listener, so it stays registered only once.
        view.addOnLayoutChangeListener(layoutListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the adapter and runs onDismissAction if one is set. It then logs the no-invite
        // event only when no app was tapped since the view was created.
        appsAdapter = null;
        if (onDismissAction != null) {
            onDismissAction.run();
        }
        if (!invited) {
            PromoAnalytics.logEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutListener != null) {
            // Removing before adding keeps a single registration, whether or not onCreateView
            // already added the listener.
            getView().removeOnLayoutChangeListener(layoutListener);
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            // Removed while stopped, so no resize runs for a hidden dialog.
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }
}
