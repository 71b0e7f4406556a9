/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.renrirel.knownuggetssdk.customViews;

public abstract class CustomViewBase {
}
