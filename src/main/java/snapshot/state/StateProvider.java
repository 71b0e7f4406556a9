package snapshot.state;

import runtime.MutableState;
import runtime.SnapshotPolicy;

/**
 * getRecord returns a SnapshotPolicy, not a StateRecord.
 */
public interface StateProvider extends MutableState {
    SnapshotPolicy getRecord();
}
