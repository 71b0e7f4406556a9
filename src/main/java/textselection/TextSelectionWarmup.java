/*
 * Holds a static warm-up hook whose body is empty, so calling it has no effect.
 */
package textselection;

public abstract class TextSelectionWarmup {
    public static void warmUp() {
    }
}
