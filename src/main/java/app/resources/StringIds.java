/*
 * Holds fourteen ascending public static int values. After the first field, the values run mostly
 * one apart.
 */
package app.resources;

public abstract class StringIds {
    /**
     * The fields are not final, so they are not compile-time constants and can be reassigned by
     * any code.
     */
    public static int stringId01 = 2131886098;
    public static int stringId02 = 2131886103;
    public static int stringId03 = 2131886104;
    public static int stringId04 = 2131886105;
    public static int stringId05 = 2131886106;
    public static int stringId06 = 2131886107;
    public static int stringId07 = 2131886108;
    public static int stringId08 = 2131886109;
    public static int stringId09 = 2131886110;
    public static int stringId10 = 2131886111;
    public static int stringId11 = 2131886112;
    public static int stringId12 = 2131886113;
    public static int stringId13 = 2131886114;
    public static int stringId14 = 2131886118;
}
