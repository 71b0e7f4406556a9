/*
 * Declares forty-two ascending public static int values, split into a Lo run and a Hi run. Every
 * Lo value is below every Hi value. The class is abstract and has no methods, so it serves only as
 * a place to read these fields from.
 */
package app.resources;

public abstract class ViewIds {
    /**
     * The fields are not final, so they can't be switch case labels, and a write anywhere changes
     * what every reader sees.
     */
    public static int viewLo01 = 2131361879;
    public static int viewLo02 = 2131361880;
    public static int viewLo03 = 2131361881;
    public static int viewLo04 = 2131361882;
    public static int viewLo05 = 2131361884;
    public static int viewLo06 = 2131361885;
    public static int viewLo07 = 2131361887;
    public static int viewLo08 = 2131361892;
    public static int viewLo09 = 2131361894;
    public static int viewLo10 = 2131361895;
    public static int viewLo11 = 2131361913;
    public static int viewLo12 = 2131362046;
    public static int viewLo13 = 2131362192;
    public static int viewLo14 = 2131362193;
    public static int viewLo15 = 2131362224;
    public static int viewLo16 = 2131362230;
    public static int viewLo17 = 2131362322;
    public static int viewLo18 = 2131362378;
    public static int viewLo19 = 2131362576;
    public static int viewLo20 = 2131363276;
    public static int viewLo21 = 2131363591;
    public static int viewLo22 = 2131363592;
    public static int viewLo23 = 2131363593;
    public static int viewLo24 = 2131363612;
    public static int viewLo25 = 2131363613;
    public static int viewLo26 = 2131363614;
    /**
     * The Hi run picks up two above the last Lo value. Its values rise with gaps of varying size.
     */
    public static int viewHi01 = 2131363616;
    public static int viewHi02 = 2131363617;
    public static int viewHi03 = 2131363618;
    public static int viewHi04 = 2131363619;
    public static int viewHi05 = 2131363620;
    public static int viewHi06 = 2131363654;
    public static int viewHi07 = 2131363676;
    public static int viewHi08 = 2131363682;
    public static int viewHi09 = 2131363706;
    public static int viewHi10 = 2131363707;
    public static int viewHi11 = 2131363776;
    public static int viewHi12 = 2131363777;
    public static int viewHi13 = 2131363812;
    public static int viewHi14 = 2131363814;
    public static int viewHi15 = 2131363816;
    public static int viewHi16 = 2131363832;
}
