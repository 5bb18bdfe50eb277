// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: anonymous sign-in completes
// with an anonymous user; sign-ins that would prove who someone is always fail.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * Unlike Firebase, only anonymous sign-in succeeds here; email, credential and token sign-ins
 * always fail, and signOut does nothing.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = new FirebaseUser();
        return Tasks.forResult(() -> user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return refused();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return refused();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return refused();
    }

    public void signOut() {
    }

    private static Task<AuthResult> refused() {
        return Tasks.forException(new FirebaseException("sign-in is not available"));
    }
}
