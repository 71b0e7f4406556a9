/*
 * Stand-in (stubs/) for com.google.firebase.firestore.PropertyName of firebase-firestore (not served):
 * the annotation that names a model property; the app keeps no data in Firestore.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyName {
    String value();
}
