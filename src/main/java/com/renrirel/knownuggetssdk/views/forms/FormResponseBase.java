/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.renrirel.knownuggetssdk.views.forms;

public abstract class FormResponseBase {
}
