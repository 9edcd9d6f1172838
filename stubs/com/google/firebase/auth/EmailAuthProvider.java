// Stand-in for Firebase Auth's EmailAuthProvider (a sign-in service not served here): makes e-mail and password credentials.
package com.google.firebase.auth;

public final class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
