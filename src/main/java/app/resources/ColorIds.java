/*
 * Holds eight ascending public static int values in one class, with no methods and no readers in
 * this document.
 */
package app.resources;

public abstract class ColorIds {
    /**
     * These fields are mutable statics rather than constants, so a read sees whatever value was
     * last assigned.
     */
    public static int colorId01 = 2131099653;
    public static int colorId02 = 2131099654;
    public static int colorId03 = 2131099667;
    public static int colorId04 = 2131099668;
    public static int colorId05 = 2131099669;
    public static int colorId06 = 2131099670;
    public static int colorId07 = 2131099671;
    public static int colorId08 = 2131099672;
}
