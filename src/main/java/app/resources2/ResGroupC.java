/*
 * Holds two static int id values; neither field is final.
 */
package app.resources2;

public abstract class ResGroupC {
    public static int resIdA = 2131230946;
    public static int resIdB = 2131230947;
}
