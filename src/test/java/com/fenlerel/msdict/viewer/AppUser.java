package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

/** What a user does in the job tests: starts the app from its launcher, looks up, uses the drawer. */
class AppUser {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new user's first start: the launcher, the licence agreement, the first-start offer; the
     * home screen of the sample dictionary follows.
     */
    static MainActivity startFromLauncher(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launcher).setup().get();
        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        eula.findViewById(R.id.s).performClick();
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
        UserSteps.firstStartPopups();
        return main;
    }

    /** Types the word into the search view and submits it. */
    static void lookUp(MainActivity main, String word) {
        EditText query = UserSteps.editText(main.findViewById(R.id.c3));
        query.setText(word);
        idle();
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Taps the drawer's row with that item id. */
    static void drawer(MainActivity main, long itemId) {
        ListView list = main.findViewById(R.id.t1);
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            if (list.getAdapter().getItemId(pos) == itemId) {
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, itemId);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.k0);
    }

}
