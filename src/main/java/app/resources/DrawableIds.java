/*
 * Declares forty-five public static int values in ascending order, split into a Lo run and a Hi
 * run. Every Lo value is below every Hi value. The class has no behaviour of its own, and no code
 * in this document reads these fields.
 */
package app.resources;

public abstract class DrawableIds {
    /**
     * The fields are not final, so they can't serve as switch case labels, and any code may
     * overwrite them at runtime.
     */
    public static int drawableLo01 = 2131230827;

    public static int drawableLo02 = 2131230829;
    public static int drawableLo03 = 2131230830;
    public static int drawableLo04 = 2131230831;
    public static int drawableLo05 = 2131230834;
    public static int drawableLo06 = 2131230835;
    public static int drawableLo07 = 2131230836;
    public static int drawableLo08 = 2131230837;
    public static int drawableLo09 = 2131230842;
    public static int drawableLo10 = 2131230843;
    public static int drawableLo11 = 2131230844;
    public static int drawableLo12 = 2131230846;
    public static int drawableLo13 = 2131230847;
    public static int drawableLo14 = 2131230848;
    public static int drawableLo15 = 2131230851;
    public static int drawableLo16 = 2131230853;
    public static int drawableLo17 = 2131230854;
    public static int drawableLo18 = 2131230856;
    public static int drawableLo19 = 2131230857;
    public static int drawableLo20 = 2131230858;
    public static int drawableLo21 = 2131230864;
    public static int drawableLo22 = 2131230875;
    public static int drawableLo23 = 2131230876;
    public static int drawableLo24 = 2131230877;
    public static int drawableLo25 = 2131230878;
    public static int drawableLo26 = 2131230879;
    /**
     * The Hi run starts here. From this point the values mostly rise by one, with single gaps
     * after Hi10.
     */
    public static int drawableHi01 = 2131230885;
    public static int drawableHi02 = 2131230886;
    public static int drawableHi03 = 2131230887;
    public static int drawableHi04 = 2131230888;
    public static int drawableHi05 = 2131230889;
    public static int drawableHi06 = 2131230890;
    public static int drawableHi07 = 2131230891;
    public static int drawableHi08 = 2131230892;
    public static int drawableHi09 = 2131230893;
    public static int drawableHi10 = 2131230894;
    public static int drawableHi11 = 2131230896;
    public static int drawableHi12 = 2131230897;
    public static int drawableHi13 = 2131230898;
    public static int drawableHi14 = 2131230899;
    public static int drawableHi15 = 2131230900;
    public static int drawableHi16 = 2131230901;
    public static int drawableHi17 = 2131230902;
    public static int drawableHi18 = 2131230903;
    public static int drawableHi19 = 2131230904;
}
