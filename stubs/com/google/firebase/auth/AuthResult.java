// Stand-in for Firebase Auth's AuthResult (the outcome of a sign-in with a service not served here): the signed-in user.
package com.google.firebase.auth;

public final class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
