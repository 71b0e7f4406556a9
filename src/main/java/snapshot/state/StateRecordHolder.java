package snapshot.state;

/**
 * Holds the head of a StateRecord chain. mergeRecords returns null unless it is overridden.
 */
public interface StateRecordHolder {
    StateRecord getFirstStateRecord();

    void setFirstStateRecord(StateRecord record);

    default StateRecord mergeRecords(StateRecord previous, StateRecord current, StateRecord applied) {
        return null;
    }
}
