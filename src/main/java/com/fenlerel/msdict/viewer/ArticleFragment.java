/*
 * Shows one dictionary article in an ArticleView and routes its link taps, word taps, audio and
 * back navigation through a shared WordLookup request queue. onCreateView builds an
 * ArticleController, which registers itself as the view's image loader, image drawer and link
 * listener, and loads the fragment's URL. A PageCallback then delivers the document, records it in
 * NavigationHistory and applies it, and ArticleController.applyDocument updates the menu, the
 * sound URL and the layout. The fragment saves its history into the Bundle in onSaveInstanceState,
 * and the loader's constructor reads it back. The text-size and bookmark preference listeners are
 * registered in onStart and removed in onStop, and onDestroyView drops the view and the
 * controller.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import app.ads2.PopupAds;
import app.media.AudioPlaybackCallback;
import app.media.AudioPlayer;
import app.codec.TreeNode;
import app.util.DeviceUtils;
import app.dialogs.BoundedCache;
import app.dialogs.CachedImage;
import app.dialogs.DialogUtils;
import app.dialogs.DictionaryManager;
import app.codec.DictionaryReader;
import app.experiment.ExperimentConfig;
import app.flavor.FeatureFlags;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import app.url.QueryParser;
import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.TextSizeRequestListener;
import promo.PromoAnalytics;
import rtf.Dimensioned;
import rtf.Document;
import rtf.ImageLoader;
import rtf.TextProperties;
import ui.theme.drawable.ThemeDrawables;

/**
 * A Fragment that shows one article and also serves as a SeekBar listener: moving the bar writes
 * the "TextSize" preference and applies that size to the view at once.
 */
public class ArticleFragment extends BannerFragment implements SeekBar.OnSeekBarChangeListener {
	/**
	 * When non-null, this is finished on link taps, word taps and onDestroyView, and invalidated
	 * each time ArticleController applies a document.
	 */
	private ActionMode actionMode = null;

    /**
     * Built in onCreate as a speech-recognition intent with FLAG_ACTIVITY_NEW_TASK, so a launch
     * from a non-activity context still works.
     */
    private Intent speechIntent;

	/**
	 * Contract for an activity that hosts the article and wants to learn its title, URL and pinned
	 * state.
	 */
	public interface ArticleHost {
		Activity getHostActivity();

		void onArticleTitleChanged(String title, String url, boolean pinned);
	}

	/**
	 * Declares no methods; setSwipeLockListener only stores the instance in pageUpdateListener.
	 */
	public interface PageUpdateListener {

	}

	/**
	 * setSoundUrl calls updateAudioButton after each change, with null when the article has no
	 * data link, so the audio button can be shown or hidden.
	 */
	public interface PageStateListener {
		public void updateAudioButton(String soundUrl);
	}

	/**
	 * onOptionsItemSelected calls showTextSizeMenu when the text-size item is picked.
	 */
	public interface PageLoadListener {
		public void showTextSizeMenu();
	}

	/**
	 * A loader of pages (ArticleLoader); its PageContentListener is told the title of each page
	 * loaded, as onTitleUpdated or, under the name PageController's listeners give it,
	 * onPageReady.
	 */
	public interface PageLoader {
		interface PageContentListener {
			void onTitleUpdated(String contentTitle);

			default void onPageReady(String contentTitle) {
				onTitleUpdated(contentTitle);
			}
		}
	}

	public interface PageController {
		/**
		 * Reverses PageLoader's defaults: implementors write only onPageReady, and onTitleUpdated
		 * forwards to it. Either listener type can then be passed to setPageContentListener or
		 * setTitleListener with one method implemented.
		 */
		interface PageContentListener extends PageLoader.PageContentListener {
			void onPageReady(String contentTitle);

			default void onTitleUpdated(String contentTitle) {
				onPageReady(contentTitle);
			}
		}
	}

	private PageStateListener pageStateListener;
	private PageLoadListener pageLoadListener;

	protected ArticleView articleView;
	protected ArticleLoader articleController;
    /**
     * Read from the saved state or the arguments in onCreate and loaded in onCreateView; it is the
     * key used for bookmarks and recent documents.
     */
    protected String currentUrl;
    /**
     * Set when refreshArticle had no URL or title yet; the title listener in onCreateView retries
     * the save while it is true, and a successful save clears it.
     */
    protected boolean needsRefresh;
    /**
     * Applied with pendingTitle in onCreateView only when currentUrl is null.
     */
    private Document document;
    private String pendingTitle;
    private PageUpdateListener pageUpdateListener;
	protected TextSizeRequestListener progressListener;
    protected PageLoader.PageContentListener pageContentListener;
    /**
     * Non-null while a ReloadRunnable is posted, so a burst of bookmark preference changes yields
     * a single menu rebuild.
     */
    private ReloadRunnable pendingRefresh;
    private String soundUrl;
    /**
     * Reapplies the text size as soon as the "TextSize" preference changes, with "normal" as the
     * fallback; registered only between onStart and onStop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if ("TextSize".equals(key)) {
	            String value = sharedPreferences.getString("TextSize", "normal");
	            articleView.setTextSize(value);
			}
		}
    };

	/**
	 * Registered on the bookmark preferences; any change posts a menu rebuild so the bookmark icon
	 * matches the stored state.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (getView() != null && pendingRefresh == null) {
				pendingRefresh = new ReloadRunnable();
				getView().post(pendingRefresh);
			}
		}
	};

	/**
	 * Builds the alternative bookmark URL from everything before "variants" plus the current
	 * document index. For example, "dict/variants/x" with index 7 gives "dict/open&idx=7". It
	 * returns null when no index was reported (-1) or the URL has no "variants".
	 */
	private String variantUrl(String url) {
		int idx = articleController.getDocumentIndex();
		int i = url.indexOf("variants");
		if (idx == -1 || i == -1)
			return null;
		String variant = url.substring(0, i) + "open&idx=" + idx;
		return variant;
	}

