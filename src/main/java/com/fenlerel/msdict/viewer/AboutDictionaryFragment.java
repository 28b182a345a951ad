/*
 * Shows an about page for one dictionary, either as an AlertDialog built in onCreateDialog or as
 * an embedded view from onCreateView. Both paths first compare the dictionary id from the
 * arguments with WordLookup's current language. If they differ, a DictionaryReloader is queued,
 * and when it completes it re-runs the setup. If they match, initDictionaryState copies the
 * lookup's values into fields, and buildDocument turns those fields into an rtf Document tree
 * shown by articleView. buildDocument needs articleView, which createContentView's callers assign,
 * and the snapshot taken by initDictionaryState. Taps on the version text and the logo unlock a
 * feedback button and a debug panel.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.media.AudioPlaybackCallback;
import com.fenlerel.msconnect.DebugInfoView;
import com.fenlerel.msdict.viewer.views.ArticleView;
import app.codec.DecodeException;
import app.dialogs.LogoImageProvider;
import app.dialogs.MoreDictionariesUrls;
import app.dialogs.ThemeActivity;
import app.flavor.FeatureFlags;
import app.startup.InstallChecks;
import app.startup.InstallDays;
import license.store.LicenseStore;
import app.lookup.ArticleCallback;
import app.lookup.DictionaryService;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.offer.BillingHub;
import rtf.Document;
import rtf.TextProperties;
import app.util.DisplayUtils;

import java.util.Calendar;

/**
 * Also listens for clicks on its own views: the version text counts taps and the feedback button
 * starts billing.
 */
