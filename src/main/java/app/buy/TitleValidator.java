/*
 * Removes the characters <, >, " and / from an EditText and, when any were present, rewrites the
 * field, puts the cursor at the end and shows a short toast naming them.
 */
package app.buy;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public abstract class TitleValidator {
    private static final String[] forbiddenSymbols = new String[] {"<", ">", "\"", "/"};

    private static String joinForbiddenSymbols() {
        String allSymbols = "";

        for (String symbol : forbiddenSymbols) {
            allSymbols += symbol ;
        }

        return allSymbols;
    }

    /**
     * Returns false as soon as one symbol is found.
     */
    private static boolean hasNoSymbols(String title) {
        for (String symbol : forbiddenSymbols) {
            if (title.contains(symbol)) {
                return false;
            }
        }

        return true;
    }

    private static String stripSymbols(String title) {
        for (String symbol : forbiddenSymbols) {
            // replaceAll takes a regex, but none of these four symbols is special there, so each
            // one is matched as itself.
            title = title.replaceAll(symbol, "");
        }

        return title;
    }

    public static void validateTitle(Context context, EditText titleField) {
        String title = titleField.getText().toString();

        if (!hasNoSymbols(title)) {
            title = stripSymbols(title);

            titleField.setText(title);
            // setText resets the cursor, so it is moved back to the end of the shortened text.
            titleField.setSelection(title.length());

            String message = "Title can not contains symbols " + joinForbiddenSymbols();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
