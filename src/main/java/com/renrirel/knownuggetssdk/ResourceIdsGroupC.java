/*
 * Holds one resource id in a public static int that callers can reassign.
 */
package com.renrirel.knownuggetssdk;

public abstract class ResourceIdsGroupC {

	public static int a = 2131820548;
}
