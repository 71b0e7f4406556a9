/*
 * Groups int attribute ids into nine static arrays and keeps two single int fields beside them.
 * Within each array the values appear in ascending order. None of the fields are final, and the
 * arrays are public and shared, so any caller can replace an array or change its elements for
 * every other user.
 */
package app.resources2;

public abstract class StyleableAttrs
{
    /**
     * Has no initializer, so it starts at 0, while attrFlag starts at 1.
     */
    public static int attrIndex;
    public static int attrFlag = 1;
    public static int[] attrsGroupA = {
        2130969579,
        2130969649
    };
    /**
     * Its first value, 16843173, is also the first value of attrsGroupF.
     */
    public static int[] attrsGroupB = {
        16843173,
        16843551,
        16844359,
        2130968633,
        2130969272
    };
    public static int[] attrsGroupC = {
        2130969139,
        2130969140,
        2130969141,
        2130969142,
        2130969143,
        2130969144,
        2130969145,
        2130969146
    };
    public static int[] attrsGroupD = {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969137,
        2130969148,
        2130969149,
        2130969150,
        2130969916
    };
    public static int[] attrsGroupE = {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };
    public static int[] attrsGroupF = {
        16843173,
        16844052
    };
    public static int[] attrsGroupG = {
        16842948,
        16842987,
        16842993,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969102,
        2130969289,
        2130969600,
        2130969687,
        2130969698
    };
    public static int[] attrsGroupH = {
        2130968864,
        2130969147
    };
    public static int[] attrsGroupK = {
        2130968670,
        2130969049,
        2130969162,
        2130969937
    };
}
