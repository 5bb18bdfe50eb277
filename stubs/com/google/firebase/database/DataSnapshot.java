// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot. The
// stand-in database never answers with data, so no snapshot is ever made.
package com.google.firebase.database;

public abstract class DataSnapshot {
    public abstract Object getValue();
}
