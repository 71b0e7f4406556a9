/*
 * Declares a set of public static int fields holding fixed numeric values, split into a "Lo" run
 * and a "Hi" run. The values rise with each field, and every Lo value is below every Hi value. No
 * code in this document reads these fields.
 */
package app.resources;

/**
 * The class is abstract, so it can't be instantiated. It has no methods and only holds static
 * values, read as AttrIds.name.
 */
public abstract class AttrIds {
    /**
     * The fields are not final, so they are not compile-time constants. Any code can reassign
     * them, and they can't be used as switch case labels.
     */
    public static int attrLo01 = 2130968582;
    public static int attrLo02 = 2130968583;
    public static int attrLo03 = 2130968585;
    public static int attrLo04 = 2130968589;
    public static int attrLo05 = 2130968590;
    public static int attrLo06 = 2130968604;
    public static int attrLo07 = 2130968608;
    public static int attrLo08 = 2130968611;
    public static int attrLo09 = 2130968612;
    public static int attrLo10 = 2130968629;
    public static int attrLo11 = 2130968630;
    public static int attrLo12 = 2130968631;
    public static int attrLo13 = 2130968669;
    public static int attrLo14 = 2130968757;
    public static int attrLo15 = 2130968794;
    public static int attrLo16 = 2130968804;
    public static int attrLo17 = 2130968865;
    public static int attrLo18 = 2130968867;
    public static int attrLo19 = 2130968870;
    public static int attrLo20 = 2130968871;
    public static int attrLo21 = 2130968872;
    public static int attrLo22 = 2130968903;
    public static int attrLo23 = 2130968991;
    public static int attrLo24 = 2130969036;
    public static int attrLo25 = 2130969043;
    public static int attrLo26 = 2130969201;

    public static int attrHi01 = 2130969371;
    public static int attrHi02 = 2130969372;
    public static int attrHi03 = 2130969522;
    public static int attrHi04 = 2130969554;
    public static int attrHi05 = 2130969580;
    public static int attrHi06 = 2130969583;
    public static int attrHi07 = 2130969633;
    public static int attrHi08 = 2130969636;
    public static int attrHi09 = 2130969690;
    public static int attrHi10 = 2130969736;
    public static int attrHi11 = 2130969817;
    public static int attrHi12 = 2130969881;
    public static int attrHi13 = 2130969882;
}
