package snapshot.state;

import kotlin.collections.ArraysKt;

public abstract class LongArraysKt {
    /**
     * Widening conversion, so every int value fits without loss.
     */
    public static final long intToLong(int value) {
        return value;
    }

    /**
     * Binary search over an array sorted in ascending order. Returns the index of {@code value},
     * or {@code -(insertionPoint + 1)} if it is not present.
     */
    public static final int binarySearch(long[] array, long value) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (value > midValue) {
                low = mid + 1;
            } else if (value >= midValue) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // For example, searching 25 in [10, 20, 30] returns -3, which encodes insertion point 2.
        return -(low + 1);
    }

    public static final long[] newLongArray(int newSize) {
        return new long[newSize];
    }

    /**
     * index must be between 0 and length inclusive. For example, insert([1, 3], 1, 2) gives [1, 2,
     * 3].
     */
    public static final long[] insert(long[] array, int index, long element) {
        int newSize = array.length;
        long[] newLongArray = new long[newSize + 1];
        ArraysKt.copyInto(array, newLongArray, 0, 0, index);
        ArraysKt.copyInto(array, newLongArray, index + 1, index, newSize);
        newLongArray[index] = element;
        return newLongArray;
    }

    /**
     * removeAt([1, 2, 3], 1) gives [1, 3]. Removing a single element gives null, not an empty
     * array.
     */
    public static final long[] removeAt(long[] array, int index) {
        int newSize = array.length;
        newSize -= 1;
        if (newSize == 0) { // The only member was removed, array is now empty.
            return null;
        }
        long[] newLongArray = new long[newSize];
        if (index > 0) {
            ArraysKt.copyInto(array, newLongArray, 0, 0, index);
        }
        if (index < newSize) {
            ArraysKt.copyInto(array, newLongArray, index, index + 1, newSize + 1);
        }
        return newLongArray;
    }
}