	/**
	 * Clears pendingRefresh first so a later preference change can post again, and skips the menu
	 * rebuild when the fragment is detached.
	 */
	private class ReloadRunnable implements Runnable {
		@Override
		public void run() {
			ArticleFragment.this.pendingRefresh = null;
			if (ArticleFragment.this.getActivity() == null)
				return;
			ArticleFragment.this.getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * The URL is stored under "article-url", the key onCreate reads when there is no saved state.
	 */
	public static ArticleFragment newInstance(String url) {
		ArticleFragment f = new ArticleFragment();

        Bundle args = new Bundle();
        args.putString("article-url", url);
        f.setArguments(args);

		return f;
	}

	/**
	 * Owns the per-page state: the image cache, the navigation history and the single active
	 * lookup callback. Each load replaces the previous callback in the queue, so only the newest
	 * page request delivers its results. Subclasses supply onLinkClicked.
	 */
	public abstract static class ArticleLoader implements PageLoader, ArticleView.ArticleDrawer, ImageLoader, ArticleView.OnLinkListener {

        /**
         * Replaced by initImageCache on every loadUrl, so images of an old page are dropped. Keys
         * are either "?" plus a query, for downloaded images, or a fixed name for bundled images.
         */
        private BoundedCache imageCache;
        /**
         * True while an ImageCallback is queued, which limits downloads to one at a time;
         * onFinished clears it.
         */
        private boolean imageLoading;
        protected ArticleView articleView;
        /**
         * The request for the current page, action or audio; it is removed from the queue before
         * it is replaced.
         */
        protected ArticleCallback lookupCallback;
        NavigationHistory history;
        private PageContentListener contentListener;
        /**
         * True while a newly requested page is on its way and must be pushed onto history when it
         * arrives. False when the page being loaded is already the current history entry.
         * canNavigateBack, getPendingUrl and onArticleLoaded all branch on it.
         */
        private boolean pushOnLoad;
        protected String currentTitle = null;
        /**
         * Set in onArticleLoaded when there is more than one dictionary, and cleared to null when
         * there is only one; callers append it in parentheses to recent and bookmark titles.
         */
        public String dictionaryName = null;

        /**
         * Attaches itself to the view, then rebuilds history from the Bundle written by
         * saveHistory. The loop pushes each URL and then sets the offset of the entry just pushed.
         * The current entry is reloaded with pushOnLoad false, so when it arrives it equals
         * getPendingUrl and is not pushed a second time.
         */
        public ArticleLoader(ArticleView articleView, Bundle bundle) {
            imageLoading = false;
            history = new NavigationHistory();
            pushOnLoad = true;
			this.articleView = articleView;
			this.articleView.setImageLoader(this);
            this.articleView.setImageDrawer(this);
            this.articleView.setOnLinkListener(this);
            if (bundle != null) {
                int historySize = bundle.getInt("history-size", 0);
                for (int i = 0; i < historySize; i++) {
                    String url = bundle.getString("article-url" + i);
                    history.push(url);
                    int offset = bundle.getInt("article-offset" + i);
                    history.setCurrentPosition(offset);
                }
                if (history.size() > 0) {
                    pushOnLoad = false;
                    loadUrl(history.getCurrentUrl(), false, false);
                }
            }
		}

        /**
         * Decodes the placeholder bitmap once and stores it as CachedImage's shared object; the
         * stub entries for remote images rely on it until their download arrives.
         */
        private void ensureDefaultImage() {
            if (CachedImage.getSharedObject() == null) {
                Bitmap theDefaultImage = BitmapFactory.decodeResource(articleView.getResources(), R.drawable.C);
                CachedImage.setSharedObject(theDefaultImage, theDefaultImage.getWidth(), theDefaultImage.getHeight());
            }
        }

        /**
         * The byte size given to the cache is rowBytes times height; a bitmap 100 px high with 400
         * row bytes counts as 40000 bytes against the cache budget.
         */
        private CachedImage loadImageResource(int resId) {
            Bitmap bitmap = BitmapFactory.decodeResource(articleView.getResources(), resId);
            CachedImage image = new CachedImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight(), null);
            return image;
        }

        /**
         * Compares the node's attribute 3 without regard to case against the identifier of the
         * dictionary whose URL equals the current language. A node with no name matches any
         * dictionary. If no dictionary URL matches, the identifier stays "", so any node that
         * carries a name is rejected.
         */
        private boolean matchesDictionary(Document doc) {
            String dictName = doc.getAttribute(3);
            String current = WordLookup.getInstance(getContext()).getCurrentLanguage();
            String identifier = "";

            DictionaryInfo[] dictionaries = WordLookup.getInstance(getContext()).getDictionaries();
            for (DictionaryInfo dict : dictionaries) {
                if (dict.getUrl().equals(current)) {
                    identifier = dict.identifier;
                    break;
                }
            }
            if (!TextUtils.isEmpty(dictName)) {
                return dictName.equalsIgnoreCase(identifier);
            }
            return true;
        }

        /**
         * resolveImage either fills the cache at once (bundled names) or places a stub and queues
         * a download. This method returns whatever the cache holds afterwards, which is null for a
         * name it does not recognize.
         */
        @Override
        public Dimensioned loadImage(String imagePath) {
            resolveImage(imagePath, false);
            return imageCache.get(imagePath);
        }

        /**
         * A stub that has a query title but no bitmap yet forces a download here, which skips the
         * cache-full check in resolveImage. Until the bitmap exists, nothing is drawn.
         */
        @Override
        public void drawImage(Canvas canvas, Paint paint, int x, int y, Dimensioned image) {
            CachedImage cacheEntry = (CachedImage)image;
            if (!cacheEntry.hasObject() && cacheEntry.getTitle() != null) {
                String imageKey = "?" + cacheEntry.getTitle();
                resolveImage(imageKey, true);
            }
            Bitmap bitmap = (Bitmap)cacheEntry.getObject();
            if (bitmap != null)
                canvas.drawBitmap(bitmap, x, y, paint);
        }

		@Override
		public abstract void onLinkClicked(String url, String lang, AudioPlaybackCallback audioCallback);

        /**
         * While a new page is pending, the current history entry is itself a back target, so one
         * entry is enough. Otherwise an entry before the current one is needed.
         */
        public boolean canNavigateBack() {
            if (pushOnLoad)
                return (history.size() > 0);
            return history.hasPrevious();
        }

        /**
         * addToHistory only decides whether the scroll offset is saved first; whether the page
         * gets pushed is decided later by pushOnLoad in onArticleLoaded. The title is reset and
         * the view is cleared before the new request is enqueued.
         */
        protected void loadUrl(String url, boolean addToHistory, boolean restoreScroll) {
            if (addToHistory)
                saveScrollPosition();
            WordLookup lookup = WordLookup.getInstance(articleView.getContext());
            lookup.removeFromQueue(lookupCallback);
            this.currentTitle = null;
            lookupCallback = new PageCallback(url, restoreScroll);
            this.articleView.clearDocument();
            initImageCache();
            lookup.enqueue(lookupCallback);
        }

        /**
         * Follows the getNext chain from body and looks for nodes of kind 7 that pass
         * matchesDictionary and have a URL in attribute 1. The query split on "&" must contain a
         * token equal to "data", ignoring case: "x?id=3&data" is returned, but "x?data=1" is not.
         * A matching node whose URL has no "?" ends the search with null.
         */
        public String findDataUrl(Document body) {
            Document walker = body;
            while (walker != null) {
                if (walker.kind() == 7) {
                    boolean match = matchesDictionary(walker);
                    String url = walker.getAttribute(1);
                    if (url != null && match == true) {
                        int pos = url.indexOf("?");
                        if (pos < 0)
                            return null;
                        String query = url.substring(pos + 1);
                        StringTokenizer toker = new StringTokenizer(query, "&");
                        while (toker.hasMoreTokens()) {
                            String param = toker.nextToken();
                            if ("data".equalsIgnoreCase(param)) {
                                return url;
                            }
                        }
                    }
                }
                walker = walker.getNext();
            }

            return null;
        }

        public Context getContext() {
            return articleView.getContext();
        }

        /**
         * Returns -1 when the current request is not a page request or its index has not been
         * reported.
         */
        public int getDocumentIndex() {
            if (lookupCallback instanceof PageCallback) {
                return ((PageCallback)lookupCallback).getResultIndex();
            }
            return -1;
        }

        public String getCurrentTitle() {
            return currentTitle;
        }

        /**
         * Null while a new page is pending; otherwise it is the URL of the current history entry,
         * which onArticleLoaded compares against to tell a reload from a new page.
         */
        String getPendingUrl() {
            if (pushOnLoad)
                return null;
            return history.getCurrentUrl();
        }

        /**
         * When the current page is in history, this saves its offset and steps back. If the
         * previous entry is the same document, ignoring the fragment, it only scrolls to the saved
         * offset. When a new page is still pending, the current entry is reloaded without stepping
         * back. Both reload paths set pushOnLoad to false so the arriving page is not pushed
         * again.
         */
        public void navigateBack() {
            if (!pushOnLoad) {
                saveScrollPosition();
                if (!history.hasPrevious())
                    return;
                String currentUrl = history.getCurrentUrl();
                history.goBack();
                if (isSameUrl(currentUrl, history.getCurrentUrl())) {
                    articleView.scrollToOffset(history.getCurrentPosition());
                    return;
                }
            } else if (history.size() == 0){
                return;
            }
            pushOnLoad = false;
            loadUrl(history.getCurrentUrl(), false, false);
        }

        /**
         * Compares only scheme, host and path, ignoring case; a part that is null in compare
         * matches anything. A null source never matches.
         */
        boolean sameTarget(AudioRequest source, AudioRequest compare) {
            if (source == null) {
                return false;
            }
            if (compare.getScheme() != null && !compare.getScheme().equalsIgnoreCase(source.getScheme()))
                return false;
            if (compare.getHost() != null && !compare.getHost().equalsIgnoreCase(source.getHost()))
                return false;
            if (compare.getPath() != null && !compare.getPath().equalsIgnoreCase(source.getPath()))
                return false;
            return true;
        }

        /**
         * b is resolved against a before the comparison, so a relative link such as "#anchor"
         * counts as the same target.
         */
        boolean isSameUrl(String a, String b) {
            AudioRequest sourceTarget = AudioRequest.parse(a);
            AudioRequest otherTarget = AudioRequest.resolve(sourceTarget, b);
            return sameTarget(sourceTarget, otherTarget);
        }

        public void load(String url) {
            loadArticle(url, false);
        }

        public void loadUrl(String url) {
            load(url);
        }

        /**
         * Returns without loading when there is no offline data, the URL is not cached and there
         * is no network. resetTextSize skips that check and is also passed on as restoreScroll;
         * the text-size reload paths use it that way. pushOnLoad is set so the result goes through
         * the push branch of onArticleLoaded.
         */
        public void loadArticle(String url, boolean resetTextSize) {
            if (!MainActivity.isOfflineAvailable(articleView.getContext()) && !WordLookup.isCachedUrl(getContext(), url) && !DeviceUtils.isNetworkAvailable(articleView.getContext()) && !resetTextSize)
                return;
            pushOnLoad = true;
            loadUrl(url, true, resetTextSize);
        }

        /**
         * An entry that already has a bitmap is left alone. A "?" key whose query parses with
         * method 2 gets one stub entry titled with the query. A download starts only if none is
         * running and the call is forced or the cache has room. Any other key is matched against
         * the fixed bundled names; a key that matches none of them leaves the cache unchanged.
         */
        void resolveImage(String url, boolean forceDownload) {
            if (imageCache.containsKey(url)) {
                CachedImage existingImage = imageCache.get(url);
                if (existingImage != null && existingImage.hasObject()) {
                    return;
                }
            }

            if (url.length() > 1 && url.charAt(0) == '?') {
                QueryParser query = new QueryParser();
                if (query.parse(url.substring(1)) && query.getMethod() == 2) {
                    ensureDefaultImage();

                    if (imageCache.get(url) == null) {
                        CachedImage image = new CachedImage(url.substring(1));
                        imageCache.put(url, image);
                    }

                    boolean startDownload = forceDownload | !imageCache.isFull();
                    if (!imageLoading && startDownload) {
                        imageLoading = true;
                        WordLookup lookup = WordLookup.getInstance(articleView.getContext());
                        lookup.enqueue(new ImageCallback(url));
                    }
                    return;
                }
            }

            if (url.equals("A"))
            {
                CachedImage image = loadImageResource(R.drawable.a);
                imageCache.put(url, image);
            }
            else if (url.equals("E"))
            {
                CachedImage image = loadImageResource(R.drawable.o);
                imageCache.put(url, image);
            }
            else if (url.equals("I"))
            {
                CachedImage image = loadImageResource(R.drawable.t);
                imageCache.put(url, image);
            }
            else if (url.equals("AUK"))
            {
                CachedImage image = loadImageResource(R.drawable.e);
                imageCache.put(url, image);
            }
            else if (url.equals("AUS"))
            {
                CachedImage image = loadImageResource(R.drawable.f);
                imageCache.put(url, image);
            }
            else if (url.equals("Play"))
            {
                CachedImage image = loadImageResource(R.drawable.l);
                imageCache.put(url, image);
            }
        }

        /**
         * The budget is width × height × 4 bytes × 2, about two full-screen 32-bit bitmaps; for
         * example, 1080 × 1920 gives 16,588,800 bytes.
         */
        private void initImageCache() {
            DisplayMetrics metrics = articleView.getResources().getDisplayMetrics();
            int avgScreenByteSize = metrics.heightPixels * metrics.widthPixels * 4 * 2;
            imageCache = new BoundedCache(avgScreenByteSize);
        }

        /**
         * Saves the current offset and drops the forward entries. It then writes "history-size"
         * and, per entry, "article-url"+i and "article-offset"+i, which are the keys the
         * constructor reads back.
         */
        public void saveHistory(Bundle bundle) {
            saveScrollPosition();
            history.truncateForward();
            bundle.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                bundle.putString("article-url" + i, history.getUrlAt(i));
                bundle.putInt("article-offset" + i, history.getPositionAt(i));
            }
        }

