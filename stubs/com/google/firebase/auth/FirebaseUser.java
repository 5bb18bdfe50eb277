// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser (the anonymous user).
package com.google.firebase.auth;

public final class FirebaseUser {
    FirebaseUser() {}
}
