/*
 * Stand-in (stubs/) for com.google.firebase.auth.GetTokenResult of firebase-auth (not served).
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
