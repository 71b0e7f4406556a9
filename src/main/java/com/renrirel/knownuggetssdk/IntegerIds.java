/*
 * Holds two integer resource ids as plain int literals rather than R references.
 */
package com.renrirel.knownuggetssdk;

public abstract class IntegerIds {

    public static int integerA = 2131034114;
    public static int integerB = 2131034115;

}
