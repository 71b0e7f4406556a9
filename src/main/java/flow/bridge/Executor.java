/*
 * Declares a Signal transform and an execute call that takes a function and a Kotlin Continuation.
 */
package flow.bridge;

import signal.Signal;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

public interface Executor {
    Signal transform(final Signal signal);
    Object execute(final Function0 function, final Continuation item);
}
