/*
 * Creates a platform TextClassificationContext builder from a package name and a widget type
 * string.
 */
package textselection;

import android.view.textclassifier.TextClassificationContext;

public abstract class TextClassificationContextFactory {
    public static TextClassificationContext.Builder createContextBuilder(String packageName, String widgetType) {
        return new TextClassificationContext.Builder(packageName, widgetType);
    }
}
