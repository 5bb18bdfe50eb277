// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount. The
// stand-in signs nobody in, so no account is ever made.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getEmail();
}
