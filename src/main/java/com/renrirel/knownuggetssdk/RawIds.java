/*
 * Holds one raw resource id as a plain int literal rather than an R reference.
 */
package com.renrirel.knownuggetssdk;

public abstract class RawIds {

    public static int rawA = 2131427335;

}
