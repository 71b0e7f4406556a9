/*
 * Declares a single submit call taking a Signal and a Kotlin Continuation.
 */
package flow.bridge;

import signal.Signal;

import kotlin.coroutines.Continuation;

public interface Transform {
    Object submit(final Signal signal, final Continuation item);

}
