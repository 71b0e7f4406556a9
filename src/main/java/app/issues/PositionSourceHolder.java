/*
 * Non-instantiable holder of a nested interface.
 */
package app.issues;

/**
 * Holds the callback through which an inline video view asks, when it starts playing, where to
 * start (the position another player of the same video reached, in ms).
 */
public final class PositionSourceHolder {

    /**
     * Private, so the class can never be instantiated.
     */
    private PositionSourceHolder() {
    }

    public interface PositionSource {
        double getPosition();
    }
}