        /**
         * Stores the view's scroll position in the current history entry; it does nothing while
         * the history is empty.
         */
        void saveScrollPosition() {
            if (history.size() > 0 && articleView != null)
                history.setCurrentPosition(articleView.getDocView().getScrollPosition());
        }

        public void setPageContentListener(PageContentListener contentListener) {
            this.contentListener = contentListener;
        }

        public void setCurrentTitle(String title) {
            currentTitle = title;
        }

        /**
         * Hands the received audio stream and the caller's playback callback to AudioPlayer, and
         * shows an error dialog when play reports failure.
         */
        class AudioCallback extends ArticleCallback {

            private AudioPlaybackCallback callback;

            AudioCallback(String queryString, AudioPlaybackCallback callback) {
                super(queryString);
                this.callback = callback;
            }

            @Override
            protected Context getContext() {
                return ArticleLoader.this.getContext();
            }

            @Override
            public void onDataReceived(String url, int length, InputStream inputStream) {
                if (!AudioPlayer.play(getContext(), length, inputStream, callback)) {
                    String message = getContext().getString(R.string.m1);
                    DialogUtils.showErrorDialog(articleView.getContext(), message, null);
                }
            }
        }

		/**
		 * Holds one page request. resultIndex stays -1 until onArticleIndex reports an index, and
		 * pageTitle from onTitle is used in the no-result message.
		 */
		class PageCallback extends ArticleCallback {
            boolean restoreScroll;
            int resultIndex = -1;
            String pageTitle;

