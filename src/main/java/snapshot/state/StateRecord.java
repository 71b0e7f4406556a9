/*
 * Defines a node in a singly linked chain of records, each tagged with a snapshot id. Subclasses
 * supply create, which makes a new record, and assign, which copies values into this one.
 * cloneWithId uses create and then sets only the id.
 */
package snapshot.state;

import androidx.compose.runtime.snapshots.Snapshot;

public abstract class StateRecord {
    private StateRecord next;
    private long snapshotId;

    public abstract void assign(StateRecord value);

    public abstract StateRecord create();

    public StateRecord(long snapshotId) {
        this.snapshotId = snapshotId;
    }

    public StateRecord() {
        // Tags the record with the id of the snapshot that is current when it is constructed.
        this(Snapshot.Companion.getCurrent().getId());
    }

    public final StateRecord getNext() {
        return this.next;
    }

    public final void setNext(StateRecord record) {
        this.next = record;
    }

    public final long getSnapshotId() {
        return this.snapshotId;
    }

    public final void setSnapshotId(long snapshotId) {
        this.snapshotId = snapshotId;
    }

    public StateRecord cloneWithId(long snapshotId) {
        StateRecord record = create();
        // Only the id is set here. No values from this record are assigned to the new one.
        record.snapshotId = snapshotId;
        return record;
    }
}
