/*
 * Starts or resumes Kotlin coroutines from Java and routes any throwable raised while doing so to
 * an error continuation. Both public methods intercept a continuation and pass it a successful
 * Unit result through ResumeHelper.resume. If that throws, resumeWithFailure first resumes onError
 * with a failure wrapping the throwable and then rethrows it, so the caller sees it too.
 */
package coroutines;

import coroutine.ResumeHelper;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineUtils {
  public static final void resumeWithUnit(Continuation $this$resumeWithUnit, Continuation onError) {
    try {
      Continuation continuation = IntrinsicsKt.intercepted($this$resumeWithUnit);
      Result.Companion companion = Result.Companion;
      ResumeHelper.resume(continuation, Result.constructor_impl(Unit.INSTANCE));
    } catch (Throwable rethrowable) {
      resumeWithFailure(onError, rethrowable);
    }
  }

  public static final void startCoroutineSafely(Function2 $this$startCoroutineSafely, Object receiver, Continuation onError) {
    try {
      // The suspend function becomes a coroutine whose completion is onError, so onError also
      // receives the coroutine's final result.
      Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineSafely, receiver, onError));
      Result.Companion companion = Result.Companion;
      ResumeHelper.resume(continuation, Result.constructor_impl(Unit.INSTANCE));
    } catch (Throwable rethrowable) {
      resumeWithFailure(onError, rethrowable);
    }
  }

  private static final void resumeWithFailure(Continuation $this$resumeWithFailure, Throwable rethrowable) {
    Result.Companion companion = Result.Companion;
    $this$resumeWithFailure.resumeWith(Result.constructor_impl(ResultKt.createFailure(rethrowable)));
    // sneakyThrow is typed to return RuntimeException only so this line can use throw and end the
    // method for the compiler; it actually throws its argument.
    throw sneakyThrow(rethrowable);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