			public PageCallback(String queryString, boolean restoreScroll) {
				super(queryString);
                this.restoreScroll = restoreScroll;
			}

			@Override
			protected Context getContext() {
				return ArticleLoader.this.getContext();
			}

            @Override
            public void onArticleIndex(int articleIndex) {
                resultIndex = articleIndex;
            }

            /**
             * Chooses one format string when no title was reported and another when one was. The
             * string is split at its first "%s": the text before it, a styled child holding the
             * title, then the text after it (pos + 2 skips the "%s"). For example, "No %s here"
             * becomes "No ", the title, then " here". Without "%s" the whole string is used.
             */
            @Override
            public void onNoResult(String text) {
                if (articleView == null)
                    return;
                Document doc = createBaseDocument();
                String fmt;
                if (pageTitle == null) {
                    fmt = articleView.getResources().getString(R.string.U);
                }
                else {
                    fmt = articleView.getResources().getString(R.string.l2);
                }

                Document para1 = doc.addChild(1);
                int pos = fmt.indexOf("%s");
                if (pos >= 0) {
                    fmt.substring(0, pos);
                    para1.setText(fmt.substring(0, pos));
                    Document para2 = doc.addChild(3);
                    TextProperties props = new TextProperties();
                    props.textColor = 0;
                    props.styleFlags = 2;
                    props.presentFlags = 576;
                    para2.setProperties(props);
                    para2.addChild(1).setText(pageTitle);
                    doc.addChild(1).setText(fmt.substring(pos + 2));
                }
                else {
                    para1.setText(fmt);
                }
                applyDocument(doc, restoreScroll);
            }

            /**
             * A non-empty title updates dictionaryName (only with several dictionaries, the last
             * URL match winning) and currentTitle, so listeners and refreshArticle see the new
             * title. pendingUrl must not be null because equals is called on it.
             */
            @Override
			public void onArticleLoaded(String contentTitle, Document document, String pendingUrl) {
                if (contentTitle != null && contentTitle.length() > 0) {
                    WordLookup lookup = WordLookup.getInstance(getContext());
                    int dictCount = lookup.getDictionaries().length;
                    String current = null;
                    if (dictCount > 1) {
                        for (final DictionaryInfo dict : lookup.getDictionaries()) {
                            if (dict.getUrl().equals(lookup.getCurrentLanguage())) {
                                current = dict.getName();
                            }
                        }
                     }
                    dictionaryName = current;

                    currentTitle = contentTitle;
                }

                // A URL equal to the current history entry means a reload or back step: the
                // document is applied and the saved offset restored when it is above 0. Any other
                // URL is a new page: the title listener fires, the URL is pushed, and the view
                // jumps to the URL's fragment, trying the raw anchor first and then the decoded
                // one.
                if (pendingUrl.equals(getPendingUrl())) {
                    applyDocument(document, restoreScroll);
                    int offset = history.getCurrentPosition();
                    if (offset > 0) {
                        articleView.scrollToOffset(offset);
                    }
                }
                else {
                    pushOnLoad = false;
                    if (contentListener != null) {
                        contentListener.onTitleUpdated(contentTitle);
                    }
                    history.push(pendingUrl);
                    applyDocument(document, restoreScroll);
                    AudioRequest req = AudioRequest.parse(pendingUrl);
                    String referenceTag = req.getFragment();
                    if (referenceTag != null) {
                        int offset = articleView.getDocView().findAnchor(referenceTag);
                        if (offset < 0) {
                            try {
                                String utfStr = QueryParser.decode(referenceTag);
                                offset = articleView.getDocView().findAnchor(utfStr);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        if (offset > 0) {
                            System.out.println("Moving to fragment offset: " + offset);
                            articleView.scrollToOffset(offset);
                        }
                    }
                }
            }

            @Override
            public void onTitle(String contentTitle) {
                pageTitle = contentTitle;
            }

            /**
             * A missing-dictionary error is shown as a small document whose link node, attribute
             * 1, points at the current history URL. Any other error clears the view with a null
             * document. Both cases then reach the base onError.
             */
            @Override
            public void onError(Throwable e) {
                if (articleView != null && DictionaryReader.MissingException.class.isInstance(e)) {
                    Document doc = createBaseDocument();
                    doc.addChild(1);
                    Document para = doc.addChild(12);
                    para = para.addChild(7);
                    TextProperties props = new TextProperties();
                    props.tabFlags = 1;
                    props.textColor = 0xFF0000FF;
                    props.presentFlags = 8704;
                    para.setProperties(props);
                    para.setAttribute(1, getPendingUrl());
                    para.addChild(1);
                    applyDocument(doc, restoreScroll);
                }
                else {
                    applyDocument(null, false);
                }
                super.onError(e);
            }

            /**
             * Root node of kind 0 with 12 units of spacing on each side, shared by the no-result
             * and missing-dictionary documents.
             */
            Document createBaseDocument() {
                TextProperties props = new TextProperties();
                props.bottomSpacing = 12;
                props.topSpacing = 12;
                props.rightIndent = 12;
                props.tabPosition = 12;
                props.textColor = 0x00808080;
                props.presentFlags = 514;

                Document doc = Document.create(0);
                doc.setProperties(props);
                return doc;
            }

            public int getResultIndex() {
                return resultIndex;
            }
        }

		/**
		 * Decodes a downloaded image into the cache. On OutOfMemoryError it warns the user,
		 * empties the article view's children, requests garbage collection and returns without
		 * touching the cache.
		 */
		class ImageCallback extends ArticleCallback {

			ImageCallback(String queryString) {
				super(queryString);
			}

			@Override
			protected Context getContext() {
				return ArticleLoader.this.getContext();
			}

			@Override
			public void onDataReceived(String url, int length, InputStream inputStream) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                } catch (OutOfMemoryError ignored) {
                    if (bitmap != null)
                        bitmap.recycle();
                    Toast.makeText(articleView.getContext(), "Your app is low on virtual memory and might crash. Please restart app.", Toast.LENGTH_LONG).show();
                    clearViewTree(articleView);
                    System.gc();
                    return;
                }
                // The cache key is "?" plus the path of the response URL. After the update the
                // view is laid out again and the saved scroll offset restored, so the page does
                // not jump when image sizes change.
                String imageKey = "?" + AudioRequest.parse(url).getPath();
                imageCache.update(imageKey, bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight());
                int offset = articleView.getDocView().getScrollPosition();
                articleView.relayout();
                articleView.scrollToOffset(offset);
			}

