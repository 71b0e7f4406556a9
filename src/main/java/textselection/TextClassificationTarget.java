/*
 * Lists the two kinds of text a classifier session is opened for; TextClassifierHelper maps each
 * kind to a widget type.
 */
package textselection;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextClassificationTarget {
    EditableText,
    StaticText;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
