/*
 * Static constants: two int flags and an array of two theme attribute ids.
 */
package camera.ui;

public abstract class ThemeAttrs {
    public static int unsetAttr = 0;
    public static int defaultAttr = 1;
    public static int[] themeAttrs = {2130969206, 2130969621};
}
