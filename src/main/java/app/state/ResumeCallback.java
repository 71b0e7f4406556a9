/*
 * Callback contract for resuming with a value or a Handle cause.
 */
package app.state;

import kotlin.coroutines.CoroutineContext;

import app.handle.Handle;

public interface ResumeCallback {
    void resumeWithException(Handle cause);

    void resumeWith(Object value);

    CoroutineContext getContext();
}
