/*
 * Single-line text field with a Done IME action. Done, a search action or an Enter key press is
 * routed through a private listener to runEditorAction and from there to validateText.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextField extends EditText {

    public EditTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions( EditorInfo.IME_ACTION_DONE );
        setOnEditorActionListener(new EditorActionHandler());
    }

    static void runEditorAction(EditTextField editTextField) {
        editTextField.validateText();
    }

    private void validateText() {
        String text = getText().toString();
        // setListener() stores nothing, so there is no listener to validate with
        throw null;
    }


    private class EditorActionHandler implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Enter counts only on ACTION_DOWN, so one key press triggers once rather than on both
            // down and up. The event may be null for IME actions, hence the null check.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                    ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                runEditorAction( EditTextField.this );
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    }


    public void setListener(EditTextListener listener) {
    }

    public interface EditTextListener {
    }
}
