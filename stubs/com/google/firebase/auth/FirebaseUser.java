/*
 * Stand-in (stubs/) for com.google.firebase.auth.FirebaseUser of firebase-auth (not served): the user
 * that the sign-in stand-in signed in; its id token is the custom token it signed in with.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String token;

    FirebaseUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return false;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the same custom token comes back every time, where
        // firebase-auth returns an ID token it may refresh.
        return Tasks.forResult(new GetTokenResult(token));
    }
}
