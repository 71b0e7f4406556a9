package com.renrirel.knownuggetssdk;

/**
 * The class name says string resources, but only the int values are shown. Each value must still
 * exist in the built resource table.
 */
public abstract class StringResourceIds {
    public static int a = 2131951897;
    public static int b = 2131951899;
    public static int c = 2131951902;
    public static int d = 2131951933;
    public static int e = 2131952467;
    public static int f = 2131952829;
}
