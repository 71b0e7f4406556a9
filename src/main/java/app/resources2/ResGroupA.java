/*
 * Holds one static int id value; the field is not final, so any code may reassign it.
 */
package app.resources2;

public abstract class ResGroupA {
    public static int resIdA = 2131099687;
}
