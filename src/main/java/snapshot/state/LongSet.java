/*
 * Wraps a MutableLongList built from an optional array. add appends and toLongArray copies the
 * values back out. add does no duplicate check, so a repeated value is stored again.
 */
package snapshot.state;

import androidx.collection.LongList;
import androidx.collection.MutableLongList;

import java.util.Arrays;

public final class LongSet {
    private final MutableLongList set;

    public LongSet(long[] values) {
        MutableLongList list;
        if (values != null) {
            // The copy means later writes to the caller's array do not reach this list.
            long[] copy = Arrays.copyOf(values, values.length);
            list = new MutableLongList(copy.length);
            list.addAll(list._size, copy);
        } else {
            list = new MutableLongList();
        }
        this.set = list;
    }

    public final void add(long value) {
        this.set.add(value);
    }

    public final long[] toLongArray() {
        LongList set = this.set;
        int size = set._size;
        // An empty set yields null, not a zero-length array, so callers must handle null.
        if (size == 0) {
            return null;
        }
        long[] newLongArray = new long[size];
        // The backing content can be longer than the size, so only the first size slots are read.
        long[] content = set.content;
        for (int i = 0; i < size; i++) {
            newLongArray[i] = content[i];
        }
        return newLongArray;
    }
}
