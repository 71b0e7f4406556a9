/*
 * Keeps a bit field of flags in an AtomicInteger, so threads can test and set bits without
 * locking.
 */
package snapshot.state;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MutableStateObject implements StateRecordHolder {
    private final AtomicInteger modificationCount = new AtomicInteger(0);

    /**
     * True if any bit of flags is set, not only when all of them are.
     */
    public final boolean hasFlags(int flags) {
        boolean result = true;
        if ((flags & this.modificationCount.get()) == 0) {
            result = false;
        }
        return result;
    }

    public final void setFlags(int flags) {
        int oldValue;
        int newValue;
        // Compare-and-set loop: it retries when another thread changes the bits between the read
        // and the write, so no concurrently set bit is lost. It returns early once any requested
        // bit is already on.
        do {
            oldValue = this.modificationCount.get();
            if ((oldValue & flags) != 0) {
                return;
            }
            newValue = oldValue | flags;
        } while (!this.modificationCount.compareAndSet(oldValue, newValue));
    }
}
