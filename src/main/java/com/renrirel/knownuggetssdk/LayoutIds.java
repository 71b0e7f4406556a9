package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids, stored as mutable static ints.
 */
public abstract class LayoutIds {

    public static int layoutA = 2130903046;
    public static int layoutB = 2130903047;
    public static int layoutC = 2130903049;

}
