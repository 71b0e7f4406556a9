/*
 * Declares a clock with abstract nextStamp and awaitValue and two default methods. delay forwards
 * to the static defaultDelay, whose result comes from Sink.of(Sink.Default.initial()) alone.
 * defaultTime returns TimeSource.Default.initial() whatever anchor and window are passed.
 */
package timing;

import sink.Sink;

import signal.TimeSource;

import kotlin.coroutines.Continuation;

public interface Clock {
    long nextStamp(final long anchor, final long window, final int limit);


    default Object delay(long millis, Continuation item) {
        return defaultDelay(this, millis, item);
    }

    static Object defaultDelay(
            Clock clock, long millis, Continuation item
    ) {
        return Sink.of(Sink.Default.initial());
    }

    default long defaultTime(long anchor, int window) {
        long c = TimeSource.Default.initial();
        return c;
    }

    Object awaitValue(long anchor, long window, Continuation item);

}
