/*
 * Static null checks that throw on null: checkSet names the unset class in an
 * IllegalStateException, while the other two return their argument unchanged.
 */
package inject;

public abstract class ProviderChecks {
  public static void checkSet(Object obj, Class cls) {
    if (obj == null) {
      throw new IllegalStateException(cls.getCanonicalName() + " must be set");
    }
  }

  public static Object requireNonNull(Object obj) {
    if (obj == null) {
      throw new NullPointerException();
    }
    return obj;
  }

  public static Object checkProvidesResult(Object result) {
    if (result == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }
}
