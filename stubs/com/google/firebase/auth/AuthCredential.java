// Stand-in for Firebase Auth's AuthCredential (proof of identity for a sign-in service not served here): an e-mail and password.
package com.google.firebase.auth;

public final class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
