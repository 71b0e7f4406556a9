package inject;

import javax.inject.Provider;

/**
 * Provider that obtains a single instance from its delegate on first use and caches it, using
 * double-checked locking.
 */
public final class ScopedProvider implements Provider {

  private static final Object UNINITIALIZED = new Object();

  /**
   * volatile so threads on the unlocked fast path see a fully published instance.
   */
  private volatile Object instance = UNINITIALIZED;
  private volatile Provider delegate;

  private ScopedProvider(Provider delegate) {
    this.delegate = delegate;
  }

  /**
   * Wrapping a ScopedProvider returns it unchanged, so it is never cached twice; a null delegate
   * throws NullPointerException.
   */
  public static javax.inject.Provider of(javax.inject.Provider delegate) {
    // Scoped providers are idempotent when being scoped again
    if (delegate instanceof ScopedProvider) {
      return delegate;
    } else {
      return new ScopedProvider((Provider) ProviderChecks.requireNonNull(delegate));
    }
  }

  @Override
  public Object get() {
    var result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        // Re-read under the lock, since another thread may have stored the instance after the
        // unlocked check.
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // instance can already be set here only if delegate.get() re-entered get() on this
          // thread; that is accepted only when both calls returned the same object.
          instance = checkRecursion(instance, result);

          // Release the reference to the delegate
          delegate = null;
        }
      }
    }
    return result;
  }

  /** Returns {@code next}, failing if a recursive call already stored a different instance. */
  private static Object checkRecursion(Object current, Object next) {
    if (current == UNINITIALIZED || current == next) {
      return next;
    }
    throw new IllegalStateException(
        "Scoped provider was invoked recursively returning"
            + " different results: "
            + current
            + " & "
            + next
            + ". This is likely due to a circular dependency.");
  }
}
