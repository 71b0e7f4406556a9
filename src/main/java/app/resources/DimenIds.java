/*
 * Holds nine ascending public static int values. The class has no methods and can't be
 * instantiated because it is abstract.
 */
package app.resources;

public abstract class DimenIds {
    public static int dimenId01 = 2131165208;

    public static int dimenId02 = 2131165209;
    public static int dimenId03 = 2131165227;
    public static int dimenId04 = 2131165228;
    public static int dimenId05 = 2131165240;
    public static int dimenId06 = 2131165241;
    public static int dimenId07 = 2131165245;
    public static int dimenId08 = 2131165246;
    public static int dimenId09 = 2131165247;
}
