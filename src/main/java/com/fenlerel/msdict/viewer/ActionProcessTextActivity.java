package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.lookup.WordLookup;

/**
 * The app's entry in the text selection menu of other apps (PROCESS_TEXT): looks the selected text
 * up as a tap-to-translate copy would and closes. MSDictApp.updateProcessTextComponent turns it on
 * and off.
 */
public class ActionProcessTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (!TextUtils.isEmpty(text)) {
            WordLookup.getInstance(this).lookupWord(this, text.toString().trim());
        }
        finish();
    }
}
