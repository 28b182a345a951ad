/*
 * Checks, under Robolectric, how the app offers article previews to other apps. One test sends the
 * dictionary enumeration as an ordered broadcast and reads the result extras. Two tests drive
 * ArticlePreviewService with a query. One does it through a bound Messenger, and the other through
 * a started ACTION_SEARCH that answers via the caller's PendingIntent. A fourth test renders a
 * long document straight to a bitmap, and the last starts the service with an action it doesn't
 * know. Each reply carries a RemoteViews, which the tests inflate with apply to inspect real
 * views. Each asynchronous step is followed by idle() so queued main-looper work has run before
 * the assertions.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

import app.lookup.WordLookup;
import com.fenlerel.msdict.viewer.views.CanvasTextRenderer;
import rtf.Document;

/** The preview for other apps: the dictionaries they may ask for, and an article as RemoteViews. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePreviewServiceTest {
    /**
     * Extra key under which both the bound reply's data and the broadcast result Intent carry the
     * RemoteViews. It has to equal the service's key exactly, or getParcelable returns null.
     */
    private static final String VIEWS = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";

    /**
     * Robolectric's main looper is paused, so broadcasts, Messenger deliveries and posted work
     * only run when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEnumerationBroadcastListsTheSampleAndThePreviewService() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver hand back its result, since a captured
        // local must be effectively final.
        Bundle[] result = new Bundle[1];
        // In an ordered broadcast the final receiver runs after the app's own receiver has filled
        // the result extras. getResultExtras(true) creates an empty Bundle if none was set, so
        // result[0] is not null.
        app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultExtras(true);
                    }
                }, null, 0, null, null);
        idle();

        // one entry a dictionary; with several, each is named after the app and its key
        DictionaryInfo[] dictionaries = WordLookup.getInstance(app).getDictionaries();
        // There is one id per dictionary that WordLookup reports, and the first is the sample's
        // key "en".
        ArrayList<String> ids = result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
        ArrayList<String> names = result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
        assertEquals(dictionaries.length, ids.size());
        assertEquals("en", ids.get(0));
        // With exactly one dictionary the name is just string a. With more, the key follows in
        // parentheses, as in string a plus " (en)".
        assertEquals(dictionaries.length == 1 ? app.getString(R.string.a) : app.getString(R.string.a) + " (en)", names.get(0));
        // Every entry names this app's package, so the list is the package name repeated once per
        // dictionary.
        assertEquals(Collections.nCopies(dictionaries.length, app.getPackageName()),
                result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES"));
        // The component a client should bind is published under the package name plus
        // ".preview-service".
        assertEquals(new ComponentName(app, ArticlePreviewService.class), result[0].getParcelable(app.getPackageName() + ".preview-service"));
    }

    @Test
    public void aBoundClientGetsTheArticleDrawnWithATapThatOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sample has to be in place before the service is asked for "cat".
        InstalledSample.copy(app);
        ArrayList<Message> replies = new ArrayList<>();
        // Replies are handled on the main looper. Message.obtain(msg) copies each reply because
        // the framework recycles the original once handleMessage returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        Intent bind = new Intent(app, ArticlePreviewService.class);
        // Wraps the IBinder returned by onBind in a Messenger, as a bound client would, without
        // going through bindService.
        Messenger service = new Messenger(Robolectric.buildService(ArticlePreviewService.class, bind).create().get().onBind(bind));

        // The request's data names the dictionary and the query. replyTo is where the service
        // sends its answer.
        Message request = Message.obtain(null, 0);
        request.getData().putString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "en");
        request.getData().putString(SearchManager.QUERY, "cat");
        request.replyTo = client;
        service.send(request);
        idle();

        // The first reply's data holds the RemoteViews. apply inflates them into real views so ids
        // can be found.
        RemoteViews views = replies.get(0).getData().getParcelable(VIEWS);
        View preview = views.apply(app, null);
        // When the article is found, the message view v3 is hidden and K0 is shown.
        assertEquals(View.GONE, preview.findViewById(R.id.v3).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.K0).getVisibility());
        // Tapping the preview fires its click intent, which targets EulaActivity with the data
        // "en?article&idx=6", the sample's entry for "cat".
        preview.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("en?article&idx=6", open.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anArticleTallerThanThePreviewIsDrawnDownToItsLastWholeLine() {
        // renderBitmap is called directly at the service's own preview width and height, with no
        // client involved.
        ArticlePreviewService service = Robolectric.setupService(ArticlePreviewService.class);
        Document article = Document.create(0);
        // Twenty children, each holding a "Cat" text node, make the document much taller than the
        // preview.
        for (int i = 0; i < 20; i++) {
            article.addChild(2).addChild(1).setText("Cat");
        }

        Bitmap preview = service.renderBitmap(new CanvasTextRenderer(service), article, service.previewWidth, service.previewHeight);
        // Scans the pixels row by row and keeps the last row that has any non-transparent pixel.
        // The value -1 means nothing was drawn.
        int lowestInk = -1;
        for (int y = 0; y < preview.getHeight(); y++) {
            for (int x = 0; x < preview.getWidth(); x++) {
                if (Color.alpha(preview.getPixel(x, y)) != 0) {
                    lowestInk = y;
                }
            }
        }
        // Ink in the lower half shows the lines go on toward the bottom instead of the drawing
        // stopping near the top.
        assertTrue(lowestInk > preview.getHeight() / 2);
    }

    @Test
    public void aSearchStartAnswersThroughTheCallersPendingIntentAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledSample.copy(app);
        ArrayList<Intent> results = new ArrayList<>();
        // The receiver stands in for the client that gets the PendingIntent's broadcast.
        // RECEIVER_EXPORTED is passed because newer Android versions require an export flag for
        // receivers registered at run time.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("client.RESULT"), Context.RECEIVER_EXPORTED);
        // "zebra" is not in the sample. The PendingIntent is mutable so the service can fill in
        // extras when it sends it.
        Intent search = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(app, ArticlePreviewService.class))
                .putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "en")
                .putExtra(SearchManager.QUERY, "zebra")
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("client.RESULT"), PendingIntent.FLAG_MUTABLE));

        // startCommand with flags 0 and start id 1 runs onStartCommand as a real start would.
        ServiceController<ArticlePreviewService> service =
                Robolectric.buildService(ArticlePreviewService.class, search).create().startCommand(0, 1);
        idle();

        // On this path the RemoteViews arrive as an Intent extra rather than in Message data.
        RemoteViews views = results.get(0).getParcelableExtra(VIEWS);
        TextView message = views.apply(app, null).findViewById(R.id.v3);
        // For a word not found, v3 shows string l2 formatted with the query in double quotes,
        // giving "\"zebra\"" for the argument.
        assertEquals(app.getString(R.string.l2, "\"zebra\""), message.getText().toString());
        // A started search ends with the service stopping itself once it has answered.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUnknownActionStopsTheStartAtOnce() {
        // No idle() follows this start, so the stop has to happen within onStartCommand itself.
        ServiceController<ArticlePreviewService> service = Robolectric.buildService(ArticlePreviewService.class,
                new Intent("client.UNKNOWN")).create().startCommand(0, 1);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
