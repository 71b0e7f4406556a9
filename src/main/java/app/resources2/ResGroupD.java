/*
 * Holds three static int id values; none of the fields are final.
 */
package app.resources2;

public abstract class ResGroupD {
    public static int resIdA = 2131558519;
    public static int resIdB = 2131558520;
    public static int resIdC = 2131558521;
}
