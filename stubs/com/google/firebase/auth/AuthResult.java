/*
 * Stand-in (stubs/) for com.google.firebase.auth.AuthResult of firebase-auth (not served).
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
