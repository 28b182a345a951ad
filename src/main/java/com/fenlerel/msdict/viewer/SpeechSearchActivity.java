/*
 * Starts the platform speech recognizer in the language stored under "LastOpenDict", or "en" if
 * none is stored. The recognizer is asked to deliver its single result through a one-shot
 * PendingIntent that opens MainActivity with ACTION_SEARCH. The activity finishes when the
 * recognizer returns, or at once if no recognizer can be found.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.PendingIntentFlags;

/**
 * Activity that starts speech search and finishes once it returns.
 */

public class SpeechSearchActivity extends FragmentActivity {

    /**
     * Build voice intent
     */
    private Intent buildVoiceIntent(Intent intent, String lastDict) {

        // The recognizer's results are sent to MainActivity as a search.
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_SEARCH);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        mainActivityIntent,
                        PendingIntentFlags.flags(PendingIntent.FLAG_ONE_SHOT, false));

        Bundle mBundle = new Bundle();

        // Works on a copy, so the extras below are not added to the caller's intent.
        intent = new Intent(intent);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // No prompt text; at most one result is asked for, in the language of the last opened
        // dictionary.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, (String) null);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lastDict);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra("calling_package", this.getPackageName());

        // The empty bundle is passed as the extras the recognizer adds when it sends the
        // PendingIntent.
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pendingIntent);
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, mBundle);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, just closes the activity; the words themselves arrive
        // through the PendingIntent.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String lastDict = settings.getString("LastOpenDict", null);

        //fallback to English
        if (lastDict == null)
            lastDict = "en";

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ActivityNotFoundException means no speech recognizer is installed; it is logged and the
        // activity closes.
        try {
            startActivityForResult(buildVoiceIntent(intent, lastDict), 0);
        } catch (ActivityNotFoundException e) {
            Log.w("MSDICT", "Could not find voice search activity");
            finish();
        }
    }
}
