/*
 * Declares one static int that starts at Java's default of 0.
 */
package com.renrirel.knownuggetssdk;

public abstract class ResourceIdsGroupD {

	public static int a;
}
