/*
 * Singleton of helpers for Android's text classifier. It opens a classification session for an
 * editable or a static text widget. It decides whether a classification result offers an action
 * the user can take. It also converts a Compose locale list into a platform LocaleList. Opening a
 * session first calls TextClassifierWarmup.warmUp, then builds the context from the app's package
 * name and the widget type.
 */
package textselection;

import android.content.Context;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class TextClassifierHelper {
    public static final TextClassifierHelper INSTANCE = new TextClassifierHelper();

    private TextClassifierHelper() {
    }

    public final TextClassifier createTextClassifier(Context context, TextClassificationTarget textClassificationTarget) {
        String widgetType;
        TextClassificationManager textClassificationManager = context.getSystemService(TextClassificationManager.class);
        // EditableText maps to "edittext" and StaticText to "textview".
        switch (textClassificationTarget) {
            case EditableText:
                widgetType = "edittext";
                break;
            case StaticText:
                widgetType = "textview";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        TextClassifierWarmup.warmUp();
        return textClassificationManager.createTextClassificationSession(TextClassificationContextFactory.createContextBuilder(context.getPackageName(), widgetType).build());
    }

    public final boolean isActionable(TextClassification textClassification) {
        // A result is actionable only when it has something to show and something to run. A label
        // "Call" with an intent gives true, while an icon with neither an intent nor a click
        // listener gives false.
        if ((textClassification.getIcon() != null || !TextUtils.isEmpty(textClassification.getLabel())) && (textClassification.getIntent() != null || textClassification.getOnClickListener() != null)) {
            return true;
        }
        return false;
    }

    public final LocaleList toLocaleList(androidx.compose.ui.text.intl.LocaleList locales) {
        // The list is pre-sized to the locale count when locales is a Collection and to 10
        // otherwise. The loop keeps the original order.
        Collection platformLocales = new ArrayList(CollectionsKt.collectionSizeOrDefault(locales, 10));
        Iterator iterator = locales.iterator();
        while (iterator.hasNext()) {
            platformLocales.add(((androidx.compose.ui.text.intl.Locale) iterator.next()).getPlatformLocale());
        }
        Locale[] localeArray = (Locale[]) platformLocales.toArray(new Locale[0]);
        int length = localeArray.length;
        Locale[] localeArrayCopy = Arrays.copyOf(localeArray, length);
        return new LocaleList(localeArrayCopy);
    }
}
