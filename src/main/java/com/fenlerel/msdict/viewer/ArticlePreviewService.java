/*
 * Renders dictionary articles into RemoteViews for three kinds of client: the FeaturedWordsWidget
 * (word of the day or a random word), a caller that starts the service with ACTION_SEARCH and a
 * result PendingIntent, and a bound client that talks over a Messenger. Most requests become an
 * ArticleCallback subclass enqueued on the WordLookup singleton. Its callbacks build a layout in
 * which either the text view v3 or the image view K0 is visible, and deliver it by PendingIntent
 * fill-in, by Messenger reply or by AppWidgetManager update. The previewWidth and previewHeight
 * fields start in dp and are converted to pixels in onCreate, and each task copies them when it is
 * constructed.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.lookup.ArticleCallback;
import app.lookup.WordLookup;
import app.peldania.WotdDispatcher;
import app.peldania.WotdEntry;
import app.peldania.WotdListener;
import app.url.QueryBuilder;
import app.util.DeviceUtils;
import app.util.PendingIntentFlags;
import rtf.Document;
import rtf.LineBoxLayout.LineInfo;
import rtf.Rect2;
import rtf.TextLayout;
import com.fenlerel.msdict.viewer.views.CanvasTextRenderer;

public class ArticlePreviewService extends Service {

	/**
	 * Serves ACTION_SEARCH starts. The result goes back through the caller's PendingIntent, with
	 * the RemoteViews under resultKey plus the caller's extras. The size fields copy the outer
	 * pixel values when the object is built, which is after onCreate.
	 */
	class PendingResultPreview extends ArticleCallback {
		public final String resultKey;
		final PendingIntent pendingIntent;
		final Bundle extras;
		final int startId;
		int previewWidth = ArticlePreviewService.this.previewWidth;
		int previewHeight = ArticlePreviewService.this.previewHeight;
		int textColor;
		String query;
		boolean done = false;

		PendingResultPreview(int startId, PendingIntent pendingIntent,
				String resultKey, Bundle extras, String lookupKey, int textColor) {
			super(lookupKey);
			this.startId = startId;
			this.pendingIntent = pendingIntent;
			this.resultKey = resultKey;
			this.extras = extras;
			this.textColor = textColor;
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}

		@Override
		public void onNotFound(String lookupKey) {
			// The not-found message quotes the query that onWordResolved stored earlier in the
			// same lookup.
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.VISIBLE);
			views.setViewVisibility(R.id.K0, View.GONE);
			views.setTextColor(R.id.v3, textColor);
			String msg = getResources().getString(R.string.l2, "\"" + query + "\"");
			views.setTextViewText(R.id.v3, msg);
			sendViews(views);
		}

		/**
		 * stopSelf(startId) stops the service only if this is the most recent start, so later
		 * pending requests keep it alive.
		 */
		@Override
		public void onFinished() {
			super.onFinished();
			stopSelf(startId);
		}

		@Override
		public void onArticleLoaded(String lookupKey, Document article, String viewUrl) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.GONE);
			views.setViewVisibility(R.id.K0, View.VISIBLE);
			// The caller's single color replaces any colors in the article.
			ColoredPreviewCanvas cnv = new ColoredPreviewCanvas(ArticlePreviewService.this, textColor);
			Bitmap icon = renderBitmap(cnv, article, previewWidth, previewHeight);
			views.setImageViewBitmap(R.id.K0, icon);
			// Tapping the preview root opens the article at viewUrl.
			views.setOnClickPendingIntent(R.id.i, createViewPendingIntent(viewUrl));
			sendViews(views);
		}

		@Override
		public void onWordResolved(String query) {
			this.query = query;
		}

		@Override
		public void onError(Throwable error) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.VISIBLE);
			views.setViewVisibility(R.id.K0, View.GONE);
			views.setTextColor(R.id.v3, textColor);
			views
					.setTextViewText(R.id.v3, getResources().getString(
							R.string.E0));

			sendViews(views);
		}

		/**
		 * putExtra runs after putExtras, so the RemoteViews overwrites any caller extra that uses
		 * the same key. If the PendingIntent was cancelled, the error is only logged and the
		 * result is dropped.
		 */
		void sendViews(RemoteViews views) {
			try {
				Intent fillin = new Intent();
				if (extras != null)
					fillin.putExtras(extras);
				fillin.putExtra(resultKey, views);
				pendingIntent.send(ArticlePreviewService.this, 0, fillin);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fixes text and stroke to one color and the fill to transparent in the constructor. It then
	 * turns resetColors and the three color setters into no-ops, so colors set while drawing the
	 * document can't change that.
	 */
	static class ColoredPreviewCanvas extends CanvasTextRenderer{

		public ColoredPreviewCanvas(Context context, int textColor) {
			super(context);
			this.textColor = textColor;
			this.strokeColor = textColor;
			this.fillColor = Color.TRANSPARENT;
		}

		@Override
		public void resetColors() {
			// don't do anything
		}

		@Override
		public void setTextColor(long color) {
			// don't do anything
		}

		@Override
		public void setFillColor(long color) {
			// don't do anything
		}

		@Override
		public void setStrokeColor(long color) {
			// don't do anything
		}

	}

	/**
	 * Serves bound clients. handleRequest sets the size and color through the setters before it
	 * enqueues the task, and magenta is used when no color was sent.
	 */
	class MessengerPreviewTask extends ArticleCallback {
		Messenger replyMessenger;
		int previewWidth = ArticlePreviewService.this.previewWidth;
		int previewHeight = ArticlePreviewService.this.previewHeight;
		int textColor = Color.MAGENTA;
		String query;

		MessengerPreviewTask(Messenger replyMessenger, String lookupKey) {
			super(lookupKey);
			this.replyMessenger = replyMessenger;
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}

		@Override
		public void onNotFound(String lookupKey) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.VISIBLE);
			views.setViewVisibility(R.id.K0, View.GONE);
			views.setTextColor(R.id.v3, textColor);
			String msg = getResources().getString(R.string.l2, "\"" + query + "\"");
			views.setTextViewText(R.id.v3, msg);
			sendReply(views);
		}

		@Override
		public void onArticleLoaded(String lookupKey, Document article, String viewUrl) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.GONE);
			views.setViewVisibility(R.id.K0, View.VISIBLE);
			ColoredPreviewCanvas cnv = new ColoredPreviewCanvas(ArticlePreviewService.this, textColor);
			Bitmap icon = renderBitmap(cnv, article, previewWidth, previewHeight);
			views.setImageViewBitmap(R.id.K0, icon);
			views.setOnClickPendingIntent(R.id.i, createViewPendingIntent(viewUrl));
			sendReply(views);
		}

		@Override
		public void onWordResolved(String query) {
			this.query = query;
		}

		@Override
		public void onError(Throwable error) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.i);
			views.setViewVisibility(R.id.v3, View.VISIBLE);
			views.setViewVisibility(R.id.K0, View.GONE);
			views.setTextColor(R.id.v3, textColor);
			views
					.setTextViewText(R.id.v3, getResources().getString(
							R.string.E0));
			sendReply(views);
		}

		void sendReply(RemoteViews views) {
			// The reply Bundle carries only the RemoteViews, under a fixed key that clients must
			// read as spelled.
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			data
					.putParcelable(
							"com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS",
							views);
			msg.setData(data);
			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Calls stopSelf() with no id after each reply, unlike the started tasks, which stop
			// by startId.
			stopSelf();
		}

		public void setPreviewHeight(int previewHeight) {
			this.previewHeight = previewHeight;
		}

		public void setPreviewWidth(int previewWidth) {
			this.previewWidth = previewWidth;
		}

		public void setTextColor(int textColor) {
			this.textColor = textColor;
		}
	}

	/**
	 * Updates the FeaturedWordsWidget. It draws with a plain CanvasTextRenderer, so the article
	 * keeps its own colors, at the service's default pixel size.
	 */
	class WidgetUpdateTask extends ArticleCallback {
		final int startId;

		WidgetUpdateTask(int startId, String lookupKey) {
			super(lookupKey);
			this.startId = startId;
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}

		@Override
		public void onStarted() {
			super.onStarted();
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.d);
			views.setViewVisibility(R.id.v3, View.VISIBLE);
			views.setViewVisibility(R.id.K0, View.GONE);
			views.setTextViewText(R.id.v3, getResources().getString(
					R.string.D0));
			updateWidget(views, null);
		}

		@Override
		public void onFinished() {
			super.onFinished();
			stopSelf(startId);
		}

		@Override
		public void onArticleLoaded(String lookupKey, Document article, String viewUrl) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.d);
			CanvasTextRenderer cnv = new CanvasTextRenderer(ArticlePreviewService.this);
			Bitmap icon = renderBitmap(cnv, article, previewWidth, previewHeight);
			views.setViewVisibility(R.id.v3, View.GONE);
			views.setViewVisibility(R.id.K0, View.VISIBLE);
			views.setImageViewBitmap(R.id.K0, icon);
			updateWidget(views, viewUrl);
		}

		/**
		 * Any lookup error falls back to the offline or no-word message.
		 */
		@Override
		public void onError(Throwable error) {
			showNoWordWidget();
		}

	}

	/**
	 * Sizes in dp until onCreate converts them: at a density of 2.0, 320x120 becomes 640x240
	 * pixels.
	 */
	int previewWidth = 320;
	int previewHeight = 120;
	/**
	 * Created on the first bind and cleared in onDestroy.
	 */
	Messenger messenger;

	/**
	 * Every URL delivered is handed to a WidgetUpdateTask, whose onFinished stops this startId.
	 */
	private void loadRandomWord(final int startId) {
		WotdListener wotdListener = new WotdListener() {

			@Override
			public void onUrlReady(String url) {
				WidgetUpdateTask task = new WidgetUpdateTask(startId, url);
				WordLookup.getInstance(ArticlePreviewService.this).enqueue(task);
			}

			@Override
			public void onWordChosen(WotdEntry entry) {
				// do nothing
			}
		};
		WotdDispatcher.showWotdRandomized(wotdListener, this, false);
	}

	private void loadWordOfTheDay(final int startId) {
		WotdListener wotdListener = new WotdListener() {

			@Override
			public void onUrlReady(String url) {
				// A null or empty URL means no word is available. No task is enqueued, so this
				// branch must stop the start request itself.
				if (TextUtils.isEmpty(url)) {
					showNoWordWidget();
					stopSelf(startId);
				} else {
					WidgetUpdateTask task = new WidgetUpdateTask(startId, url);
					WordLookup.getInstance(ArticlePreviewService.this).enqueue(task);
				}
			}

			@Override
			public void onWordChosen(WotdEntry entry) {
				// do nothing
			}
		};
		WotdDispatcher.showWotd(wotdListener, this);
	}

	/**
	 * Chooses E0 when the device is offline or no dictionary is downloaded, and d1 otherwise, then
	 * pushes the layout with no article link.
	 */
	private void showNoWordWidget() {
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.d);
		views.setViewVisibility(R.id.v3, View.VISIBLE);
		views.setViewVisibility(R.id.K0, View.GONE);
		if (DeviceUtils.isOffline(this) || MainActivity.hasNoDownloadedDictionary(this)) {
			views.setTextViewText(R.id.v3, getResources()
					.getString(R.string.E0));
		} else
			views.setTextViewText(R.id.v3, getResources()
					.getString(R.string.d1));
		updateWidget(views, null);
	}

	/**
	 * Lays the document out at the full width in an ARGB_4444 bitmap. When the layout is taller
	 * than the bitmap, the drawing rect is shortened. For example, with a height of 240 and a last
	 * line that starts at 200 and is 30 high, the rect becomes 230 tall.
	 */
	Bitmap renderBitmap(CanvasTextRenderer cnv, Document article, int width, int height) {
		Bitmap icon = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Rect2 rect = new Rect2(0, 0, width, height);
		TextLayout layout = new TextLayout(cnv, rect, null, false);
		layout.setWidth(width);
		layout.setDocument(article);
		// cut height to last line
		if (layout.getHeight() > height) {
			// When the text overflows the bitmap, the drawing rect ends at the bottom of the last
			// line that fits.
			int lastLine = layout.getLastLine();
			LineInfo lineInfo = layout.getLine(lastLine);
			rect.setSize(rect.width(), layout.getLineTop(lastLine) + lineInfo.height);
		}

		// The renderer is bound to the bitmap's canvas only here, after the layout above has been
		// measured.
		Canvas canvas = new Canvas(icon);
		cnv.setCanvas(canvas);
		layout.draw(rect);
		return icon;
	}

	/**
	 * Opens EulaActivity with ACTION_VIEW, using the parsed URL as data or no data when viewUrl is
	 * null. NEW_TASK is needed because the activity is started from outside any activity, and
	 * CLEAR_TOP reuses an instance already on the task.
	 */
	PendingIntent createViewPendingIntent(String viewUrl) {
		Intent viewIntent = null;
		if (viewUrl != null)
			viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl),
					getApplicationContext(), EulaActivity.class);
		else
			viewIntent = new Intent(Intent.ACTION_VIEW, null,
					getApplicationContext(), EulaActivity.class);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(getApplicationContext(), 0,
				viewIntent, PendingIntentFlags.create(0, true));
	}

	/**
	 * Wires four widget targets: H2 restarts this service for a random word, U2 opens the LOCATE
	 * activity, M5 restarts it for the word of the day and g0 opens the article. It then replaces
	 * the views of all FeaturedWordsWidget instances. The two service intents share request code 0
	 * but differ by action, so they remain separate PendingIntents.
	 */
	void updateWidget(RemoteViews views, String viewUrl) {
		Intent randomIntent= new Intent(
				"com.fenlerel.msdict.RANDOM_WORD", null, getApplicationContext(), ArticlePreviewService.class);
		PendingIntent randomPendingIntent = PendingIntent.getService(
				getApplicationContext(), 0, randomIntent, PendingIntentFlags.create(0, true));
		views.setOnClickPendingIntent(R.id.H2, randomPendingIntent);

		Intent homeIntent = new Intent(
				"com.fenlerel.msdict.intent.action.LOCATE", null, getApplicationContext(), EulaActivity.class);
		PendingIntent homePendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, homeIntent, PendingIntentFlags.create(0, true));
		views.setOnClickPendingIntent(R.id.U2, homePendingIntent);

		Intent wotdIntent = new Intent(
				"com.fenlerel.msdict.WORD_OF_THE_DAY", null, getApplicationContext(), ArticlePreviewService.class);
		PendingIntent wotdPendingIntent = PendingIntent.getService(
				getApplicationContext(), 0, wotdIntent, PendingIntentFlags.create(0, true));
		views.setOnClickPendingIntent(R.id.M5, wotdPendingIntent);

		PendingIntent viewPendingIntent = createViewPendingIntent(viewUrl);
		views.setOnClickPendingIntent(R.id.g0, viewPendingIntent);
		ComponentName widgetName = new ComponentName(getApplicationContext(),
				FeaturedWordsWidget.class);
		AppWidgetManager.getInstance(getApplicationContext())
				.updateAppWidget(widgetName, views);
	}

	class PreviewRequestHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is a preview request, and its replies go to msg.replyTo.
			if (msg.what == 0) {
				handleRequest(msg.getData(), msg.replyTo);
			} else {
				super.handleMessage(msg);
			}
		}

		void handleRequest(Bundle data, Messenger replyMessenger) {
			String dictionaryId = data.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			String query = data.getString(SearchManager.QUERY);
			QueryBuilder qb = new QueryBuilder();
			qb.setQuery(query);
			qb.setMode((byte) 2);
			// Requested sizes are clamped by limitPreviewSize, with the service's pixel defaults
			// as fallback.
			int width = limitPreviewSize(data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", previewWidth), previewWidth);
			int height = limitPreviewSize(data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", previewHeight), previewHeight);
			int textColor  = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
			// The lookup key is the dictionary id, then "?", then the encoded query.
			String lookupKey = dictionaryId + "?" + qb.toString();
			MessengerPreviewTask task = new MessengerPreviewTask(replyMessenger, lookupKey);
			task.setPreviewHeight(height);
			task.setPreviewWidth(width);
			task.setTextColor(textColor);
			WordLookup.getInstance(ArticlePreviewService.this).enqueue(task);
		}

	}

	/**
	 * A non-positive request returns the fallback. Any other request is capped at the larger of
	 * the longest screen side and the fallback. On a 1080x2340 screen with a fallback of 640, 5000
	 * gives 2340, 0 gives 640 and 300 stays 300.
	 */
	private int limitPreviewSize(int requested, int fallback) {
		if (requested <= 0)
			return fallback;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int max = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), fallback);
		return Math.min(requested, max);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// One Messenger and handler serve every bind until onDestroy clears them.
		if (messenger == null) {
			messenger = new Messenger(new PreviewRequestHandler());
		}
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Converts to pixels before any task can copy these fields, because tasks are only built
		// after the service is created.
		previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                previewWidth, metrics);
		previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                previewHeight, metrics);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messenger = null;
	}

	/**
	 * Dispatches on the action. Every branch returns START_NOT_STICKY, so a killed service is not
	 * restarted with these intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
			loadWordOfTheDay(startId);
			return START_NOT_STICKY;
		}
		if (intent.getAction().equals(
				"com.fenlerel.msdict.RANDOM_WORD")) {
			loadRandomWord(startId);
			return START_NOT_STICKY;
		}
		if (intent.getAction().equals(
				Intent.ACTION_SEARCH)) {
			Bundle extras = intent.getExtras();
			String dictionaryId = extras.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			String query = extras.getString(SearchManager.QUERY);
			int textColor = extras.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
			QueryBuilder qb = new QueryBuilder();
			qb.setMode((byte) 2);
			qb.setQuery(query);
			String lookupKey = dictionaryId + "?" + qb.toString();
			// The result PendingIntent, an optional result key and an optional Bundle echoed back
			// with the result all come from the caller.
			PendingIntent pendingIntent = extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
			String resultKey = extras.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
			if (resultKey == null)
				resultKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
			Bundle userData = extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
			WordLookup.getInstance(this).enqueue(
					new PendingResultPreview(startId, pendingIntent,
							resultKey, userData, lookupKey, textColor));
			return START_NOT_STICKY;
		}
		// An unrecognised action has no work, so that start is stopped at once.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
