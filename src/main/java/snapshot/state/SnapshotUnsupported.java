package snapshot.state;

/**
 * Helper whose throwUnsupported always throws UnsupportedOperationException and never returns.
 */
public abstract class SnapshotUnsupported {
    private static final Object lock = new Object();

    public static final Void throwUnsupported() {
        throw new UnsupportedOperationException();
    }
}
