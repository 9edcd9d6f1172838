// Stand-in for Firebase Auth's FirebaseUser (an account of a sign-in service not served here): kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseUser {

    private final String email;
    private final String uid = UUID.randomUUID().toString();
    private String password;
    private boolean emailVerified;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    // The stand-in's verification mail is followed at once.
    public synchronized Task<Void> sendEmailVerification() {
        emailVerified = true;
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (credential == null || !hasCredentials(credential.email, credential.password)) {
            return Tasks.forException(new IllegalArgumentException("The e-mail address or the password is wrong."));
        }
        return Tasks.forResult(null);
    }

    /**
     * Any non-empty password is taken at once, whereas Firebase Auth also rejects short passwords
     * and can demand a recent sign-in.
     */
    public synchronized Task<Void> updatePassword(String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The password must not be empty."));
        }
        password = newPassword;
        return Tasks.forResult(null);
    }

    synchronized boolean hasCredentials(String email, String password) {
        return email != null && FirebaseAuth.key(email).equals(FirebaseAuth.key(this.email))
                && this.password.equals(password);
    }
}
