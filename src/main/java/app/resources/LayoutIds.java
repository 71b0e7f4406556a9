/*
 * Holds nineteen ascending public static int values. The last one stands well apart from the rest.
 */
package app.resources;

public abstract class LayoutIds {
    /**
     * These fields are mutable and non-final, so they are not compile-time constants.
     */
    public static int layoutId01 = 2131558400;
    public static int layoutId02 = 2131558402;
    public static int layoutId03 = 2131558403;
    public static int layoutId04 = 2131558405;
    public static int layoutId05 = 2131558411;
    public static int layoutId06 = 2131558412;
    public static int layoutId07 = 2131558413;
    public static int layoutId08 = 2131558414;
    public static int layoutId09 = 2131558415;
    public static int layoutId10 = 2131558416;
    public static int layoutId11 = 2131558417;
    public static int layoutId12 = 2131558418;
    public static int layoutId13 = 2131558419;
    public static int layoutId14 = 2131558421;
    public static int layoutId15 = 2131558422;
    public static int layoutId16 = 2131558423;
    public static int layoutId17 = 2131558424;
    public static int layoutId18 = 2131558425;
    public static int layoutId19 = 2131558887;
}
