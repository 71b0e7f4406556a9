/*
 * Builds a map from each Entry's Class to its EntryValue once, at construction, by walking the
 * given raw Set and casting every element to Entry.
 */
package app.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import values.EntryValue;

public class EntryRegistry {

    private final Map valueByType;

    public EntryRegistry(Set entries){
        valueByType = new HashMap();
        for (Object entry : entries) {
            // An element that is not an Entry throws ClassCastException; two entries with the same
            // type leave only the value met last in the set's iteration order.
            valueByType.put(((Entry)entry).getType(), ((Entry)entry).getValue());
        }
    }

    public static class Entry {

        private final Class type;
        private final EntryValue value;

        public Entry(Class type, EntryValue value){
            this.type = type;
            this.value = value;
        }

        final EntryValue getValue() {
            return value;
        }

        final Class getType() {
            return type;
        }
    }
}
