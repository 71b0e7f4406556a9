/*
 * Holds four ascending public static, non-final int values in an abstract holder class.
 */
package app.resources;

public abstract class StyleIds {
    public static int styleId01 = 2131952147;

    public static int styleId02 = 2131952244;
    public static int styleId03 = 2131952256;
    public static int styleId04 = 2131952257;
}
