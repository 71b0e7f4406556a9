package snapshot.state;

import atomic.AtomicIntRef;

import androidx.compose.runtime.snapshots.e_2;

public abstract class MutableStateObject implements StateRecordHolder {
    private final AtomicIntRef modificationCount = new AtomicIntRef(0);

    /**
     * True if any bit of i is set, not only when all of them are.
     */
    public final boolean hasFlags(int i) {
        boolean z = true;
        if ((i & e_2.a(this.modificationCount.get())) == 0) {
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
            oldValue = e_2.a(this.modificationCount.get());
            if ((oldValue & i) != 0) {
                return;
            }
            newValue = e_2.a(oldValue | i);
        } while (!this.modificationCount.compareAndSet(oldValue, newValue));
    }
}
