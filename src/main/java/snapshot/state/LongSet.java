package snapshot.state;

import androidx.collection.F_2;
import androidx.collection.r_2;

import java.util.Arrays;

public final class LongSet {
    private final F_2 set;

    public LongSet(long[] values) {
        F_2 list;
        if (values != null) {
            // The array is copied, so later writes to the caller's array do not reach this set. A
            // null array gives an empty one.
            long[] copy = Arrays.copyOf(values, values.length);
            list = new F_2(copy.length);
            list.e(list.b, copy);
        } else {
            list = new F_2(0, 1, null);
        }
        this.set = list;
    }

    public final void add(long j) {
        this.set.d(j);
    }

    public final long[] toLongArray() {
        r_2 set = this.set;
        int size = set.b;
        // An empty set returns null, not an empty array, so callers must check for null.
        if (size == 0) {
            return null;
        }
        long[] newLongArray = new long[size];
        long[] content = set.a;
        for (int i = 0; i < size; i++) {
            newLongArray[i] = content[i];
        }
        return newLongArray;
    }
}
