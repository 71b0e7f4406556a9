/*
 * Declares an abstract class with no members and no behavior.
 */
package com.renrirel.knownuggetssdk.utils;

public abstract class PlaceholderUtils {
}
