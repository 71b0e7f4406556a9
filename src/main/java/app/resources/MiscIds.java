/*
 * Holds a single public static, non-final int value in an abstract class.
 */
package app.resources;

public abstract class MiscIds {
    public static int miscId01 = 2131034112;
}
