/*
 * Holds an empty static warm-up hook that TextClassifierHelper calls before it opens a session.
 */
package textselection;

public abstract class TextClassifierWarmup {
    public static void warmUp() {
    }
}
