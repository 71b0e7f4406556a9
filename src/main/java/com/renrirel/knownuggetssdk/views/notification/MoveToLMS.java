/*
 * Declares an empty public class with no fields or methods.
 */
package com.renrirel.knownuggetssdk.views.notification;

public class MoveToLMS {
}
