/*
 * Static utility that cannot be instantiated: requestFocus runs first, so the field is the focused
 * view the keyboard is opened for, then the input method service is asked to show it.
 */
package keyboard;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Puts the focus in a text field and opens the soft keyboard on it. */
public final class KeyboardHelper {

    private KeyboardHelper() {
    }

    public static void showKeyboard(Context context, EditText editText) {
        // A missing context or field returns quietly, with no focus change.
        if (context == null || editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
