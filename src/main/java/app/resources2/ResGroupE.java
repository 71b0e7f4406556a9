/*
 * Holds one static int id value; the field is not final.
 */
package app.resources2;

public abstract class ResGroupE {
    public static int resIdA = 2131886205;
}
