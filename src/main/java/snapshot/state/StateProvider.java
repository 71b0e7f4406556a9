package snapshot.state;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;

/**
 * getRecord returns a SnapshotMutationPolicy, not a StateRecord.
 */
public interface StateProvider extends MutableState {
    SnapshotMutationPolicy getRecord();
}
