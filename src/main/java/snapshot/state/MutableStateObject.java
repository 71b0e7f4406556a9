package snapshot.state;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MutableStateObject implements StateRecordHolder {
    private final AtomicInteger modificationCount = new AtomicInteger(0);

    /**
     * True if any bit of i is set, not only when all of them are.
     */
    public final boolean hasFlags(int i) {
        boolean z = true;
        if ((i & this.modificationCount.get()) == 0) {
            z = false;
        }
        return z;
    }

    public final void setFlags(int i) {
        int oldValue;
        int newValue;
        // Returns as soon as any requested bit is already set. Otherwise it retries the OR until
        // compareAndSet succeeds against concurrent writers.
        do {
            oldValue = this.modificationCount.get();
            if ((oldValue & i) != 0) {
                return;
            }
            newValue = oldValue | i;
        } while (!this.modificationCount.compareAndSet(oldValue, newValue));
    }
}
