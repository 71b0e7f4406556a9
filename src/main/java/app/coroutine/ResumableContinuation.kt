/*
 * Bridges a coroutine back to the continuation that started it. When this coroutine resumes or
 * completes, its state is turned into a Result by toResult and passed on to that continuation,
 * either directly or through the continuation's interceptor.
 */
package app.coroutine

import app.core.AbstractCoroutine
import app.core.toResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

// Coroutine whose final state is handed back to the continuation it was started from.
open class ResumableContinuation(context: CoroutineContext, @JvmField val continuation:Continuation<Any?>):AbstractCoroutine<Any?>(context,true, true),CoroutineStackFrame {

    /**
     * Exposes the caller as the next stack frame, so debugger stack traces run on into the code
     * that started this coroutine.
     */
    final override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null

    final override fun isScoped(): Boolean = true

    /**
     * Resumes the caller on the current thread without dispatching.
     */
    override fun onResumed(state: Any?) {
        continuation.resumeWith(toResult(state, continuation))
    }

    override fun onCompletion(state: Any?) {
        // Completion goes through the intercepted continuation, so the caller resumes through its
        // own interceptor.
        resumeCancellable(continuation.intercepted(), toResult(state, continuation))
    }

}
