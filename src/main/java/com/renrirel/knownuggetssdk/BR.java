/*
 * Only the _all id exists, and it is a compile-time constant, unlike the reassignable id tables
 * beside it.
 */
package com.renrirel.knownuggetssdk;

/**
 * The SDK's data-binding property ids, which the data-binding compiler writes in an Android build:
 * its layouts declare no variables, so only _all (any property) is there, as in the SDK mapper's
 * BR table.
 */
public class BR {
  public static final int _all = 0;
}
