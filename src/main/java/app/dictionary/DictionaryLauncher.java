/*
 * Sends a local broadcast that asks a dictionary screen to open and search for the given text. The
 * action and extra names are fixed strings inside the single static method.
 */
package app.dictionary;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DictionaryLauncher
{
    public static void sendSearchText(Context context, String msg)
    {
        final String ACTION_NAME_OPEN = "com.fenlerel.msdict.intent.action.OPEN_DICTIONARY";
        final String EXTRA_NAME_SEARCH_TEXT = "com.fenlerel.msdict.preview.extra.SEARCH_TEXT";

        Intent intent = new Intent(ACTION_NAME_OPEN);
        intent.putExtra(EXTRA_NAME_SEARCH_TEXT, msg);
        // LocalBroadcastManager delivers only to receivers registered in this same process, so the
        // request never reaches other apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
