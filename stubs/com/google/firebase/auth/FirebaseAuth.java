// Stand-in for Firebase Auth's FirebaseAuth (a sign-in service not served here): accounts kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    // Keyed by the e-mail in lower case, as addresses are matched without regard to case.
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Failures here are IllegalArgumentException and any non-empty password is taken, whereas
     * Firebase Auth fails with its own FirebaseAuthException subclasses and rejects passwords
     * under six characters.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The e-mail address and the password must not be empty."));
        }
        if (accounts.containsKey(key(email))) {
            return Tasks.forException(new IllegalArgumentException("The e-mail address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(email, password);
        accounts.put(key(email), user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : accounts.get(key(email));
        if (user == null) {
            return Tasks.forException(new IllegalArgumentException("There is no account with this e-mail address."));
        }
        if (!user.hasCredentials(email, password)) {
            return Tasks.forException(new IllegalArgumentException("The password is wrong."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Only checks that the account exists; no mail is sent.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !accounts.containsKey(key(email))) {
            return Tasks.forException(new IllegalArgumentException("There is no account with this e-mail address."));
        }
        return Tasks.forResult(null);
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
