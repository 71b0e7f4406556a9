/*
 * Wraps the platform TextSelection.Request.Builder constructor, taking the text and the start and
 * end of a range.
 */
package textselection;

import android.view.textclassifier.TextSelection;

public abstract class TextSelectionFactory {
    public static TextSelection.Request.Builder createSelectionRequestBuilder(CharSequence text, int start, int end) {
        return new TextSelection.Request.Builder(text, start, end);
    }
}
