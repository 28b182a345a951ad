/*
 * Checks the home-screen widget under Robolectric. An update broadcast sent to the widget must
 * start a service with the WORD_OF_THE_DAY action. The test then builds that service from the same
 * intent and runs it by hand, because Robolectric does not run started services itself. It checks
 * the views the widget shows and the intents its clicks send. A second test makes the process look
 * cached, so the update starts nothing until the process is foreground. The nested shadow turns
 * provider-wide updates into per-id ones, so the shadow manager keeps the views that getViewFor
 * returns.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

/** The home-screen widget: an update asks ArticlePreviewService for the word of the day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FeaturedWordsWidgetTest.WidgetService.class)
public class FeaturedWordsWidgetTest {

    /** Android's widget service gives an update by provider to each of its widgets; Robolectric's takes ids only. */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        /**
         * Finds every widget id the shadow holds for the provider and passes the views to the
         * id-based update, so getViewFor(id) afterwards returns what the provider last set.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, where broadcast delivery and the service's
        // work are posted; assertions made without this would see the state from before the step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void update(Application app, int id) {
        // The explicit component makes the broadcast reach FeaturedWordsWidget for just this one
        // id, and idling delivers it before the method returns.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, FeaturedWordsWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
    }

    /**
     * True if any pixel has a nonzero alpha byte, the top eight bits of the ARGB int, taken by the
     * unsigned shift: 0x80FFFFFF >>> 24 is 0x80, so that pixel counts. A fully transparent bitmap
     * returns false.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anUpdateShowsTheWordOfTheDayWithItsButtons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Puts the sample dictionary files where the service will read them, since the test never
        // runs the first start that copies them.
        InstalledSample.copy(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.d);
        shadowOf(app).clearStartedServices(); // the shadow's own onUpdate call

        update(app, id);
        // The provider only asks for the service; the test builds ArticlePreviewService from that
        // very intent and calls onStartCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", start.getAction());
        ServiceController<ArticlePreviewService> service =
                Robolectric.buildService(ArticlePreviewService.class, start).create().startCommand(0, 1);
        // Lets the service's posted work finish and send its views through the shadow's provider
        // update.
        idle();

        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.v3).getVisibility());
        ImageView word = widget.findViewById(R.id.K0);
        assertEquals(View.VISIBLE, word.getVisibility());
        assertTrue(hasInk(((BitmapDrawable) word.getDrawable()).getBitmap()));
        // Once the widget is filled, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Each click is checked against the next entry in the application's queue of started
        // activities or services, so these clicks and their checks must stay paired in this order.
        widget.findViewById(R.id.g0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().startsWith("en?article&idx="));
        widget.findViewById(R.id.U2).performClick();
        assertEquals("com.fenlerel.msdict.intent.action.LOCATE", shadowOf(app).getNextStartedActivity().getAction());
        widget.findViewById(R.id.H2).performClick();
        assertEquals("com.fenlerel.msdict.RANDOM_WORD", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inTheBackgroundTheUpdateWaitsUntilTheAppIsOpen() {
        Application app = RuntimeEnvironment.getApplication();
        // A process entry with this process's pid and cached importance makes the app look like it
        // is in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FeaturedWordsWidget.class, R.layout.d);

        update(app, id);
        // The update arrives, but no start of the service follows it.
        assertNull(shadowOf(app).getNextStartedService());

        // Once the same entry reads as foreground, a direct call to startWordOfTheDayService does
        // start the service.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        FeaturedWordsWidget.startWordOfTheDayService(app);
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", shadowOf(app).getNextStartedService().getAction());
    }
}