public class AboutDictionaryFragment extends DialogFragment
        implements View.OnClickListener
{
    /**
     * Counting taps on this view reveals feedbackButton; onClick tells it apart by identity.
     */
    private TextView   versionView;

    /**
     * Snapshot fields filled by initDictionaryState from the WordLookup singleton and read later
     * by buildDocument and setLinkColor. pageWidth and pageHeight are also the fallback size
     * passed to LicenseStore.initialize.
     */
    ArticleView articleView;
    int         dictionaryIndex;
    String      dictionaryName;

    int         fontSize;
    int         pageWidth;
    int         pageHeight;
    Document    introNode;
    Document    outroNode;
    /**
     * Text node of the status paragraph, kept by buildDocument so the status message can be
     * reached after the tree is built.
     */
    Document    contentNode = null;
    private String      dictionaryId;
    private Button      feedbackButton;
    /**
     * Only the tenth tap matches, because onClick tests clickCount == 10. Taps after that never
     * reach 10 again, so they do nothing.
     */
    private int         clickCount = 0;
    private DebugInfoView debugInfoView;
    /**
     * The check is >= 10, so the tenth tap on the logo and every tap after it refresh the debug
     * panel.
     */
    private int debugTapCount = 0;

    /**
     * Stores the id under "dictionaryId", the same key getDictionaryId reads back.
     */
    static AboutDictionaryFragment newInstance(String dictionaryId)
    {
        AboutDictionaryFragment frag = new AboutDictionaryFragment();

        Bundle args = new Bundle();
        args.putString("dictionaryId", dictionaryId);

        frag.setArguments(args);

        return frag;
    }

    private void bindCopyrightText(@NonNull View root)
    {
        View year = root.findViewById(R.id.copyright_text);
        if (year instanceof TextView)
        {
            ((TextView)year).setText(String.format("%s%d", getString(R.string.copyright_prefix), Calendar.getInstance().get(Calendar.YEAR)));
        }
    }

    /**
     * Resolves a theme attribute such as textColorSecondary to a color int. If the attribute does
     * not resolve, the literal 0xff0000 is returned. The TypedArray is recycled before returning.
     */
    static int resolveColor(Context context, int resId)
    {
        int[] attrs = { resId };
        Resources.Theme theme = context.getTheme();
        TypedArray array = theme.obtainStyledAttributes(attrs);

        // The array holds a single requested attribute, so this index refers to that one
        // attribute.
        int colorResource = array.getIndex(0);
        int attrColor = array.getColor(colorResource, 0xff0000);

        array.recycle();
        return attrColor;
    }

    /**
     * Reads the arguments again on each call. The cached field is returned unchanged only when
     * there are no arguments.
     */
    private String getDictionaryId()
    {
        if (getArguments() != null)
            dictionaryId =  getArguments().getString("dictionaryId");

        return dictionaryId;
    }

    /**
     * Changes the host activity's toolbar and panels only on phones in embedded mode. The casts
     * require the host to be a MainActivity.
     */
    protected void hideMainChrome()
    {
        if (DisplayUtils.isTablet(requireActivity()))
            return;

        // not executed when used as dialog
        if (getDialog() != null)
            return;

        ((MainActivity)getActivity()).hideOfflineBanner();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getSearchContainer().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setToolbarRightMargin((int)DisplayUtils.dpToPx(72.0f));
        ((MainActivity)getActivity()).setSubtitleVisible(true);
        ((MainActivity)getActivity()).setTitle(R.string.about_title);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getFooterView().setVisibility(View.VISIBLE);
    }

    /**
     * Copies the current dictionary's values out of WordLookup. When no LicenseStore exists yet,
     * it also creates one, so that happens at most once while the singleton stays null. Width and
     * height come from the lookup state when it has one, else from pageWidth and pageHeight. Both
     * are narrowed to short, so a value of 40000 would wrap to -25536.
     */
    void initDictionaryState() throws DecodeException
    {
        WordLookup lookup = WordLookup.getInstance(getActivity());

        // preserve info on the current dictionary
        fontSize = lookup.getFileCount();
        pageWidth = lookup.getStatusCode();
        pageHeight = lookup.getProgress();
        dictionaryIndex = lookup.getDaysLimit();
        introNode = lookup.getLastResult();
        outroNode = lookup.getSearchResult();
        dictionaryName = lookup.getLogo();

        if (LicenseStore.getInstance() == null)
        {
            int width = pageWidth;
            int height = pageHeight;
            DictionaryService.State state = lookup.getState();
            if (state != null)
            {
                width = state.getWidth();
                height = state.getHeight();
            }

            // Runs only together with the first LicenseStore initialization, in the same
            // null-singleton branch.
            InstallDays.record(getActivity());
            LicenseStore.initialize(getActivity(), (short)width, (short)height, (short)7, InstallChecks.getInstallId(getActivity()), null);
        }
    }

    /**
     * Walks only the sibling chain that starts at outroNode, following getNext, and does not
     * descend into children. Nodes of kind 7 that carry attribute 1 and have properties get the
     * given color. A null outroNode leaves everything unchanged.
     */
    void setLinkColor(int color)
    {
        // color every link node of the outro text
        Document node = outroNode;
        while (node != null)
        {
            if (node.kind() == 7 && node.getAttribute(1) != null)
            {
                TextProperties props = node.getProperties();
                if (props != null)
                    props.textColor = color;
            }

            node = node.getNext();
        }
    }

    @Override
    public void onClick(@NonNull View view)
    {
        if (view == versionView)
        {
            clickCount++;
            // Both conditions are needed: the tap must be exactly the tenth, and
            // BillingHub.canPurchase must be true. Otherwise the button keeps whatever visibility
            // the layout gave it.
            if (clickCount == 10 && BillingHub.canPurchase())
            {
                if (feedbackButton != null)
                    feedbackButton.setVisibility(View.VISIBLE);
            }
        }
        else if (view == feedbackButton)
        {
            BillingHub.initialize(getContext());
        }
    }

    /**
     * Has three outcomes. A different dictionary gives a "loading" dialog that DictionaryReloader
     * later replaces. A decode failure gives a dialog with only a close button. Otherwise it
     * builds the full about view.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Context context = MSDictApp.asContext(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // if the dictionary used to display the intro text is not the
        // same with this, load that dictionary
        WordLookup lookup = WordLookup.getInstance(getActivity());
        // A mismatch queues a reload and returns the placeholder dialog straight away.
        // DictionaryReloader.onCompleted then dismisses it and shows the fragment again so that
        // this method runs with the correct dictionary.
        if (!getDictionaryId().equals(lookup.getCurrentLanguage()))
        {
            // reload used dictionary
            lookup.enqueue(new DictionaryReloader(getDictionaryId()));

            builder.setTitle(R.string.loading_dictionary);
            builder.setNeutralButton(R.string.close, null);

            return builder.create();
        }


        try
        {
            // Must run before buildDocument, because buildDocument reads dictionaryName, introNode
            // and outroNode from the snapshot.
            initDictionaryState();
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
            builder.setNeutralButton(R.string.close, null);
            return builder.create();
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed because the AlertDialog takes the view through setView below.
        View contentView = createContentView(inflater, null);
        articleView = (ArticleView)contentView.findViewById(R.id.article_view);
        articleView.setInteractive(false);

        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionView = (TextView)contentView.findViewById(R.id.version_text);
        // Packages whose name contains "vendor.minidictionary" use the simple layout and keep the
        // layout's own version text.
        if (!context.getPackageName().contains("vendor.minidictionary"))
            versionView.setText(getString(R.string.version_label) + " " + version);
        versionView.setOnClickListener(this);

        feedbackButton = contentView.findViewById(R.id.feedback_button);
        if (feedbackButton != null)
        {
            feedbackButton.setOnClickListener(this);
        }

        TextView tv = (TextView)contentView.findViewById(R.id.more_dictionaries_text);
        // The "more dictionaries" text is hidden when no URL list has been set up.
        if (MoreDictionariesUrls.moreDictionariesUrls == null)
            tv.setVisibility(View.GONE);

        builder.setView(contentView);

        // add info on the state
        try
        {
            // articleView was assigned above, which buildDocument needs before it can call
            // setDocument.
            buildDocument(context);
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
            return null;
        }

        builder.setNeutralButton(R.string.close, null);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // In dialog mode the content comes from onCreateDialog, so the default view is used. The
        // steps below are for embedded use only and expect a non-null container.
        if (getShowsDialog()) // nested in a dialog
            return super.onCreateView(inflater, container, savedInstanceState);

        container.removeAllViews();

        View root = getActivity().findViewById(R.id.article_header);
        if (root != null && DisplayUtils.isTablet(requireActivity()))
            root.setVisibility(View.GONE);

        // optional: remove existing menu
        setHasOptionsMenu(false);
        ((MainActivity)getActivity()).clearToolbarMenu();

        View contentView = createContentView(inflater, null);
        articleView = (ArticleView)contentView.findViewById(R.id.article_view);
        articleView.setInteractive(false);

        WordLookup lookup = WordLookup.getInstance(getActivity());
        // When a reload is queued, the snapshot is not refreshed here. buildDocument below still
        // runs on the current field values, and the reloader rebuilds the page when it completes.
        if (getDictionaryId() != null && !getDictionaryId().equals(lookup.getCurrentLanguage()))
            lookup.enqueue(new DictionaryReloader(getDictionaryId()));
        else
        {
            try
            {
                initDictionaryState();
            }
            catch (DecodeException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // Any exception is printed, so the view is returned even if the article could not be
            // built.
            buildDocument(getActivity());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        Context context = MSDictApp.asContext(getActivity());
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionView = (TextView)contentView.findViewById(R.id.version_text);
        if (!context.getPackageName().contains("vendor.minidictionary"))
            versionView.setText(getString(R.string.version_label) + " " + version);
        versionView.setOnClickListener(this);

        feedbackButton = contentView.findViewById(R.id.feedback_button);
        if (feedbackButton != null)
        {
            feedbackButton.setOnClickListener(this);
        }

        if (!context.getPackageName().contains("vendor.minidictionary"))
            versionView.setText(getString(R.string.version_label) + " " + version);

        TextView tv = (TextView)contentView.findViewById(R.id.more_dictionaries_text);
        if (MoreDictionariesUrls.moreDictionariesUrls == null)
            tv.setVisibility(View.GONE);

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume so the activity's chrome stays adjusted while this page is visible.
        hideMainChrome();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // hide article header
        View root = getActivity().findViewById(R.id.article_header);
        // On phones the header is hidden here. On tablets, onCreateView hides it.
        if (root != null && !DisplayUtils.isTablet(requireActivity()))
            root.setVisibility(View.GONE);
    }

    /**
     * Inflates one of two layouts, chosen by the package name, and wires the debug tap counter,
     * the logo image provider and link handling. It does not set the articleView field, so callers
     * assign it from the returned view.
     */
    View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        Context context = MSDictApp.asContext(getActivity());
        View root;
        if (context.getPackageName().contains("vendor.minidictionary"))
            root = inflater.inflate(R.layout.about_dictionary_simple, container, false);
        else
        {
            root = inflater.inflate(R.layout.about_dictionary, container, false);
            bindCopyrightText(root);
        }

        debugInfoView = root.findViewById(R.id.debug_info_view);
        // The tap counter on the logo is attached only when debug info is enabled for this
        // context.
        if (MSDictApp.isDebugInfoEnabled(context))
        {
            root.findViewById(R.id.logo_image)
                    .setOnClickListener(v -> {
                        debugTapCount++;
                        if (debugTapCount >= 10)
                            debugInfoView.refresh();
                    });
        }

        ArticleView articleView = (ArticleView)root.findViewById(R.id.article_view);

        articleView.setInteractive(false);

        // One provider object serves as both the image loader and the image drawer.
        LogoImageProvider imageLoader = new LogoImageProvider(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
        articleView.setImageLoader(imageLoader);
        articleView.setImageDrawer(imageLoader);
        articleView.setOnLinkListener(new ArticleView.OnLinkListener()
        {
            @Override
            public void onLinkClicked(String url, String head, AudioPlaybackCallback audioPlaybackCallback)
            {
                if (url != null && url.startsWith("www."))   // some link in the intro article
                    url = "http://" + url;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            // Word links in the about article are ignored.
            @Override
            public void onWordClicked(String url, String head)
            {
            }
        });

        return root;
    }

    /**
     * Checks in order: unlocked build, pending local install (an empty string), premium, then the
     * free search count. For example, 3 free searches fill 3 into the "searches left" format,
     * while 0 or a negative count gives the "no searches left" text.
     */
    String getStatusMessage()
    {
        PurchaseChecker checker = PurchaseChecker.getInstance(getActivity());

        if (FeatureFlags.isUnlocked())
            return getString(R.string.status_full_version);

        if (WordLookup.getInstance(getActivity()).needsLocalInstall())
            return "";

        if (MSDictApp.isPremium(getActivity()))
            return getString(R.string.status_full_version);

        int freeSearches = checker.getFreeSearches();

        if (freeSearches <= 0)
            return getString(R.string.status_no_searches_left);

        return String.format(getString(R.string.status_searches_left), freeSearches);
    }


    /**
     * Queued on WordLookup when the dictionary shown differs from the current one. Its onCompleted
     * finishes the setup that was skipped.
     */
    class DictionaryReloader extends ArticleCallback
    {
        DictionaryReloader(String name)
        {
            super(name);
        }

        @Override
        protected Context getContext()
        {
            return getActivity();
        }

        @Override
        public void onCompleted()
        {
            // Ignores the completion if another dictionary became current in the meantime, or if
            // the fragment is no longer attached.
            if (!getDictionaryId().equals(WordLookup.getInstance(AboutDictionaryFragment.this.getActivity()).getCurrentLanguage()))
                return;
            if (!isAdded())
                return;

            try
            {
                initDictionaryState();
            }
            catch (DecodeException e)
            {
                onError(e);
                return;
            }

            // In dialog mode the fragment is dismissed and shown again, so onCreateDialog runs
            // again and now takes the matching-dictionary path.
            if (getDialog() != null)
            {
                dismiss();
                show(getFragmentManager(), "AboutDictionaryFragment");
                return;
            }

            // In embedded mode articleView is normally already set by onCreateView. The lookup
            // through getView covers the case where it is not.
            if (articleView == null)
                articleView = (ArticleView)getView().findViewById(R.id.article_view);

            try
            {
                buildDocument(getActivity());
                articleView.reload();
                // The background is set to white after each rebuild, whatever the theme.
                articleView.setBackgroundColor(Color.WHITE);
            }
            catch (DecodeException ex)
            {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Builds the tree in this order: the title with dictionaryName, the intro node, a spacer, the
     * status paragraph, a spacer, the outro node and a final spacer. Properties for the whole
     * document come next, then the tree is handed to articleView, and last setLinkColor recolors
     * the links in the outro.
     */
    void buildDocument(Context context) throws DecodeException
    {
        // build the display nodes of the about article
        Document root = Document.create(0);

        // add title at the top
        Document head = root.addChild(12);
        TextProperties props = TextProperties.createDefault();
        props.alignment = 2;
        props.presentFlags = 4;
        head.setProperties(props);
        head.addChild(13).setAttribute(4, dictionaryName);

        // add introduction
        props = TextProperties.createDefault();
        props.borderWidth = 2;
        props.alignment = 2;
        props.tabPosition = 2;
        props.topSpacing = 2;
        props.rightIndent = 2;
        props.bottomSpacing = 2;
        props.presentFlags = 70;
        // append returns the appended node, so the properties go onto introNode itself.
        root.append(introNode).setProperties(props);

        // add some vertical margin
        root.addChild(10);

        // status line
        props = TextProperties.createDefault();
        props.alignment = 2;
        props.presentFlags = 4;
        Document para = root.addChild(2);
        para.setProperties(props);

        // text node holding the status message
        Document node = para.addChild(1);
        node.setText(getStatusMessage());
        contentNode = node;

        root.addChild(10);

        // add the outro text
        props = TextProperties.createDefault();
        props.tabPosition = 2;
        props.topSpacing = 2;
        props.bottomSpacing = 2;
        props.rightIndent = 2;
        props.presentFlags = 2;
        root.append(outroNode).setProperties(props);

        root.addChild(10);

        // properties of the whole document
        {
            props = TextProperties.createDefault();
            // The base text color comes from mapDarkColor for the current theme, starting from
            // 0x00ffffff.
            props.textColor = ThemeActivity.mapDarkColor( ThemeActivity.isDarkTheme(getActivity()), 0x00ffffff );
            props.presentFlags = 512;
            root.setProperties(props);
        }

        // secondary text color for light themes
        if (!ThemeActivity.isDarkTheme(getActivity()))
            root.getProperties().textColor = resolveColor(context, android.R.attr.textColorSecondary);

        articleView.setDocument(root);

        // Runs after setDocument and changes the outro node properties in place.
        int anchorColor = resolveColor(context, android.R.attr.textColorLink);
        setLinkColor(anchorColor);
    }
}
