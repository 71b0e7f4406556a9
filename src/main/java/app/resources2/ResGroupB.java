/*
 * Holds two static int id values; neither field is final.
 */
package app.resources2;

public abstract class ResGroupB {
    public static int resIdA = 2131165273;
    public static int resIdB = 2131165274;
}
