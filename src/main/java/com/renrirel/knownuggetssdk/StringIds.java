package com.renrirel.knownuggetssdk;

/**
 * String resource ids; each must match an entry in the packaged resources.
 */
public abstract class StringIds {

    /**
     * Not final, so reads pick up whatever value was last assigned.
     */
    public static int stringA = 2130968624;
    public static int stringB = 2130968627;
    public static int stringC = 2130968768;
    public static int stringD = 2130969234;
    public static int stringE = 2130969235;
    public static int stringF = 2130969236;
    public static int stringG = 2130969372;
    public static int stringH = 2130969567;
    public static int stringI = 2130969946;

}
