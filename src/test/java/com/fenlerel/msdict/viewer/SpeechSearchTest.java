/*
 * Robolectric test of voice search from start to finish: a launcher intent with action MIC passes
 * through EulaActivity to SpeechSearchActivity, which asks the system recognizer for English
 * speech. The test then acts as the recognizer: it answers the activity result with a cancel and
 * sends the heard word "cat" through the PendingIntent it was given. The search that follows must
 * start MainActivity with ACTION_SEARCH and put the word in the search field. Stored preferences
 * for the accepted agreement and the answered first-start offer come first, so no popups get in
 * the way.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserSteps.editText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

/** Voice search: the MIC shortcut asks the system recognizer and searches the word it heard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechSearchTest {


    @Test
    public void theWordHeardIsSearched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The int "eula" set to 1 in EulaActivity's own preferences counts as an accepted
        // agreement, so the launcher moves straight on.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();
        // "choice" set to true marks the first-start remove-ads offer as answered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("choice", true).commit();

        // The app's launch intent with its action replaced by "MIC", as the shortcut sends it.
        Intent mic = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setAction("MIC");
        Robolectric.buildActivity(EulaActivity.class, mic).setup();
        // Given this action, EulaActivity starts the speech activity rather than the home screen.
        Intent speech = shadowOf(app).getNextStartedActivity();
        assertEquals(SpeechSearchActivity.class.getName(), speech.getComponent().getClassName());
        ActivityController<SpeechSearchActivity> controller =
                Robolectric.buildActivity(SpeechSearchActivity.class, speech).setup();
        // During setup the speech activity starts the recognizer for a result, which is read back
        // here.
        ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.getAction());
        assertEquals("en", ask.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Started in a new task, the recognizer answers the activity at once with a cancel; what it
        // heard goes out through the PendingIntent, its results added to the given bundle.
        shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // A cancel finishes the activity, so the word can only arrive through the PendingIntent.
        assertTrue(controller.get().isFinishing());
        // The reply carries the bundle the activity passed to the recognizer plus a results list
        // of one word, as a recognizer would send it.
        Intent heard = new Intent()
                .putExtras(ask.intent.getBundleExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE))
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("cat")));
        // Earlier started activities are cleared, so the next one read is the one the
        // PendingIntent starts.
        shadowOf(app).clearNextStartedActivities();
        ((PendingIntent) ask.intent.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT)).send(app, 0, heard);

        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        // Idling runs the queued main-thread work that fills in the search field before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // editText finds the EditText that is, or sits inside, that view.
        assertEquals("cat", editText(main.findViewById(R.id.c3)).getText().toString());
    }
}
