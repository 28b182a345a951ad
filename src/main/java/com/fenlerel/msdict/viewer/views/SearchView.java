/*
 * Builds a toolbar search field in code from an EditText and two image buttons, and forwards the
 * user's actions to listeners set after construction. Every text edit, including those made by
 * setQuery and clearText, reaches onQueryTextChange, while the keyboard's action key and a
 * submitting setQuery both go through submit, which hides the keyboard before onQueryTextSubmit.
 * The clear button first empties the text and only on a press with an empty field asks the
 * CloseListener. A tap on the field calls the set MainActivity's search unless container k0 holds
 * a SearchResultsFragment2.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResultsFragment2;

import java.util.Locale;

/**
 * The search box of the toolbar: a one-line text field, a clear button and, when a listener is
 * set, a camera button. Every change of the text goes to the QueryTextListener, and so does the
 * keyboard's action key (as a submit). A tap on the field while another screen is shown opens the
 * word list of the search activity.
 */
public class SearchView extends LinearLayout {

    public interface CloseListener {
        boolean onClose();
    }

    public interface QueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String query);
    }

    private final EditText queryText;
    private final ImageButton clearButton;
    private final ImageButton cameraButton;
    private QueryTextListener queryListener;
    private CloseListener closeListener;
    /**
     * Set by setSearchActivity; while it is null, taps on the field start nothing.
     */
    private MainActivity searchActivity;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.theme_search_background);

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setBackground(null);
        queryText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Width 0 with weight 1 gives the field all the width the buttons leave.
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearButton = new ImageButton(context);
        clearButton.setImageResource(R.drawable.theme_clear);
        clearButton.setBackground(null);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        cameraButton = new ImageButton(context);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setBackground(null);
        // Stays hidden until setOnCameraClickListener gives it a listener.
        cameraButton.setVisibility(GONE);
        addView(cameraButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked on each edit because the listener may be set or replaced later; edits
                // made before that are not reported.
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }
        });
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard's action comes with no event, while a hardware Enter comes as a
                // down and an up event; submitting only on null or ACTION_DOWN gives one submit
                // per press.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit();
                }
                // True marks every action, the up event included, as consumed.
                return true;
            }
        });
        queryText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the end of a tap counts, and only after setSearchActivity was called.
                if (event.getAction() == MotionEvent.ACTION_UP && searchActivity != null) {
                    Fragment current = searchActivity.getSupportFragmentManager().findFragmentById(R.id.k0);
                    if (!(current instanceof SearchResultsFragment2)) {
                        searchActivity.search(getQuery().toString());
                    }
                }
                // False leaves the touch to the EditText, so it still takes focus and places the
                // cursor.
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clear with no text left closes the search, unless the listener keeps it.
                if (queryText.length() > 0) {
                    clearText();
                } else if (closeListener == null || !closeListener.onClose()) {
                    clearFocus();
                    hideKeyboard();
                }
            }
        });
    }

    private void submit() {
        // The keyboard is hidden whether or not a listener is set.
        hideKeyboard();
        if (queryListener != null) {
            queryListener.onQueryTextSubmit(getQuery().toString());
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Sets the text (telling the listener of the change) and submits it when submit is true and
     * the text is not empty, as the platform's SearchView does.
     */
    public void setQuery(String query, boolean submit) {
        // setText fires afterTextChanged, so the listener sees the new text before any submit.
        queryText.setText(query);
        // Puts the cursor after the new text, so typing continues at its end.
        queryText.setSelection(queryText.length());
        // The length is read after setText, so setQuery("", true) changes the text but submits
        // nothing.
        if (submit && queryText.length() > 0) {
            submit();
        }
    }

    public CharSequence getQuery() {
        // Returns the live Editable, which follows later edits; submit converts it with toString.
        return queryText.getText();
    }

    public void clearText() {
        // Goes through afterTextChanged, so the listener gets onQueryTextChange with an empty
        // string.
        queryText.setText("");
    }

    public void setQueryHint(String hint) {
        queryText.setHint(hint);
    }

    public void setImeOptions(int imeOptions) {
        queryText.setImeOptions(imeOptions);
    }

    /**
     * The language of the dictionary searched, as a hint to the keyboard.
     */
    public void setLanguage(String language) {
        // A null language leaves the earlier locale hints in place.
        if (language != null) {
            Locale locale = new Locale(language);
            queryText.setTextLocale(locale);
            // Text rendering and the keyboard hint get the same locale.
            queryText.setImeHintLocales(new LocaleList(locale));
        }
    }

    public void setSearchActivity(MainActivity activity) {
        searchActivity = activity;
    }

    public void setOnCameraClickListener(View.OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        // A null listener hides the button again.
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setOnCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        // Replaces any earlier listener; null stops both change and submit reports.
        queryListener = listener;
    }
}