			@Override
			public void onFinished() {
				imageLoading = false;
			}

            /**
             * Recursively detaches background drawable callbacks, drops ImageView bitmaps and
             * removes every child, so the view tree stops holding bitmap memory.
             */
            private void clearViewTree(View view) {
                if (view.getBackground() != null)
                    view.getBackground().setCallback(null);
                if (view instanceof ImageView) {
                    ((ImageView)view).setImageBitmap(null);
                }
                if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)view;
                    int i = 0;
                    for (i = 0; i < vg.getChildCount(); i++)
                        clearViewTree(vg.getChildAt(i));
                    vg.removeAllViews();
                }
            }
        }

        /**
         * Applies the link setting from WordLookup before the document is set; ArticleController
         * adds the fragment updates on top of this.
         */
        void applyDocument(Document document, boolean restoreScroll) {
            articleView.setLinksEnabled(!WordLookup.getInstance(articleView.getContext()).areLinksDisabled());
            articleView.setDocument(document);
        }
    }

    /**
     * Handles a lookup started by a tapped word. Instead of showing the result here, it asks
     * MainActivity to open it: by id when the counts show a single hit, otherwise by the URL it
     * was given. Each outcome hides the progress indicator.
     */
    private class LookupCallback extends ArticleCallback {

        /**
         * Holds the constructor's second argument; enqueueLookup passes the dictionary key, which
         * openWordById then receives.
         */
        private String word;

        private boolean byId = false;
        private String title;
        private int wordId;

        @Override
        protected Context getContext() {
            return ArticleFragment.this.getActivity();
        }

        @Override
        public void onArticleIndex(int articleIndex) {
            wordId = articleIndex;
        }

        @Override
        public void onResultCounts(long exact, long prefix) {
            // This sets only byId, not the wordId field. It is true when one count is 1 and the
            // other is 0, in either order.
            byId = exact == 1 && prefix == 0 || prefix == 1 && exact == 0;
        }

        /**
         * With no result, the returned string is still handed to MainActivity to open as a single
         * word.
         */
        @Override
        public void onNoResult(String string) {
            if (progressListener != null)
                progressListener.hideProgress();
            if (getActivity() instanceof MainActivity) {
                MainActivity host = (MainActivity) getActivity();
                host.openSingleWord(string);
            }
        }

        @Override
        public void onTitle(String contentTitle) {
            title = contentTitle;
        }

        @Override
        public void onArticleLoaded(String contentTitle, Document document, String pendingUrl) {
			// The base handling runs first, then progress is hidden before the host opens the
			// word, either by wordId when byId is set or by pendingUrl.
			super.onArticleLoaded(contentTitle, document, pendingUrl);
            if (progressListener != null)
                progressListener.hideProgress();
			if (getActivity() instanceof MainActivity) {
				MainActivity host = (MainActivity) getActivity();
                if (byId) {
                    host.openWordById(wordId, word);
                }
                else {
                    host.openSingleWord(pendingUrl);
                }
			}
		}

        /**
         * Only hides the progress indicator; no error message is shown.
         */
        @Override
        public void onError(Throwable e) {
            if (progressListener != null)
                progressListener.hideProgress();
        }

        private LookupCallback(String queryString, String hintWord) {
            super(queryString);

            word = hintWord;
        }
    }

    /**
     * The concrete loader: it adds the fragment-level effects of applying a document and decides
     * what a link or word tap does.
     */
    protected class ArticleController extends ArticleLoader {

        ArticleFragment fragment;

        public ArticleController(ArticleView articleView, ArticleFragment fragment, Bundle bundle) {
            super(articleView, bundle);
            this.fragment = fragment;
        }

        /**
         * Drops as many leading characters as dictKey has, without checking them, then returns the
         * text after "?txt=" up to "#" or the end. For example, "dictA?txt=cat#top" with "dictA"
         * gives "cat". It returns null when there is no "?txt=" or the URL is not longer than the
         * key.
         */
        private String extractTxt(String pendingUrl, String dictKey) {
            if (pendingUrl == null || dictKey == null || pendingUrl.length() <= dictKey.length()) {
                return null;
            }
            String rootPart = pendingUrl.substring(dictKey.length());
            int txtIndex = rootPart.indexOf("?txt=");
            if (txtIndex != -1) {
                txtIndex += "?txt=".length();
                int hashIndex = rootPart.indexOf("#", txtIndex);
                String result = rootPart.substring(txtIndex, hashIndex != -1 ? hashIndex : rootPart.length());
                return result;
            }
            return null;
        }

        /**
         * Parses everything after "?idx=" as an int: "dictA?idx=42" gives 42, while
         * "dictA?idx=42&x=1" fails to parse and gives -1, as does a URL with no "?idx=".
         */
        private int extractIdx(String pendingUrl, String dictKey) {
            if (pendingUrl == null || dictKey == null || pendingUrl.length() <= dictKey.length()) {
                return -1;
            }
            String rootPart = pendingUrl.substring(dictKey.length());
            int idxIndex = rootPart.indexOf("?idx=");
            if (idxIndex != -1) {
                idxIndex += "?idx=".length();
                String result = rootPart.substring(idxIndex);
                try {
                    int idx = Integer.parseInt(result);
                    return idx;
                }
                catch (NumberFormatException e) { }
            }
            return -1;
        }

        /**
         * The query is "?" plus the encoded text with method 2, prefixed by dictKey when there is
         * one, for example "d1?…". A LookupCallback carries it.
         */
        private void enqueueLookup(String linkUrl, String dictKey) {
            QueryBuilder builder = new QueryBuilder();
            builder.setText(linkUrl);
            builder.setMethod((byte) 2);
            String queryString = "?" + builder.toString();
            if (dictKey != null) {
                queryString = dictKey + queryString;
            }
            LookupCallback callback = new LookupCallback(queryString, dictKey);
            WordLookup.getInstance(articleView.getContext()).enqueue(callback);
        }

        /**
         * A height of 0, read before anything changes, means the view had not been laid out yet.
         * The rest runs only while attached: it rebuilds the menu, sets the sound URL from the
         * data link, and inside a ScrollView scrolls to the top and sizes the view to the document
         * height. When the view had no height, the current history URL is reloaded with
         * resetTextSize true.
         */
        @Override
        void applyDocument(Document document, boolean restoreScroll) {
            super.applyDocument(document, restoreScroll);
            boolean redrawText = articleView.getHeight() == 0;

            if (ArticleFragment.this.actionMode != null) {
                ArticleFragment.this.actionMode.invalidate();
            }

			if (ArticleFragment.this.getActivity() != null) {
				ArticleFragment.this.getActivity().invalidateOptionsMenu();
                fragment.setSoundUrl(findDataUrl(document));
                fragment.onUrlChanged(getCurrentTitle());
                if (articleView.getParent().getParent() instanceof ScrollView) {
                    ((ScrollView) articleView.getParent().getParent()).scrollTo(0, 0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, articleView.getDocumentHeightInPixels());
                    articleView.setLayoutParams(lp);
                    articleView.invalidate();
                    if (redrawText) {
                        String pendingUrl = getPendingUrl();
                        if (pendingUrl != null) {
                            loadArticle(pendingUrl, true);
                        }
                    }

                }
            }
        }

        /**
         * Offline with no offline data shows a popup instead, one kind for audio links and another
         * for the rest. Otherwise the link is resolved against the current page. A non-"msdict"
         * scheme opens an external viewer. Links to the same document become anchor jumps. Action
         * and audio URLs replace the current request, audio only after a premium check. Any other
         * link is sent to MainActivity to open as a word.
         */
        @Override
        public void onLinkClicked(String url, String lang, AudioPlaybackCallback playbackCallback) {
            if (playbackCallback != null) {
                playbackCallback.onStart();
            }

            if (!DeviceUtils.isNetworkAvailable(ArticleFragment.this.getActivity()) && !MainActivity.isOfflineAvailable(ArticleFragment.this.getActivity())
                    && ArticleFragment.this.getActivity() instanceof MainActivity) {
                MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                if (DictUrl.isAudio(url)) {
                    final String source = "Article_Audio";
                    host.performAction(PopupAds.getFallbackPopup(ArticleFragment.this.getActivity()), source);
                    return;
                }
                final PopupAds.PopupType popup = PopupAds.getNoInternetPopup(ArticleFragment.this.getActivity(), false);
                host.performAction(popup, null);
                return;
            }

            PromoAnalytics.logEvent(ArticleFragment.this.getActivity(), "Article_Open_Word");
            if (ArticleFragment.this.actionMode != null) {
                ArticleFragment.this.actionMode.finish();
            }
            articleView.cancelLoading();
            AudioRequest prevSpec = null;
            saveScrollPosition();
            if (getPendingUrl() != null)
                prevSpec = AudioRequest.parse(getPendingUrl());
            AudioRequest currSpec = AudioRequest.resolve(prevSpec, url);
            if (currSpec.getScheme() != null && !currSpec.getScheme().equalsIgnoreCase("msdict")) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currSpec.toString()));
                ArticleFragment.this.startActivity(newIntent);
                if (progressListener != null) {
                    progressListener.hideProgress();
                }
            }
            else {
                // A link to the same document is rewritten to its "#fragment", or to "#" when it
                // has none. For example, a link to the current page plus "#sense2" becomes
                // "#sense2", which then takes the anchor path below.
                if (sameTarget(prevSpec, currSpec)) {
                    if (currSpec.getFragment() != null) {
                        url = url.substring(url.indexOf('#'), url.length());
                    } else {
                        url = "#";
                    }
                }

                WordLookup lookup = WordLookup.getInstance(ArticleFragment.this.getActivity());
                if (url.startsWith("#")) {
                    if (playbackCallback != null) {
                        playbackCallback.onStart();
                    }
                    String referenceTag = url.substring(1);
                    int offset = articleView.getDocView().findAnchor(referenceTag);
                    if (offset < 0) {
                        try {
                            String utfStr = QueryParser.decode(referenceTag);
                            offset = articleView.getDocView().findAnchor(utfStr);
                        } catch (Exception ignore) {
                        }
                    }

                    // Only a jump that actually moved the view, with a current history entry
                    // present, is pushed, so back undoes the jump.
                    if (offset >= 0) {
                        int oldPos = articleView.getCurrentOffset();
                        articleView.scrollToOffset(offset);
                        if (articleView.getCurrentOffset() != oldPos) {
                            if (getPendingUrl() != null)
                                history.push(currSpec.toString());
                        }
                    }
                } else if (DictUrl.isAction(url)) {
                    // Replaces the current request with a plain callback for the action URL; the
                    // base callback handles its results.
                    lookup.removeFromQueue(lookupCallback);
                    lookupCallback = new ArticleCallback(currSpec.toString()) {
                        @Override
                        protected Context getContext() {
                            return ArticleController.this.getContext();
                        }
                    };
                    lookup.enqueue(lookupCallback);
                } else if (DictUrl.isAudio(url)) {
                    PromoAnalytics.logEventWithItem(ArticleFragment.this.getActivity(), "Article_Audio", "From_Article");
                    if (lookup.needsLocalInstall() && !MSDictApp.isPremium(ArticleFragment.this.getActivity())) {
                        if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                            MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                            host.showGoPremium("Article_Audio");
                        }
                        return;
                    }
                    lookup.removeFromQueue(lookupCallback);
                    lookupCallback = new AudioCallback(currSpec.toString(), playbackCallback);
                    lookup.enqueue(lookupCallback);
                } else {
                    if (progressListener != null) {
                        progressListener.showProgress();
                    }
                    String linkUrl = currSpec.toString();
                    String dictKey = null;
                    // A link language picks the dictionary via findDict; if none matches, dictKey
                    // stays null. A dictionary the user cannot access shows the premium offer and
                    // stops. Without a language the current dictionary is used.
                    if (lang != null && !lang.isEmpty()) {
                        DictionaryInfo dict = lookup.findDict(null, lang);
                        if (dict != null) {
                            dictKey = dict.getUrl();
                            if (!lookup.isDictAccessible(ArticleFragment.this.getActivity(), dict)) {
                                if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                                    MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                                    host.showGoPremium("Article_Popup");
                                }
                                return;
                            }
                        }
                    } else
                        dictKey = WordLookup.getInstance(ArticleFragment.this.getActivity()).getCurrentLanguage();
                    if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                        MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                        DictUrl dictUrl = DictUrl.parse(currSpec.getPath());
                        // MainActivity receives the word in one of three ways: by "?idx=" index,
                        // with a hint for DictUrl type 1, or at a position given by the "?txt="
                        // text plus the dictKey-prefixed query part.
                        int idx = extractIdx(linkUrl, dictKey);
                        if (idx != -1) {
                            host.openWordWithDownload(idx, dictKey);
                        } else {
                            if (dictUrl != null && dictUrl.getType() == 1) {
                                host.openWordWithHint(null, dictKey, linkUrl, progressListener);
                            } else {
                                String hint = extractTxt(linkUrl, dictKey);
                                String query = WordLookup.getQueryPart(linkUrl);
                                query = dictKey + query;
                                host.openWordAtPosition(hint, dictKey, query, progressListener, false);
                            }
                        }
                        return;
                    }
                    // Reached only when the host is not MainActivity: the link is loaded as a new
                    // page in this view.
                    super.load(linkUrl);
                }
            }
        }

        /**
         * Same offline gate as links but with the word variant of the popup, then analytics,
         * progress and action-mode teardown. The dictionary is chosen the same way as for links,
         * with the same premium stop, and a non-null word is then queued through enqueueLookup.
         */
        @Override
        public void onWordClicked(final String word, String lang) {
            if (!DeviceUtils.isNetworkAvailable(ArticleFragment.this.getActivity()) && !MainActivity.isOfflineAvailable(ArticleFragment.this.getActivity())
                    && ArticleFragment.this.getActivity() instanceof MainActivity) {
                MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                final PopupAds.PopupType popup = PopupAds.getNoInternetPopup(ArticleFragment.this.getActivity(), true);
                host.performAction(popup, null);
                return;
            }

            PromoAnalytics.logEvent(ArticleFragment.this.getActivity(), "Article_Open_Word");

            if (progressListener != null) {
                progressListener.showProgress();
            }
            if (ArticleFragment.this.actionMode != null) {
                ArticleFragment.this.actionMode.finish();
            }

            String dictKey = null;
            if (lang != null && !lang.equals("")) {
                WordLookup lookup = WordLookup.getInstance(articleView.getContext());
                DictionaryInfo dict = lookup.findDict(null, lang);
                if (dict != null) {
                    dictKey = dict.getUrl();
                    if (!lookup.isDictAccessible(ArticleFragment.this.getActivity(), dict)) {
                        if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                            MainActivity host = (MainActivity) ArticleFragment.this.getActivity();
                            host.showGoPremium("Article_Popup");
                        }
                        return;
                    }
                }
            }
            else {
                dictKey = WordLookup.getInstance(ArticleFragment.this.getActivity()).getCurrentLanguage();
            }
            if (word != null) {
                enqueueLookup(word, dictKey);
            }
        }
    }

    public void refreshArticle() {
        // Without a URL or title the save is postponed. onTitleUpdated retries it while
        // needsRefresh is set.
        if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(getTitle())) {
            // The deferred save counts on the title listener set in onCreateView calling this
            // again once the title is known.
            needsRefresh = true;
            return;
        }
        // With a dictionary name, the entry title reads for example "cat (EN-FR)"; the list is
        // saved at once, then needsRefresh is cleared.
        RecentDocuments recentDocs = RecentDocuments.getInstance(articleView.getContext());
        if (articleController != null && articleController.dictionaryName != null) {
            recentDocs.add(currentUrl, getTitle() + " (" + articleController.dictionaryName + ")");
        }
        else {
            recentDocs.add(currentUrl, getTitle());
        }
        recentDocs.save(articleView.getContext());
        needsRefresh = false;
    }

    /**
     * The page became the one shown: it goes into the recent words.
     */
    public void onPageShown() {
        refreshArticle();
    }

    /**
     * False before onCreateView and after onDestroyView, since the controller only exists between
     * them.
     */
    public boolean canHandleBack() {
        if (articleController == null) {
            return false;
        }
        return articleController.canNavigateBack();
    }

    /**
     * Gates the bookmark and share menu items in onPrepareOptionsMenu and the bookmark actions.
     */
    public boolean hasTitle() {
        return articleController != null && !TextUtils.isEmpty(articleController.getCurrentTitle());
    }

    public boolean hasContent() {
        return hasTitle();
    }

    public boolean canBookmark() {
        return hasTitle();
    }

    protected void setItemTitleColor(MenuItem item, int color) {
        // The color span covers the whole title, from 0 to its length.
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);
    }

    public String getAudioInfo() {
        return soundUrl;
	}

    public String getTitle() {
        if (articleController != null)
            return articleController.getCurrentTitle();
        return "";
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void handleBack() {
        if (articleController != null) {
            articleController.navigateBack();
        }
    }

    /**
     * When variantUrl yields a URL, either that form or the current URL counts as bookmarked;
     * otherwise only the current URL is looked up.
     */
    public boolean isBookmarked() {
        if (articleController != null && currentUrl != null) {
            TreeNode root = DictionaryManager.getRootNode(getActivity());
            String variant = variantUrl(currentUrl);
            String canonical;
            if (variant == null) {
                variant = currentUrl;
                canonical = null;
            } else {
                canonical = currentUrl;
            }
            TreeNode variantBookmark = root.findNodeByUrl(variant);
            TreeNode canonicalBookmark = null;
            if (canonical != null)
                canonicalBookmark = root.findNodeByUrl(canonical);
            return variantBookmark != null || canonicalBookmark != null;
        }
        return false;
    }

	/**
	 * Before the view exists the URL is kept in the arguments, which onCreate reads when there is
	 * no saved state; afterwards it loads at once.
	 */
	public void loadArticle(String url) {
		if (articleController == null) {
			if (getArguments() == null)
				setArguments(new Bundle());
			getArguments().putString("article-url", url);
		}
		else {
			articleController.load(url);
		}
    }

	public void setSwipeLockListener(PageUpdateListener listener) {
		this.pageUpdateListener = listener;
	}

	public void setLoadingListener(PageLoadListener pageLoadListener) {
		this.pageLoadListener = pageLoadListener;
	}

	public void setTitleListener(PageLoader.PageContentListener listener) {
		this.pageContentListener = listener;
	}

	/**
	 * Forwarded to the view right away if it exists; otherwise onCreateView passes it on.
	 */
	public void setTextSizeListener(TextSizeRequestListener progressListener) {
		this.progressListener = progressListener;
		if (this.articleView != null)
			this.articleView.setProgressListener(progressListener);
	}

	public void setAudioListener(PageStateListener pageStateListener) {
		this.pageStateListener = pageStateListener;
	}

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
        if (pageStateListener != null)
            pageStateListener.updateAudioButton(soundUrl);
	}

    /**
     * The message text is the title, fixed strings, the publisher URL, a blank line and the
     * article text; the title is also the subject when it is not null.
     */
    void share() {
        if (articleView != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = this.getTitle();

            String subject = "";
            if (title != null) {
                subject = title;
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            String publisherUrl = FeatureFlags.getPublisherUrl(getActivity());
            String bodyText = getString(R.string.M1) + getString(R.string.a) +
                    getString(R.string.N1) + publisherUrl + " \n\n" +
                    articleView.getText();
            intent.putExtra(Intent.EXTRA_TEXT, subject + bodyText);
            startActivity(Intent.createChooser(intent, getString(R.string.P1)));
        }
    }

    /**
     * Routing the sound URL through onLinkClicked applies the same offline popups and premium
     * check as a tapped audio link; the analytics event is logged even when there is no sound URL.
     */
    public void playAudio(AudioPlaybackCallback callback) {
        // start audio
        if (soundUrl != null)
            articleController.onLinkClicked(soundUrl, articleView.getSelectedLanguage(), callback);
        PromoAnalytics.logEventWithItem(ArticleFragment.this.getActivity(), "Article_Audio", "From_Toolbar");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Saved state takes priority over the arguments, and sound-url is restored only from saved
        // state.
        if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
            currentUrl = savedInstanceState.getString("article-url");
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
        } else if (getArguments() != null) {
            if (getArguments().containsKey("article-url")) {
                currentUrl = getArguments().getString("article-url");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.d, menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView;

		// An alternative layout is used when ExperimentConfig is enabled and a local dictionary
		// directory exists.
		if (ExperimentConfig.isEnabled(getActivity()) && WordLookup.getInstance(getActivity()).getLocalDir() != null) {
			contentView =  inflater.inflate(R.layout.e, container, false);
		}
		else {
			contentView =  inflater.inflate(R.layout.h, container, false);
		}

		articleView = (ArticleView)contentView.findViewById(R.id.h);
		articleView.setProgressListener(progressListener);

		// The controller may already restore history and load its current entry from
		// savedInstanceState; a later load of currentUrl then takes its place in the queue,
		// because loadUrl removes the earlier callback.
		articleController = new ArticleController(articleView, this, savedInstanceState);
		articleController.setPageContentListener(new PageLoader.PageContentListener() {
			@Override
			public void onTitleUpdated(String contentTitle) {
                // Title updates arriving after the fragment was detached are dropped; otherwise a
                // deferred recent-document save is retried before the outside listener is told.
                if (!isAdded()) {
                    return;
                }
				if (needsRefresh) {
					refreshArticle();
				}
				if (pageContentListener != null) {
					pageContentListener.onTitleUpdated(contentTitle);
				}
			}
		});
		articleView.setZoomEnabled(true);
		
        String value = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TextSize", "normal");
		articleView.setTextSize(value);

        bindTouchHandlers();
        setSoundUrl(soundUrl);

		// Restores a page shown before the view was rebuilt, either by URL or from a stored
		// document and title.
		if (currentUrl != null) {
			articleController.load(currentUrl);
		}
        else if (document != null) {
            articleController.setCurrentTitle(pendingTitle);
            articleController.applyDocument(document, false);
        }
		return contentView;
	}

	@Override
	public void onDestroyView() {
        // The views are recycled and loading cancelled before the references are dropped;
        // afterwards the methods that check articleController behave as if nothing is loaded.
        recycleViews(articleView);
		articleView.cancelLoading();
		articleView = null;
		articleController = null;
		if (actionMode != null) {
			actionMode.finish();
		}

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This item is checked outside the else chain, so its handling does not stop the checks
		// that follow; the handler assumes the host is MainActivity.
		if (item.getItemId() == R.id.P1) {
            MainActivity activity = (MainActivity)getActivity();
            activity.showSearchAndFocus(true);
        }
        if (item.getItemId() == R.id.Q1) {
			share();
        }
		else if (item.getItemId() == R.id.L1) {
			toggleBookmark();
        }
        else if (item.getItemId() == R.id.M1) {
            if (pageLoadListener != null) {
                pageLoadListener.showTextSizeMenu();
            }
        }

		// Every item is also passed to the base implementation, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem bookmarkItem = menu.findItem(R.id.L1);
        final MenuItem sizeItem = menu.findItem(R.id.M1);

        // The share item is removed while "circle_share" is set, which is the default. Without a
        // title both the bookmark and share items are removed, and the text-size icon follows the
        // static ArticleFragment2.sizePopupShown flag.
        boolean circleShareEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("circle_share", true);
        if (circleShareEnabled) {
            menu.removeItem(R.id.Q1);
        }

        if (hasTitle()) {
            if (isBookmarked()) {
                bookmarkItem.setIcon(ThemeDrawables.getBookmarkedIcon(getActivity()));
            }
            else {
                bookmarkItem.setIcon(ThemeDrawables.getBookmarkIcon(getActivity()));
            }
        }
        else {
            menu.removeItem(R.id.L1);
            menu.removeItem(R.id.Q1);
        }

        if (ArticleFragment2.sizePopupShown) {
            sizeItem.setIcon(ThemeDrawables.getTextSizeActiveIcon(getActivity()));
        }
        else {
            sizeItem.setIcon(ThemeDrawables.getTextSizeIcon(getActivity()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar position is stored as a string, so progress 3 becomes "3". commit writes
        // synchronously, and while prefListener is registered it applies the size a second time.
        String sizeString = ((Integer) progress).toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TextSize", sizeString);
        editor.commit();

        articleView.setTextSize(sizeString);
        articleView.invalidate();
        // Inside a ScrollView the view is given the document's height and laid out again, and the
        // current history URL is reloaded with resetTextSize true.
        if (articleView.getParent().getParent() instanceof ScrollView) {
            articleView.setMinimumHeight(articleView.getDocumentLength());
            articleView.relayout();
            String pendingUrl = articleController.getPendingUrl();
            if (pendingUrl != null) {
                articleController.loadArticle(pendingUrl, true);
            }
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// History goes into the same Bundle the loader's constructor reads; "article-url" and
		// "sound-url" are read by onCreate.
		if (articleController != null) {
			articleController.saveHistory(outState);
		}
		outState.putString("article-url", currentUrl);
        outState.putString("sound-url", soundUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Relies on articleView from onCreateView; both registrations are undone in onStop.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPref.registerOnSharedPreferenceChangeListener(prefListener);

		String value = sharedPref.getString("TextSize", "normal");
		articleView.setTextSize(value);

		SharedPreferences bookmarkPrefs = MSDictApp.getBookmarksPreferences(getActivity());
		bookmarkPrefs.registerOnSharedPreferenceChangeListener(settingsListener);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStop() {
		super.onStop();

        PreferenceManager.getDefaultSharedPreferences(getActivity())
    			.unregisterOnSharedPreferenceChangeListener(prefListener);
		
		SharedPreferences bookmarkPrefs = MSDictApp.getBookmarksPreferences(getActivity());
		bookmarkPrefs.unregisterOnSharedPreferenceChangeListener(settingsListener);		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

    /**
     * The click listener consumes clicks. The touch listener hides the soft keyboard for the
     * focused view and returns false, so the view still receives the touch.
     */
    private void bindTouchHandlers() {
        if (articleView != null) {
            articleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // clicks are consumed without any action
				}
            });

            articleView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
    }

    private void onUrlChanged(String contentTitle) {

    }

    /**
     * Toggles the bookmark of the URL the fragment was opened with.
     */
    public boolean toggleBookmark() {
        return toggleBookmarkFor(currentUrl);
    }
	
	/**
	 * An existing bookmark is removed and the tree saved, returning false. Otherwise, when a title
	 * exists, the bookmark is added under the title plus the dictionary name and true is returned.
	 * Without a title nothing changes and false is returned.
	 */
	protected boolean toggleBookmarkFor(String url) {
        TreeNode root = DictionaryManager.getRootNode(getActivity());
        TreeNode child = root.findNodeByUrl(url);
        if (child != null) {
            child.removeFromParent();
            DictionaryManager.saveTree(getActivity());
        } else {
            String name = articleController.currentTitle;

            if (name != null) {
                if (articleController.dictionaryName != null) {
                    name = articleController.getCurrentTitle() + " (" + articleController.dictionaryName + ")";
                } else {
                    name = articleController.getCurrentTitle();
                }

                // When DictionaryManager has a subfolder, the dialog handles the bookmark.
                // Otherwise it is added directly under the root.
                if (DictionaryManager.hasSubfolder(getActivity())) {
					BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(name, url);
					dialog.show(getFragmentManager(), null);
                } else {
                    root.addChild(name, url);
                    DictionaryManager.saveTree(getActivity());
                }

                return true;
            }
        }
        return false;
    }

    /**
     * The same teardown as clearViewTree, applied to the article view in onDestroyView: background
     * callbacks are detached, ImageView bitmaps cleared, and children removed recursively.
     */
    private void recycleViews(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }
        if (view instanceof ViewGroup) {
            int i = 0;
            for (i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
